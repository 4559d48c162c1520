/*
 * Declares a cursor that can report and set its position, count rows, and tell whether it is
 * before the first or after the last row.
 */
package ObroVia;

/**
 * A cursor that can be positioned.
 */
interface RowCursor {
    boolean seekTo(int index) throws Exception;

    int getPosition() throws Exception;

    void setPosition(int position) throws Exception;

    int getRowCount() throws Exception;

    boolean isBeforeFirst() throws Exception;

    boolean isAfterLast() throws Exception;

    boolean isWrapper();
}
