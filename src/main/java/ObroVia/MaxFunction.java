/*
 * Registers MAX with BaseFunction; when evaluated it returns the first argument unchanged, or null
 * when there are no arguments.
 */
package ObroVia;

class MaxFunction extends BaseFunction {
    public MaxFunction(boolean remoteSource) {
        super("MAX", -99, remoteSource);
    }

    @Override
    public Object evaluate(FunctionContext fc, Object[] args) throws Exception {
        if (args == null || args.length <= 0) {
            return null;
        }
        return args[0];
    }
}
