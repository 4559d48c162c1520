/*
 * Parses a keybox byte image into key objects. parse checks the header (a 0x01 version byte and
 * the "KBXf" tag), reads its flags and timestamps, then calls parseKeyBlob until the cursor
 * reaches the end of the data. Each call walks one blob's key, user id and signature tables,
 * checks its checksum and hands OpenPGP keyblocks to KeyBlobValidator.readKeys, which adds to
 * keyBlobs. Every read moves the single cursor, position, behind bounds checks that throw
 * CompressionException, and messages go to the optional listener.
 */
package ObroVia;

import java.util.Vector;

class KbxBlobParser extends BaseKeyParser {

	private byte[] data;
	private Vector keyBlobs = new Vector();

	private long createdAt = 0L;

	private long lastMaintenanceRun = 0L;

	private int blobFlags = 0;

	private int position = 0;

	private ParseListener listener = null;


	public KbxBlobParser() {
	}


	public void setListener(ParseListener listener) {
		this.listener = listener;
	}


	public Vector getKeyBlobs() {
		return this.keyBlobs;
	}


	/**
	 * Parses the given bytes that represent a valid keybox file
	 * and collects the keys it contains.
	*/
	public void parse(byte[] data) {

		PacketBuffer buffer = new PacketBuffer();
		int length;

		this.data = data;
		this.position = 0;

		// Cleared first so the result holds only the keys of this data.
		keyBlobs.clear();

		length = readUint32();
		if (readByte() != 0x01)
			throw new CompressionException(147, CryptoUtil.errorMessage(147));
		readByte();

		blobFlags = readUint16();

		readBytes(4, buffer);
		if (!buffer.contentEquals("KBXf"))
			throw new CompressionException(147, CryptoUtil.errorMessage(147));

		readUint32();
		createdAt = readUint32();
		lastMaintenanceRun = readUint32();
		readUint32();
		readUint32();

		if (isVerbose()) {
			ByteBuffer buf = new ByteBuffer();
			buf.setFormat("Found First blob. Length: %d, Flags: %d, Created at: %d, Last maintenance run: %d", length, blobFlags, createdAt, lastMaintenanceRun);
			reportInfo(buf.getValue());
		}

		// Each parseKeyBlob call consumes exactly one blob, checksum included, so the cursor lands
		// on the next blob's length field.
		while (position < this.data.length)
			parseKeyBlob();
	}


	/**
	 * For a directory, true when it holds a pubring.kbx file; for any other path only the name's
	 * ending is checked, not whether the file exists.
	 */
	public static boolean containsPubring(String path) {

		if (CryptoUtil.isDirectory(path)) {
			ByteBuffer buf = new ByteBuffer();
			CryptoUtil.combinePath(path, "pubring.kbx", buf);
			return CryptoUtil.fileExists(buf.getValue());
		}
		else {
			ByteBuffer buf = new ByteBuffer();
			buf.setValue(path);
			return buf.endsWith("pubring.kbx");
		}
	}


