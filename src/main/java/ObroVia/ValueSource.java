/*
 * A two-method contract: a presence check and a getter that returns an Object.
 */
package ObroVia;

interface ValueSource
{
	boolean hasValue();
	Object getValue();
}
