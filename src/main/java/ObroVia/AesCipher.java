/*
 * Configures the base cipher for 128-bit blocks and IVs and a 256-bit default key, then hands the
 * key, IV, padding mode, MAC mode and block size to AesEncryptor or AesDecryptor on request.
 * Random keys and IVs are sized from the bit lengths set in the constructor.
 */
package ObroVia;

public class AesCipher extends BaseCipher
{
    public AesCipher()
    {
        keySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 8) };
        ivSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };

        ivLength = 128;
        blockBits = 128;
        keyLength = 256;
        paddingMode = 1;
        macMode = 1;
    }

    @Override
    public BlockCipher createDecryptor(byte[] key, byte[] iv)  throws CipherException
    {
        return new AesDecryptor(key, iv, paddingMode, macMode, blockBits);
    }

    @Override
    public BlockCipher createEncryptor(byte[] key, byte[] iv)  throws CipherException
    {
        return new AesEncryptor(key, iv, paddingMode, macMode, blockBits);
    }

    @Override
    public void generateKey()  throws CipherException
    {
        // keyLength is in bits, so the default 256 yields a 32-byte random key, and the ivLength
        // of 128 below yields a 16-byte IV.
        setKey(RandomUtils.randomBytes(this.keyLength / 8));
    }

    @Override
    public void generateIv() throws CipherException
    {
        setIv(RandomUtils.randomBytes(this.ivLength / 8));
    }

    @Override
    public void setKey(byte[] value)  throws CipherException
    {
        super.setKey(value);
    }
}