	/**
	 * base marks the blob's first byte; the data offset, key id offsets and user id offsets inside
	 * the blob are all relative to it.
	 */
	private void parseKeyBlob() {

		int base = position;

		PacketBuffer buffer = new PacketBuffer();

		int blobLength = readUint32();
		int blobType = readByte();
		int blobVersion = readByte();
		int blobFlags = readUint16();
		int dataOffset = readUint32();
		int dataLength = readUint32();
		int keyCount = readUint16();
		int keyInfoLength = readUint16();

		boolean verbose = isVerbose();
		PacketBuffer key = new PacketBuffer();
		PacketBuffer temp = new PacketBuffer();
		ByteBuffer buf = new ByteBuffer();
		Vector<KeyRecord> keyRecords = new Vector<KeyRecord>();

		if (verbose) {
			buf.appendFormat("Found key blob. Length: %d, Type: %s, Version: %d, Blob-Flags: %d, ",
					blobLength, keyTypeName(blobType), blobVersion, blobFlags);
			buf.appendFormat("Data-Offset: %d, Data-Length: %d, Key-Count: %d, Key-Info-Length: %d.\r\n",
					dataOffset, dataLength, keyCount, keyInfoLength);
		}

		for (int i = 0; i < keyCount; i++) {

			key.clear();
			temp.clear();
			// Each key record is keyInfoLength bytes: 20 of fingerprint, a 4-byte key id offset, 2
			// of flags and 2 ignored. A keyInfoLength under 28 makes the skip negative, and
			// ensureAvailable throws.
			ensureAvailable(keyInfoLength);
			readBytes(20, key);

			int keyKidOffset = readUint32();
			int keyFlags = readUint16();
			readUint16();

			skip(keyInfoLength - 28);

			temp.clear();
			// The 8-byte key id is copied from its blob-relative offset; the range is checked
			// against the whole data, not the blob's bounds.
			ensureInRange(base + keyKidOffset, 8);
			temp.set(data, base + keyKidOffset, 8);

			KeyRecord keyRecord = new KeyRecord();
			keyRecord.init(key.getBytes(), 20, temp, keyFlags);
			keyRecords.add(keyRecord);

			if (verbose) {
				buf.appendFormat("\t[%d] Key-Fingerprint: ", i);
				buf.appendHex(key.getBytes(), 0, 20);
				buf.appendFormat(" Key-Flags: %d, Key-Kid-Offset: %d, Key-Kid: ", keyFlags, keyKidOffset);
				buf.appendHex(temp.getBytes(), 0, temp.length());
				buf.append("\r\n");
			}
		}

		// Read the serial number.
		readBytes(readUint16(), buffer);
		if (verbose) {
			buf.append("Serial-Number: ");
			buf.appendHex(buffer.getBytes(), 0, buffer.length());
			buf.append(", ");
		}

		int uidCount = readUint16();
		int uidInfoLength = readUint16();

		if (verbose)
			buf.appendFormat("Uid-Count: %d, Uid-Info-Length: %d\r\n", uidCount, uidInfoLength);

		for (int i = 0; i < uidCount; i++) {

			// Same scheme as key records: 12 fixed bytes (offset, length, flags, validity) are
			// read and the rest of uidInfoLength is skipped.
			ensureAvailable(uidInfoLength);

			int uidOffset = readUint32();
			int uidLength = readUint32();
			int uidFlags = readUint16();
			int uidValidity = readUint16();

			skip(uidInfoLength - 12);

			ensureInRange(base + uidOffset, uidLength);
			temp.set(data, base + uidOffset, uidLength);
			if (verbose)
				buf.appendFormat("\t[%d] Uid-Offset: %d, Uid-Length: %d, Uid-Flags: %d, Uid-Validity: %d, Uid: %s\r\n",
					i, uidOffset, uidLength, uidFlags, uidValidity, temp.asString());
		}

		// The signature table is read only to move the cursor: a count, an ignored 16-bit value
		// and one 4-byte entry per signature.
		int sigCount = readUint16();
		readUint16();

		for (int i = 0; i < sigCount; i++)
			readUint32();

		// The fixed fields after the signatures are read and discarded; only the last 4-byte
		// value, the length of the byte run that follows, is used.
		readUint8();
		readUint8();
		readUint16();
		readUint32();
		readUint32();
		readUint32();
		int signatureLength = readUint32();

		temp.clear();
		readBytes(signatureLength, temp);

		// The keyblock must start exactly at base + dataOffset, so any mismatch between the
		// declared offset and the tables just walked throws.
		if ((base + dataOffset) != position)
			throw new CompressionException(147, CryptoUtil.errorMessage(147));

		PacketBuffer blob = new PacketBuffer();
		readBytes(dataLength, blob);

		// Skips whatever lies between the keyblock and the trailing 20-byte checksum; e.g. base
		// 100, blobLength 500, position 550 gives 100 + 500 - 20 - 550 = 30 bytes. A negative gap
		// throws in skip.
		int remaining = base + blobLength - 20 - position;
		skip(remaining);

		temp.clear();
		readBytes(20, temp);

		if (verbose) {
			buf.append("Checksum: ");
			buf.appendHex(temp.getBytes(), 0, temp.length());
			reportInfo(buf.getValue());
		}

		// The hashed range runs from base up to the checksum, the skipped bytes included. A bad
		// checksum is reported, not thrown: that blob's keys are dropped and parsing continues.
		if (!verifyChecksum(data, base, blobLength - 20, temp.getBytes(), temp.length())) {
			buf.setFormat("Key blob with base offset of %d has invalid checksum.", base);
			reportError(147, buf.getValue());
		}
		else if (blobType == 2) {
            // Only blobs of type 2 are read into keys; each problem collected while reading is
            // reported to the listener without stopping the parse.
            ErrorCollector collector = new ErrorCollector();
			KeyBlobValidator.readKeys(blob.getBytes(), blob.length(), keyBlobs, true, collector);
			if (collector.count() > 0) {
				for (int i = 0; i < collector.count(); i++)
					reportError(117, collector.get(i));
			}
		}
	}


