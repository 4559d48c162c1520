package ObroVia;

/**
 * The rows of a tree view.
 */
interface TreeRowSource {
    Object getNodeAt(int row);
}
