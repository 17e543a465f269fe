package unnamed;

/**
 * Grouped boxes under one owner act as a radio group: checking one clears the others.
 */
public class CheckBox extends IconTextItem
{
    private static final int CHECKED_ICON;
    private static final int UNCHECKED_ICON;
    public boolean checked;
    public boolean grouped;
    private static boolean syncing;
    public static final int DEFAULT_WIDTH;
    public static final int DEFAULT_HEIGHT;

    public void setChecked(boolean chk)
    {
    	checked = chk;
		syncGroup();
		iconIndex = checked ? CHECKED_ICON : UNCHECKED_ICON;
    }

    public boolean handleFire()
    {    	
		// Boxes with empty text ignore presses.
		if (text.length() > 0)
		{
		    setChecked(!checked);
		}
		return true;
    }
    
    public void handleTap(int x, int y)
    {
		if (isIconClick(x, y))
		{
		    if (text.length() > 0)
		    {
		    	setChecked(!checked);
		    }
		}
		else if (mode != 3 || !DeviceProfile.allowsSound())
		{
		    acceptsChar('\0');
		}
    }
    
    private void syncGroup()
    {
		// The static flag stops recursion when clearing siblings calls back into this method.
		if (!grouped || syncing || owner == null)
		    return;
		syncing = true;
		try
		{
		    for (int i = 0; i < owner.itemCount; ++i)
		    {
				LayoutElement item = owner.getItem(i);
				if (item instanceof CheckBox)
				{
				    CheckBox checkBox = (CheckBox)item;
				    if (checkBox != this && checkBox.grouped)
				    {
						// Unchecking returns early while another grouped box is checked; the
						// finally block still resets the flag, and setChecked updates the icon.
						if (checkBox.checked && !checked)
						{
						    return;
						}
						if (checkBox.checked)
						{
						    checkBox.setChecked(false);
						    checkBox.iconIndex = UNCHECKED_ICON;
						}
				    }
				}
		    }
		    // Forces this box on, so a grouped box cannot be unchecked unless another box is
		    // already checked.
		    checked = true;
		}
		finally
		{
		    syncing = false;
		}
		if (checked)
		{
		    iconIndex = CHECKED_ICON;
		}
		else
		{
		    iconIndex = UNCHECKED_ICON;
		}
    }
    
    static
    {
		CHECKED_ICON = 11;
		UNCHECKED_ICON = 5;
		DEFAULT_WIDTH = CanvasPainter.getImageWidthAt(CHECKED_ICON);
		DEFAULT_HEIGHT = CanvasPainter.getImageHeightAt(CHECKED_ICON);
    }
}
