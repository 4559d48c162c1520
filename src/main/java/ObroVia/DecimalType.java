/*
 * Options preset to precision 28, scale 1 and display size 3.
 */
package ObroVia;

class DecimalType extends BaseOptions
{
	public DecimalType()
	{
		super();
        setPrecisionAndScale(28, 1, false);
        displaySize = 3;
	}
}
