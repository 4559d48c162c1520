/*
 * Defines a BaseDecoder subclass whose constructor only sets the inherited code field to 161.
 */
package ObroVia;

class ContextOneReader extends BaseDecoder {

    public ContextOneReader() {
        this.code = 161;
    }
}
