/*
 * Singleton canvas that routes key input, commands and painting across three layers: a root
 * screen, a stack of alerts whose last entry has focus, and a popup option list kept in the
 * inherited focusedArea field. Input methods try the open list first, then the focused alert, then
 * the root. paintLayers draws the root, and paintOverlay draws the top alert and then the list
 * over it. update shows and repaints the canvas under the BaseCanvas lock and guards against
 * re-entry, while the mKeyDispatch and mReplacing flags, set by ensureVisible and setTopElement,
 * narrow or widen what it does.
 */
package unnamed;

import com.dalsatix.main.DalsaTix;

import java.util.Vector;

public class App extends BaseCanvas {
    /**
     * Created on the first getInstance call; every later call returns the same canvas.
     */
    private static App sInstance = null;
    /**
     * Set by the first update that gets past its guards; wasShown also needs the instance to
     * exist.
     */
    private static boolean sTitleShown;
    /**
     * Root screen painted by paintLayers; setTopElement replaces it and releases the previous one.
     */
    private Screen mTopElement;
    /**
     * Alert stack: the last element is the focused page, showAlert appends to it, and removeAlert
     * may take out any entry.
     */
    private Vector mAlerts = new Vector();
    /**
     * Re-entry guard for update, also held true while input is locked so that every update call
     * returns at once.
     */
    private boolean mUpdating;
    /**
     * True from an update's repaint request until paintLayers runs; ensureVisible does nothing in
     * between, so repaint requests do not pile up.
     */
    private boolean mPainting;
    /**
     * When non-null, getCurrentPage returns it in place of the focus target; setting a non-null
     * overlay clears it.
     */
    private PageView mFallbackCommands;
    /**
     * Receives commands in onCommand ahead of the current page.
     */
    private Selectable mOverlay;
    /**
     * If true, the overlay is dropped after its first command or when an open list closes.
     */
    private boolean mOverlayOwnsClose;
    /**
     * Set by ensureVisible so that update skips showing the canvas and invalidating layers, and
     * may run while suspended.
     */
    private boolean mKeyDispatch;
    /**
     * Set during setTopElement's update so the canvas is shown and the layers invalidated even on
     * a key-driven refresh.
     */
    private boolean mReplacing;

    public static App getInstance() {
        if (sInstance == null) {
            sInstance = new App();
        }
        return sInstance;
    }

    public static boolean wasShown() {
        return sInstance != null && sTitleShown;
    }

    /**
     * True while the MIDlet is in the background or another screen is shown instead of this one.
     */
    public boolean isPaused() {
        return DalsaTix.isSuspended() || !DalsaTix.isCurrent(this);
    }

    /**
     * Refreshes only when this canvas is current, no repaint is pending, and the target is a
     * stacked alert, the open list, or a screen for which the root's isDescendantOf(target, true)
     * holds. The checks run under the lock, but update runs after the lock is released.
     */
    public void ensureVisible(Screen target) {
        synchronized (BaseCanvas.getLock()) {
            if (!DalsaTix.isCurrent(this) || mPainting) {
                return;
            }
            if (target == null) {
                return;
            }
            if (!mAlerts.contains(target) && super.focusedArea != target) {
                if (mTopElement == null || !mTopElement.isDescendantOf(target, true)) {
                    return;
                }
            }
        }
        try {
            // Inside setTopElement mReplacing is true, so mKeyDispatch stays false and the nested
            // update does its full work; the finally block always clears the flag.
            mKeyDispatch = !mReplacing;
            update();
            return;
        } finally {
            mKeyDispatch = false;
        }
    }

    public void redraw() {
        super.repaint();
    }

    public void update() {
        synchronized (BaseCanvas.getLock()) {
            if (mUpdating) {
                return;
            }
            // While suspended, only key-driven refreshes or an idle platform may proceed.
            if (DalsaTix.isSuspended() && !mKeyDispatch && !PlatformSupport.isIdle()) {
                return;
            }
            try {
                mUpdating = true;
                // Showing the canvas is skipped on key-driven refreshes unless the root is being
                // replaced.
                if (!mKeyDispatch || mReplacing) {
                    DalsaTix.showScreen(this);
                }
                // Cleared again by paintLayers once the repaint happens.
                mPainting = true;
                super.repaint();
                sTitleShown = true;
                // The root and the focused alert are invalidated under the same condition as
                // showing the canvas.
                if (!mKeyDispatch || mReplacing) {
                    if (mTopElement != null) {
                        mTopElement.invalidate();
                    }
                    Screen cur = getFocusedPage();
                    if (cur != null) {
                        cur.invalidate();
                    }
                }
                // Soft-key commands are refreshed on every pass that reaches here, key-driven ones
                // included.
                updateCommands();
                return;
            } finally {
                mUpdating = false;
            }
        }
    }

