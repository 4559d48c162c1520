/*
 * Keeps its own row counter beside a delegate ResultSetRow and caps how far the delegate can move.
 * Forward moves and absolute check and update the local counter before moving the delegate.
 * previous moves the delegate first and lowers the counter only if that worked. Every read, count,
 * close and callback call goes straight to the delegate.
 */
package ObroVia;

// Wraps a cursor and stops moving forward once the row limit is reached.
class BoundedCursor implements ResultSetRow {
    private ResultSetRow delegate;
    private int limit;
    private int position;

    public BoundedCursor(ResultSetRow cursor, int maxRows) {
        // A negative limit is clamped to 0, so next never advances the delegate.
        if (maxRows < 0) {
            maxRows = 0;
        }
        this.delegate = cursor;
        this.limit = maxRows;
        this.position = 0;
    }

    private boolean moveBack() {
        this.position--;
        if (this.position < 0) {
            this.position = 0;
        }
        return true;
    }

    /**
     * Position counts rows stepped onto; with limit 3, next passes this check three times
     * (position 1, 2, 3) and the fourth call returns false without calling the delegate.
     */
    private boolean moveForward() {
        if (this.position >= this.limit) {
            return false;
        }
        this.position++;
        return true;
    }

    /**
     * Position becomes pos+1, so with limit 3, absolute(2) sets position 3 and absolute(3) is
     * refused; a negative pos is treated as -1, which leaves position 0.
     */
    private boolean seekTo(int pos) {
        if (pos < 0) {
            pos = -1;
        }
        if (pos >= this.limit) {
            return false;
        }
        this.position = pos + 1;
        return true;
    }

    @Override
    public boolean previous() throws Exception {
        // Because && short-circuits, the counter is decremented only when the delegate actually
        // moved back.
        return this.delegate.previous() && moveBack();
    }

    @Override
    public boolean next() throws Exception {
        // The local check comes first so the delegate is never advanced past the limit; the
        // counter is still incremented if the delegate then reports no further row.
        return moveForward() && this.delegate.next();
    }

    @Override
    public boolean absolute(int pos) throws Exception {
        return seekTo(pos) && this.delegate.absolute(pos);
    }

    @Override
    public void close() throws Exception {
        this.delegate.close();
    }

    @Override
    public DataField[] getFields() throws Exception {
        return this.delegate.getFields();
    }

    @Override
    public Object getValue(int colIdx) throws Exception {
        return this.delegate.getValue(colIdx);
    }

    @Override
    public Object getValueAt(int pos, int colIdx) throws Exception {
        return this.delegate.getValueAt(pos, colIdx);
    }

    @Override
    public int getRow() {
        return this.delegate.getRow();
    }

    @Override
    public int getRowCount() throws Exception {
        return this.delegate.getRowCount();
    }

    @Override
    public void setCallback(RecordCallback callback) {
        this.delegate.setCallback(callback);
    }
}
