/*
 * Negates the wrapped source's value. Null passes through unchanged; anything else is turned into
 * a boolean by the row's type converter, with false as the fallback, and inverted. The condition
 * is constant when the wrapped source is.
 */
package ObroVia;

public final class NegatedCondition extends ConditionBase {

	private final ResultSource delegate;


	public NegatedCondition(ResultSource value) {
		this.delegate = value;
	}


	@Override
	public Object evaluate(Row row, ResultSetRow resultSet) throws Exception {
		Object value = delegate.evaluate(row, resultSet);
		return value == null ? null : !row.getTypeConverter().toBoolean(value, false);
	}


	@Override
	public DefaultValue getResultType(Row row) throws Exception {
		return DefaultValue.DEFAULT;
	}


	@Override
	public boolean isConstant() throws Exception {
		return delegate.isConstant();
	}
}
