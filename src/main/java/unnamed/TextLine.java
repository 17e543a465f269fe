/*
 * Holds a MessageEntry owner and a Vector of entries, which starts empty.
 */
package unnamed;

import java.util.Vector;

public class TextLine {
	public MessageEntry owner = null;
	public Vector entries = new Vector();

	public TextLine(MessageEntry owner) {
		this.owner = owner;
	}
}
