/*
 * Holds the fields of a symmetric-key encrypted session key packet, reads them in parseContent and
 * writes them in encodeContent. The public getters call ensureDecoded first, so fields are filled
 * lazily from the packet body, and the setters call markModified only when a value changes.
 * decryptSessionKey works on a PacketBuffer from the caller. The S2K step writes the
 * passphrase-derived key into it. Later steps either replace that content with the unwrapped
 * session key or, for version 6 with no encrypted key yet, encrypt it into the key and tag fields.
 */
package ObroVia;

/**
 * Symmetric-key encrypted session key packet (tag 3).
 * <p>
 * Version 4 holds the symmetric algorithm, the string-to-key (S2K) specifier
 * and, optionally, the encrypted session key.
 * <p>
 * Versions 5 and 6 additionally hold the AEAD algorithm, the AEAD nonce and
 * the authentication tag that follows the encrypted session key.
 */
public class SymEncSessionKeyPacket extends BasePacket {

    private int version;

    private byte symmetricAlgorithm;

    private byte aeadAlgorithm;

    private StringToKey s2kSpec;

    /**
     * For versions 5 and 6 this holds only the ciphertext; the authentication tag is kept apart in
     * aeadTag.
     */
    private ByteBuffer encryptedSessionKey;

    private ByteBuffer aeadTag;

    private ByteBuffer aeadNonce;

    /**
     * These defaults describe a version 4 packet with AEAD algorithm 0, so encodeContent takes its
     * version 4 branch until setVersion or setAeadAlgorithm changes them.
     */
    public SymEncSessionKeyPacket() {
        s2kSpec = new StringToKey();
        encryptedSessionKey = new ByteBuffer();
        aeadTag = new ByteBuffer();
        aeadNonce = new ByteBuffer();
        setPacketTag(3);
        version = 4;
        symmetricAlgorithm = 3;
        aeadAlgorithm = 0;
    }

    public int getVersion() {
        ensureDecoded();
        return version;
    }

    public void setVersion(int version) {
        // markModified() runs only when the value really changes, so setting the same version
        // again has no effect.
        if (this.version != version) {
            this.version = version;
            markModified();
        }
    }

    public byte getSymmetricAlgorithm() {
        ensureDecoded();
        return symmetricAlgorithm;
    }

    public void setSymmetricAlgorithm(byte symmetricAlgorithm) {
        if (this.symmetricAlgorithm != symmetricAlgorithm) {
            this.symmetricAlgorithm = symmetricAlgorithm;
            markModified();
        }
    }

    public StringToKey getS2kSpec() {
        ensureDecoded();
        return this.s2kSpec;
    }

    public byte[] getEncryptedSessionKey() {
        ensureDecoded();
        return this.encryptedSessionKey.c();
    }

    public int getEncryptedSessionKeyLength() {
        ensureDecoded();
        return this.encryptedSessionKey.e();
    }

    public int getAeadAlgorithm() {
        ensureDecoded();
        return aeadAlgorithm;
    }

    public void setAeadAlgorithm(byte aeadAlgorithm) {
        if (this.aeadAlgorithm != aeadAlgorithm) {
            this.aeadAlgorithm = aeadAlgorithm;
            // A nonzero AEAD algorithm forces version 6. Setting it back to 0 leaves the version
            // unchanged, so returning to version 4 needs setVersion.
            if (this.aeadAlgorithm != 0) {
                this.version = 6;
            }
            markModified();
        }
    }

