package ObroVia;

import java.sql.Types;

/**
 * The JDBC type of a column from the type names the service and the scripts use.
 */
public class TypeMapper {

    /**
     * A type name such as Edm.String, Edm.DateTimeOffset, int, datetime or varchar; of a
     * pipe-separated list (graph.identitySet|graph.identity|Edm.String) the last one counts. Names
     * of entity or complex types are text.
     */
    public static int toTypeCode(String typeName) {
        if (ConfigUtils.isEmpty(typeName)) {
            return Types.VARCHAR;
        }
        String name = typeName.substring(typeName.lastIndexOf('|') + 1).trim().toLowerCase();
        if (name.startsWith("edm.")) {
            name = name.substring(4);
        }
        switch (name) {
            case "int": case "int32": case "integer": case "int16": case "byte": case "sbyte":
                return Types.INTEGER;
            case "int64": case "long": case "bigint":
                return Types.BIGINT;
            case "double": case "single": case "float":
                return Types.DOUBLE;
            case "decimal":
                return Types.DECIMAL;
            case "boolean": case "bool": case "bit":
                return Types.BOOLEAN;
            case "datetimeoffset": case "datetime": case "timestamp":
                return Types.TIMESTAMP;
            case "date":
                return Types.DATE;
            case "timeofday": case "time":
                return Types.TIME;
            case "binary": case "stream": case "varbinary":
                return Types.VARBINARY;
            default:
                return Types.VARCHAR;
        }
    }
}
