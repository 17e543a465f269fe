/*
 * Abstract screen base with no-op pause, close and message hooks; refresh adds primary binding
 * 1020, and handleMessage declines every command.
 */
package unnamed;

public abstract class BaseHandler extends Screen {
    public ListSelectionView panel;
    public boolean itemMenuShown;

    public BaseHandler(Screen parent) {
        super(parent, null);
    }

    public void onPause() {}

    public void onRefresh() {
        this.addPrimaryBinding(1020);
    }

    public boolean handleMessage(int command) {
        return false;
    }

    public void onClose() {

    }

}
