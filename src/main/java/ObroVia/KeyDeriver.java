package ObroVia;

/**
 * Derives a key and an initialization vector from a password and salt with a hash based algorithm.
 */
public class KeyDeriver {

    /**
     * Canned zero length array.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Hash algorithm which should be used to derive the key.
     */
    private String hashAlgorithm = "MD5";

    /**
     * Password used to derive the key.
     */
    private String password = "";

    /**
     * Salt supplied by the caller.
     */
    private byte[] salt = new byte[0];

    /**
     * Sets the hash algorithm to be used in deriving keys.
     *
     * @param hashAlgorithm the hash algorithm name.
     */
    public void setHashAlgorithm(String hashAlgorithm) {

        this.hashAlgorithm = hashAlgorithm;

    }

    /**
     * Sets the password to be used in deriving keys.
     *
     * @param password the password for the resulting key.
     */
    public void setPassword(String password) {

        this.password = password;

    }

    /**
     * Sets the salt to be used in deriving keys.
     *
     * @param salt the salt to be used when deriving the password.
     */
    public void setSalt(byte[] salt) {

        this.salt = salt;

    }

    /**
     * Derives a key from the password and salt.
     *
     * @param iterations     number of hash iterations.
     * @param encryptionKey  buffer for the encryption key. Filled by this routine. May be null if no key is desired.
     * @param initialVector  buffer for the initialization vector. Filled by this routine. May be null if no IV is desired.
     * @throws CipherException when errors occur during the key derivation.
     */
    public void deriveKey(int iterations, byte[] encryptionKey, byte[] initialVector) throws CipherException {

        deriveKey(iterations, encryptionKey, initialVector, false);

    }

    /**
     * Derives a key from the password and salt.
     *
     * @param iterations     number of hash iterations.
     * @param encryptionKey  buffer for the encryption key. Filled by this routine. May be null if no key is desired.
     * @param initialVector  buffer for the initialization vector. Filled by this routine. May be null if no IV is desired.
     * @param pkcs5Reordered if the previous output is hashed after the password instead of before it.
     * @throws CipherException when errors occur during the key derivation.
     */
    public void deriveKey(int iterations, byte[] encryptionKey, byte[] initialVector, boolean pkcs5Reordered) throws CipherException {

        // Key and IV come from one derived byte stream, key first; e.g. a 16-byte key and 8-byte
        // IV derive 24 bytes, the key taking bytes 0-15 and the IV 16-23.
        int totalSize = 0;

        if (encryptionKey != null) totalSize += encryptionKey.length;
        if (initialVector != null) totalSize += initialVector.length;

        // With both buffers null, zero bytes are derived and nothing is copied.
        byte[] bytes = derivePbkdf(iterations, hashAlgorithm, password, salt, totalSize, pkcs5Reordered);

        int offset = 0;
        if (encryptionKey != null) {
            System.arraycopy(bytes, offset, encryptionKey, 0, encryptionKey.length);
            offset += encryptionKey.length;
        }

        if (initialVector != null) {
            System.arraycopy(bytes, offset, initialVector, 0, initialVector.length);
        }

    }

    /**
     * Derives key material from a password and salt.
     *
     * @param iterations     number of hash iterations.
     * @param hashAlgorithm  the hash algorithm to use for the key derivation.
     * @param password       the password to use in the key derivation.
     * @param salt           the salt value to use in the key derivation.
     * @param derivedSize    the number of bytes to derive.
     * @param pkcs5Reordered if the previous output is hashed after the password instead of before it.
     * @return the derived key.
     * @throws CipherException when errors occur during the key derivation.
     */
    public static byte[] derivePbkdf(int iterations, String hashAlgorithm, String password, byte[] salt, int derivedSize, boolean pkcs5Reordered)
            throws CipherException {

        // HMAC algorithms use the HMAC based derivation
        if (hashAlgorithm.toLowerCase().indexOf("hmac") >= 0) {
            // The hmac check is case-insensitive and matches anywhere in the name.
            return AeadCipher.deriveHmacKey( hashAlgorithm, ArrayUtil.toBytes( password ), salt, iterations, derivedSize );
        }

        // If we are in FIPS mode, the algorithm cannot be used for PBKDF1
        if (AeadCipher.isFipsMode()) throw new CipherException("PBKDF1 is not supported in FIPS approved mode.");

        AeadCipher hashAlg = new AeadCipher();
        hashAlg.setAlgorithm(hashAlgorithm);

        byte[] passwordBytes = EMPTY_BYTES;
        if (password != null && password.length() > 0) passwordBytes = ArrayUtil.toBytes(password);
        // A null salt becomes empty here; the HMAC branch above passes the salt as given.
        if (salt == null) salt = EMPTY_BYTES;

        byte[] result = new byte[derivedSize];
        int resultPos = 0;

        byte[] prevOutput = EMPTY_BYTES;

        // Each block chains on the previous block's final output; the first block starts from an
        // empty prevOutput.
        for (int block = 0; resultPos < derivedSize; block++) {
            // Restart the hash for this block
            hashAlg.reset();

            // Without reordering, the previous output comes before the password.
            if (!pkcs5Reordered) hashAlg.update(prevOutput, false);

            // Re-insert the password for this iteration of the algorithm
            hashAlg.update(passwordBytes, false);

            // With reordering, the previous output comes after the password.
            if (pkcs5Reordered) hashAlg.update(prevOutput, false);

            // Append the salt value to this iteration of the input.
            hashAlg.update(salt, true);
            // The digest counts as the first iteration, so iterations of 1 or less hash once per
            // block.
            prevOutput = hashAlg.digest();

            // Hash the output again for the remaining iterations.
            for (int idx = 1; idx < iterations; idx++) {
                prevOutput = hashAlg.hash(prevOutput);
            }

            // Only the bytes still needed are copied; e.g. a 16-byte digest and 24 bytes requested
            // take two blocks, using 8 bytes of the second.
            int outputPos = 0;
            while (resultPos < derivedSize && outputPos < prevOutput.length) {
                result[resultPos++] = prevOutput[outputPos++];
            }
        }

        return result;

    }
}
