/*
 * Serves rows already held in a list through the ResultSetRow cursor, with a zero-based position
 * that starts at -1, before the first row.
 */
package ObroVia;

import java.util.List;

/**
 * A cursor over rows already read.
 */
public class ListCursor implements ResultSetRow {
    private final DataField[] fields;
    private final List<Object[]> rows;
    private int position = -1;

    public ListCursor(DataField[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    @Override
    public boolean previous() {
        position = Math.max(position - 1, -1);
        return position >= 0;
    }

    @Override
    public boolean next() {
        // Stops at rows.size(), one past the last row, so with 2 rows the position goes -1, 0, 1,
        // 2 and the third call returns false.
        position = Math.min(position + 1, rows.size());
        return position < rows.size();
    }

    @Override
    public boolean absolute(int pos) {
        // The position is kept even when out of range; only the result says whether a row is
        // there.
        position = pos;
        return pos >= 0 && pos < rows.size();
    }

    @Override
    public void close() {
    }

    @Override
    public DataField[] getFields() {
        return fields;
    }

    @Override
    public Object getValue(int colIdx) {
        // Reads the current row, so a successful next, previous or absolute must come first.
        return rows.get(position)[colIdx];
    }

    @Override
    public Object getValueAt(int pos, int colIdx) {
        return rows.get(pos)[colIdx];
    }

    @Override
    public int getRow() {
        // One-based, so before the first row this gives 0.
        return position + 1;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    /**
     * The rows are all read already, so no callback is made.
     */
    @Override
    public void setCallback(RecordCallback callback) {
    }
}
