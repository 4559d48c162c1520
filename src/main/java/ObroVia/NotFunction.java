/*
 * Implements SQL NOT over one operand with three-valued logic: a null input gives NULL, an input
 * equal to TRUE gives FALSE, and any other value gives TRUE. setContext keeps the query context
 * for that comparison and copies the operand's data type. Both negation hooks share negateValue.
 */
package ObroVia;

public class NotFunction extends UnaryOperator implements DataGroup, ColumnInfoProvider
{
	private boolean nullable;
	private NotExpression relation;
	private ColumnInfo columnInfo;
	/**
	 * Set by setContext and passed to compareTo in negateValue; null until then.
	 */
	private ReportQuery context;

	public NotFunction(NotExpression relation, DataGroup input, ColumnInfo info, boolean nullAvailable)
	{
		super("NOT", input);

		// isNullable is true if either this flag or the base class says so.
		this.nullable = nullAvailable;

		bindRelation(relation);

		this.relation = relation;
		this.columnInfo = info;
	}

	@Override
	public ColumnInfo getColumnInfo()
	{
		return columnInfo;
	}

	@Override
	public ExpressionNode getRelation()
	{
		return relation;
	}

	@Override
	public void setContext(ReportQuery context) throws Exception
	{
		super.setContext(context);

		this.context = context;

		DataGroup operand = getOperand();

		if (operand != null)
		{
			setDataType(operand.getDataType());
		}
	}

	@Override
	protected Value negateValue(Value input)
	{
		if (input.isNull())
		{
			return BooleanValues.NULL;
		}
		else
		{
			return 0 == input.compareTo(BooleanValues.TRUE, context) ? BooleanValues.FALSE : BooleanValues.TRUE;
		}
	}

	@Override
	public boolean isSingleRow()
	{
		return true;
	}

	@Override
	public boolean isNullable()
	{
		return super.isNullable() || nullable;
	}

	@Override
	public boolean hasColumnInfo()
	{
		return columnInfo != null || super.hasColumnInfo();
	}

	@Override
	public String getColumnName()
	{
		return columnInfo == null ? null : columnInfo.getColumn() == null ? null : columnInfo.getColumn().getName();
	}

	@Override
	protected Value negateResult(Value input)
	{
		return negateValue(input);
	}
}
