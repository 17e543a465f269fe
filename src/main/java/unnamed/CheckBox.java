package unnamed;

/**
 * Enabled boxes under one owner act as a radio group: checking one clears the others.
 */
public class CheckBox extends IconTextItem
{
    private static final int LABEL_SIZE;
    private static final int SMALL_SIZE;
    public boolean checked;
    public boolean enabled;
    private static boolean syncing;
    public static final int DEFAULT_WIDTH;
    public static final int DEFAULT_HEIGHT;

    public void setChecked(boolean chk)
    {
    	checked = chk;
		syncGroup();
		iconIndex = checked ? LABEL_SIZE : SMALL_SIZE;
    }

    public boolean isSelectable()
    {    	
		// Boxes with empty text ignore presses.
		if (text.length() > 0)
		{
		    setChecked(!checked);
		}
		return true;
    }
    
    public void onSizeChanged(int selectedIndex, int tapKind)
    {
		if (isIconClick(selectedIndex, tapKind))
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
		if (!enabled || syncing || owner == null)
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
				    if (checkBox != this && checkBox.enabled)
				    {
						// Unchecking returns early while another enabled box is checked; the
						// finally block still resets the flag, and setChecked updates the icon.
						if (checkBox.checked && !checked)
						{
						    return;
						}
						if (checkBox.checked)
						{
						    checkBox.setChecked(false);
						    checkBox.iconIndex = SMALL_SIZE;
						}
				    }
				}
		    }
		    // Forces this box on, so an enabled box cannot be unchecked unless another box is
		    // already checked.
		    checked = true;
		}
		finally
		{
		    syncing = false;
		}
		if (checked)
		{
		    iconIndex = LABEL_SIZE;
		}
		else
		{
		    iconIndex = SMALL_SIZE;
		}
    }
    
    static
    {
		LABEL_SIZE = 11;
		SMALL_SIZE = 5;
		DEFAULT_WIDTH = CanvasPainter.getImageWidthAt(LABEL_SIZE);
		DEFAULT_HEIGHT = CanvasPainter.getImageHeightAt(LABEL_SIZE);
    }
}
