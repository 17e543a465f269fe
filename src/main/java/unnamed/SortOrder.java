package unnamed;

/**
 * accept receives a caller-supplied boolean buffer along with each object.
 */
public interface SortOrder {
	boolean accept(Object o, boolean[] buffer);
	void onResult(Object result);
}
