package xDB_9_0_1;

/**
 * Page id arithmetic: a page id holds the number of its data file above the page number within
 * that file (see {@link AbstractFederation#makePageId(int, long)}).
 */
public final class PageIds {

    private PageIds() {
    }

    /** The id of the first page of the given file. */
    public static long fileStart(int fileNumber) {
        return AbstractFederation.makePageId(fileNumber, 0L);
    }
}
