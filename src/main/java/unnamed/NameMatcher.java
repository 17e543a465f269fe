package unnamed;

/**
 * Ranks and matches the rows of an IndexedVector. compareToKey ranks a row against the key set by
 * setKey through the row's own compareTo; accept matches a row whose value is the target set
 * by setTarget, or, with matchByName, a row whose text is the target's text.
 */
public class NameMatcher extends SearchKey implements ItemMatcher {
	public boolean matchByName;
	private Object target;

	public int compareToKey(Object item) {
		// Both sides are unwrapped, so rows and key may be wrapped or bare.
		return TreeNode.unwrapItem(item).compareTo(TreeNode.unwrapValue(mValue));
	}

	public void setTarget(Object value) {
		target = TreeNode.unwrapValue(value);
	}

	public boolean accept(Object o, boolean[] buffer) {
		Object value = TreeNode.unwrapValue(o);
		// The identity test also matches a null value against a null target.
		if (value == target || (value != null && value.equals(target))) {
			return true;
		}
		// Name matching needs both values non-null; Titled values compare by getTitle, all others
		// by toString.
		return matchByName && value != null && target != null && textOf(value).equals(textOf(target));
	}

	private static String textOf(Object value) {
		return value instanceof Titled ? ((Titled) value).getTitle() : value.toString();
	}
}
