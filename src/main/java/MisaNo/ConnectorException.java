package MisaNo;

/**
 * An error of the connector's schema data.
 */
public class ConnectorException extends Exception {
}
