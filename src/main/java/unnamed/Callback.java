package unnamed;

/**
 * Receives one argument when a list row, a label or an alert is acted on.
 */
public interface Callback
{
	/**
	 * Implementations check the argument's type, since callers pass different kinds.
	 */
	void invoke( Object arg );
}
