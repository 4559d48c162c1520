/*
 * Keeps a user ID together with its self-signature and any further certifications. Key preferences
 * and expirations are answered from that self-signature, with library defaults used when it is
 * absent. Certifications live in three lists kept in step by addCertification: a signature copy,
 * one type byte and one empty subpacket entry each. The valid field tracks verification: 1 after
 * setting the user ID, 2 once the self-signature is verified, 4 when none exists.
 */
package ObroVia;

import java.util.Vector;

class UserIdPacket extends BaseKeyParser implements Cloneable
{
    private UserIdValue userId;
    /**
     * Verification state: 1 unchecked, 2 self-signature verified, 4 no self-signature.
     * setSelfSignature may also store a caller-given value here.
     */
    private int valid;
    private SignaturePacket selfSignature;
    private Vector certifications;
    private ByteBuffer certtypes;
    private ErrorCollector sigsubpackets;
    private ByteBuffer features;

    public UserIdPacket()
    {
        userId = new UserIdValue();
        valid = 1;

        selfSignature = new SignaturePacket();
        selfSignature.reset();

        certifications = new Vector();
        certtypes = new ByteBuffer();
        sigsubpackets = new ErrorCollector();

        features = new ByteBuffer();
    }

    public void setUserId(UserIdValue userId)
    {
        // Copies payload and format into the owned value instead of keeping the caller's object.
        this.userId.set(userId.getPayload(), userId.getFormat());
        valid = 1;
    }

    public UserIdValue getUserId()
    {
        return userId;
    }

    public String getUserIdString()
    {
        return userId.getString();
    }

    public int getKeyVersion()
    {
        if (!ObjectUtil.isNull(selfSignature))
        {
            return selfSignature.getKeyVersion();
        }
        return 0;
    }

    public void fillPreferredSymmetric(ByteBuffer result)
    {
        if (!ObjectUtil.isNull(selfSignature))
        {
            selfSignature.fillPreferredSymmetric(result);
        } else
        {
            result.append(CryptoUtil.preferredSymmetric());
        }
    }

    public void fillPreferredHash(ByteBuffer result)
    {
        if (!ObjectUtil.isNull(selfSignature))
        {
            selfSignature.fillPreferredHash(result);
        } else
        {
            result.append(CryptoUtil.preferredHash());
        }
    }

    public void fillPreferredCompression(ByteBuffer result)
    {
        if (!ObjectUtil.isNull(selfSignature))
        {
            selfSignature.fillPreferredCompression(result);
        } else
        {
            // Without a self-signature, appends a fixed compression-preference entry instead of a
            // library default.
            result.appendTagged(SubpacketType.PREFERRED_COMPRESSION, 4);
        }
    }

    public void fillFeatures(ByteBuffer result)
    {
        if (!ObjectUtil.isNull(selfSignature))
        {
            selfSignature.fillFeatures(result);
        } else
        {
            result.append(CryptoUtil.features());
        }
    }

    public int getKeyExpiration()
    {
        if (!ObjectUtil.isNull(selfSignature))
        {
            return selfSignature.getKeyExpiration();
        }
        return 0;
    }

    public int getSignatureExpiration()
    {
        if (!ObjectUtil.isNull(selfSignature))
        {
            return selfSignature.getSignatureExpiration();
        }
        return 0;
    }

    public boolean isPrimary()
    {
        return !ObjectUtil.isNull(selfSignature) && selfSignature.isPrimary();
    }

    /**
     * A current self-signature created strictly later than sig keeps its place and sig becomes a
     * certification. Otherwise sig's contents replace it, so an equal creation time also replaces
     * it.
     */
    public void setSelfSignature(SignaturePacket sig, int valid)
    {
        if (!ObjectUtil.isNull(selfSignature) && isSelfSignatureNewer(sig))
        {
            addCertification(sig, valid);
            return;
        }

        this.valid = valid;

        selfSignature.set(sig.getPayload(), sig.getFormat());
    }

    // include signature in the certifications
    public void addCertification(SignaturePacket sig, int valid)
    {
        SignaturePacket sigp = new SignaturePacket();
        sigp.set(sig.getPayload(), sig.getFormat());
        certifications.add(sigp);
        // Only the low 8 bits of valid are kept, e.g. 258 is stored as 2. Each type byte's index
        // matches its certification's index.
        certtypes.append((byte) (valid & 255));
        sigsubpackets.add("");
    }

    public boolean isSelfSignatureNewerThan(UserIdPacket uid)
    {
        return isSelfSignatureNewer(uid.selfSignature);
    }

    public boolean isSelfSignatureNewer(SignaturePacket other)
    {
        if (ObjectUtil.isNull(selfSignature))
        {
            return false;
        }
        if (ObjectUtil.isNull(other))
        {
            return true;
        }
        return selfSignature.getCreationTime() > other.getCreationTime();
    }

    // includes signature in the signature list
    public void collectSignatureList(Vector result)
    {
        // The self-signature, when present, comes first, followed by the certifications in
        // insertion order.
        if (!ObjectUtil.isNull(selfSignature))
        {
            result.add(selfSignature);
        }

        for (int i = 0; i < certifications.size(); i++)
        {
            result.add(certifications.get(i));
        }
    }

    /**
     * Unlike collectSignatureList, asks each signature to add its own signatures to result.
     */
    public void collectAllSignatures(Vector result)
    {
        if (!ObjectUtil.isNull(selfSignature))
        {
            selfSignature.collectSignatures(result);
        }

        for (int i = 0; i < certifications.size(); i++)
        {
            ((SignaturePacket) certifications.get(i)).collectSignatures(result);
        }
    }

    // verifies the self signature against the user id
    public void verifySignature(SignatureVerifier verifier)
    {
        // States 2 and 4 are final here, so a verified or signature-less ID is not checked again.
        if (valid == 2 || valid == 4)
        {
            return;
        }

        if (ObjectUtil.isNull(selfSignature))
        {
            valid = 4; // no self signature present
            return;
        }

        if (!selfSignature.verify(verifier, userId))
        {
            // A failed check throws error 119 and leaves valid unchanged.
            throw new KeyBoxException(119, "UserId signature is not valid.");
        }

        // self signature verified
        valid = 2;
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException
    {
        // Builds a fresh packet and copies each signature into new SignaturePacket objects, so the
        // clone holds none of this packet's signature instances.
        UserIdPacket result = new UserIdPacket();

        result.setUserId(userId);

        // Goes through setSelfSignature, so the newer-than check runs against the fresh packet's
        // reset self-signature.
        result.setSelfSignature(selfSignature, valid);

        SignaturePacket sig;
        for (int i = 0; i < certifications.size(); i++)
        {
            sig = new SignaturePacket();
            SignaturePacket orig = (SignaturePacket) certifications.get(i);
            sig.set(orig.getPayload(), orig.getFormat());
            result.certifications.add(sig);
        }

        result.certtypes.setContents(certtypes.getContents(), certtypes.getLength());

        for (int i = 0; i < sigsubpackets.size(); i++)
        {
            result.sigsubpackets.add(sigsubpackets.getKey(i), sigsubpackets.getValue(i));
        }

        result.features.setContents(features.getContents(), features.getLength());

        return result;
    }
}
