/*
 * Mode object whose constructor sets its mode to 7.
 */
package ObroVia;

class DefaultModeInit extends ModeBase {

	
	public DefaultModeInit() {
		setMode(7);
	}
	
}
