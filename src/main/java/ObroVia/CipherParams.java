/*
 * Supplies fixed cipher settings (a 128-bit key spec, a 64-bit IV spec, and 64-bit tag and MAC
 * sizes) and passes the current values to each encryptor or decryptor it builds. Tag and IV
 * lengths set later reach only ciphers created after the change, and the IV length stays 0 unless
 * it is set.
 */
package ObroVia;

public class CipherParams extends CipherBase {
	
	private int tagLength = 0;
	private int ivLength = 0;
	
	public CipherParams() {
		this.keySpecs = new SpecEntry[] {
				new SpecEntry(128,128,0)
		};
		this.ivSpecs = new SpecEntry[] {
				new SpecEntry(64,64,0)
		};
		this.tagLength = 64;
		this.macKeyBits = 64;
		this.macLength = 64;
		this.cipherKeyBits = 128;
		this.cipherMode = 1;
		this.paddingMode = 1;
	}
	
	@Override
	public void generateCipherKey() throws CipherException {
		// Bits are converted to bytes, so 128 / 8 gives a 16-byte random key.
		setCipherKey(RandomBytes.generate(this.cipherKeyBits / 8));
	}

	@Override
	public void generateMacKey() throws CipherException {
		setMacKey(RandomBytes.generate(this.macKeyBits / 8));
	}

	public void setTagLength(int val) {
		this.tagLength = val;
	}

	public void setIvLength(int val) {
		this.ivLength = val;
	}
	
	@Override
	public BlockCipher createDecryptor(byte[] key, byte[] iv) throws CipherException {
		return new DecryptorImpl(key, iv, cipherMode, paddingMode, tagLength, ivLength, macLength);
	}

	@Override
	public BlockCipher createEncryptor(byte[] key, byte[] iv) throws CipherException {
		return new EncryptorImpl(key, iv, cipherMode, paddingMode, tagLength, ivLength, macLength);
	}

}
