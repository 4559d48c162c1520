/*
 * Renders options as text: it calls the base toString, then appends a comma and the formatted
 * value of each of the first getCount bytes to the inherited builder, and returns the builder's
 * text.
 */
package ObroVia;

class ByteListFormatter extends BaseOptions {
    public ByteListFormatter() {
        init(11, 4, false);
        this.mode = 3;
    }

    @Override
    public String toString() {
        super.toString();
        byte[] items = getBytes();
        for (int i = 0; i < getCount(); i++) {
            this.builder.append(", ");
            this.builder.append(CryptoUtil.formatByte(items[i]));
        }
        return this.builder.toText();
    }
}
