package ObroVia;

/**
 * Holds column details and a flags array that starts as sixteen zeros.
 */
class TableInfo {
  
  public ColumnInfo details = new ColumnInfo();        
  public int[] flags = new int[16];
  
}
