package unnamed;

/**
 * A labelled text field of a MenuList form, made by FormBuilder.
 */
public class TextFieldItem extends IconTextItem
{
	public TextFieldItem(String label, String hint, String text, int constraint, int maxLength)
	{
		this.label = label;
		this.hint = hint;
		// A null text is stored as the empty string, so the field's text is never null.
		this.text = text != null ? text : "";
		this.constraint = constraint;
		this.maxLength = maxLength;
		this.iconIndex = -1;
	}
}
