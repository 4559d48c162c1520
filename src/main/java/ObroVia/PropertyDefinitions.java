package ObroVia;

import java.sql.DriverPropertyInfo;

/**
 * A cursor over property definitions. Fields: 0 name, 3 default value, 4 comma-separated choices,
 * 5 description, 6 required flag.
 */
public class PropertyDefinitions {

  private final DriverPropertyInfo[] definitions;
  private int index = -1;

  public PropertyDefinitions(DriverPropertyInfo[] definitions) {
    this.definitions = definitions;
  }

  /**
   * Moves to the next definition.
   */
  public boolean hasNext() {
    return ++index < definitions.length;
  }

  public boolean isEnabled() {
    return true;
  }

  public String getField(int field) {
    DriverPropertyInfo d = definitions[index];
    switch (field) {
      case 0: return d.name;
      case 3: return d.value == null ? "" : d.value;
      case 4: return d.choices == null ? "" : String.join(",", d.choices);
      case 5: return d.description == null ? "" : d.description;
      case 6: return String.valueOf(d.required);
      default: return "";
    }
  }
}
