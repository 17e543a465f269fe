package unnamed;

/**
 * The layout locks on the screen's getSelf(), the object paint synchronises on.
 */
public abstract class ScrollableItem extends Screen
{
	public IndexedVector layout=new IndexedVector();
	public int firstIndex=-1;
	public int lastIndex=-1;
	public boolean visible=true;
	public int padding=1;

	public ScrollableItem(Screen parent,String title)
	{
		super(parent,title);
		layout.setLock(getSelf());
	}
}
