/*
 * Reads and writes the long of a 12-byte record on a page, or a local field when the cursor has no
 * page.
 */
package ObroVia;

class RecordCursor extends CursorBase {
  private long bufferedLong;

  public RecordCursor(PageBuffer page, int offset) {
    super(page, offset);
  }

  public RecordCursor() {}

  public long getLong() {
    if (page == null) {
      return bufferedLong;
    }
    // The long fills the last 8 bytes of the 12-byte record.
    return page.getLong(offset + 4);
  }

  public void setLong(long value) {
    if (page == null) {
      this.bufferedLong = value;
    } else {
      page.setLong(offset + 4, value);
    }
  }

  public static RecordPointer toPointer(RecordCursor cursor) {
    return new RecordPointer(cursor.page, cursor.offset);
  }

  // Records are 12 bytes wide
  public int advance(int i) {
    // Moves in whole records: from offset 12, advance(2) gives 36.
    offset = offset + i * 12;
    return offset;
  }
}
