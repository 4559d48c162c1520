package ObroVia;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;

/**
 * The products the driver answers for. Entry 0 is the driver's own definitions, "jdbc"; no other
 * product is registered.
 */
public class ProductRegistry {

  public static String[] urlPrefixes = { "jdbc" };

  /**
   * The property definitions of a product: for "jdbc" the properties the driver documents in
   * getPropertyInfo, with their defaults. Null for an unknown product.
   */
  public static PropertyDefinitions findDefinitions(String product) {
    if (!urlPrefixes[0].equalsIgnoreCase(product)) {
      return null;
    }
    try {
      return new PropertyDefinitions(new MSTeamsDriver().getPropertyInfo("jdbc:msteams:", null));
    } catch (SQLException e) {
      return null;
    }
  }
}
