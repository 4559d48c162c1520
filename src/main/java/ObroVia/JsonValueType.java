package ObroVia;

/**
 * How a JsonBuilder value is written: as a JSON string, as a number, or as JSON text taken as it
 * is (an object, an array, a boolean).
 */
public enum JsonValueType {
    STRING, NUMBER, RAW
}
