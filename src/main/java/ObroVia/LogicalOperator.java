package ObroVia;

/**
 * The operator of a {@link BinaryExpression}.
 */
public enum LogicalOperator {
    And,
    Or
}
