/*
 * Collects sort keys and row values in two parallel lists and writes them out as a batch whenever
 * the session asks for a flush. It later merges all batches through one cursor per batch.
 * compareRows and swapRows give ExternalSortBase access to the pending lists and keep both lists
 * aligned. open must run before add, and close sets the lists to null, so fetchAll afterwards
 * returns an empty result.
 */
package ObroVia;

import java.util.ArrayList;
import java.util.Collection;

class SortedBatchBuffer extends ExternalSortBase implements SortBuffer {
  private SortSession session;
  private ArrayList<SortKey> pendingKeys;
  private ArrayList<ArgList> pendingValues;
  private ArrayList<BatchWriter> batches;
  private InMemoryMerge lastCursor;

  @Override
  public void open(SortSession session) throws Exception {
    this.session = session;
    pendingKeys = new ArrayList<>();
    pendingValues = new ArrayList<>();
    batches = new ArrayList<>();
    lastCursor = null;
  }

  @Override
  public void add(SortKey key, ArgList values) throws Exception {
    session.getStats().increment();
    pendingKeys.add(key);
    pendingValues.add(values);
    // The session picks the flush point from the pending count; any last partial batch is written
    // only by fetchCursor or fetchAll.
    if (session.shouldFlush(pendingKeys.size())) {
      flushBatch();
    }
  }

  @Override
  public Collection<ArgList> fetchCursor(int offset) throws Exception {
    if (pendingKeys.size() > 0) {
      flushBatch();
    }
    // The cursor is kept so that close can close it.
    lastCursor = createCursor(offset);
    return lastCursor;
  }

  @Override
  public SortResult fetchAll(int offset) throws Exception {
    // The lists are null before open and after close.
    if (pendingKeys == null) {
      return new SortResult(new ArrayList<>(), new ArrayList<>());
    }
    if (pendingKeys.size() > 0) {
      flushBatch();
    }
    ArrayList keys = new ArrayList();
    ArrayList values = new ArrayList();
    int batchCount = batches.size();
    ArrayList cursors = new ArrayList();
    int[] widths = new int[batchCount];
    BatchStorage storage = session.getStorage();
    for (int idx = 0; idx < batchCount; idx++) {
      BatchCursor cursor = storage.openCursor(batches.get(idx));
      cursors.add(cursor);
      widths[idx] = cursor.getWidth();
    }
    ExternalMergeIterator merge = new ExternalMergeIterator(cursors, widths, session, offset);

    // Every batch cursor is closed even if the merge throws.
    try {
      while (merge.hasNext()) {
        values.add(merge.takeNextRow());
        keys.add(merge.getLastKey());
      }
    } finally {
      for (int idx = 0; idx < cursors.size(); idx++) {
        ((BatchCursor) cursors.get(idx)).close();
      }
    }
    return new SortResult(keys, values);
  }

  @Override
  public void close() {
    if (lastCursor != null) {
      lastCursor.close();
      lastCursor = null;
    }
    if (session != null) {
      session.getStorage().close();
      session = null;
    }
    pendingKeys = null;
    pendingValues = null;
    batches = null;
  }

  @Override
  protected int compareRows(int i, int i1) {
    SortKey first = pendingKeys.get(i);
    SortKey second = pendingKeys.get(i1);
    if (first == null) {
      // Null keys sort before all others, and two nulls compare equal.
      return second == null ? 0 : -Integer.MAX_VALUE;
    }
    return second == null ? Integer.MAX_VALUE : session.getComparator().compare(first, second);
  }

  @Override
  protected void swapRows(int i, int i1) {
    // Keys and values are swapped together so that each key stays with its row.
    SortKey first = pendingKeys.get(i);
    pendingKeys.set(i, pendingKeys.get(i1));
    pendingKeys.set(i1, first);
    ArgList value = pendingValues.get(i);
    pendingValues.set(i, pendingValues.get(i1));
    pendingValues.set(i1, value);
  }

  private void flushBatch() throws Exception {
    reserveCapacity(pendingKeys.size());
    BatchStorage storage = session.getStorage();
    RowWriter writer = session.getWriter();
    BatchWriter batch = storage.createBatch();
    int size = pendingKeys.size();
    batch.setSize(size);
    for (int i = 0; i < size; i++) {
      // Each row is written as its key followed by its values.
      writer.write(batch, pendingKeys.get(i));
      writer.write(batch, pendingValues.get(i));
    }
    batch.finish();
    batches.add(batch);
    // Clearing both lists and resetting the session starts the next batch from an empty count.
    pendingKeys.clear();
    pendingValues.clear();
    session.reset();
  }

  private InMemoryMerge createCursor(int offset) throws Exception {
    int size = batches.size();
    ArrayList cursors = new ArrayList();
    int[] widths = new int[size];
    BatchStorage storage = session.getStorage();
    for (int idx = 0; idx < size; idx++) {
      BatchCursor cursor = storage.openCursor(batches.get(idx));
      cursors.add(cursor);
      widths[idx] = cursor.getWidth();
    }
    // The batch cursors stay open and are handed to the InMemoryMerge.
    return new InMemoryMerge(cursors, widths, session, offset);
  }
}
