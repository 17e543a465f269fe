/*
 * Page contract BaseCanvas uses for back, command refresh, soft-key lists and help checks.
 */
package unnamed;

import java.util.Vector;

public interface PageView extends Selectable {

	public boolean goBack();

	public boolean handleConfirm();

	public void refreshCommands();

	public boolean confirmFires();

	public boolean handleFire();

	public Vector[] getPageLists();

	public boolean hasHelp();

}
