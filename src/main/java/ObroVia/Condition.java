/*
 * Declares what a condition node provides: evaluation against a row, a default value, a function,
 * and a determinism flag.
 */
package ObroVia;

public interface Condition {
    Object evaluate(EvalContext cc, ResultSetRow record) throws Exception;

    DefaultValue defaultValue(EvalContext cc) throws Exception;

    Function function(EvalContext cc) throws Exception;

    boolean isDeterministic() throws Exception;
}
