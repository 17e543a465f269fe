/*
 * An LCDUI Command whose label comes from Messages.getMenuItem and whose original id is kept in
 * labelKey; ids -2 and -1 are mapped to fixed ids first.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class LocalizedCommand extends Command
{
	public int labelKey;

	public LocalizedCommand(int labelId,int type,int priority)
	{
		super(Messages.getMenuItem(mapLabelId(labelId)),type,priority);
		this.labelKey=labelId;
	}

	private static int mapLabelId(int labelId)
	{
		switch(labelId)
		{
			case -2:
				return 1084;
			case -1:
				return 1020;
		}
		return labelId;
	}
}
