package ObroVia;

/**
 * Creates a ResultSource for an expression.
 */
public interface RowSourceFactory {

   /**
    * Creates a ResultSource that provides the rows of the specified expression.
    *
    * @param source the expression that is producing data.
    * @return a ResultSource for the specified expression.
    */
   ResultSource create(Expression source) throws Exception;
}
