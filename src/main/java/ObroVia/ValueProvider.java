package ObroVia;

/**
 * An interface that allows different implementations for creating column values
 *
 */
interface ValueProvider
{

	/**
	 * Determine if this element is active
	 *
	 * @return true if this element is active
	 */
	public boolean isEnabled();

	/**
	 * Get a value for this element
	 *
	 * @return A value for this element
	 */
	public Object getValueAt(ResultSetRow row, int rowNum) throws Exception;

	/**
	 * Get a textual value for this element
	 *
	 * @return A textual value for this element
	 */
	public String getText(ResultSetRow row) throws Exception;


	/**
	 * Get the data field linked with this element
	 *
	 * @return The data field of this element
	 */
	public DataField getRelation() throws Exception;
}
