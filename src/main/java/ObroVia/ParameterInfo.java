/*
 * Describes one procedure parameter for metadata listings. The constructor fixes the names,
 * direction, ordinal, nullability, description and default once, in final fields. The type getters
 * ignore all of them and report every parameter as VARCHAR with precision 2000. getFieldValue lets
 * a caller read the naming fields and the direction by a field name given as text.
 */
package ObroVia;

/**
 * One input or output of a procedure, as DatabaseMetaData.getProcedureColumns reports it.
 */
public class ParameterInfo {
    private final String catalogName;
    private final String schemaName;
    private final String procedureName;
    private final String columnName;
    /**
     * Kept as the raw int that was given; getFieldValue turns it into decimal text.
     */
    private final int direction;
    private final int ordinal;
    private final boolean nullable;
    private final String description;
    private final String defaultValue;

    public ParameterInfo(String catalogName, String schemaName, String procedureName, String columnName, int direction, int ordinal,
            boolean nullable, String description, String defaultValue) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.procedureName = procedureName;
        this.columnName = columnName;
        this.direction = direction;
        this.ordinal = ordinal;
        this.nullable = nullable;
        this.description = description;
        this.defaultValue = defaultValue;
    }

    /**
     * No type is stored, so every parameter reports VARCHAR here, and getDataType and getSqlType
     * both return java.sql.Types.VARCHAR to match.
     */
    public String getTypeName() {
        return "VARCHAR";
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getProcedureName() {
        return procedureName;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getDataType() {
        return java.sql.Types.VARCHAR;
    }

    public int getSqlType() {
        return java.sql.Types.VARCHAR;
    }

    public boolean isNullable() {
        return nullable;
    }

    /**
     * DatabaseMetaData.procedureColumnIn for an input, procedureColumnResult for an output.
     */
    public int getDirection() {
        return direction;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /**
     * A fixed length that goes with the fixed VARCHAR type; it is the same for every parameter.
     */
    public int getPrecision() {
        return 2000;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * A value by field name (CatalogName, SchemaName, ProcedureName, ColumnName, Direction); null
     * for any other name.
     */
    public String getFieldValue(String fieldName) {
        // Lower-casing the name makes the lookup case-insensitive, so "SchemaName" and
        // "SCHEMANAME" both match; a null fieldName throws NullPointerException here.
        switch (fieldName.toLowerCase()) {
            case "catalogname": return catalogName;
            case "schemaname": return schemaName;
            case "procedurename": return procedureName;
            case "columnname": return columnName;
            // The direction is numeric, so it comes back as text: a direction of 1 gives "1".
            case "direction": return String.valueOf(direction);
            default: return null;
        }
    }
}
