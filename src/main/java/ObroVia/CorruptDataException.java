/*
 * Data exception raised with a fixed message reporting corrupt compressed data.
 */
package ObroVia;

public class CorruptDataException extends DataException{
	public CorruptDataException(){
		super( "Compressed data is corrupt" );
	}
}
