package ObroVia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Lazy iterator that merges sorted chunks.
 * Returns one row at a time in sorted order.
 */
class ExternalMergeIterator implements Iterator {
	/**
	 * Merges chunks that are each already sorted. Each chunk keeps one head, and the smallest head
	 * is taken each time by a linear scan, so every row costs one compare per chunk.
	 */
	private final ArrayList<SortColumn> sortItems;

	/** Current head of each chunk. */
	private final ArrayList<SortKey> heads;

	/** Current row for each chunk, aligned with {@link #heads}. */
	private final ArrayList<ArgList> headValues;

	/** Remaining rows per chunk. */
	private final int[] remainingCounts;

	private final SortContext sortContext;
	private final int limit;
	private int rowsReturned;
	
	/**
    * Construct a merge iterator.
    *
    * @param sortItems One entry per chunk to read rows from.
    * @param remainingCounts Row counts for each chunk.
    * @param sortContext Sort runtime context.
    * @param limit Maximum rows to return; negative for no limit.
    */
	ExternalMergeIterator(
			final ArrayList<SortColumn> sortItems,
			final int[] remainingCounts,
			final SortContext sortContext,
			final int limit) {
		this.sortItems = sortItems;
		this.remainingCounts = remainingCounts;
		this.sortContext = sortContext;
		this.limit = limit;
		rowsReturned = 0;

		// Both lists are filled with nulls first, so advanceChunk can set any index.
		final int numChunks = sortItems.size();
		heads = new ArrayList<>();
		headValues = new ArrayList<>();

		for (int i = 0; i < numChunks; i++) {
			heads.add(null);
			headValues.add(null);
		}

		// Read an initial head (first row) from each chunk
		try {
			for (int i = 0; i < numChunks; i++) {
				// Exceptions are wrapped in RuntimeException because Iterator methods cannot throw
				// checked exceptions.
				advanceChunk(i);
			}
		} catch (final Exception e) {
			throw new RuntimeException(ErrorFactory.wrapError(e,
					new ErrorMessageBuilder("External sort: failed to initialize merge heads.")));
		}

		// One row is read ahead, so hasNext can answer without touching the reader.
		nextRow = readNextRow();
	}

	private ArgList nextRow;
	private SortKey nextKey;
	private SortKey lastKey;

	@Override
	public boolean hasNext() {
		return nextRow != null;
	}

	/**
    * Take the next row from the merge stream.
    *
    * @return The next ArgList.
    * @throws NoSuchElementException If no rows are left.
    */
	public ArgList takeNextRow() {
		if (nextRow == null) {
			throw new NoSuchElementException("External sort: merge iterator advanced past end.");
		}

		final ArgList row = nextRow;
		// The key is only moved to lastKey when its row is taken. getLastKey therefore reports the
		// row last returned, not the one read ahead.
		lastKey = nextKey;
		nextRow = readNextRow();
		return row;
	}

	@Override
	public void remove() {
		throw new RuntimeException(ErrorFactory.newError(
				new ErrorMessageBuilder("External sort: merge iterator does not support remove.")));
	}

	SortKey getLastKey() {
		return lastKey;
	}

	private ArgList readNextRow() {
		try {
			// The limit counts rows read ahead. A limit of 0 gives no rows, and a negative limit
			// never stops the merge.
			if ((limit >= 0) && (rowsReturned >= limit)) {
				return null;
			}

			sortContext.getMonitor().checkpoint();

			final int minIndex = selectMinHead();
			if (minIndex < 0) {
				return null;
			}

			nextKey = heads.get(minIndex);
			final ArgList outputRow = headValues.get(minIndex);
			rowsReturned++;

			// Advance the chunk we consumed from
			advanceChunk(minIndex);
			return outputRow;
		} catch (final Exception e) {
			throw new RuntimeException(ErrorFactory.wrapError(e, new ErrorMessageBuilder("External sort: failed to read merged row.")));
		}
	}

	/**
	 * A chunk with no rows left gets null head and row values, which selectMinHead skips. For each
	 * chunk, the key is read before the row from the shared reader.
	 */
	private void advanceChunk(final int index) throws Exception {
		if (remainingCounts[index] > 0) {
			final RowReader reader = sortContext.getReader();
			final SortColumn item = sortItems.get(index);
			heads.set(index, reader.readKey(item));
			headValues.set(index, reader.readRow(item));
			remainingCounts[index]--;
		} else {
			heads.set(index, null);
			headValues.set(index, null);
		}
	}

	private int selectMinHead() {
		int minIndex = -1;

		for (int i = 0; i < heads.size(); i++) {
			final SortKey key = heads.get(i);
			if (key == null) {
				continue;
			}

			// The strict < means equal keys go to the lowest chunk index.
			if ((minIndex < 0) || (sortContext.getComparator().compare(key, heads.get(minIndex)) < 0)) {
				minIndex = i;
			}
		}

		return minIndex;
	}

	@Override
	public Object next() {
		return takeNextRow();
	}
}
