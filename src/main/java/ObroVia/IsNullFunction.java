package ObroVia;

import java.util.List;

/**
 * Implements the ISNULL function for SQL statements.
 *
 * The result is converted to the type of the first argument.
 */
public final class IsNullFunction extends NamedFunction {
  public IsNullFunction(FunctionCall fc, List<ResultSource> args) {
    super(fc, "ISNULL", args);
  }

  @Override
  public Object evaluate(Row row, ResultSetRow selectResultSetRow) throws Exception {
    Object argVal = super.evaluate(row, selectResultSetRow);
    // A null value is returned as is, without conversion.
    if (argVal == null) {
      return argVal;
    }

    DefaultValue type = resolveType(row);
    return row.getConverter().convert(argVal, type.dataType, type.precision, null);
  }

  @Override
  public DefaultValue resolveType(Row row) throws Exception {
    // The first argument's type is resolved once and reused for every later row.
    if (this.cachedType == null) {
      ResultSource arg = getArgument(0);
      this.cachedType = arg.resolveType(row);
    }
    return this.cachedType;
  }

  private DefaultValue cachedType;
}
