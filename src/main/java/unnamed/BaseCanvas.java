/*
 * Abstract MIDP canvas that turns soft-key commands, key presses, pointer taps and resize events
 * into calls on abstract navigation and menu hooks that subclasses fill in. updateCommands builds
 * up to three soft keys (left, right and help) from the current page's two page lists.
 * commandAction maps them back: a list with more than one entry opens a menu through showMenu, and
 * a single entry's code goes straight to the page. Each input handler sets inputLocked while it
 * runs, and updateCommands returns at once while the flag is set. Painting reuses one
 * CanvasPainter and draws the layers first, then the overlay.
 */
package unnamed;

import com.dalsatix.main.DalsaTix;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas implements CommandListener {

	/**
	 * Left ([0]) and right ([1]) lists copied from the current page by updateCommands; each
	 * element is an int[] whose first value is a command code. commandAction opens its menus from
	 * these lists, so it depends on the last updateCommands call.
	 */
	public Vector[] pageLists;
	private LocalizedCommand rightCommand;
	private LocalizedCommand leftCommand;
	private LocalizedCommand helpCommand;
	/**
	 * True while commandAction, keyPressed, sizeChanged or pointerPressed is running;
	 * updateCommands does nothing while it is set.
	 */
	private boolean inputLocked;
	/**
	 * Cleared at the start of every pointerPressed under the app lock, and set when a tap outside
	 * focusedArea closes the menu.
	 */
	public static boolean pointerHandled;
	/**
	 * When non-null, taps inside its layout rectangle go to it in local coordinates instead of
	 * going to the page or root.
	 */
	public ItemListLayout focusedArea;
	/**
	 * Created on the first paint and reused afterwards; only its graphics field is replaced each
	 * frame.
	 */
	private CanvasPainter paintContext;

	public BaseCanvas() {
		setCommandListener(this);
	}

	/**
	 * The App singleton is the shared monitor for updateCommands and pointerPressed.
	 */
	public static App getLock() {
		return App.getInstance();
	}

	public abstract boolean isMenuOpen();

	public abstract void onCommand(int code);

	public abstract int[] computeBounds(Screen root);

	public abstract void showMenu(Vector menu, String title, int position, boolean hasIcons);

	public boolean interceptCommand(int code) {
		return false;
	}

	public abstract void fire();

	public abstract String getLeftLabel();

	public abstract String getRightLabel();

	public abstract Screen getRootLayout();

	public abstract PageView getCurrentPage();

	public abstract Vector getAlerts();

	public abstract void paintLayers(CanvasPainter painter);

	public abstract void paintOverlay(CanvasPainter painter);

	/**
	 * Only LocalizedCommand instances are routed, by labelKey. With no menu open, 1033 goes back,
	 * and -1 or -2 (set by updateCommands for lists with more than one entry) open the left or
	 * right list as a menu. That menu is titled by getLeftLabel or getRightLabel, or by a fallback
	 * menu string when the label is null. Any other code reaches page.handleCommand.
	 */
	public void commandAction(Command c, Displayable target) {
		SyncManager.maybeGc();
		PlatformSupport.handleEvent(14);
		if (DalsaTix.isSuspended()) {
		    DalsaTix.resumeDisplay((Displayable) this);
        }

		// The lock covers the whole dispatch and is released in finally, so any updateCommands
		// call made by a handler returns early rather than rebuilding the soft keys mid-dispatch.
		setInputLocked(true);

		try {

			if (!(c instanceof LocalizedCommand))
				return;
			LocalizedCommand cmd = (LocalizedCommand) c;

			PageView page = getCurrentPage();
			// With no page there is nothing to dispatch to; any open menu is closed instead.
			if (page == null) {
				closeMenu(false);
				return;
			}

			if (isMenuOpen()) {
				// With the menu open 1035 only closes it; any other command goes to
				// onCommand(-1).
				if (cmd.labelKey == 1035) {
					closeMenu(false);
				} else {
					onCommand(-1);
				}

			} else if (cmd.labelKey == 1033) {
				page.goBack();

			} else if (cmd.labelKey == -1) {
				String title = getLeftLabel();
				if (title == null) {
					title = Messages.getMenuItem(1044);
				}
				showMenu(pageLists[0], title, 0, false);

			} else if (cmd.labelKey == -2) {
				String title = getRightLabel();
				if (title == null) {
					title = Messages.getMenuItem(1084);
				}
				showMenu(pageLists[1], title, 1, false);

			} else {

				// An alert page is closed with close(true) before it also receives the command
				// code.
				if (page instanceof AlertBox) {
					((AlertBox) page).close(true);
				}
				page.handleCommand(cmd.labelKey);
			}

		} finally {
			setInputLocked(false);
		}
	}

	public abstract void moveLeft();

	public abstract void moveRight();

	public abstract void moveUp();

	public abstract void moveDown();

	public abstract void back();

	public abstract void confirm();

	public void onUnhandledFire() {
	}

	public void onUnhandledConfirm() {
	}

	public abstract void onSpecialKey();

	public abstract void onCharTyped(char c);

	public abstract void closeMenu(boolean b);

	/**
	 * Nulling the fields makes the next updateCommands create fresh commands rather than compare
	 * codes against removed ones.
	 */
	private void removeMenuCommands() {
		removeCommand(rightCommand);
		removeCommand(leftCommand);
		removeCommand(helpCommand);
		rightCommand = null;
		leftCommand = null;
		helpCommand = null;
	}

	/**
	 * Works out the code and type for the left, right and help keys, then adds, replaces or
	 * removes each Command only when its code changes, so unchanged soft keys keep their existing
	 * object.
	 */
	public void updateCommands() {
		SyncManager.maybeGc();

		synchronized (BaseCanvas.getLock()) {

			if (inputLocked) {
				return;
			}
			// When another displayable is current, the canvas drops all its soft keys.
			if (!DalsaTix.isCurrent((Displayable) this)) {
				removeMenuCommands();
				return;
			}

			PageView page = getCurrentPage();
			if (page == null) {
				removeMenuCommands();
				return;
			}

			int left = 0;
			int right = 0;
			int help = 0;
			int leftType = 0;
			int rightType = 0;
			boolean canHelp;

			// With a menu open the pair is fixed to 1044 and 1035, and DeviceProfile.actionOnLeft
			// decides which side gets which.
			if (isMenuOpen()) {
				canHelp = DeviceProfile.isRestricted();
				left = DeviceProfile.actionOnLeft ? 1044 : 1035;
				right = DeviceProfile.actionOnLeft ? 1035 : 1044;
				leftType = DeviceProfile.pairLeftCommandType;
				rightType = DeviceProfile.pairRightCommandType;

			} else {
				canHelp = DeviceProfile.isRestricted() && page.hasHelp();
				page.refreshCommands();
				pageLists = page.getPageLists();
				Vector leftList = pageLists != null ? pageLists[0] : null;
				Vector rightList = pageLists != null ? pageLists[1] : null;

				// When both lists have entries, the pair types are used; a right list alone takes
				// the single right type. Every other case sets only leftType.
				if (leftList != null && leftList.size() > 0 && rightList != null && rightList.size() > 0) {
					leftType = DeviceProfile.pairLeftCommandType;
					rightType = DeviceProfile.pairRightCommandType;
				} else if (rightList != null && rightList.size() > 0) {
					rightType = DeviceProfile.rightCommandType;
				} else {
					leftType = DeviceProfile.leftCommandType;
				}
				if (leftList != null && leftList.size() > 0) {
					// Example: a left list with two entries gives left = -1, which commandAction
					// turns into a menu. A single entry whose int[] starts with 1064 gives left =
					// 1064, dispatched directly.
					if (leftList.size() > 1) {
						left = -1;
					} else {
						left = ((int[]) leftList.elementAt(0))[0];
					}
				}
				if (rightList != null && rightList.size() > 0) {
					if (rightList.size() > 1) {
						right = -2;
					} else {
						right = ((int[]) rightList.elementAt(0))[0];
						// A lone right entry on a restricted device with no help key is given
						// actionCommandType.
						if (!canHelp && DeviceProfile.isRestricted())
							rightType = DeviceProfile.actionCommandType;
					}
				}
				// When neither list yields a command, the left key becomes 1034. The exception is
				// an AlertBox page whose progressMax is -1 or whose autoClose is set; it gets no
				// default key.
				if (left == 0 && right == 0 && (!(page instanceof AlertBox) || (((AlertBox) page).progressMax != -1 && !((AlertBox) page).autoClose))) {
					left = 1034;
				}
			}

			if (left != 0) {
				// A MIDP Command's label is fixed once it is constructed, so a changed code means
				// removing the old command and adding a new one.
				if (leftCommand != null && leftCommand.labelKey != left) {
					removeCommand(leftCommand);
					leftCommand = null;
				}
				if (leftCommand == null) {
					leftCommand = new LocalizedCommand(left, leftType, 1);
					addCommand(leftCommand);
				}
			} else if (leftCommand != null) {
				removeCommand(leftCommand);
				leftCommand = null;
			}

			if (right != 0) {
				if (rightCommand != null && rightCommand.labelKey != right) {
					removeCommand(rightCommand);
					rightCommand = null;
				}
				if (rightCommand == null) {
					rightCommand = new LocalizedCommand(right, rightType, 0);
					addCommand(rightCommand);
				}
			} else if (rightCommand != null) {
				removeCommand(rightCommand);
				rightCommand = null;
			}

			// The help command is created once and kept until canHelp turns false or the commands are removed.
			if (canHelp) {
				if (helpCommand == null) {
					// Code 1033 is the one commandAction sends to page.goBack() when no menu is
					// open.
					helpCommand = new LocalizedCommand(1033, 4, 2);
					addCommand(helpCommand);
				}
			} else if (helpCommand != null) {
				removeCommand(helpCommand);
				helpCommand = null;
			}

		}
	}

	/**
	 * Arrow and fire game actions apply only when the raw code is negative or equals the action
	 * value. After them come platform codes, 8/-8 for back and 10/13 for confirm. Any other
	 * non-negative code is typed as a character, and any other negative code is ignored.
	 */
	public void keyPressed(int code) {
		SyncManager.maybeGc();
		if (DalsaTix.isSuspended()) {
		    DalsaTix.resumeDisplay((Displayable) this);
        }

		int game = 0;
		try {
			game = getGameAction(code);
		} catch (Throwable e) {
			// keep 0 when the key has no game action
		}

		// Special keys return before the platform event and the lock, so they reach no hook.
		if (DeviceProfile.isSpecialKey(code)) {
			return;
		}

		PlatformSupport.handleEvent(14);
		setInputLocked(true);

		try {

			// Example: code -3 mapping to LEFT calls moveLeft. Code 52 ('4') mapping to LEFT fails
			// code == game and, unless it is a platform code, ends up as onCharTyped('4').
			if (game == Canvas.LEFT && (code < 0 || code == game)) {
				moveLeft();
			} else if (game == Canvas.RIGHT && (code < 0 || code == game)) {
				moveRight();
			} else if (game == Canvas.DOWN && (code < 0 || code == game)) {
				moveDown();
			} else if (game == Canvas.UP && (code < 0 || code == game)) {
				moveUp();
			} else if (game == Canvas.FIRE && (code < 0 || code == game)) {
				fire();
			} else if (DeviceProfile.isPlatformCode(code)) {
				onSpecialKey();
			} else if (code == -8 || code == 8) {
				back();
			} else if (code == 10 || code == 13) {
				confirm();
			} else if (code >= 0) {
				onCharTyped((char) code);
			}

		} finally {

			setInputLocked(false);
		}
	}

	/**
	 * A held key whose char equals the device separator types '+'; every other repeat replays
	 * keyPressed.
	 */
	public void keyRepeated(int code) {
		if ((char) code == DeviceProfile.getSeparatorChar()) {
			onCharTyped('+');
		} else {
			keyPressed(code);
		}
	}

	public void setInputLocked(boolean lockState) {
		this.inputLocked = lockState;
	}

	/**
	 * Lays out the root and then each alert with fresh computeBounds results, and closes any open
	 * menu in between. computeBounds is called again for every alert rather than reused.
	 */
	public void sizeChanged(int width, int height) {
		setInputLocked(true);

		try {

			// With no root layout, computeBounds below receives null for the alerts.
			Screen root = getRootLayout();
			if (root != null) {
				int[] bounds = computeBounds(root);
				root.setLayout(bounds[0], bounds[1], bounds[2], bounds[3]);
			}
			closeMenu(false);

			Vector alerts = getAlerts();
			if (alerts != null) {
				synchronized (alerts) {
					// Iterated under the vector's monitor so its size can't change mid-loop. Every
					// element is cast to AlertBox.
					for (int i = 0; i < alerts.size(); i++) {
						int[] bounds = computeBounds(root);
						((AlertBox) alerts.elementAt(i)).setLayout(bounds[0], bounds[1], bounds[2], bounds[3]);
					}
				}
			}

		} finally {

			setInputLocked(false);
		}
	}

	/**
	 * On each frame it resumes a suspended display, then skips the frame if the platform is
	 * stopped. Otherwise it draws through the shared painter and signals releaseRepaint.
	 */
	public void paint(Graphics g) {
		if (DalsaTix.isSuspended()) {
		    DalsaTix.resumeDisplay((Displayable) this);
        }
		SyncManager.maybeGc();
		// While stopped the frame is skipped entirely and releaseRepaint is not called.
		if (PlatformSupport.isStopped()) {
			return;
		}

		if (paintContext == null) {
			paintContext = new CanvasPainter();
		}
		paintContext.graphics = g;
		paintLayers(paintContext);
		paintOverlay(paintContext);
		PlatformSupport.releaseRepaint();
	}

	public void showNotify() {
		DalsaTix.onCanvasShown(this);
	}

	public void hideNotify() {
		// Hiding notifies DalsaTix only on devices that pause when hidden.
		if (!DeviceProfile.pausesWhenHidden()) {
			return;
		}
		DalsaTix.onCanvasHidden(this);
	}

	/**
	 * Targets are chosen under the app lock, but the chosen handler runs after the lock is
	 * released. A tap inside focusedArea goes to it in local coordinates. With no focusedArea, the
	 * focused alert gets it in its own coordinates. Every other case, including a tap that just
	 * closed the menu, falls through to the root layout with raw coordinates.
	 */
	public void pointerPressed(int x, int y) {
		if (DalsaTix.isSuspended()) {
		    DalsaTix.resumeDisplay((Displayable) this);
        }

		setInputLocked(true);

		try {

			Screen detail = focusedArea;
			boolean handled = false;
			int adjustedX = 0;
			int adjustedY = 0;
			Screen page = null;

			synchronized (getLock()) {
				pointerHandled = false;
				if (detail != null) {
					adjustedX = x - detail.layoutX;
					adjustedY = y - detail.layoutY;
					// Both edges are inclusive: with layoutX 10 and layoutWidth 100, x values 10
					// through 110 hit.
					if (adjustedX >= 0 && adjustedX <= detail.layoutWidth && adjustedY >= 0 && adjustedY <= detail.layoutHeight) {
						handled = true;
					} else if (HomeScreen.getInstance().hitsStrips(x, y) || !detail.hasActiveKey()) {
						// a tap outside the focused area closes it
						closeMenu(false);
						pointerHandled = true;
					}
				} else {
					page = getFocusedPage();
					if (page != null) {
						adjustedX = x - page.layoutX;
						adjustedY = y - page.layoutY;
					}
				}
			}

			if (handled) {

				detail.handlePointerPress(adjustedX, adjustedY);
				return;
			}
			if (page != null) {

				page.handlePointerPress(adjustedX, adjustedY);
				return;
			}

			getRootLayout().handlePointerPress(x, y);

		} finally {

			setInputLocked(false);
		}
	}

	/**
	 * Alert that receives taps when focusedArea is null; returning null sends those taps to the
	 * root layout.
	 */
	public abstract AlertBox getFocusedPage();

}
