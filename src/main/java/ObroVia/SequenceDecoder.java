/*
 * Decodes one sequence element field by field. The constructor builds the fixed readers, and
 * decodeFields runs them in order, each starting at the offset the previous one returned. It then
 * reads any of a nested sequence, a boolean, an integer and two context-tagged elements that are
 * present, and hands the final offset to finish.
 */
package ObroVia;

class SequenceDecoder extends BaseDecoder
{
	TagReader tagReader;
	VersionReader versionReader;
	MessageReader messageReader;
	IntegerReader requestReader;
	Asn1Time timeReader;
	SequenceReader sequence;
	boolean booleanValue;
	IntegerReader integerValue;
	ContextZeroReader contextZero;
	ContextOneReader contextOne;

	public SequenceDecoder()
	{
		this.tagReader = new TagReader();
		this.versionReader = new VersionReader();
		this.messageReader = new MessageReader();
		this.requestReader = new IntegerReader();
		this.timeReader = new Asn1Time();
		this.booleanValue = false;
		// Sets the inherited expected tag to 48 (0x30), the same value decodeFields uses to spot a
		// nested sequence.
		this.expectedTag = 48;
	}

	@Override
	protected int decodeFields(final byte[] array, final int n)
	{
		int offset = this.tagReader.decode(array, n);
		offset = this.versionReader.decode(array, offset);
		offset = this.messageReader.decode(array, offset);
		offset = this.requestReader.decode(array, offset);
		offset = this.timeReader.decode(array, offset);
		// Each optional element is read only if bytes remain and its tag matches, and only in this
		// order; an element met out of order is not read here, and the offset passed to finish
		// stops before it.
		if (this.hasMore(array, offset) && this.peekTag(array, offset) == 48)
		{
			this.sequence = new SequenceReader();
			offset = this.sequence.decode(array, offset);
		}
		if (this.hasMore(array, offset) && this.peekTag(array, offset) == 1)
		{
			// skip the tag and length bytes of the BOOLEAN
			offset += 2;
			// Only a content byte of 0xFF gives true; any other value, 0x01 included, gives false.
			// The read takes exactly one content byte after a one-byte length.
			this.booleanValue = ((array[offset] & 0xFF) == 255);
			++offset;
		}
		if (this.hasMore(array, offset) && this.peekTag(array, offset) == 2)
		{
			this.integerValue = new IntegerReader();
			offset = this.integerValue.decode(array, offset);
		}
		if (this.hasMore(array, offset) && this.peekTag(array, offset) == 160)
		{
			this.contextZero = new ContextZeroReader();
			offset = this.contextZero.decode(array, offset);
		}
		if (this.hasMore(array, offset) && this.peekTag(array, offset) == 161)
		{
			this.contextOne = new ContextOneReader();
			offset = this.contextOne.decode(array, offset);
		}
		return this.finish(array, offset);
	}
}
