package ObroVia;

class MinFunction extends SqlFunction {

	public MinFunction(boolean remoteSource)
	{
		// remoteSource is passed to SqlFunction unchanged; evaluation does not use it.
		super("MIN", -99,remoteSource);     
	}
	/*
     * Returns the first argument, or null when there are no arguments.
     */
	@Override
	public Object evaluate(EvaluationContext context, Object[] value) throws Exception
	{
		if (value != null && value.length > 0)
			return value[0];
		else
			return null;
	}
}
