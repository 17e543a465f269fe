package unnamed;

/**
 * A list row with a check box image in front of its text.
 */
public class ToggleItem extends TextItem
{
	public boolean checked;

	public ToggleItem(Object value, int font, int color)
	{
		super(value, font, color);
		// Every new row starts unchecked, showing the unchecked box image.
		setChecked(false);
	}

	/**
	 * Tiles 11 and 5 are the checked and unchecked box images.
	 */
	public void setChecked(boolean checked)
	{
		this.checked = checked;
		setDisplayId(checked ? 11 : 5);
	}

	/**
	 * -2 hides even the icon of a Titled value.
	 */
	public void setPriority(int priority)
	{
		// The priority is passed on unchanged as the icon id.
		setIconId(priority);
	}
}
