package ObroVia;

import java.sql.SQLException;

/**
 * The span of one call into the driver.
 */
public class ConnectionScope implements AutoCloseable {

    public static ConnectionScope open() {
        return new ConnectionScope();
    }

    @Override
    public void close() throws SQLException {
    }
}
