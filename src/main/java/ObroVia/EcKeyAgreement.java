/*
 * Elliptic-curve key agreement in which privateKey holds the curve and the local key material.
 * publicKey is either set directly or generated by generateCurveKey for privateKey's curve.
 * setCurve, setTlsCurve and setPrivateKey create privateKey, so one of them must run before
 * getCurveId, setKeyData or generateCurveKey read it. AeadCipher computes the shared secret from
 * both keys, and static methods map curve ids to and from TLS curve numbers.
 */
package ObroVia;

import java.math.BigInteger;

class EcKeyAgreement extends KeyAgreementBase {
    private EcKeyValue publicKey = null;
    private EcKeyValue privateKey = null;

    @Override
    public byte[] getPublicKey() {
        if (this.publicKey.isRaw()) {
            return this.publicKey.rawKey;
        }
        return this.publicKey.encodePoint(false);
    }

    @Override
    public byte[] getEncodedPublicKey() {
        return getPublicKey();
    }

    @Override
    public void setPrivateValue(BigInteger k) {
    }

    @Override
    public void setPrime(BigInteger P) {
    }

    @Override
    public void generateParameters() {
    }

    @Override
    public void generateKey(int keySize) throws CipherException {
        generateCurveKey();
    }

    @Override
    public byte[] deriveSecret() {
        return AeadCipher.computeSecret(this.publicKey, this.privateKey);
    }

    @Override
    public byte[] deriveRawSecret() {
        return deriveSecret();
    }

    public void generateCurveKey() throws CipherException {
        this.publicKey = AeadCipher.generateKey(this.privateKey.curve);
    }

    public void setPublicKey(EcKeyValue value) {
        this.publicKey = value;
    }

    @Override
    public void setKeyData(byte[] buff) {
        // For raw keys the bytes are stored and keyBits is their length times 8, so 32 bytes gives
        // 256. Otherwise the bytes are decoded as a point, and keyBits comes from the x length, or
        // 0 when no x was decoded.
        if (this.privateKey.isRaw()) {
            this.privateKey.rawKey = buff;
            this.keyBits = buff.length * 8;
            return;
        }
        this.privateKey.decodePoint(buff);
        this.keyBits = this.privateKey.x == null ? 0 : this.privateKey.x.length * 8;
    }

    public void setPrivateKey(EcKeyValue valueData) {
        // privateKey is created lazily, so an object made earlier by setCurve is reused and then
        // overwritten by copyFrom.
        if (this.privateKey == null) {
            this.privateKey = new EcKeyValue();
        }
        this.privateKey.copyFrom(valueData, false);
        this.keyBits = this.privateKey.getKeyBits();
    }

    public void setCurve(int value) {
        if (this.privateKey == null) {
            this.privateKey = new EcKeyValue();
        }
        this.privateKey.curve = value;
    }

    public void setTlsCurve(int tlsCurveId, boolean persistKey) {
        setCurve(tlsToCurveId(tlsCurveId));
        // The curve is always set, but the TLS id is stored in tlsCurveId only when persistKey is
        // true.
        if (persistKey) {
            this.tlsCurveId = tlsCurveId;
        }
    }

    public int getCurveId() {
        return curveIdToTls(this.privateKey.curve);
    }

    /**
     * Internal ids 3 and 5 both give 29, and 4 and 6 both give 30. The reverse map returns 5 and
     * 6, so a round trip turns 3 into 5 and 4 into 6. Unknown ids throw CompressionException.
     */
    public static int curveIdToTls(int curveId) {
        switch (curveId) {
            case 0:
                return 23;
            case 1:
                return 24;
            case 2:
                return 25;
            case 3:
            case 5:
                return 29;
            case 4:
            case 6:
                return 30;
            default:
                throw new CompressionException("Unknown ECC curve algorithm.");
        }
    }

    public static int tlsToCurveId(int tlsCurveId) {
        switch (tlsCurveId) {
            case 23:
                return 0;
            case 24:
                return 1;
            case 25:
                return 2;
            case 29:
                return 5;
            case 30:
                return 6;
            default:
                throw new CompressionException("Unknown TLS ECC curve id.");
        }
    }
}
