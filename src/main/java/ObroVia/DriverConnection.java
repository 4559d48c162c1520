package ObroVia;

import java.sql.Driver;
import java.util.Properties;

/**
 * What the driver tells a new connection: itself, the caller's properties and the URL.
 */
public interface DriverConnection {

  void init(Driver driver, Properties info);

  void setUrl(String url);
}
