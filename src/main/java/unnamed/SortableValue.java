package unnamed;

/**
 * Wraps a value for sorting. Its size is cached on the value itself when the value is Titled, else
 * in this object.
 */
public abstract class SortableValue implements Sortable
{
	public boolean selected;
	public Object value;
	public boolean valueComparable;
	public boolean valueIsStore;
	public int depth;
	public boolean enabled=true;
	public int sortOrder=-1;
	private int cachedSize;

	public SortableValue(Object x)
	{
		this.value=x;
		valueComparable=value instanceof Sortable;
		valueIsStore=value instanceof Titled;
	}

	public Object getValue()
	{
		return value;
	}

	public int getDepth()
	{
		return depth;
	}

	public final void setDepthAndSize(int depth,int x)
	{
		if(valueIsStore)
		{
			((Titled)value).setCachedSize(x);
		}
		else
		{
			cachedSize=x;
		}
		this.depth=depth;
	}

	/**
	 * Recomputes size when the depth becomes 0, when it was nonzero before, or when no size is
	 * cached yet.
	 */
	public final void setDepthIfChanged(int newDepth)
	{
		int x=readCachedSize(), oldDepth=depth;
		if(depth!=newDepth||x==0||newDepth==0)
		{
			this.depth=newDepth;
			if(newDepth==0||oldDepth!=0||x==0)
			{
				computeAndCacheSize();
			}
		}
	}

	public abstract void paint(CanvasPainter g);

	public final int getSize()
	{
		int value=readCachedSize();
		// Zero or negative means not cached, so the size is computed again.
		if(value>0)
		{
			return value;
		}
		return computeAndCacheSize();
	}

	// the size is kept on the value itself when it can store it
	private int readCachedSize()
	{
		if(valueIsStore)
		{
			// A stored size of zero or less falls through to the local cache.
			int x=((Titled)value).getCachedSize();
			if(x>0)
			{
				return x;
			}
		}
		return cachedSize;
	}

	private int computeAndCacheSize()
	{
		int x=computeSize();
		// Results of zero or less are not cached, so they are computed again on every call.
		if(x>0)
		{
			if(valueIsStore)
			{
				((Titled)value).setCachedSize(x);
			}
			else
			{
				cachedSize=x;
			}
		}
		return x;
	}

	public abstract int computeSize();

	public void onSizeChanged(int x)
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

	public int compareTo(Object thisValue)
	{
		if(thisValue instanceof SortableValue)
		{
			thisValue=((SortableValue)thisValue).value;
		}
		if(valueComparable)
		{
			return ((Sortable)value).compareTo(thisValue);
		}
		// Negated so the result still reads from this value's side.
		if(thisValue instanceof Sortable)
		{
			return -((Sortable)thisValue).compareTo(value);
		}

		// A null value sorts before anything; a null other sorts after this one.
		if(value==null)
		{
			return -1;
		}
		if(thisValue==null)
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

		if(!(thisValue instanceof String))
		{
			thatStr=thisValue.toString();
		}
		else
		{
			thatStr=(String)thisValue;
		}

		return thisStr.compareTo(thatStr);
	}

	public boolean equals(Object t2)
	{
		if(this==t2)
		{
			return true;
		}
		if(!(t2 instanceof SortableValue))
		{
			return false;
		}

		if(value==((SortableValue)t2).getValue())
		{
			return true;
		}
		if(value!=null)
		{
			return value.equals(((SortableValue)t2).getValue());
		}
		return false;
	}

	public String toString()
	{
		// A two-element int array is taken as a message key followed by another value, and only
		// the key is shown.
		if(value instanceof int[]&&((int[])value).length==2)
		{
			return Messages.getMenuItem(((int[])value)[0]);
		}
		return new StringBuffer().append(getClass().getName()).append(":").append(value!=null?value.toString():"null").toString();
	}

	public int[] getFeatures()
	{
		if(value instanceof Sortable)
		{
			return ((Sortable)value).getFeatures();
		}
		return null;
	}
}
