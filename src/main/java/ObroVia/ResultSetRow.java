/*
 * Declares a cursor over result rows: moving back, forward or to a position, reading fields and
 * values, counting rows and taking a callback.
 */
package ObroVia;

/**
 * A cursor over the rows of a result.
 */
public interface ResultSetRow {
    boolean previous() throws Exception;

    boolean next() throws Exception;

    boolean absolute(int pos) throws Exception;

    void close() throws Exception;

    DataField[] getFields() throws Exception;

    Object getValue(int colIdx) throws Exception;

    Object getValueAt(int pos, int colIdx) throws Exception;

    int getRow();

    int getRowCount() throws Exception;

    void setCallback(RecordCallback callback);
}