    /**
     * Unlike update, does nothing unless this canvas is current and not suspended, so it never
     * brings the canvas to the front.
     */
    public void updateIfIdle() {
        synchronized (BaseCanvas.getLock()) {
            if (!DalsaTix.isCurrent(this)) {
                return;
            }
            if (DalsaTix.isSuspended()) {
                return;
            }
        }
        update();
    }

    public void showOptions(Vector opts, String title) {
        showMenu(opts, title, 2, false);
    }

    public void showOptionsNoCancel(Vector opts, String title) {
        showMenu(opts, title, 2, true);
    }

    /**
     * Any open list is closed first, and a null or empty list only refreshes. showOptions and
     * showOptionsNoCancel pass mode 2.
     */
    public void showMenu(Vector opts, String title, int mode, boolean noCancel) {
        Screen cur;
        closeMenu(false);
        if (opts == null || opts.size() == 0) {
            updateIfIdle();
            return;
        }
        // plain command ids are turned into {id, -1} pairs
        Vector convertedOpts = opts;
        // Example: [5, {7,3}] becomes [{5,-1}, {7,3}]. A new Vector is built only when at least
        // one Integer is found; otherwise the caller's Vector is used as is.
        for (int i = 0; i < opts.size(); ++i) {
            Object elem = opts.elementAt(i);
            if (!(elem instanceof Integer)) continue;
            convertedOpts = new Vector();
            for (int j = 0; j < opts.size(); ++j) {
                int[] entry;
                elem = opts.elementAt(j);
                if (elem instanceof Integer) {
                    entry = new int[]{(Integer) elem, -1};
                    elem = entry;
                }
                convertedOpts.addElement(elem);
            }
            break;
        }
        // Storing the list in focusedArea makes isMenuOpen true and routes arrows, fire, confirm,
        // back and typed characters to it.
        super.focusedArea = new ItemListLayout(null, title, convertedOpts, mode, noCancel);
        updateIfIdle();
        // The screen told about the opening is the focused alert if there is one, else the root.
        cur = getTopElement();
        if (cur != null) {
            cur.onMenuOpened();
        }
        super.focusedArea.invalidate();
    }

    /**
     * A command id of -1 with no open list is ignored. With a list open, the list's selected
     * command replaces cmd, and interceptCommand may consume it before anything else sees it.
     */
    public void onCommand(int cmd) {
        ItemListLayout menu = super.focusedArea;
        super.focusedArea = null;
        if (menu == null && cmd == -1) {
            return;
        }
        int n = menu != null ? menu.getSelectedCommand() : cmd;
        if (interceptCommand(n)) {
            return;
        }
        if (menu != null) {
            menu.releaseChain(true);
        }
        // The overlay takes the command instead of the page; with mOverlayOwnsClose it is cleared
        // first, so its handler can install a new overlay.
        if (mOverlay != null) {
            Selectable overlay = mOverlay;
            if (mOverlayOwnsClose) {
                mOverlay = null;
            }
            overlay.handleCommand(n);
            return;
        }
        Selectable cur = getCurrentPage();
        // An alert page is closed before it handles the command.
        if (cur instanceof AlertBox) {
            ((AlertBox) cur).close(true);
        }
        if (cur != null) {
            cur.handleCommand(n);
        }
    }

    /**
     * No-op when no list is open. Otherwise the top screen gets onMenuClosed(flag), which is true
     * from moveLeft and moveRight and false elsewhere, and then the list is released.
     */
    public void closeMenu(boolean flag) {
        ItemListLayout menu = super.focusedArea;
        super.focusedArea = null;
        if (menu != null) {
            Screen cur = getTopElement();
            if (cur != null) {
                cur.onMenuClosed(flag);
            }
            menu.releaseChain(true);
            if (mOverlay != null && mOverlayOwnsClose) {
                mOverlay = null;
            }
        }
    }

