/*
 * Expands a seed into any number of bytes. It hashes the seed followed by a 4-byte big-endian
 * counter that starts at 0, concatenates one digest per counter value, and cuts the last one
 * short.
 */
package ObroVia;

public class DigestKeyDerivation extends KeyDerivationBase {
    private String digestName = "SHA1";

    public void setDigestName(String value) throws Exception {
        if (value == null) {
            throw new ArgumentNullException("value");
        }
        this.digestName = value;
    }

    /**
     * With a 20-byte digest and cbReturn 50, the loop runs for pos 0, 20 and 40 with counters 0, 1
     * and 2, copying 20, 20 and 10 bytes; cbReturn 0 returns an empty array.
     */
    public byte[] deriveBytes(byte[] rgbSeed, int cbReturn) throws CipherException {
        if (rgbSeed == null) {
            throw new ArgumentNullException("rgbSeed");
        }
        if (cbReturn < 0) {
            throw new IndexOutOfBoundsException("Argument cannot be negative (cbReturn).");
        }
        byte[] result = new byte[cbReturn];
        Digest algo = DigestUtil.create(this.digestName);
        byte[] cnt = new byte[4];
        // Bytes produced per iteration: the hash size divided by 8.
        int olen = DigestUtil.getHashSize(algo) / 8;
        int iter = 0;
        for (int pos = 0; pos < cbReturn; pos += olen) {
            cnt[0] = (byte) (iter >> 24);
            cnt[1] = (byte) (iter >> 16);
            cnt[2] = (byte) (iter >> 8);
            cnt[3] = (byte) iter;
            byte[] inPad = new byte[rgbSeed.length];
            algo.transformBlock(rgbSeed, 0, rgbSeed.length, inPad, 0);
            algo.transformFinalBlock(cnt, 0, cnt.length);
            byte[] hash = DigestUtil.getHash(algo);
            if (olen <= cbReturn - pos) {
                System.arraycopy(hash, 0, result, pos, olen);
            } else {
                System.arraycopy(hash, 0, result, pos, cbReturn - pos);
            }
            // Resets the digest so that each counter value is hashed together with the seed from a
            // fresh state.
            algo.initialize();
            iter++;
        }
        return result;
    }
}
