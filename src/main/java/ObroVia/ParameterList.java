package ObroVia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A list of named elements, read by index or by name; the subclass says how an element is named,
 * compared and reported when missing.
 */
public abstract class ParameterList implements Comparator<Object> {
    protected final List<Object> elements;

    protected ParameterList(Object[] elements) {
        this.elements = new ArrayList<>(Arrays.asList(elements));
    }

    public int size() {
        return elements.size();
    }

    public void add(Object element) {
        elements.add(element);
    }

    public Object getElement(int index) throws CommandException {
        if (index < 0 || index >= elements.size()) {
            throwInvalidIndex(index);
        }
        return elements.get(index);
    }

    public Object getElementByName(String name) throws CommandException {
        for (Object element : elements) {
            if (name != null && name.equalsIgnoreCase(columnNameOf(element))) {
                return element;
            }
        }
        throwInvalidName(name);
        return null;
    }

    /**
     * Orders the elements as compare says.
     */
    public void sort() {
        elements.sort(this);
    }

    /**
     * Compares two names without regard to case; a null name comes first.
     */
    protected int compareStrings(String a, String b) {
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.compareToIgnoreCase(b);
    }

    public abstract String getFieldValue(int row, String fieldName) throws CommandException;

    public abstract String getFieldValueByName(String name, String fieldName) throws CommandException;

    protected abstract String getFieldValue(Object element, String fieldName);

    protected abstract String columnNameOf(Object element);

    protected abstract void throwInvalidIndex(int index) throws CommandException;

    protected abstract void throwInvalidName(String name) throws CommandException;
}
