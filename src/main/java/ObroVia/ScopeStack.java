package ObroVia;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of changes to scope variables.
 */
class ScopeStack {

    /**
     * Stack of variable lists; one list for each segment of changes, in the order they were made.
     */
    private List<List<ScopeVariable>> segments = new ArrayList<List<ScopeVariable>>();

    /**
     * Current list of recorded variables. When null, a new list is started by add.
     */
    private List<ScopeVariable> current;

    /**
     * Number of marks not yet followed by a recorded change.
     */
    private int depth = 0;

    /**
     * Returns the current list of recorded variables.
     *
     * @return the current list of variables.
     */
    public List<ScopeVariable> getCurrent() {

        return current;

    }

    /**
     * Removes all variables in the stack.
     */
    public void clear() {

        segments.clear();
        current = null;
        depth = 0;

    }

    /**
     * Records a change to the specified variable in the stack.
     *
     * @param change the state of the variable after the change was applied.
     */
    public void add(ScopeVariable change) {

        // Check to see if there is already current update list
        if (current == null) {
            // Pending marks without changes are kept as empty segments
            if (depth > 0) {
                // depth-1 null placeholders plus the list added below give one segment per mark;
                // e.g. depth 3 adds two nulls and one list.
                for (int idx = 0; idx < depth - 1; idx++) {
                    segments.add(null);
                }

                depth = 0;
            }

            // Must create current new list
            current = new ArrayList<ScopeVariable>();
            segments.add(current);
        }

        current.add(change);

    }

    /**
     * Indicates that a new sequence of variable updates will follow. The previous sequence of updates is retained.
     */
    public void mark() {

        current = null;
        depth++;

    }

    /**
     * Removes the updates recorded since the last mark.
     */
    public void rollback() {

        boolean decrement = false;
        if (depth > 0) {
            depth--;

            // Marks still pending have no segment yet, so only the counter drops.
            if (depth != 0) return;

            // The last pending mark had no segment either, so nothing is removed and current is
            // restored to the latest segment.
            decrement = true;
        }

        int segmentCount = segments.size();
        // Otherwise the segment of the latest mark is dropped and current points to the one before
        // it, or null when none is left.
        if (!decrement && segmentCount > 0) segments.remove(--segmentCount);
        current = segmentCount > 0 ? segments.get(segmentCount - 1) : null;

    }

    /**
     * Finds the current state of a specified variable by searching backward to the last change to the variable.
     *
     * @param varName the name of the variable for which the most recent change is to be searched for.
     * @return the last recorded state of the specified variable or null if the specified could not be found in the stack.
     */
    public ScopeVariable find(String varName) {

        // A null name is matched like an empty name.
        if (varName == null) varName = "";

        // Segments are scanned newest first; null placeholders from marks without changes are
        // skipped.
        for (int i = segments.size() - 1; i >= 0; i--) {
            List segment = segments.get(i);
            for (int idx = 0; segment != null && idx < segment.size(); idx++) {
                ScopeVariable item = (ScopeVariable) segment.get(idx);
                if (varName.equals(item.getName())) return item;
            }
        }

        return null;

    }

}
