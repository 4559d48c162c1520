/*
 * Named element that only passes its registry and name upward.
 */
package ObroVia;

public class NamedWrapper extends NamedElement {

	public NamedWrapper(Registry registry, String name) {
		super(registry,name);
	}
	
}
