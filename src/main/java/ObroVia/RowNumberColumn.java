package ObroVia;

import java.util.List;

/**
 * The NamedFunction version of the RowNumber field
 */
public final class RowNumberColumn extends NamedFunction {
    /**
     * Create a NamedFunction associated with the input function
     * @param initData The data we need to setup the function
     * @param groups The data groups to operate on
     */
    public RowNumberColumn(FunctionCall initData, List<ResultSource> groups) {
        super(initData, "_ROW_NUMBER_", groups);
    }

    /**
     * The row must be a ResultRow; any other Row type throws ClassCastException.
     */
    @Override
    public Object evaluate(Row row, ResultSetRow mainRow) throws Exception {
        return ((ResultRow)row).i();
    }

    /**
     * @return false
     */
    @Override
    public boolean isConstant() {
        return false;
    }
}
