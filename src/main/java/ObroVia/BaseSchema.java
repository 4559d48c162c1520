/*
 * Reads the service's XML metadata document, parses each Schema into entity types and complex
 * types with their keys, properties and linked base types, and turns the entity type of each
 * entity set and singleton into column rows. setupConnection must run before loadSchema, because
 * loadSchema reads settings and the row writers use connection and columnData. processSchema gives
 * each entity to the subclass's processEntity, which is expected to call processEntityColumns.
 * That method flattens properties into entries that writeColumn and adjustColumnMetadata emit as
 * one completed row each, also collecting them in pendingColumns until the entity is done.
 */
package ObroVia;

import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An operation that lists the columns of the tables from the service's OData metadata document,
 * one output row per column.
 */
public abstract class BaseSchema implements PrepareHook {
    /**
     * Gives the SchemaName and CatalogName of every row and answers the view lookup in isView.
     */
    protected ConnectionConfig connection;
    /** The options of the requests; "url" is the service root the metadata is read from. */
    protected RequestOptions settings;
    /** Where the column rows are written. */
    protected RequestData columnData;
    /** The columns written for the entity being processed. */
    protected List<RelationshipEntry> pendingColumns = new ArrayList<>();
    /** Whether single-valued navigation properties become name_id columns. */
    protected boolean expandEnabled = true;
    /** Whether no entity-backed table has been built yet. */
    protected boolean defaultColumns = true;
    /** Whether views get columns from the metadata too. */
    protected boolean includeViews = true;
    /** Whether the subclasses match names with regard to case. */
    protected boolean caseSensitive = true;
    /** Put before each table name in the rows. */
    protected String tablePrefix = "";
    /** Put between the service root and "$metadata". */
    protected String versionPath = "";
    /**
     * The table context last passed to processEntityColumns; adjustColumnMetadata reads its link
     * base URLs, and it is not reset between entities.
     */
    private TableContext context;

    /**
     * All work is left to the subclass's initialize, which decides the order of setupConnection,
     * loadSchema and any other steps.
     */
    @Override
    public void execute(RequestData data) throws RequestException {
        initialize(data);
    }

    public abstract void initialize(RequestData data) throws RequestException;

    /**
     * Rows are later written to this same RequestData, so a subclass that calls this with one
     * request and loads with another still writes to the first.
     */
    protected void setupConnection(RequestData data) throws RequestException {
        connection = (ConnectionConfig) data.getAttribute("connection");
        settings = RequestSetup.forRequest(data);
        columnData = data;
    }

    /**
     * Reads the metadata document from the service root in settings and processes it.
     */
    protected void loadSchema(RequestData data) throws RequestException {
        // No separator is added, so the root must end in '/': root "r/" with versionPath "beta/"
        // gives "r/beta/$metadata".
        HttpRequestEntity entity = GraphApiRequest.initRequest(data, settings, settings.get("url") + versionPath + "$metadata", "");
        entity.request.setAccept("application/xml");
        String text;
        try {
            // The entity is closed even when the send throws; parsing runs only on a successful
            // answer.
            text = new HttpClient().send(entity, "GET");
        } finally {
            entity.close();
        }
        processSchema(parse(text), data);
    }

