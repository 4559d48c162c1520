/*
 * Reads rows from the inherited cursor in batches and hands each row to every registered consumer.
 * Each nextBatch call reads at most getRowCount rows. newConsumer reuses the consumers built in
 * the constructor before it creates new ones. A consumer receives rows only after addConsumer
 * registers it.
 */
package ObroVia;

import java.util.ArrayList;
import java.util.List;

class BatchRowSource extends AbstractRowSource implements RowSource {

  private List<RowConsumer> consumers;
  private List<RowConsumer> spareRows = new ArrayList<RowConsumer>();
  private RowCounter countSource;

  BatchRowSource(int batchSize, ResultSetRow sourceRow, ExecutionContext context, RowCounter countSource) {
    super(sourceRow, context, false);
    this.countSource = countSource;
    // Builds batchSize spare consumers up front; a size of zero or less builds none.
    while(batchSize-- > 0)
      spareRows.add(new SpareRowConsumer(this));
  }

  private boolean dispatchRows() throws Exception{
    // transfer rows from data source to consumers row by row
    ColumnValue[] columns = getColumns();
    int rows = 0;
    int maxRows = getRowCount();
    while(rows < maxRows && getCursor().hasNext()){
      // Each row gets a new array, which all consumers share.
      Object [] row = new Object[columns.length];
      for (int i=0; i<columns.length; i++){
        row[i] = getCursor().getValue(i);
      }
      // With no consumers, rows are still read from the cursor and counted.
      if ( consumers != null) {
        for (RowConsumer consumer : consumers) {
          consumer.accept(row);
        }
      }
      rows++;
    }
    return rows > 0;
  }

  @Override
  public int getRowCount() throws Exception
  {
    int rowCount = RowCountUtils.countRows(getCursor());
    // A count of zero or less falls back to the counter passed to the constructor.
    return rowCount > 0 ? rowCount : countSource.getRowCount();
  }

  @Override
  public boolean nextBatch() throws Exception {
    return dispatchRows();
  }

  @Override
  public Object getValue(int columnIndex) throws Exception {
    return null;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) throws Exception
  {
    return null;
  }

  @Override
  public ExecutionContext getContext()
  {
    return context;
  }

  @Override
  public RowConsumer newConsumer(String consumerId) throws Exception {
    RowConsumer consumer;
    // Takes the spare from the end of the list, so the last one built is handed out first.
    if (spareRows.size()>0){
      consumer = spareRows.get(spareRows.size()-1);
      spareRows.remove(spareRows.size()-1);
    } else {
      consumer = new SpareRowConsumer(this);
    }
    consumer.setName(consumerId);
    return consumer;
  }

  @Override
  public void addConsumer(RowConsumer consumer) {
    if (consumers == null)
      consumers = new ArrayList<RowConsumer>();
    consumers.add(consumer);
  }

}
