/*
 * Holds the working state of one XML signature: public byte buffers, a reference list, an
 * inReference flag and a key info state. Construction and reset() call reset(false). That sets the
 * canonicalization and signature method names to C14N and RSA-SHA1, clears the other public
 * buffers, the references and the flag, and resets the key info state; reset(true) skips only that
 * last step.
 */
package ObroVia;

import java.util.Vector;

class XmlSignatureContext extends SignatureBase {

	private ByteBuffer scratch = new ByteBuffer();

	public ByteBuffer canonicalizedXml = new ByteBuffer();
	public ByteBuffer canonicalizationMethod = new ByteBuffer();
	public ByteBuffer signatureMethod = new ByteBuffer();
	public ByteBuffer digestInput = new ByteBuffer();
	public ByteBuffer signedInfo = new ByteBuffer();
	public ByteBuffer signatureValue = new ByteBuffer();
	public ByteBuffer keyInfoBuffer = new ByteBuffer();

	public boolean inReference;

	public Vector references = new Vector();

	public KeyInfoState keyInfoBuilder = new KeyInfoState();


	public XmlSignatureContext() {
		reset();
	}


	@Override
	public void reset() {
		reset(false);
	}


	public void reset(boolean keepKeyInfo) {

		canonicalizedXml.clear();
		canonicalizationMethod.setValue("C14N");
		signatureMethod.setValue("RSA-SHA1");
		digestInput.clear();
		signedInfo.clear();
		signatureValue.clear();
		references.clear();
		keyInfoBuffer.clear();

		if (!keepKeyInfo)
			keyInfoBuilder.reset();

		inReference = false;
	}
}