    /**
     * Any parser failure becomes a RequestException carrying the parser's message. Types are keyed
     * by "namespace.Name" across all schemas, so a base type can be found in any schema.
     */
    private static SchemaDefinition parse(String text) throws RequestException {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        } catch (Exception e) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The metadata document could not be read: {0}", new Object[]{e.getMessage()}).build());
        }
        SchemaDefinition metadata = new SchemaDefinition();
        Map<String, String> aliases = new HashMap<>();
        Map<String, EntityInfo> types = new HashMap<>();
        // Matches Schema elements by tag name at any depth of the document, not only direct
        // children of the root.
        NodeList schemas = document.getElementsByTagName("Schema");
        for (int s = 0; s < schemas.getLength(); s++) {
            Element schema = (Element) schemas.item(s);
            String namespace = schema.getAttribute("Namespace");
            // Aliases from all schemas are set on the result only after every schema is read, so
            // the base type lookup below can use any of them.
            if (schema.hasAttribute("Alias")) {
                aliases.put(schema.getAttribute("Alias"), namespace);
            }
            EntityDefinition definition = new EntityDefinition();
            definition.namespace = namespace;
            for (Element type : children(schema, "EntityType", "ComplexType")) {
                EntityInfo info = new EntityInfo();
                info.name = type.getAttribute("Name");
                info.baseName = type.getAttribute("BaseType");
                // Key names keep their document order; isKey later checks property names against
                // them.
                for (Element key : children(type, "Key")) {
                    for (Element ref : children(key, "PropertyRef")) {
                        info.keys.add(ref.getAttribute("Name"));
                    }
                }
                // Plain and navigation properties share one list in document order; only the tag
                // sets the navigation flag.
                for (Element property : children(type, "Property", "NavigationProperty")) {
                    EntityInfo.Property p = new EntityInfo.Property();
                    p.name = property.getAttribute("Name");
                    p.type = property.getAttribute("Type");
                    p.navigation = property.getTagName().equals("NavigationProperty");
                    info.properties.add(p);
                }
                // A second type with the same full name replaces the first in both maps.
                types.put(namespace + "." + info.name, info);
                if (type.getTagName().equals("EntityType")) {
                    definition.entities.put(namespace + "." + info.name, info);
                } else {
                    metadata.complexTypes.put(namespace + "." + info.name, info);
                }
            }
            for (Element container : children(schema, "EntityContainer")) {
                for (Element set : children(container, "EntitySet", "Singleton")) {
                    // EntitySet names its type in EntityType and Singleton in Type; a set name
                    // repeated in another container replaces the earlier entry.
                    metadata.entitySets.put(set.getAttribute("Name"), set.getAttribute(set.hasAttribute("EntityType") ? "EntityType" : "Type"));
                }
            }
            metadata.definitions.add(definition);
        }
        metadata.aliases = aliases;
        // Base types are linked only after all schemas are read, so a base declared in a later
        // schema still resolves; a name not found leaves baseEntity null.
        for (EntityInfo info : types.values()) {
            if (!ConfigUtils.isEmpty(info.baseName)) {
                info.baseEntity = types.get(metadata.fullName(info.baseName));
            }
        }
        return metadata;
    }

    /**
     * Returns only direct child elements, never deeper descendants, whose tag equals one of the
     * names, in document order.
     */
    private static List<Element> children(Element parent, String... names) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && List.of(names).contains(((Element) nodes.item(i)).getTagName())) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    /**
     * Processes the entity type of every entity set and singleton of the document.
     */
    protected void processSchema(SchemaDefinition metadata, RequestData data) throws RequestException {
        // Each set's type is looked up in every schema definition, so the same full name in two
        // definitions would be processed twice. pendingColumns is cleared after each call, so it
        // only ever holds the current entity's columns.
        for (Map.Entry<String, String> set : metadata.entitySets.entrySet()) {
            String type = metadata.fullName(set.getValue());
            for (EntityDefinition definition : metadata.definitions) {
                EntityInfo info = definition.entities.get(type);
                if (info != null) {
                    TableContext ctx = new TableContext();
                    ctx.entityName = info.name;
                    processEntity(metadata, data, set.getKey(), info, definition, ctx, info.name);
                    pendingColumns.clear();
                }
            }
        }
    }

    protected abstract void processEntity(SchemaDefinition metadata, RequestData data, String tableName, EntityInfo mainEntity, EntityDefinition entityDef, TableContext ctx, String entityName) throws RequestException;

    /**
     * Writes a column row for each property the entity type itself declares: complex values as one
     * column per part (name_part), navigation links as name_id, lists as JSON text.
     */
    protected void processEntityColumns(SchemaDefinition metadata, String tableName, EntityInfo entity, EntityDefinition entityDef, TableContext ctx, String entityName) throws RequestException {
        // The view check asks the connection's table catalogue, so it is made only when views are
        // excluded.
        if (!includeViews && isView(tableName)) {
            return;
        }
        context = ctx;
        for (EntityInfo.Property property : entity.properties) {
            // "Collection(" has 11 characters, so "Collection(Edm.String)" yields the element type
            // "Edm.String".
            boolean collection = property.type.startsWith("Collection(");
            String type = collection ? property.type.substring("Collection(".length(), property.type.length() - 1) : property.type;
            EntityInfo complex = metadata.complexTypes.get(metadata.fullName(type));
            // Collection-valued navigation properties, and all of them when expand is off, produce
            // no column.
            if (property.navigation) {
                if (expandEnabled && !collection) {
                    writeColumn(tableName, property.name + "_id", property.name, "id", "Edm.String", false, true, false);
                }
            } else if (complex != null && !collection) {
                for (EntityInfo part = complex; part != null; part = part.baseEntity) {
                    for (EntityInfo.Property sub : part.properties) {
                        writeColumn(tableName, property.name + "_" + sub.name, property.name, sub.name, sub.type, false, false, sub.type.startsWith("Collection("));
                    }
                }
            } else {
                // Collections of plain or complex values stay one column flagged as a collection;
                // adjustColumnMetadata writes these as varchar.
                writeColumn(tableName, property.name, null, property.name, type, entity.isKey(property.name), false, collection);
            }
        }
    }

    /**
     * The API name is the parent property for flattened parts and the property itself otherwise;
     * prefixParent marks flattened parts.
     */
    private void writeColumn(String tableName, String columnName, String parentPath, String path, String type, boolean isKey, boolean navigation, boolean collection) throws RequestException {
        RelationshipEntry entry = new RelationshipEntry();
        entry.tableName = tableName;
        entry.columnName = columnName;
        entry.apiName = parentPath == null ? path : parentPath;
        entry.parentPath = parentPath;
        entry.path = path;
        entry.prefixParent = parentPath != null;
        entry.dataType = type;
        entry.isKey = isKey;
        entry.navigation = navigation;
        entry.collection = collection;
        // Clears the previous column's outputs so that no value of the last row leaks into this
        // one.
        columnData.getRow().removeColumns("*");
        adjustColumnMetadata(entry);
    }

    /**
     * Writes the row of one column. Subclasses skip a column by not calling this.
     */
    protected void adjustColumnMetadata(RelationshipEntry relEntry) throws RequestException {
        columnData.setOutput("columnname", relEntry.columnName);
        columnData.setOutput("TableName", tablePrefix + relEntry.tableName);
        columnData.setOutput("iskey", String.valueOf(relEntry.isKey));
        // Collections report varchar whatever their element type; other types go through
        // TypeMapper and getDataTypeName.
        columnData.setOutput("SystemDataType", getDataTypeName(relEntry.collection ? Types.VARCHAR : TypeMapper.toTypeCode(relEntry.dataType)));
        columnData.setOutput("other:internaldatatype", relEntry.dataType);
        // A flattened part is named "parent/part", e.g. "address/city"; other columns use their
        // own name.
        columnData.setOutput("other:internalcolumnname", relEntry.prefixParent ? relEntry.parentPath + "/" + relEntry.path : relEntry.path);
        columnData.setOutput("other:apiname", relEntry.apiName);
        if (relEntry.collection) {
            columnData.setOutput("other:iscollection", "true");
        }
        // A subclass that set IsReadOnly on the row before calling keeps that value unless the
        // entry itself is read-only.
        if (relEntry.readOnly || columnData.getRow().getValue("IsReadOnly") == null) {
            columnData.setOutput("IsReadOnly", String.valueOf(relEntry.readOnly));
        }
        // The linked entity set is written only for navigation columns whose API name has a base
        // URL in the current context.
        if (relEntry.navigation && context != null && context.linkBaseUrls != null && context.linkBaseUrls.containsKey(relEntry.apiName)) {
            columnData.setOutput("other:navigationentityset", (String) context.linkBaseUrls.get(relEntry.apiName));
        }
        // Extra properties go after the standard outputs, so they replace any of those with the
        // same key, except SchemaName and CatalogName, which are set afterwards.
        if (relEntry.extraProperties != null) {
            for (Map.Entry<String, String> property : relEntry.extraProperties.entrySet()) {
                columnData.setOutput(property.getKey(), property.getValue());
            }
        }
        columnData.setOutput("SchemaName", connection.getSchemaName());
        columnData.setOutput("CatalogName", connection.getCatalogName());
        // The entry is recorded before complete() emits the row.
        pendingColumns.add(relEntry);
        columnData.complete();
    }

    /**
     * Whether a metadata column can be read from a list of the table: navigation links can not.
     */
    protected boolean isSupportedColumn(RelationshipEntry relEntry) {
        return !relEntry.navigation;
    }

    /**
     * Any code not listed, such as VARCHAR or an unknown one, maps to "varchar".
     */
    protected String getDataTypeName(int type) {
        switch (type) {
            case Types.INTEGER: return "int";
            case Types.BIGINT: return "bigint";
            case Types.DOUBLE: return "double";
            case Types.DECIMAL: return "decimal";
            case Types.BOOLEAN: return "bool";
            case Types.TIMESTAMP: return "datetime";
            case Types.DATE: return "date";
            case Types.TIME: return "time";
            case Types.VARBINARY: return "binary";
            default: return "varchar";
        }
    }

    /**
     * Uses the cached catalogue; a table not in it counts as not a view, and only the first
     * match's type is checked.
     */
    private boolean isView(String tableName) throws RequestException {
        List<TableMetadata> tables = connection.getTables(null, null, tableName, false);
        return !tables.isEmpty() && ConfigUtils.equalsIgnoreCase(tables.get(0).getType(), "VIEW");
    }
}
