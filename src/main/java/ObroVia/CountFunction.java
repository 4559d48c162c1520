package ObroVia;

import java.sql.Types;

/**
 * COUNT evaluates to 1 for every row it is applied to, without looking at its arguments.
 */
class CountFunction extends SqlFunction {

    /**
     * Creates a new instance of the CountFunction class.
     */
    public CountFunction(boolean remoteSource) {
        super(
            "COUNT",
            Types.INTEGER,
            remoteSource);
    }

    /**
     * Evaluates the function.
     */
    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
        // every instance of the term is counted.
        return 1;
    }

}
