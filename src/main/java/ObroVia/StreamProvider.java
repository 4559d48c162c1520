package ObroVia;

import java.io.InputStream;

/**
 * Provides the data stream for a table.
 */
public interface StreamProvider {

   /**
    * Gets a stream that can be used to read the data of the specified table.
    *
    * @param connection information about the connection that owns the table.
    * @param table the table whose data stream is to be retrieved.
    * @param environment the environment of the request.
    * @return an InputStream that can be used to read the data of the specified table.
    * @throws Exception if error occurred or input parameter(s) invalid.
    */
   public InputStream openStream(ConnectionConfig connection, DataField table, DataRecord environment) throws Exception;

}
