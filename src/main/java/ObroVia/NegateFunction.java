/*
 * Evaluates its first argument on the first getResult call that yields a non-null value, then
 * returns that stored value unchanged for every later row.
 */
package ObroVia;

import java.util.List;

/**
 * The NEGATE function; caches the result of its first argument.
 */
public final class NegateFunction extends NamedFunction {
    private DefaultValue cachedResult;

    public NegateFunction(final FunctionCall expr, final List<ResultSource> fields) {
        super(expr, "NEGATE", fields);
    }

    @Override
    public DefaultValue getResult(final Row row) throws Exception {
        // A null result is not stored, so the argument is evaluated again on the next call.
        if (cachedResult == null) {
            cachedResult = getArgument(0).getResult(row);
        }

        return cachedResult;
    }
}
