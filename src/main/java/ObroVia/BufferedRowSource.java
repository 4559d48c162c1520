/*
 * Replays rows drawn from the pipeline iterator. next() serves a queued row while replay is on,
 * else the held row, else a fresh row from super.next, and remembers what it returned. offer()
 * passes that row to offerResult, and rewind() restarts replay over the whole queue.
 */
package ObroVia;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class BufferedRowSource extends BaseIterator {

	private Queue<ArgList> pending = new LinkedList<ArgList>();

	private ArgList held = null;

	private boolean replaying;

	private boolean firstCall = true;

	private int remaining;

	private ArgList lastResult;


	public BufferedRowSource(Pipeline pipeline) {
		super(pipeline);
	}


	private ArgList takeNext() {

		ArgList result;

		if ((remaining > 0) && replaying) {
			result = pending.poll();
			remaining--;
		}
		else {
			result = held;
			held = null;
		}

		return result;
	}


	/**
	 * In buffered mode the row is queued, and the return is true only for LEFT_SEMI. Otherwise
	 * lower=true drops the queue and keeps only the first held row, while lower=false holds the
	 * row and replays the queue before it; the return is the negation of lower.
	 */
	private boolean offerResult(ArgList result, boolean lower) {

		if (isBuffered()) {
			pending.add(result);
			return getMode() == Mode.LEFT_SEMI;
		}

		if (lower) {
			pending.clear();
			replaying = false;
			if (held == null) // buffer only once.
				held = result;
		}
		else {
			held = result;
			replaying = true;
		}

		remaining = pending.size();

		return !lower;
	}


	@Override
	public boolean isReusable() {
		return false;
	}


	@Override
	public boolean isFirstCall() {
		boolean result = firstCall;
		firstCall = false;
		return result;
	}


	@Override
	public ArgList next(ArgList row0) throws Exception {
		ArgList result = takeNext();
		return lastResult = (result == null) ? super.next(row0) : result;
	}


	@Override
	public boolean offer(boolean b) {
		return offerResult(lastResult, b);
	}


	@Override
	public void rewind(ArgList parent, List<ArgList> childList) throws Exception {
		remaining = pending.size();
		replaying = (remaining > 0);
	}
}
