package ObroVia;

/**
 * Gives two secret values.
 */
public interface SecretProvider {
    String a();

    String b();
}
