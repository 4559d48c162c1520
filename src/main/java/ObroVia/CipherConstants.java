package ObroVia;

/**
 * Base of the archive commands: keeps the object the command works for.
 */
class CipherConstants {
    protected final Object owner;

    CipherConstants(Object owner) {
        this.owner = owner;
    }
}
