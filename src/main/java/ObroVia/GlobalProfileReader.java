package ObroVia;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

/**
 * Reads the global profile parameters from the profile file under WEB-INF.
 */
public class GlobalProfileReader {

    /**
     * file path
     */
    private String filePath  = null;

    /**
     * Constructor and initializer
     *
     * @param serverRootPath the server root directory path
     */
    public GlobalProfileReader(String serverRootPath) {

        // Lookup order is the current app context, then the given server root, then a path
        // relative to the working directory.
        AppContext context = AppContextHolder.current();
        if(context != null)
        {
            filePath = context.mapPath( "~/WEB-INF/RSSBus.xml" );
        }
        else if( serverRootPath != null )
        {
            filePath = PathUtils.combine( serverRootPath, "WEB-INF/RSSBus.xml");
        }
        else
        {
            filePath = "WEB-INF/RSSBus.xml";
        }
    }

    /**
     * Read the global profiles from the profile file.
     *
     * @return hashmap profiles
     */
    public Hashtable readProfiles() {

        // The table is rebuilt from the file on every call, so each getProfileValue call reads the
        // file again.
        Hashtable profiles = null;
        FileInputStream fis = null;

        try {
            if (profiles == null)
            {
                profiles = new Hashtable();
                // An unset or missing file yields an empty table, never null.
                if(!ConfigUtils.isEmpty(filePath) &&  ConfigUtils.exists(new File(filePath)))
                {
                    XmlDocument tempDom = new XmlDocument(this, this);
                    tempDom.setBuildDom(true);

                    fis = new FileInputStream(filePath);
                    HashMessageDigest hashMD = new HashMessageDigest();
                    byte[] buffer = new byte[4096];
                    int len = 0;
                    // The whole file is gathered in hashMD before decoding; read returning -1 at
                    // the end stops the loop.
                    while((len = fis.read(buffer)) > 0)
                    {
                        hashMD.append(buffer, 0, len);
                    }

                    tempDom.setInput(TextEncoding.decode(hashMD.toByteArray()));                   
                    tempDom.setXPath("/RSSBusGlobalProfile/");

                    // XPath child indexes are 1-based, and the path is reset to the root after
                    // each child so the next indexed lookup starts from it.
                    for (int i = 1; i <= tempDom.currentElement.childCount(); i++)
                    {
                        tempDom.setXPath("/RSSBusGlobalProfile/[" + i + "]");
                        String name = tempDom.getElementName();
                        String value = tempDom.getElementText();
                        // Names are lowercased for case-insensitive lookup; a repeated name keeps
                        // the last value read. A parse error returns the entries read so far.
                        profiles.put(name.toLowerCase(), value);
                        tempDom.setXPath("/RSSBusGlobalProfile/");

                    }
                }
            }
        }
        catch (Throwable ex) {
            // the profiles read so far are returned
        } finally {
            if(fis != null)
            {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }

        }
        return profiles;
    }

    /**
     * Returns the value of a global profile parameter.
     *
     * @param key the parameter name, case insensitive
     * @return the value, or null if the parameter is not set
     */
    public String getProfileValue(String key)
    {
        // key must not be null, since toLowerCase is called on it.
        return (String)readProfiles().get(key.toLowerCase());
    }

}
