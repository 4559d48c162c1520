/*
 * Double-valued aggregator of type DOUBLE that accepts empty input. process initializes the group
 * only when no ordered values are passed, then applies distinct and ordering as the flags ask.
 */
package ObroVia;

import java.sql.Types;

public class DoubleAggregateEvaluator extends AbstractAggregator {
  public DoubleAggregateEvaluator(
      AggregatorContext context, DataField field, ReportQuery query) {
    super(context, field, query);
  }

  @Override
  protected AggregatorState getColumnValue(ArgList grouppedRow, int column, boolean realColumn) {
    // A row shorter than the column index yields a fresh 0.0 state instead of failing.
    return grouppedRow.size() <= column
        ? new DoubleAggregatorState(0.0)
        : (AggregatorState) grouppedRow.get(column);
  }

  @Override
  public void process(
      String group, DataGroup allValues, DataGroup distinctValues, DataGroup orderedValues,
      boolean hasSorts) throws Exception {
    if (orderedValues == null) {
      initializeGroup(group);
    }
    if (hasSorts) {
      applyDistinct(group);
    }
    if (getFunction().requiresSort()) {
      applyOrdering(group);
    }
  }

  @Override
  protected Value finalizeValue(AggregatorState input, Value out) throws Exception {
    AggregateFunction function = (AggregateFunction) getFunction();
    DoubleAggregatorState outputValue = (DoubleAggregatorState) input;
    // Any nonzero flag counts as true; the input itself is returned and out is ignored.
    outputValue.configure(function.getScale(), function.getPrecision(), function.getFlagValue() != 0);
    return outputValue;
  }

  @Override
  public boolean allowsEmptyInput() {
    return true;
  }

  @Override
  public int getTypeCode() {
    return Types.DOUBLE;
  }
}
