/*
 * Abstract file base that adds only a length accessor to the file interface.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFileIf;

public abstract class FileBase implements MinetraFileIf {

	public abstract long getLength();
}
