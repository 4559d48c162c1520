package ObroVia;

/**
 * A DER SET of PKCS#12 attributes; decoding creates a Pkcs12Attribute for each element.
 */
class Pkcs12AttributeSet extends DerCollection {

	/******************************************************************
	 * constructor
	 ******************************************************************/
	public Pkcs12AttributeSet() {
		super();

		// 49 is 0x31, the DER tag for a constructed SET.
		tag = 49;
	}

	/******************************************************************
	 * override BaseDecoder functions
	 ******************************************************************/
	/**
	 * get encoded data of attributes
	 * 
	 * @param root DerWriter to store encoded data
	 * @exception CompressionException an attribute object is not a Pkcs12Attribute
	 */
	@Override
	public void encode(DerWriter root) throws CompressionException {
		DerWriter child = new DerWriter();

		for (int ii = 0; ii < elements.size(); ii++) {
			// An element of any other type aborts encoding with code 222 before anything is
			// written to root.
			if (!(elements.get(ii) instanceof Pkcs12Attribute))
				throw new CompressionException(222, "Type validation error in PKCS12AttrSet.");

			((Pkcs12Attribute) elements.get(ii)).encode(child);
		}
		// All attributes are encoded first and wrapped once, so the tag's length covers the whole
		// set.
		child.wrapInTag(tag);
		root.write(child.toByteArray());
	}

	/**
	 * @return Pkcs12Attribute
	 */
	@Override
	protected BaseDecoder createElement() {
		return new Pkcs12Attribute();
	}

}
