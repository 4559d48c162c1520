/*
 * Wraps a list, keeping insertion order and duplicates.
 */
package ObroVia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of statement parts: columns, arguments, IN values or ORDER BY items.
 */
public class ColumnList<T> implements Iterable<T> {

    private final List<T> items = new ArrayList<T>();

    public void add(T item) {
        items.add(item);
    }

    public void set(int index, T item) {
        items.set(index, item);
    }

    public T get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (T item : items) {
            // The separator goes only before items after the first: a, b, c gives "a, b, c", and
            // an empty list gives "".
            text.append(text.length() == 0 ? "" : ", ").append(item);
        }
        return text.toString();
    }
}
