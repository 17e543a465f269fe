/*
 * Wraps a value as a sortable list entry with a depth and a measured size. The size is cached on
 * the value when the value is Titled, and locally otherwise. getSize returns the cached size when
 * it is positive and otherwise calls computeSize, caching only a positive result. compareTo
 * delegates to whichever side is Sortable and otherwise compares the toString text.
 */
package unnamed;

public abstract class SortableValue implements Sortable
{
	public boolean selected;
	public Object value;
	/**
	 * These flags are set once, in the constructor, and replacing value later does not update
	 * them.
	 */
	public boolean valueComparable;
	public boolean valueCachesSize;
	public int depth;
	public boolean enabled=true;
	public int sortOrder=-1;
	private int cachedSize;

	public SortableValue(Object value)
	{
		this.value=value;
		valueComparable=value instanceof Sortable;
		valueCachesSize=value instanceof Titled;
	}

	public Object getValue()
	{
		return value;
	}

	public int getDepth()
	{
		return depth;
	}

	public final void setDepthAndSize(int depth,int size)
	{
		if(valueCachesSize)
		{
			((Titled)value).setCachedSize(size);
		}
		else
		{
			cachedSize=size;
		}
		this.depth=depth;
	}

	/**
	 * Recomputes the size only when the depth becomes 0, the old depth was not 0, or no size is
	 * cached. For example, moving from depth 0 to 2 with a size of 30 cached only sets the depth,
	 * while moving from 2 to 3 recomputes.
	 */
	public final void setDepthIfChanged(int newDepth)
	{
		int size=readCachedSize(), oldDepth=depth;
		if(depth!=newDepth||size==0||newDepth==0)
		{
			this.depth=newDepth;
			if(newDepth==0||oldDepth!=0||size==0)
			{
				computeAndCacheSize();
			}
		}
	}

	public abstract void paint(CanvasPainter g);

	public final int getSize()
	{
		int size=readCachedSize();
		if(size>0)
		{
			return size;
		}
		return computeAndCacheSize();
	}

	// the size is kept on the value itself when it can store it
	private int readCachedSize()
	{
		if(valueCachesSize)
		{
			// A stored size of zero or less falls through to the local cache.
			int size=((Titled)value).getCachedSize();
			if(size>0)
			{
				return size;
			}
		}
		return cachedSize;
	}

	private int computeAndCacheSize()
	{
		int size=computeSize();
		// A zero or negative result is not cached, so the next getSize computes it again.
		if(size>0)
		{
			if(valueCachesSize)
			{
				((Titled)value).setCachedSize(size);
			}
			else
			{
				cachedSize=size;
			}
		}
		return size;
	}

	public abstract int computeSize();

	public void onSizeChanged(int size)
	{
	}

	public boolean onKeyChar(char c)
	{
		return false;
	}

	public boolean isFocusable()
	{
		return false;
	}

	public int compareTo(Object other)
	{
		if(other instanceof SortableValue)
		{
			other=((SortableValue)other).value;
		}
		if(valueComparable)
		{
			return ((Sortable)value).compareTo(other);
		}
		if(other instanceof Sortable)
		{
			// The result is negated so that it follows this side's view of the ordering.
			return -((Sortable)other).compareTo(value);
		}

		// A null value sorts before any non-null one.
		if(value==null)
		{
			return -1;
		}
		if(other==null)
		{
			return 1;
		}

		String thisStr=null,thatStr=null;
		if(!(value instanceof String))
		{
			thisStr=value.toString();
		}
		else
		{
			thisStr=(String)value;
		}

		if(!(other instanceof String))
		{
			thatStr=other.toString();
		}
		else
		{
			thatStr=(String)other;
		}

		return thisStr.compareTo(thatStr);
	}

	public boolean equals(Object other)
	{
		if(this==other)
		{
			return true;
		}
		if(!(other instanceof SortableValue))
		{
			return false;
		}

		// Identical values match, including two nulls; otherwise the value's own equals decides.
		if(value==((SortableValue)other).getValue())
		{
			return true;
		}
		if(value!=null)
		{
			return value.equals(((SortableValue)other).getValue());
		}
		return false;
	}

	public String toString()
	{
		// A two-element int array shows the menu text for its first element.
		if(value instanceof int[]&&((int[])value).length==2)
		{
			return Messages.getMenuItem(((int[])value)[0]);
		}
		return new StringBuffer().append(getClass().getName()).append(":").append(value!=null?value.toString():"null").toString();
	}

	public int[] getPositions()
	{
		if(value instanceof Sortable)
		{
			return ((Sortable)value).getPositions();
		}
		return null;
	}
}
