package ObroVia;

/**
 * A list of procedure parameters, each described by a
 * {@link ParameterInfo}.
 *
 * @see ParameterInfo
 */
public class ProcedureParameters extends ParameterList
{
	/**
	 * Mode 2 sorts by procedure name and then ordinal. Any other value sorts by column name only.
	 */
	private int compareMode = 1;

	public ProcedureParameters()
	{
		super(new ParameterInfo [] {});
	}
	public ProcedureParameters(ParameterInfo [] infoArray)
	{
		super(infoArray);
	}

	/**
	 * Returns the parameter information for the parameter at
	 * <code>index</code>, starting at 0.
	 *
	 * @param index the parameter index
	 */
        public ParameterInfo getParameter(int index) throws CommandException
        { return (ParameterInfo)getElement(index); }

	/**
	 * Returns the name of the type of the parameter
	 *
	 * @param index the parameter index
	 */
        public String getTypeName(int index) throws CommandException
        { return ((ParameterInfo)getElement(index)).getTypeName(); }

	/**
	 * Returns the catalog name
	 *
	 * @param index the parameter index
	 */
        public String getCatalogName(int index) throws CommandException
        { return ((ParameterInfo)getElement(index)).getCatalogName(); }

	/**
	 * Returns the schema name
	 *
	 * @param index the parameter index
	 */
        public String getSchemaName(int index) throws CommandException
        { return ((ParameterInfo)getElement(index)).getSchemaName(); }

	/**
	 * Returns the procedure name
	 *
	 * @param index the parameter index
	 */
        public String getProcedureName(int index) throws CommandException
        { return ((ParameterInfo)getElement(index)).getProcedureName(); }

	/**
	 * Returns the column name
	 *
	 * @param index the parameter index
	 */
        public String getColumnName(int index) throws CommandException
        { return ((ParameterInfo)getElement(index)).getColumnName(); }

	/**
	 * Returns the data type of the parameter
	 *
	 * @param index the parameter index
	 */
        public int getDataType(int index) throws CommandException
        { return ((ParameterInfo)getElement(index)).getDataType(); }

	/**
	 * Returns the SQL data type of the parameter
	 *
	 * @param index the parameter index
	 */
        public int getSqlType(int index) throws CommandException
        { return ((ParameterInfo)getElement(index)).getSqlType(); }

	/**
	 * Indicates whether the parameter is nullable
	 *
	 * @param index the parameter index
	 */
        public boolean isNullable(int index) throws CommandException
        { return ((ParameterInfo)getElement(index)).isNullable(); }

	/**
	 * Returns the direction of the parameter
	 *
	 * @param index the parameter index
	 */
        public int getDirection(int index) throws CommandException
        { return ((ParameterInfo)getElement(index)).getDirection(); }

        /**
	 * Returns the column ordinal of the parameter
	 *
	 * @param index the parameter index
	 */
        public int getOrdinal(int index) throws CommandException
        { return ((ParameterInfo)getElement(index)).getOrdinal(); }

        /**
	 * Returns the precision of the parameter.
	 *
	 * @param index the parameter index
	 */
        public int getPrecision(int index) throws CommandException
        { return ((ParameterInfo)getElement(index)).getPrecision(); }

    @Override
    public String getFieldValue(int row, String fieldName) throws CommandException {
      return (( ParameterInfo) getElement( row)).getFieldValue( fieldName);
    }

    @Override
    public String getFieldValueByName(String name, String fieldName) throws CommandException {
      return (( ParameterInfo) getElementByName( name)).getFieldValue( fieldName);
    }

    /**
     * Null parameters sort before non-null ones. Two nulls compare equal.
     */
    public int compareParameters(ParameterInfo c1, ParameterInfo c2)
	{
		int val;
		if(c1 == null)
		{
			if(c2 == null)
				return 0;
			else
				return -1;
		}
		else if(c2 == null)
			return 1;

		if (compareMode == 2 )
		{
			val = compareStrings(c1.getProcedureName(), c2.getProcedureName());
			if (val == 0)
				val = c1.getOrdinal() - c2.getOrdinal();
		}
		else
			val = compareStrings(c1.getColumnName(), c2.getColumnName());
		return val;
	}

	/**
	 * An unrecognised field name returns the procedure name. Direction is returned as a decimal
	 * string.
	 */
	protected String getFieldValue(ParameterInfo param, String fieldName)
	{
		if(ConfigUtils.equalsIgnoreCase("CatalogName", fieldName))
			return param.getCatalogName();
		else if(ConfigUtils.equalsIgnoreCase("SchemaName", fieldName))
			return param.getSchemaName();
		else if(ConfigUtils.equalsIgnoreCase("ProcedureName", fieldName))
			return param.getProcedureName();
		else if(ConfigUtils.equalsIgnoreCase("ColumnName", fieldName))
			return param.getColumnName();
		else if(ConfigUtils.equalsIgnoreCase("Direction", fieldName))
			return param.getDirection() + "";

		return param.getProcedureName();
	}

	/**
	 * Searches across all procedures.
	 */
	public int indexOfColumn(String colName)
	{
		return indexOfParameter(null, colName);
	}

    /**
     * A null or empty proc matches every procedure, and names are compared ignoring case. Returns
     * the first matching index, or -1 when param is null, nothing matches, or an exception occurs.
     */
    public int indexOfParameter(String proc, String param)
	{
		try
		{
			for (int i = 0; i < size(); ++i)
			{
				ParameterInfo parm = (ParameterInfo)getElement(i);
				if (!ConfigUtils.isEmpty(proc) && !proc.equalsIgnoreCase(parm.getProcedureName()))
					continue;
				if (param != null && param.equalsIgnoreCase(parm.getColumnName()))
					return i;
			}
			return -1;
		}
		catch(Exception ex)
		{
			return -1;
		}
	}

	public ParameterInfo[] getParameters()
	{
		return elements.toArray(new ParameterInfo[elements.size()]);
	}

	public void setCompareMode(int mode){
	  this.compareMode = mode;
	}

    protected String columnNameOf(ParameterInfo info) {
      return info.getColumnName();
    }

    @Override
    protected void throwInvalidIndex( int index) throws CommandException {
      // The procedure name is read from parameter 0 only when the list is not empty.
      if ( size() > 0)
        throw ErrorFactory2.create( ErrorCategory.CORE, "Invalid parameter index [{0}] for procedure '{1}'.", Integer.valueOf(index), getProcedureName( 0));
      else
        throw ErrorFactory2.create( ErrorCategory.CORE, "Invalid parameter index [{0}].", Integer.valueOf(index));
    }

    @Override
    protected void throwInvalidName( String name) throws CommandException {
      if ( size() > 0)
        throw ErrorFactory2.create( ErrorCategory.CORE, "Invalid parameter name '{0}' for procedure '{1}'", name, getProcedureName( 0));
      else
        throw ErrorFactory2.create( ErrorCategory.CORE, "Invalid parameter name '{0}'.", name);
    }

    /**
     * The untyped overrides cast to ParameterInfo, so any other element type fails with
     * ClassCastException.
     */
    @Override
    protected String getFieldValue( Object info, String fieldName) {
      return getFieldValue(( ParameterInfo) info, fieldName);
    }

    @Override
    protected String columnNameOf( Object info) {
      return columnNameOf(( ParameterInfo) info);
    }
    @Override
    public int compare( Object info1, Object info2){
      return compareParameters(( ParameterInfo) info1,( ParameterInfo) info2);
    }
}
