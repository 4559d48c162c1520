package ObroVia;

/**
 * The kinds of node of a tree view.
 */
class TreeNodes {
    /**
     * A node that heads a group of nodes.
     */
    static class GroupNode {
    }
}