    /**
     * Fallback commands take priority over the focus target of the focused alert or the root.
     */
    public PageView getCurrentPage() {
        if (mFallbackCommands != null) {
            return mFallbackCommands;
        }
        Screen top = getTopElement();
        if (top != null) {
            return top.findFocusTarget();
        }
        return null;
    }

    public final Screen getTopElement() {
        Screen cur = getFocusedPage();
        if (cur == null) {
            cur = mTopElement;
        }
        return cur;
    }

    public final boolean isMenuOpen() {
        if (super.focusedArea != null) {
            return true;
        }
        return false;
    }

    public String getLeftLabel() {
        if (mTopElement != null) {
            return mTopElement.getRightLabel();
        }
        return null;
    }

    public String getRightLabel() {
        if (mTopElement != null) {
            return mTopElement.getLeftLabel();
        }
        return null;
    }

    /**
     * Locking blocks update through mUpdating; unlocking clears the flag and refreshes if the
     * canvas is current and not suspended.
     */
    public void setInputLocked(boolean locked) {
        super.setInputLocked(locked);
        if (locked) {
            mUpdating = true;
        } else {
            mUpdating = false;
            updateIfIdle();
        }
    }

    /**
     * Left and right close an open list with flag true and still pass the move to the top screen,
     * whereas up and down go to the list instead.
     */
    public void moveLeft() {
        ItemListLayout menu = super.focusedArea;
        Screen cur = getTopElement();
        if (menu != null) {
            closeMenu(true);
            menu = null;
        }
        if (cur != null) {
            cur.handleLeft();
        }
    }

    public void moveRight() {
        ItemListLayout menu = super.focusedArea;
        Screen cur = getTopElement();
        if (menu != null) {
            closeMenu(true);
            menu = null;
        }
        if (cur != null) {
            cur.handleRight();
        }
    }

    public void moveUp() {
        ItemListLayout list = super.focusedArea;
        Screen cur = getTopElement();
        if (list != null) {
            list.handleUp();
        } else if (cur != null) {
            cur.handleUp();
        }
    }

    public void moveDown() {
        ItemListLayout list = super.focusedArea;
        Screen cur = getTopElement();
        if (list != null) {
            list.handleDown();
        } else if (cur != null) {
            cur.handleDown();
        }
    }

    /**
     * Tried in order: close an open list, close an alert, send command 1035 to a selected page,
     * and otherwise suspend the display if the device profile asks for it.
     */
    public void onSpecialKey() {
        ItemListLayout menu = super.focusedArea;
        Selectable top = getCurrentPage();
        if (menu != null) {
            closeMenu(false);
            return;
        }
        if (top instanceof AlertBox) {
            // An alert with a non-zero progressMax stays open unless it is selected, and then
            // falls through to the suspend check.
            boolean progressActive = ((AlertBox) top).progressMax != 0;
            if (!progressActive || top.isSelected()) {
                ((AlertBox) top).close(false);
                return;
            }
        } else if (top != null && top.isSelected()) {
            top.handleCommand(1035);
            return;
        }
        if (DeviceProfile.suspendsOnBack()) {
            DalsaTix.suspendDisplay();
        }
    }

    /**
     * The open list, if any, handles back in place of the top screen.
     */
    public void back() {
        Screen focus;
        ItemListLayout menu = super.focusedArea;
        Screen cur = getTopElement();
        focus = menu != null ? menu : cur;
        if (focus != null) {
            focus.goBack();
        }
    }

    /**
     * The open list takes precedence over the current page; anything neither of them handles goes
     * to onUnhandledFire.
     */
    public void fire() {
        PageView currentPage;
        PageView menu = super.focusedArea;
        PageView cur = getCurrentPage();
        currentPage = menu != null ? menu : cur;
        if (currentPage == null) return;
        if (currentPage.handleFire()) return;
        super.onUnhandledFire();
    }

    public void confirm() {
        PageView currentPage;
        PageView menu = super.focusedArea;
        PageView cur = getCurrentPage();
        currentPage = menu != null ? menu : cur;
        if (currentPage == null) return;
        // Pages whose confirmFires returns true treat confirm as fire.
        boolean handled = currentPage.confirmFires() ? currentPage.handleFire() : currentPage.handleConfirm();
        if (handled) return;
        super.onUnhandledConfirm();
    }

