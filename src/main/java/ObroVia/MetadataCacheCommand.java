package ObroVia;

/**
 * coreClearMetadataCache (SYS_CLEARMETADATACACHE): forgets the connection's catalogue of tables
 * and columns, so that the next use reads it again. Procedures and their parameters are read from
 * the scripts each time and keep nothing.
 */
public class MetadataCacheCommand implements PrepareHook {

	@Override
	public void execute(RequestData request) throws RequestException {
		((ConnectionConfig) request.getAttribute("connection")).clearCache();
	}
}
