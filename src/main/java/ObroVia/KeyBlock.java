package ObroVia;

/**
 * Class that represents a key block and its data.
 */
class KeyBlock {

    public boolean flag = true;

    /**
     * Count stored in this key block.
     */
    public int count = 0;

    /**
     * The raw contents of this key block.
     */
    public byte[] payload = CipherConstants.DEFAULT_BYTES;

    /**
     * Main constructor.
     *
     * @param flag initial value of the flag.
     */
    public KeyBlock(boolean flag) {

        this.flag = flag;

    }


    /**
     * pos is a one-element cursor: reading starts at pos[0], and pos[0] is moved past the count
     * and the length-prefixed payload.
     */
    public void readFrom(byte[] content, int[] pos) {

        Message msg = new Message(content, pos[0], content.length - pos[0]);

        count = msg.readInt();
        payload = msg.readBytes(msg.readInt());

        pos[0] = msg.getPosition();

    }

    public byte[] toBytes() {

        Message msg = new Message();

        msg.writeInt(count);
        msg.writeInt(payload.length);

        // An empty payload writes only the count and a zero length.
        if (payload.length > 0) msg.writeBytes(payload);

        return msg.toByteArray();

    }
}
