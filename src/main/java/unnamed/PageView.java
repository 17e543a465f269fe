package unnamed;

import java.util.Vector;

/**
 * Page contract used by BaseCanvas for back navigation, command refresh and the two soft-key
 * lists.
 */
public interface PageView extends Selectable {

	public boolean goBack();

	public boolean isReady();

	public void refreshCommands();

	public boolean isEmpty();

	public boolean toggleMenu();

	public Vector[] getPageLists();

	public boolean canDisplay();

}
