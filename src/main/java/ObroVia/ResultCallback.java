/*
 * Single-method callback that receives one result as an untyped object.
 */
package ObroVia;

interface ResultCallback {
	void accept(Object result);
}
