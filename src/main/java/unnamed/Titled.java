package unnamed;

/**
 * Items shown in lists expose a title, a subtitle, an icon and a cached size.
 */
public interface Titled
{
	String getTitle();
	String getSubtitle();
	/**
	 * LayoutBox uses this icon whenever its own icon id is -1.
	 */
	int getIconId();
	
	int getCachedSize();
	void setCachedSize(int size);
}
