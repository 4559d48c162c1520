package ObroVia;

import java.sql.Types;
import java.util.List;

/**
 * SUM result whose type is widened from its argument's type.
 */
public final class SumFunction2 extends NamedFunction
{

	// Computed on the first call and reused afterwards.
	private DefaultValue value;

	/**
	 * Creates an instance of the function.
	 */
	public SumFunction2(FunctionCall invocationContext, List<Condition> conditions)
	{
		super(invocationContext, "SUM", conditions);
	}

	@Override
	public DefaultValue evaluate(Row row) throws Exception
	{
		// Only the first row reaches super.evaluate; every later row gets the cached result.
		if (this.value == null)
		{
			// Compute the function
			DefaultValue value = super.evaluate(row);
			int type = -1;

			// map the argument type to a wider result type
			switch (value.type)
			{
				case Types.TINYINT:
					type = Types.INTEGER;
					break;
				case Types.INTEGER:
				case Types.SMALLINT:
					type = Types.BIGINT;
					break;
				case 5000:
					type = 5002;
					break;
				case 5001:
				case 5002:
					type = 5003;
					break;
				default:
					break;
			}

			// Unlisted types keep the computed value unchanged; listed ones get a fresh descriptor
			// for the mapped type.
			if (type == -1)
			{
				this.value = value;
			} else
			{
				// Compute the descriptor for the widened type
				int[] ids = DescriptorUtil.compute(row.getContext(), type, null, null, null, false);
				this.value = new DefaultValue(type, ids[0], ids[1], ids[2]);
			}
		}
		return this.value;
	}

}
