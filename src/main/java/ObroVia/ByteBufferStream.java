package ObroVia;

public class ByteBufferStream {

	static int MIN_MATCH_LENGTH = 5;

	// Extra room needed before the plain copy loop is used.
	static int MATCH_THRESHOLD = 10;

	ByteStore buffer;

	//The read position.
	private long readPos = 0;

	//The window start.
	private long windowStart;

	//The end of the bytes we're writing.
	private long writePos;

	//The limit of the data to write.
	private long limit;

	public ByteBufferStream() {
		super();
		buffer = new ByteStore();
		windowStart = 0;
		writePos = 0;
	}

	/**
	 * Sets the limit for writing, relative to the current write position.
	 */
	public void setLimit(long byteCount) {
		// The limit is absolute once set. For example, writePos 100 and setLimit(50) give 150, and
		// writes past 150 are refused.
		limit = writePos + byteCount;
	}

	public int available() {
		return (int)(writePos - readPos);
	}

	public int read(byte[] b, int off, int len) {
		// This is an end position, not a count, and it is clamped to writePos. For example,
		// readPos 10, len 20 and writePos 25 give an end of 25.
		int avail = (int)(readPos + len);
		if (avail > writePos) {
            avail = (int)writePos;
        }
		byte[] r = buffer.c((int)readPos, avail);
		System.arraycopy(r, 0, b, off, r.length);
		readPos += r.length;
		return r.length;
	}

	public boolean write(byte[] b, int off, int len) {
		int lim = (int)writePos;
		// A write is all or nothing: if there is not enough room, nothing is written and false is
		// returned.
		if ((limit - lim) < len) {
			return false;
		}
		writeAt(lim, b, off, len);
		writePos = lim + len;
		return true;
	}

	private static void copyBytes(byte[] src, int off, byte[] dst, int pos, int count) {
		for (int i = 0; i < count; i++) {
			dst[pos + i] = src[off + i];
		}
	}

	private void writeAt(int offset, byte[] b, int off, int len) {
		for (int i = 0; i < len; i++) {
			byte w = b[off + i];
			int pos = offset + i;
			if (pos >= buffer.d()) {
				buffer.append(w);
			} else {
			    buffer.getBuffer()[pos] = w;
            }
		}
	}

	/**
	 * Copies repeated values.
	 *
	 * @param distance how far back the copied bytes start
	 * @param length the number of bytes to copy
	 * @return true if the data was copied. false if there was not enough
	 * 		room or the distance was too large.
	 */
	public boolean copyMatch(int distance, int length) {
		int pos = (int)writePos;
		byte[] dst;
		long roomInFull = limit - pos;
		assert pos >= windowStart;
		// if we attempted to go further back than the start, then we have an error.
		if ((pos - windowStart) > (distance - 1)) {
			// Faster path for small lengths
			if (length <= 16 && distance >= 8 && roomInFull >= 16) {
				byte[] tmp = new byte[8];
				copyLong(buffer.getBuffer(), pos - distance, tmp, 0);
				writeAt(pos, tmp, 0, tmp.length);
				copyLong(buffer.getBuffer(), pos - distance + 8, tmp, 0);
				writeAt(pos + 8, tmp, 0, tmp.length);
			} else {
				dst = buffer.getBuffer();
				int needed = pos + length - buffer.d();
				if (needed > 0) {
					// we're not using this. Just write it to trigger growing the array.
					buffer.c(new byte[needed]);
					dst = buffer.getBuffer();
				}

				// Both loops copy forward one byte at a time, so an overlapping copy repeats the
				// pattern. For example, distance 1 and length 5 write the last byte five times.
				if (roomInFull >= (length + MATCH_THRESHOLD)) {
					copyBytes(dst, pos - distance, dst, pos, length);
				} else if (roomInFull >= length) {
					copyForward(dst, pos - distance, dst, pos, length);
				} else {
					// not enough room.
					return false;
				}
			}
			writePos = pos + length;
			return true;
		}
		return false;
	}

	/**
	 * Copies forwards but will produce repeats.
	 *
	 * @param src the source array
	 * @param srcPos the start in the source
	 * @param dst the target array
	 * @param dstPos the start in the target
	 * @param length the number of bytes to copy, at least 1
	 */
	static void copyForward(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
		assert length > 0;
		do {
			dst[dstPos++] = src[srcPos++];
		} while (--length > 0);
	}

	/**
	 * Handles only the fast case. It returns false and writes nothing otherwise, so the caller
	 * needs its own fallback. It reads 16 bytes from b at off even when len is smaller.
	 */
	public boolean writeIfRoom(byte[] b, int off, int distance, int len) {
		int lim = (int)writePos;
		long roomInFull = limit - lim;

		// Faster path for small lengths.
		if (len <= 16 && distance >= (16 + MIN_MATCH_LENGTH) && roomInFull >= 16) {
			byte[] tmp = new byte[8];
			copyLong(b, off, tmp, 0);
			writeAt(lim, tmp, 0, tmp.length);
			copyLong(b, off + 8, tmp, 0);
			writeAt(lim + 8, tmp, 0, tmp.length);
			writePos = lim + len;
			return true;
		}
		return false;
	}

	private static void copyLong(byte[] src, int pos, byte[] dst, int off) {
		System.arraycopy(src, pos, dst, off, 8);
	}
}
