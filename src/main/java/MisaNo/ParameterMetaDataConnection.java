package MisaNo;

/**
 * The connection as seen by parameter metadata.
 */
public interface ParameterMetaDataConnection {
}
