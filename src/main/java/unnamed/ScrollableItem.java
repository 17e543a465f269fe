package unnamed;

/**
 * The layout's lock is set from the title the superclass holds, so super must run first.
 */
public abstract class ScrollableItem extends Screen
{
	public IndexedVector layout=new IndexedVector();
	public int minWidth=-1;
	public int minHeight=-1;
	public boolean visible=true;

	public ScrollableItem(Screen parent,String title)
	{
		super(parent,title);
		layout.setLock(getTitle());
	}
}
