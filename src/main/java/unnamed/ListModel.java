/*
 * Base list model over a Vector of items. Its hooks do nothing by default, and onItemPut and
 * adjustIndex return the index they are given. getItem returns null for any index outside
 * 0..size-1, and both getItems variants return the same live vector.
 */
package unnamed;

import java.util.Vector;

public abstract class ListModel
{
	public Vector items=new Vector();

	public void onVisibilityChanged(boolean enabled)
	{
	}

	public int onItemPut(Object item,int oldIndex,int newIndex)
	{
		return newIndex;
	}

	public void onItemRemoved(Object item,int index)
	{
	}

	public void onCleared()
	{
	}

	public void onScroll(int scrollDiff,int depth)
	{
	}

	public Object getItem(int index)
	{
		if(items.size()>index&&index>=0)
		{
			return items.elementAt(index);
		}
		return null;
	}

	public int adjustIndex(SortableValue item,int index)
	{
		return index;
	}

	public int indexOf(Object item)
	{
		return items.indexOf(item);
	}

	public int size()
	{
		return items.size();
	}

	public void setItems(Vector v)
	{
	}

	public void onReset()
	{
	}

	public Vector getItems(boolean hasInternalModel)
	{
		return items;
	}
}
