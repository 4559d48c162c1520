package ObroVia;

import java.util.ArrayList;
import java.util.List;

/**
 * Pivot aggregation. The first argument of the function may be the
 * count marker; the remaining arguments name the pivot columns.
 */
class PivotAggregator extends AbstractPivot {

	private List<String> pivotColumns;

	private PivotColumnBuilder pivotBuilder;
	private boolean pivotCountAggregation;

	public PivotAggregator(FunctionCall aggregator, DataGroup nextGroup) throws Exception {
		super(aggregator.d(), nextGroup);
		readPivotData(aggregator);
	}

	private void readPivotData(FunctionCall aggregator) throws Exception {
		// At least two arguments are needed: the first is the count marker position and the rest
		// name the pivot columns.
		if (aggregator.o() == null || aggregator.o().size() < 2) {
			throw ErrorFactory.a(new ErrorMessageBuilder("Wrong pivot data."));
		}

		pivotColumns = new ArrayList<String>();

		// Starts at 1 because argument 0 is the marker. For example, arguments (marker, A, B) give
		// pivot columns [A, B].
		for (int i = 1; i <  aggregator.o().size(); i++) {
			String title = ((Column)aggregator.o().get(i)).c();
			pivotColumns.add(title);
		}

		pivotCountAggregation = Strings.c(((Column)aggregator.o().get(0)).c(), "_@@@PIVOT_COUNT_AGGREGATION@@@_");

	}

	@Override
	public void a(DataRow pivotRow, DataRow detailRow) {
		// A null detail row is always passed on. A row whose A() value matches a pivot column
		// stops here.
		if (detailRow != null) {
			for (String col : pivotColumns) {
				if (Strings.c(detailRow.A(), col)) {
					// rows of a pivot column are not passed on.
					return;
				}
			}
		}
		super.a(pivotRow, detailRow);
	}

	@Override
	public void a(ReportQuery report) throws Exception {
		super.a(report);
		// pivotBuilder is set only here, so c(...) fails with a null builder until a(report) has
		// run.
		pivotBuilder = new PivotColumnBuilder(K(), pivotColumns, pivotCountAggregation);
	}


	@Override
	protected void b(ReportQuery report) throws Exception {
		// Nothing to do for the pivot.
	}

	/**
	 * Builds one column per pivot value, based on the first column of the first group.
	 *
	 * @return The pivot columns
	 * @throws Exception if no group is available
	 */
	@Override
	protected ColumnMetadata[] l() throws Exception {
		DataGroup[] groups = s();

		if (groups == null || groups.length < 1) {
			throw ErrorFactory.a(new ErrorMessageBuilder(393217, "Pivot column should be specified."));
		}

		// Every pivot column copies the first group's column metadata and changes only the title.
		ColumnMetadata base = groups[0].b(groups[0].v(), 0);

		ColumnMetadata[] columns = new ColumnMetadata[pivotColumns.size()];

		int i = 0;

		for (String title : pivotColumns) {
			ColumnMetadata col = new ColumnMetadata(u(), base.c(), base.d(), A(), A(), title, title,
					base.i(), base.j(), base.k(), base.l(), base.m(), base.o(), base.p(),
					base.q(), base.r(), base.s(), base.t(), base.u(), (String) null, (String) null, (List) null);
			columns[i++] = col;
		}

		return columns;
	}

	@Override
	protected ResultSetRow c(ArgList row) throws Exception {
		// Only the last value of the row goes to the builder. The same builder instance is
		// returned on every call, so a previous result must not be kept.
		pivotBuilder.b(row.d(row.size() - 1));
		return pivotBuilder;
	}

	@Override
	protected Value a(ResultSetRow row, int index) throws Exception {
		return (Value)row.d(index);
	}

}
