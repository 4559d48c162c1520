package ObroVia;

import java.util.UUID;

/**
 * Holds a setting with its default value, current value and choices.
 */
public class ConnectionSettings {

	/**
	 * Each instance gets a new random UUID when it is created.
	 */
	public String uuid = UUID.randomUUID().toString();
	public String name;
	public String description;
	public String type;
	public String defaultValue;
	public String currentValue;
	public String[] choices;
	public String code;
	public String rawValue;
	public String label;
	public String alias;
	public String sortKey;
	public boolean visible;
	public boolean hidden;
	public boolean modified;
	public boolean primary;
	public boolean readOnly;
	public boolean required;
	public boolean multiValued;
	public String format;
	public String suffix;
	public String prefix;
	public int rowCount;

	/**
	 * modified is recomputed on every set by comparing the new value with defaultValue through
	 * ConfigUtils.equalsIgnoreCase.
	 */
	public void setCurrentValue(String value) {
		currentValue = value;
		modified = !ConfigUtils.equalsIgnoreCase(currentValue, defaultValue);
	}

	public String getLabel() {
		return label;
	}

	/**
	 * The current value is returned only while modified is true; otherwise defaultValue is
	 * returned.
	 */
	public String getValue() {
		return modified ? currentValue : defaultValue;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Returns the String[] choices when multiValued, otherwise the defaultValue String, so callers
	 * must check the type.
	 */
	public Object getOptions() {
		return multiValued ? choices : defaultValue;
	}

}