    public void decryptSessionKey(String passPhrase, PacketBuffer buf)
            throws CompressionException {
        try {
            // The S2K step runs first in every case and writes into buf a key whose length is the
            // one CryptoUtil.h reports for the symmetric algorithm.
            getS2kSpec().a(buf, passPhrase,
                    CryptoUtil.h(this.symmetricAlgorithm));

            if ((getEncryptedSessionKey() != null)
                    && (getEncryptedSessionKeyLength() > 0)) {
                if (this.version == 4) {

                    // For version 4 the encrypted key is decrypted with the S2K key and an IV of
                    // c(algorithm)/8 zero bytes.
                    byte[] data = CryptoUtil.a(this.symmetricAlgorithm, buf.b(),
                                    new byte[(CryptoUtil.c(this.symmetricAlgorithm) / 8)], true,
                                    4,
                                    1)
                            .d(getEncryptedSessionKey(), 0,
                                    getEncryptedSessionKeyLength(), true);

                    // The first decrypted byte replaces symmetricAlgorithm, and the rest become
                    // buf's content: 33 decrypted bytes give one algorithm byte and a 32-byte key.
                    this.symmetricAlgorithm = data[0];

                    buf.b(ArrayUtil.a(data, 1, data.length - 1));

                } else if (this.version == 6) {
                    // The associated data is built from the current fields, which the
                    // getEncryptedSessionKey call above has already decoded.
                    byte[] additionalData = createAssociatedData();

                    // A value of h(algorithm)/8 bytes is derived from the S2K output, the
                    // associated data and the fixed version 6 constant. That derived value, held
                    // in iv, is the key passed to the cipher.
                    byte[] iv = CryptoUtil.a(
                            3,
                            additionalData,
                            OpenPGPConstants.INITIALIZATION_VECTOR_v6_SK,
                            buf.b(),
                            CryptoUtil.h(this.symmetricAlgorithm) / 8);


                    AeadCipher aeadCipher = CryptoUtil.a(this.symmetricAlgorithm,
                                    this.aeadAlgorithm,
                                    iv,
                                    aeadNonce.c(),
                                    additionalData,
                                    CryptoUtil.e(this.aeadAlgorithm),
                                    true);


                    buf.d();

                    PacketBuffer msgBuf = new PacketBuffer();

                    // Ciphertext and tag are joined into one array, restoring the layout that
                    // parseContent split apart.
                    msgBuf.a(getEncryptedSessionKey(), getEncryptedSessionKeyLength());
                    msgBuf.a(aeadTag.c(), aeadTag.e());

                    buf.b(aeadCipher.f(msgBuf.b(), 0, msgBuf.e(), true));

                } else {
                    // Every version other than 4 and 6, version 5 included, reaches this throw.
                    // The catch below rewraps it with code 130.
                    throw new CompressionException(
                            108,
                            "Unsupport version of Session key Packet.");
                }
            } else if (this.aeadAlgorithm != 0 && this.version == 6) {
                // Encrypt the session key into the encrypted key and tag fields.
                int authTagLength = CryptoUtil.e(this.aeadAlgorithm);
                int nonceLength = CryptoUtil.f(this.aeadAlgorithm);
                // aeadNonce gets the nonce length the AEAD algorithm requires before the cipher
                // that consumes it is built.
                CryptoUtil.b(aeadNonce, nonceLength);

                byte[] additionalData = createAssociatedData();

                byte[] iv = CryptoUtil.a(
                        3,
                        additionalData,
                        OpenPGPConstants.INITIALIZATION_VECTOR_v6_SK,
                        buf.b(),
                        CryptoUtil.h(this.symmetricAlgorithm) / 8);


                AeadCipher aeadCipher = CryptoUtil.a(this.symmetricAlgorithm,
                                this.aeadAlgorithm,
                                iv,
                                aeadNonce.c(),
                                additionalData,
                                authTagLength,
                                false);

                // The cipher output is the encrypted key followed by the tag: a 32-byte key with a
                // 16-byte tag gives 48 bytes, split into 32 and 16.
                byte[] decodedKeyAndTag = aeadCipher.e(buf.b(), 0, buf.e(), true);

                encryptedSessionKey.c(ArrayUtil.a(decodedKeyAndTag, 0, decodedKeyAndTag.length - authTagLength));
                aeadTag.c(ArrayUtil.a(decodedKeyAndTag, decodedKeyAndTag.length - authTagLength, authTagLength));
                markModified();
            }
        } catch (Exception e) {
            // Every failure in this method, including the CompressionException thrown above,
            // leaves as a CompressionException with code 130 and the original as its cause.
            throw new CompressionException(e,
                    130,
                    CryptoUtil.d(130));
        }
    }

    @Override
    protected void encodeContent(ByteBuffer buf) throws CompressionException {
        if (version == 4) {
            writeNumber(buf, version, 1);
            // Masking writes a negative algorithm byte as its unsigned value from 0 to 255.
            writeNumber(buf, (symmetricAlgorithm & 0xff), 1);
            writeS2k(buf, s2kSpec);

            if (this.encryptedSessionKey.e() >= 0) {
                buf.a(encryptedSessionKey.c(), encryptedSessionKey.e());
            }
        } else {
            writeNumber(buf, version, 1);
            // The S2K specifier goes to its own buffer first because its length must be written
            // before it.
            ByteBuffer s2kBuffer = new ByteBuffer();
            writeS2k(s2kBuffer, s2kSpec);
            int s2kSpecificLength = s2kBuffer.e();
            // The count covers three one-byte fields, the S2K and the nonce: a 10-byte S2K and a
            // 16-byte nonce give 3 + 10 + 16 = 29. The key and tag that follow are not counted.
            writeNumber(buf, 1 + 1 + 1 + s2kSpecificLength + aeadNonce.e(), 1);
            writeNumber(buf, symmetricAlgorithm, 1);
            writeNumber(buf, aeadAlgorithm, 1);
            writeNumber(buf, s2kSpecificLength, 1);
            buf.a(s2kBuffer.c(), s2kBuffer.e());
            buf.a(aeadNonce.c(), aeadNonce.e());
            buf.a(encryptedSessionKey.c(), encryptedSessionKey.e());
            buf.a(aeadTag.c(), aeadTag.e());
        }
    }

