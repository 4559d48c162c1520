/*
 * Turns a script name into a parsed DOM document, and that document into a list of ResourceItem
 * objects. read takes the text from a file in the configured folder or from the bundled schema and
 * parses it. getItems then takes the element that info finds and turns each of its direct child
 * elements into one item, renaming a few attributes along the way.
 */
package ObroVia;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the table and procedure scripts: from the given folder when it holds the file, otherwise
 * the ones the driver carries (ConnectorSchema).
 */
public class ResourceReader {
    private final ConnectionConfig connection;
    private final String location;

    public ResourceReader(ConnectionConfig connection, String location) {
        this.connection = connection;
        this.location = location;
    }

    /**
     * The parsed script of that file name, such as "channelsinternal.rsd".
     */
    public Document read(String scriptName) throws RequestException {
        try {
            String text = null;
            // The folder is used only when location is non-empty and names a regular file;
            // otherwise the bundled script is requested, which can yield null.
            if (!ConfigUtils.isEmpty(location) && new File(location, scriptName).isFile()) {
                text = new String(Files.readAllBytes(new File(location, scriptName).toPath()), StandardCharsets.UTF_8);
            } else {
                text = ConnectorSchema.forMsTeams().getScript(scriptName);
            }
            // Only the bundled lookup can leave text null here, for a name it does not carry.
            if (text == null) {
                throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The script {0} does not exist.", new Object[]{scriptName}).build());
            }
            // Not namespace-aware: the scripts use prefixes they do not declare.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        } catch (RequestException e) {
            // Rethrown unchanged so the not-found error is not wrapped again by the general catch
            // below.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an I/O or XML parse error, becomes a RequestException
            // carrying the cause's message.
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The script {0} could not be read: {1}", new Object[]{scriptName, e.getMessage()}).build());
        }
    }

    /**
     * The columns (attr), inputs and outputs that the script's info element declares.
     */
    public List<ResourceItem> getItems(Document script) {
        List<ResourceItem> items = new ArrayList<>();
        NodeList children = info(script).getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Text and comment nodes between elements are skipped, and nested elements are never
            // visited.
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) children.item(i);
            ResourceItem item = new ResourceItem();
            // For example, <attr name="id" key="true" desc="Id"/> gives info:type=data,
            // info:name=id, info:iskey=true and info:description=Id.
            item.set("info:type", element.getTagName().equals("attr") ? "data" : element.getTagName());
            NamedNodeMap attributes = element.getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) {
                String name = attributes.item(a).getNodeName();
                String value = attributes.item(a).getNodeValue();
                // other: attributes keep their full prefixed name so that
                // getMatchingKeys("other:*") can find them.
                if (name.startsWith("other:")) {
                    item.set(name, value);
                } else {
                    item.set("info:" + (name.equals("key") ? "iskey" : name.equals("desc") ? "description" : name), value);
                }
            }
            items.add(item);
        }
        return items;
    }

    /**
     * The info element of a script (rsb:info or api:info).
     */
    public static Element info(Document script) {
        NodeList children = script.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // The first element child whose tag ends in :info is returned, whatever its prefix.
            if (children.item(i) instanceof Element && ((Element) children.item(i)).getTagName().endsWith(":info")) {
                return (Element) children.item(i);
            }
        }
        // Without such a child the root itself is returned, so getItems reads the root's children.
        return script.getDocumentElement();
    }
}
