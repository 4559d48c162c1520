/*
 * Resolves jar locations against a base path and caches one JarTypeSource per resolved path. It
 * also looks up classes by name through this class's own loader, with each import type gated by a
 * feature flag.
 */
package ObroVia;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

class JarTypeFinder implements TypeFinder {

  private String basePath;
  private ResourceLoader resourceLoader;
  /**
   * Keyed by resolved path; a failed load is not stored, so a later call tries again.
   */
  private Hashtable cache = new Hashtable();

  public JarTypeFinder(String basePath, ResourceLoader resourceLoader) {
    this.basePath = basePath;
    this.resourceLoader = resourceLoader;
  }

  @Override
  public TypeFinder openJar(String jarLocation) throws RequestException {
    String path = jarLocation;
    if (isRelative(path))
      path = PathUtil.combine(basePath, jarLocation);
    JarTypeSource jar = (JarTypeSource) cache.get(path);
    if (jar == null) {
      try {
        jar = new JarTypeSource(path, resourceLoader);
        cache.put(path, jar);
      } catch (IOException ioe) {
        throw new RequestException("rsb:typefinder",
            "Could not load Jar file '" + path + "'. Reason: " + ioe.getMessage());
      }
    }
    return jar;
  }

  @Override
  public FoundType findClass(String name, int importType) throws RequestException {
    // Import types 1 to 5 return null when their flag is off; other types are not gated.
    if (importType == 1 && !Features.isEnabled(2))
      return null;
    else if ((importType == 2 || importType == 3 || importType == 4) && !Features.isEnabled(3))
      return null;
    else if (importType == 5 && !Features.isEnabled(4))
      return null;

    FoundType found = new FoundType();
    try {
      // The class is initialized on load; a missing class or dependency gives null.
      found.type = Class.forName(name, true, this.getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      return null;
    } catch (NoClassDefFoundError e) {
      return null;
    }

    return found;
  }

  // A path that is not absolute is resolved against the base path.
  private boolean isRelative(String path) {
    return !new File(path).isAbsolute();
  }
}