    public void onCharTyped(char c) {
        Screen focus;
        ItemListLayout menu = super.focusedArea;
        Screen cur = getTopElement();
        focus = menu != null ? menu : cur;
        if (focus == null) return;
        // handleChar(c) runs unless both handleChars calls return true, the first with an empty
        // array and the second with the device's characters for c.
        if (focus.handleChars(new char[]{}) && focus.handleChars(DeviceProfile.getKeyChars(c))) return;
        focus.handleChar(c);
    }

    public void paintLayers(CanvasPainter g) {
        // Clearing this lets ensureVisible request repaints again.
        mPainting = false;
        if (mTopElement != null) {
            try {
                mTopElement.paint(g);
            }
            finally {
                // popAll in the finally block resets the painter stack even if painting throws.
                g.popAll();
            }
        } else {
            // With no root, the whole canvas is filled with the default border colour.
            g.setColor(Palette.DEFAULT_BORDER);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    /**
     * Draws the focused alert, then the open list so it lies on top, each translated to its own
     * layout origin.
     */
    public void paintOverlay(CanvasPainter g) {
        Screen activeItem = getFocusedPage();
        try {
            if (activeItem != null) {
                g.pushTranslation(activeItem.layoutX, activeItem.layoutY);
                activeItem.paint(g);
                g.popState();
            }
            Screen menu = super.focusedArea;
            if (menu != null) {
                g.pushTranslation(menu.layoutX, menu.layoutY);
                menu.paint(g);
                g.popState();
            }
        } finally {
            g.popAll();
        }
    }

    /**
     * The swap runs under the lock, but the old root is released after it and only when it differs
     * from the new one, so passing the current root again just refreshes.
     */
    public void setTopElement(Screen screen) {
        Screen previousTop = null;
        synchronized (BaseCanvas.getLock()) {
            if (mTopElement != screen) {
                previousTop = mTopElement;
            }
            mTopElement = screen;
        }
        if (previousTop != null) {
            previousTop.releaseChain(true);
        }
        try {
            mReplacing = true;
            update();
            return;
        } finally {
            mReplacing = false;
        }
    }

    public Screen getRootLayout() {
        return mTopElement;
    }

    public Vector getAlerts() {
        return mAlerts;
    }

    /**
     * Alerts and lists get their area from the root; anything else, or any element when there is
     * no root, gets the whole canvas.
     */
    public int[] computeBounds(Screen element) {
        Screen top = mTopElement;
        if (element instanceof AlertBox || element instanceof ItemListLayout) {
            if (top != null) {
                return top.getBounds(element);
            }
        }
        return new int[]{0, 0, this.getWidth(), this.getHeight()};
    }

    public void showAlert(AlertBox alert) {
        AlertBox cur;
        closeMenu(false);
        synchronized (mAlerts) {
            // Removing first moves a re-shown alert to the top, and the alert then beneath it gets
            // handleChar('0').
            mAlerts.removeElement(alert);
            cur = (AlertBox) getFocusedPage();
        }
        if (cur != null) {
            cur.handleChar('0');
        }
        mAlerts.addElement(alert);
        if (mTopElement != null) {
            mTopElement.onAlertShown(alert);
        }
        updateIfIdle();
    }

    /**
     * Returns false with no callbacks when target is not stacked. Otherwise the root is told, the
     * canvas is refreshed, and unless silent is set the alert gets key 1035 before markClosed.
     */
    public boolean removeAlert(AlertBox target, boolean silent) {
        closeMenu(false);
        boolean removed = mAlerts.removeElement(target);
        if (removed && mTopElement != null) {
            mTopElement.onAlertRemoved(target);
        }
        if (removed) {
            updateIfIdle();
            if (target != null) {
                if (!silent) {
                    target.handleKey(1035);
                }
                target.markClosed(true);
            }
            return true;
        }
        return false;
    }

    public boolean hasAlerts() {
        if (mAlerts.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * A non-null overlay clears the fallback commands; a null one leaves them in place.
     */
    public void setOverlay(Selectable sel, boolean ownsClose) {
        mOverlay = sel;
        mOverlayOwnsClose = ownsClose;
        if (mOverlay != null) {
            mFallbackCommands = null;
        }
    }

    /**
     * Synchronized on mAlerts like the removal in showAlert; returns null for an empty stack.
     */
    public AlertBox getFocusedPage() {
        synchronized (mAlerts) {
            if (mAlerts.size() > 0) {
                return (AlertBox) mAlerts.elementAt(mAlerts.size() - 1);
            }
            return null;
        }
    }
}