    @Override
    protected void parseContent() throws CompressionException {
        version = readNumber(1);
        if (version == 4) {
            symmetricAlgorithm = (byte) readNumber(1);
            readS2k(s2kSpec);
            encryptedSessionKey.d();
            readInto(encryptedSessionKey, -1);
        } else if (version == 5 || version == 6) {
            int aeadPacketLength = readNumber(1);
            symmetricAlgorithm = (byte) readNumber(1);
            aeadAlgorithm = (byte) readNumber(1);
            // Only AEAD algorithm IDs 2 and 3 are parsed; any other ID stops parsing with error
            // 108.
            if (aeadAlgorithm == 2 || aeadAlgorithm == 3) {
                int s2kPacketLength = readNumber(1);
                readS2k(s2kSpec);
                // What the count leaves after the three one-byte fields and the S2K is the nonce:
                // a count of 29 with a 10-byte S2K gives 16 nonce bytes.
                int remainingAeadPacketLength = aeadPacketLength - 1 - 1 - 1 - s2kPacketLength;

                aeadNonce.d();
                readInto(aeadNonce, remainingAeadPacketLength);

                ByteBuffer sessionKeyBuffer = new ByteBuffer();
                readInto(sessionKeyBuffer, -1);
                int authTagLength = CryptoUtil.e(aeadAlgorithm);
                // The tag length follows from the AEAD algorithm, and the key takes the rest: 48
                // trailing bytes with a 16-byte tag give a 32-byte key.
                int sessionKeyLength = sessionKeyBuffer.e() - authTagLength;

                encryptedSessionKey.b(sessionKeyBuffer.c(), sessionKeyLength);
                aeadTag.c(sessionKeyBuffer.e(sessionKeyLength));
            } else {
                String errMsg = "Do not support AEAD Algorithm ID " + aeadAlgorithm;
                throw new CompressionException(108,
                        errMsg);
            }
        } else {
            ByteBuffer buf = new ByteBuffer();
            buf.b("Do not support version ");
            buf.a(version);
            buf.a(" symmetric key encrypted session key packet.");

            throw new CompressionException(108,
                    buf.b());
        }
    }

    // Associated data: packet tag | 0xC0, version, symmetric algorithm, AEAD algorithm.
    private byte[] createAssociatedData() {
        // Encryption and decryption must build identical bytes here, or the tag check fails. With
        // packet tag 3 the first byte is 0xC3.
        byte[] additionalData = new byte[4];
        additionalData[0] = (byte) (0xC0 | getPacketTag());
        additionalData[1] = (byte) this.version;
        additionalData[2] = this.symmetricAlgorithm;
        additionalData[3] = this.aeadAlgorithm;
        return additionalData;
    }

    @Override
    public String toString() {
        // Its return value is ignored; text then receives this packet's fields after whatever the
        // superclass put there.
        super.toString();

        int version = getVersion();
        text.append("\r\n\tVersion: ");
        text.append(version);

        text.append("\r\n\tSymmetric Algorithm: ");
        text.append(CryptoUtil.u(getSymmetricAlgorithm()));

        text.append("\r\n\tS2K: ");
        text.append(s2kSpec.toString());

        text.append("\r\n\tEncrypted Session Key: ");
        CryptoUtil.b(getEncryptedSessionKey(),
                getEncryptedSessionKeyLength(), text);

        // The AEAD fields are shown only for versions above 4.
        if (version > 4) {
            text.append("\r\n\tAEAD algorithm: ");
            text.append(CryptoUtil.w(getAeadAlgorithm()));
            text.append("\r\n\tAEAD Nonce: ");
            CryptoUtil.b(aeadNonce.c(), aeadNonce.e(), text);
            text.append("\r\n\tAEAD Tag: ");
            CryptoUtil.b(aeadTag.c(), aeadTag.e(), text);
        }

        return text.build();
    }
}
