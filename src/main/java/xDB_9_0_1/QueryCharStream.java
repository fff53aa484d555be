/*
 * Feeds a token manager the query characters one at a time, marking where each token starts and
 * reporting its lines and columns.
 */
package xDB_9_0_1;

import java.io.IOException;

public interface QueryCharStream {
    char readChar() throws IOException;

    int getEndColumn();

    int getEndLine();

    int getBeginColumn();

    int getBeginLine();

    void backup(int amount);

    char BeginToken() throws IOException;

    String GetImage();
}