	/**
	 * Accepts a stored checksum equal to the SHA-1 of the range. Failing that, if its first four
	 * bytes are zero, the remaining bytes (16 of a 20-byte checksum) must match the leading bytes
	 * of the MD5 of the range.
	 */
	private static boolean verifyChecksum(byte[] data, int offset, int length, byte[] checksum, int checksumLength) {

		byte[] digest = null;

		try {
			AeadCipher computer = new AeadCipher();
			computer.init("SHA1");
			computer.update(data, offset, length, true);
			digest = computer.digest();
		}
		catch (CipherException ex) {}

		if (ArrayUtil.areEqual(checksum, digest)) {
			return true;
		}
		else if ((checksum[0] == 0) && (checksum[1] == 0) && (checksum[2] == 0) && (checksum[3] == 0)) {

			try {
				AeadCipher computer = new AeadCipher();
				computer.init("MD5");
				computer.update(data, offset, length, true);
				digest = computer.digest();
			}
			catch (CipherException ex) {}

			for (int i = 4; i < checksumLength; i++) {
				if (checksum[i] != digest[i - 4])
				   return false;
			}

			return true;
		}

		return false;
	}


	private int readUint8() {
		return readUnsigned(1);
	}


	private int readUint16() {
		return readUnsigned(2);
	}


	private int readUint32() {
		return readUnsigned(4);
	}


	private int readUnsigned(int width) {

		ensureAvailable(width);
		int value = CryptoUtil.readInt(data, position, width);
		position = position + width;

		return value;
	}


	private byte readByte() {
		ensureAvailable(1);
		byte value = data[position];
		position++;
		return value;
	}


	private void skip(int length) {
		ensureAvailable(length);
		position = position + length;
	}


	private void readBytes(int length, PacketBuffer buffer) {
		ensureAvailable(length);
		buffer.append(data, position, length);
		position = position + length;
	}


	/**
	 * Comparing against data.length - position rather than position + length keeps a huge length
	 * from overflowing past the check.
	 */
	private void ensureAvailable(int length) {
		if ((length < 0) || (length > data.length - position))
			throw new CompressionException(147, CryptoUtil.errorMessage(147));
	}


	private void ensureInRange(int offset, int length) {
		if ((offset < 0) || (length < 0) || (offset > data.length - length))
			throw new CompressionException(147, CryptoUtil.errorMessage(147));
	}


	private String keyTypeName(int blobType) {

		if (blobType == 2)
			return "OpenPGP";
		else if (blobType == 3)
			return "X509";
		else if (blobType == 1)
			return "FirstBlob";
		else
			return "";
	}


	private void reportError(int errorCode, String message) {
		if (listener != null)
			listener.onError(errorCode, message);
	}


	private void reportInfo(String message) {
		if (listener != null)
			listener.onInfo(message);
	}


	private boolean isVerbose() {
		return (listener == null) ? false : listener.isLevelEnabled(2);
	}
}
