package ObroVia;

/**
 * A raw reply for handling SASL-specific replies.
 */
class SaslReply extends ProtocolReply {

	/**
	 * Read the SASL code from this reply.
	 *
	 * @return The SASL code.
	 */
	public int readSaslCode() {
		int code = toInt(getSegment(0));

		// Only codes 0 to 4 are accepted. Any other code throws.
		if ((code < 0) || (code > 4)) {
			throw new CompressionException(600, "Invalid SASL Code.");
		} else {
			return code;
		}
	}
}
