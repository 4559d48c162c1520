package ObroVia;

/**
 * A node of a parsed SQL expression. The subclasses are the column references, values, parameters,
 * comparisons, AND/OR, NOT and function calls that {@link QueryBuilder#parse(String)} builds.
 */
public abstract class Expression {
}
