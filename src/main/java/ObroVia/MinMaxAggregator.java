package ObroVia;

public class MinMaxAggregator extends AbstractAggregator {
    /**
     * All the things that are required to initialize the function
     *
     * @param init        The aggregate function data
     * @param parent      The parent source for the aggregation operation
     * @param aggregation The query the aggregation belongs to
     */
    public MinMaxAggregator(AggregatorContext init, DataField parent, ReportQuery aggregation) {
        super(init, parent, aggregation);
    }

    /**
     * Perform the aggregation on the column
     *
     * @param state The node to operate on
     * @param row   The value we are currently looking at
     * @return The state
     */
    @Override
    protected Value a(AggregatorState state, Value row) throws Exception {
        // When state.h() holds, the value is taken as is. Otherwise it replaces the stored value
        // only when the comparison through b() is positive. Whether the minimum or the maximum is
        // kept depends on b(). On a tie, the earlier value stays.
        if (state.h()) {
            state.a(row.i());
        } else {
            int result = state.b(row, b());
            if (result > 0) {
                state.a(row.i());
            } else {
                state.a(state.i());
            }
        }
        return state;
    }

    /**
     * Determine if this function can be used as an analytic
     *
     * @return true - can be used as an analytic
     */
    @Override
    public boolean e() {
        return true;
    }
}
