/*
 * Tests objects against a target given through setTarget, using a caller-supplied boolean array.
 */
package unnamed;

public interface ItemMatcher {
	boolean accept(Object o, boolean[] buffer);
	void setTarget(Object target);
}
