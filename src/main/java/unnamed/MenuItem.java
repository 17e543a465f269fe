package unnamed;

/**
 * Label entry whose title comes from subtitle (the label when there is none) plus an optional
 * title in parentheses.
 */
public class MenuItem implements Titled {
	public String label;
	public String title;
	public String subtitle;
	public boolean selected;
	private int cachedSize;

	public int getIconId() {
		return -1;
	}

	public String getTitle() {
		return (subtitle != null ? subtitle : label) + (!StringUtils.isEmpty(title) ? (" (" + title + ")") : "");
	}

	public String getSubtitle() {
		return null;
	}

	public void setCachedSize(int size) {
		cachedSize = size;
	}

	public int getCachedSize() {
		return cachedSize;
	}
}
