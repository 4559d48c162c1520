/*
 * Encodes and decodes a DER SEQUENCE (tag 48) holding a header, a body and an optional trailing
 * element. Encoding writes the present parts into an inner writer and wraps them with the tag.
 * Decoding stops and returns the position reached when the header or body is not fully decoded.
 * Whether the optional element is present is decided once and remembered in optionalChecked.
 */
package ObroVia;

class SequenceHandler extends BaseDecoder {
    HeaderHandler header = new HeaderHandler();
    BodyHandler body = new BodyHandler();
    OptionalHandler optional = new OptionalHandler();
    private boolean optionalChecked = false;

    public SequenceHandler() {
        this.tag = 48;
    }

    @Override
    public void encode(DerWriter out) throws CompressionException {
        DerWriter innerWriter = new DerWriter();
        this.header.encode(innerWriter);
        this.body.encode(innerWriter);
        if (this.optional.isPresent()) {
            this.optional.encode(innerWriter);
        }
        innerWriter.wrap(this.tag);
        out.write(innerWriter.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] buffer, int pos) {
        int localPos = this.header.decode(buffer, pos);
        // An incomplete header stops decoding here, and the body and optional element are not
        // touched.
        if (!this.header.decoded) {
            return localPos;
        }
        int localPos2 = this.body.decode(buffer, localPos);
        if (!this.body.decoded) {
            return localPos2;
        }
        if (!this.optionalChecked) {
            // At the end of the buffer the optional element is marked absent, but optionalChecked
            // stays false, so a later call checks it again.
            if (localPos2 >= buffer.length) {
                this.optional.setPresent(false);
            } else {
                checkOptional(buffer, localPos2);
            }
        }
        if (this.optional.isPresent()) {
            localPos2 = this.optional.decode(buffer, localPos2);
        }
        return this.finishDecode(buffer, localPos2);
    }

    // The optional element is present only when the next tag is 48.
    private void checkOptional(byte[] buffer, int pos) {
        if (peekTag(buffer, pos) == 48) {
            this.optional.setPresent(true);
        }
        this.optionalChecked = true;
    }
}
