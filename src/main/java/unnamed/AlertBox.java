/*
 * Builds and shows an alert screen with a wrapped message, an optional icon, and either a
 * determinate progress bar or an indefinite three-image animation. The static factories construct
 * the alert, set its progress mode, bind keys, attach an input handler and pass the alert to App
 * for display. invalidate lays the text out only while lines is null, and paintOverlay draws from
 * the fields that layout computed. The indefinite animation runs on one timer and frame state
 * shared by every alert, so the alert that started it most recently owns it. close cancels the
 * timeout and the animation before removing the alert, and does so only once.
 */
package unnamed;

import java.util.Vector;

public final class AlertBox extends Screen {
    /**
     * startAnimation and stopAnimation hold this lock while they change animTimer, animOwner and
     * the shared frame state.
     */
    private static Object animLock = new Object();
    private static ScheduledJob animTimer;
    /**
     * The alert whose timer is in animTimer; stopAnimation cancels animTimer only when it is
     * called on this alert.
     */
    private static AlertBox animOwner;
    /**
     * This alert's own animation timer, which a newer alert may have replaced in animTimer; it is
     * cancelled when this alert stops its animation.
     */
    private ScheduledJob ownAnimTimer;

    /**
     * Ticks since the last startAnimation, each worth 500 ms; onTick uses it to decide when a long
     * indefinite alert stops closing on a key press.
     */
    private static int animTicks;
    private static boolean animForward = true;
    /**
     * Moves from 0 to 6 and back; paintOverlay draws up to three images in the slots that trail
     * it.
     */
    private static int animFrame = 0;

    private String message; // message text
    private String[] lines; // multiline text array
    private int contentHeight; // size of content
    /**
     * -1 means no icon is drawn and no width is reserved for one.
     */
    private int icon = -1; // alert icon
    private int type; // alert type
    private int iconWidthPad; // icon width when wrapping text
    private int iconHeight;

    private int textY; // Y position of text
    private int textX; // X position text
    private int wrapLimit; // lines below this index are indented by the icon width
    private int textWidth;
    private ScheduledJob closeTimer;
    private Callback callback;
    private Object callbackArg;

    private int progressValue; // the current progress, clamped to progressMax
    private int progressPercent; // the current progress 0-100%

    public boolean closed;
    public int progressMax; // the maximum progress, when 0 progress bar is not shown, when -1 an indefinite progress bar is shown
    public boolean autoClose;

    /**
     * A primaryKey or secondaryKey of -1 binds no key. progressMax above 0 shows a bar, -1 shows the
     * indefinite animation, and any other value is treated as 0.
     */
    public static AlertBox createAlert(String title, String text, int primaryKey, int secondaryKey, Selectable command, int type, int icon, int progressMax) {
        // The constructor chooses a default icon from type, and progress mode is set next so that
        // an indefinite alert starts its animation timer straight away.
        AlertBox alert = new AlertBox(title, text, type);
        alert.setProgressMode(progressMax);
        // Types 3 and 4 take the caller's icon, even -1, in place of the default; clearing lines
        // makes the next invalidate lay the text out again for that icon.
        if ((type == 4) || (type == 3)) {
            alert.icon = icon;
            alert.lines = null;
        }
        if (primaryKey != -1) {
            alert.addPrimaryBinding(primaryKey);
        }

        if (secondaryKey != -1) {
            alert.addSecondaryBinding(secondaryKey);
        }

        // An indefinite alert with no command, or with a code-0 DeferredAction, gets a
        // code-100 DeferredAction for itself instead. Any other alert without a command gets a
        // code-0 DeferredAction with no target.
        if ((command == null) || ((progressMax == -1) && (command instanceof DeferredAction) && (((DeferredAction) command).actionCode == 0))) {
            if ((progressMax == -1) && ((command == null) || ((command instanceof DeferredAction) && (((DeferredAction) command).actionCode == 0)))) {
                command = new DeferredAction(100, alert);
            } else if (command == null) {
                command = new DeferredAction(0, null);
            }
        }

        // The handler is set before App shows the alert, so the first key press already reaches
        // it.
        alert.setInputHandler(command);
        App.getInstance().showAlert(alert);
        return alert;
    }

    public static AlertBox createSimpleAlert(String title, String text, int primaryKey, int secondaryKey, Selectable command, int type) {
        return createAlert(title, text, primaryKey, secondaryKey, command, type, -1, 0);
    }

    public static AlertBox createAlertOriented(String title, String text, int actionKey, int cancelKey, Selectable command, int type, int icon) {
        // When DeviceProfile.actionOnLeft is false, actionKey and cancelKey are swapped before they are used as
        // primaryKey and secondaryKey.
        return createAlert(title, text, DeviceProfile.actionOnLeft ? actionKey : cancelKey, DeviceProfile.actionOnLeft ? cancelKey : actionKey, command, type, icon, 0);
    }

    public static AlertBox createIconAlert(String title, String text, int actionKey, int cancelKey, Selectable command, int type) {
        // 56 is also the default icon that the constructor gives types 0 and 3.
        return createAlertOriented(title, text, actionKey, cancelKey, command, type, 56);
    }

    /**
     * progress is passed through as progressMax, and icon -1 leaves types 3 and 4 with no icon.
     */
    public static AlertBox createAlertFromResources(int titleText, int msgText, int primaryKey, int secondaryKey, Selectable command, int type, int progress) {
        return createAlert(Messages.getMessage(titleText), Messages.getMessage(msgText), primaryKey, secondaryKey, command, type, -1, progress);
    }

    public static AlertBox createSimpleAlertFromResources(int titleText, int msgText, int actionKey, int cancelKey, Selectable command, int type) {
        return createAlertOriented(Messages.getMessage(titleText), Messages.getMessage(msgText), actionKey, cancelKey, command, type, 56);
    }

    /**
     * Values above progressMax are clamped, and the percent comes from integer division: with
     * progressMax 200, a value of 150 gives 75. With no determinate bar the percent is 0. A redraw
     * is requested only when the whole percent changes.
     */
    public void setProgress(int value) {
        int percent = 0;
        if (progressMax > 0) {
            progressValue = value < progressMax ? value : progressMax;
            percent = 100 * progressValue / progressMax;
        }

        if (percent != progressPercent) {
            progressPercent = percent;
            App.getInstance().redraw();
        }
    }

    /**
     * The closed flag makes repeated calls do nothing after the first.
     */
    public void close(boolean pauseApp) {
        if (closed) {
            return;
        }

        closed = true;

        // The pending timeout job is cancelled and its callback dropped before the alert leaves
        // the App.
        cancelTimeout();

        // cancel the animation timer if this alert has it
        stopAnimation();

        App.getInstance().removeAlert(this, pauseApp);
    }

    /**
     * Marks the alert closed without removing it, and only when pauseApp is true; a later close
     * then returns early.
     */
    public void markClosed(boolean pauseApp) {
        if (pauseApp) {
            closed = true;
        }
    }

    /**
     * timeout is in seconds and replaces any earlier timeout. A value of 0 or less only cancels,
     * and the callback is stored only when a job is scheduled.
     */
    public void startTimeout(int timeout, Callback callback, Object callbackArg) {
        cancelTimeout();
        if (timeout > 0) {
            closeTimer = EventDispatcher.scheduleJob(3, timeout * 1000, this);
            this.callback = callback;
            this.callbackArg = callbackArg;
        }
    }

    /**
     * cancelTimeout runs after the callback and clears it, so a second call does nothing until
     * startTimeout is called again.
     */
    public void fireCallback() {
        if (callback != null) {
            callback.invoke(callbackArg);
        }

        cancelTimeout();
    }

    public void cancelTimeout() {
        if (closeTimer != null) {
            closeTimer.cancel();
            closeTimer = null;
        }

        callback = null;
        callbackArg = null;
    }

    /**
     * Types 0 and 3 get icon 56 and types 1 and 2 get 57; any other type keeps icon -1 unless
     * createAlert sets one.
     */
    private AlertBox(String title, String text, int type) {
        super(null, title);
        style = 1;
        cornerRadius = 7;
        computeBounds();
        switch (type) {
            case 0:
            case 3:
                icon = 56;
                break;
            case 1:
            case 2:
                icon = 57;
                break;
        }
        this.message = text;
        this.type = type;
    }

    /**
     * With a parent, Screen handles the key. Otherwise the key closes the alert when
     * shouldAutoClose allows it, and returns true to consume the key.
     */
    public boolean handleFire() {
        if (parent != null) {
            return super.handleFire();
        } else if (shouldAutoClose()) {
            close(false);
            return true;
        }

        return false;
    }

    public boolean handleChar(char keyCode) {
        if (parent != null) {
            return super.handleChar(keyCode);
        } else if (shouldAutoClose()) {
            close(false);
            return true;
        }
        return false;
    }

    /**
     * Without a parent the key is always consumed, even when the text is already at the top.
     */
    public boolean handleUp() {
        if (parent != null) {
            return super.handleUp();
        } else {
            if (scrollOrigin > 0) {
                scrollOrigin--;
            }

            return true;
        }
    }

    public boolean handleDown() {
        if (parent != null) {
            return super.handleDown();
        } else {
            // Stops once the last line is visible, so scrollOrigin never exceeds lines.length -
            // scrollExtent.
            if ((lines != null) && (lines.length > scrollExtent) && ((scrollExtent + scrollOrigin) < lines.length)) {
                scrollOrigin++;
            }

            return true;
        }
    }

    /**
     * Routes scroll events through the same line scrolling as the up and down keys.
     */
    public void onScrollChange(boolean scrollUp) {
        if (scrollUp) {
            handleUp();
        } else {
            handleDown();
        }
    }

    /**
     * Counts the entries in the first two page lists; true only when there are two or more in all.
     */
    private boolean hasMultipleRows() {
        Vector children[] = getPageLists();
        int rows = 0;
        if (children != null) {
            if (children[0] != null) {
                rows += children[0].size();
            }

            if (children[1] != null) {
                rows += children[1].size();
            }
        }

        return rows > 1;
    }

    public void paintOverlay(CanvasPainter painter) {
        int lineHeight = CanvasPainter.getFontHeight(DEFAULT_FONT);

        if (icon != -1) {
            if (lines != null) {
                // Centres the icon against the visible block of lines: with 3 lines of height 12
                // and an icon 20 high, it is drawn (36 - 20) / 2 = 8 pixels below textY.
                int minLines = Math.min(lines.length, scrollExtent);
                painter.drawImageAt(icon, textX, textY + ((minLines * lineHeight - CanvasPainter.getImageHeightAt(icon)) / 2), 20);
            } else {
                painter.drawImageAt(icon, boundsWidth / 2, textY, 17);
            }
        }

        int y = textY;
        if (lines != null) {
            painter.setColor(Palette.BACKGROUND);
            painter.setFont(DEFAULT_FONT);

            for (int i = scrollOrigin; (i < scrollOrigin + scrollExtent) && (i < lines.length); ++i) {
                // wrapLimit is Integer.MAX_VALUE when there is an icon, so every line is then
                // shifted right by the icon width plus padding.
                int iconPad = i < wrapLimit ? iconWidthPad : 0;
                // A last line that starts with a tab is the tail that layoutText split off; the
                // tab is dropped and the text is placed at the right edge textX + textWidth.
                if ((i == lines.length - 1) && lines[i].startsWith("\t")) {
                    painter.drawString(lines[i].substring(1), textX + textWidth, y, 24);
                } else {
                    painter.drawString(lines[i], textX + iconPad, y, 20);
                }
                y += lineHeight;
            }
        }

        int pbHeight = getProgressBarHeight();
        // The bar sits textY above the bottom, matching the top margin of the text.
        int pbTop = boundsHeight - textY - pbHeight;
        if (progressMax > 0) {
            // The frame width is rounded down to a multiple of 10 and then has 1 added: a
            // boundsWidth of 128 gives 120 / 10 * 10 + 1 = 121.
            int pbWidth = (boundsWidth - 8) / 10 * 10 + 1;
            painter.setColor(Palette.BLACK);
            painter.drawRect(4, pbTop, pbWidth, pbHeight);

            if (progressMax > 0) {
                painter.setColor(Palette.FOCUS_RING);
                // The fill sits one pixel inside the frame; at 50% of a 121-wide frame it is 60 -
                // 2 = 58 pixels wide.
                painter.fillRect(5, pbTop + 1, pbWidth * progressPercent / 100 - 2, pbHeight - 2);
            }
            painter.setColor(Palette.BACKGROUND);
            painter.drawString(String.valueOf(progressPercent) + '%', boundsWidth / 2, boundsHeight - textY, 17);
        } else if (progressMax == -1) {
            int imgWidth = CanvasPainter.getImageWidthAt(28);
            // Five image slots share the width with six equal gaps; slot k starts at spaceWidth *
            // (k + 1) + imgWidth * k.
            int spaceWidth = (boundsWidth - imgWidth * 5) / 6;

            // The three blocks draw slots animFrame - 2, animFrame - 1 and animFrame, and each
            // skips a slot outside 0 to 4. At frames 0 and 6 only one image shows.
            if ((animFrame >= 2) && (animFrame <= 6)) {
                painter.drawImageAt(28, (spaceWidth * (animFrame - 1)) + (imgWidth * (animFrame - 2)), pbTop, 20);
            }

            if ((animFrame >= 1) && (animFrame <= 5)) {
                painter.drawImageAt(28, (spaceWidth * (animFrame)) + (imgWidth * (animFrame - 1)), pbTop, 20);
            }

            if ((animFrame >= 0) && (animFrame <= 4)) {
                painter.drawImageAt(28, (spaceWidth * (animFrame + 1)) + (imgWidth * (animFrame)), pbTop, 20);
            }
        }
    }

    /**
     * Wraps text into lines and computes the text position. If the text does not fit, it retries
     * once with the scroll bar, which takes 11 more pixels of width.
     */
    private void layoutText() {
        final int LINE_HEIGHT = CanvasPainter.getFontHeight(DEFAULT_FONT);
        int[] size = new int[] {
            boundsWidth, boundsHeight
        };

        lines = null;

        // The width the scroll bar needs is reserved before wrapping.
        if (hasScrollBar) {
            size[0] -= 11;
        }

        // Leaves a 4-pixel margin on each side.
        size[0] -= 8;
        size[1] -= 8;

        textWidth = size[0];

        // Room for the bar or animation, plus a 4-pixel gap, is taken from the text height.
        if ((progressMax > 0) || (progressMax == -1)) {
            size[1] -= getProgressBarHeight() + 4;
        }

        // Text next to the icon is narrowed by the icon width plus 8 pixels of spacing.
        iconWidthPad = icon != -1 ? CanvasPainter.getImageWidthAt(icon) + 8 : 0;
        iconHeight = icon != -1 ? CanvasPainter.getImageHeightAt(icon) + 4 : 0;

        wrapLimit = 0;
        if (iconHeight > 0) {
            wrapLimit = Integer.MAX_VALUE;
        }

        int maxWidth = 0;
        Vector lineContainer = null;
        if (!StringUtils.isEmpty(message)) {
            int[] limit = new int[2];
            String substring;
            String align = null;
            String text;
            int tabIndex = -1;

            // the text after the last tab is drawn right aligned as the last line
            {
                // The tail keeps its leading tab, which marks it for right alignment in
                // paintOverlay; a message that ends in a lone tab has no tail.
                tabIndex = this.message.lastIndexOf('\t');
                if (tabIndex != -1) {
                    align = this.message.substring(tabIndex);
                    if (align.length() == 1) {
                        align = null;
                    }
                    text = this.message.substring(0, tabIndex);
                } else {
                    text = this.message;
                }
            }

            char[] chars = text.toCharArray();

            while (limit[0] < chars.length) {
                // StringUtils.wrapBounds returns the start and end of the next line from limit[0].
                // Each line is fitted to the width left after the icon pad, and maxWidth records
                // the widest line including the pad.
                int width = (lineContainer != null ? lineContainer.size() : 0) < wrapLimit ? size[0] - iconWidthPad : size[0];
                limit = StringUtils.wrapBounds(chars, limit[0], Screen.DEFAULT_FONT, width);
                substring = new String(chars, limit[0], limit[1] - limit[0]);

                width = CanvasPainter.getFontStringWidth(DEFAULT_FONT, substring) + ((lineContainer != null ? lineContainer.size() : 0) < wrapLimit ? iconWidthPad : 0);
                if (maxWidth < width) {
                    maxWidth = width;
                }

                // Empty pieces are measured but not stored as lines.
                if (!StringUtils.isEmpty(substring)) {
                    if (lineContainer == null) {
                        lineContainer = new Vector();
                    }
                    lineContainer.addElement(substring);
                }
                limit[0] = limit[1];
            }

            if (align != null) {
                if (lineContainer == null) {
                    lineContainer = new Vector();
                }
                lineContainer.addElement(align);
            }
        }

        lines = lineContainer != null && lineContainer.size() > 0 ? new String[lineContainer.size()] : null;
        scrollTotal = lines != null ? lines.length : 0;
        for (int i = 0; lines != null && i < lineContainer.size(); i++) {
            lines[i] = (String) lineContainer.elementAt(i);
        }

        // Counts the whole lines that fit: a height of 100 less the 8-pixel margins leaves 92,
        // which gives 7 lines of height 12.
        scrollExtent = size[1] / LINE_HEIGHT;

        // Switches to the scroll bar only once, so this recursion is at most one level deep.
        if (!hasScrollBar && lines != null && lines.length > scrollExtent) {
            hasScrollBar = true;
            layoutText();
            return;
        }

        // contentHeight is capped at the visible lines and raised to the icon height when the icon
        // is taller.
        scrollOrigin = 0;
        contentHeight = lines != null ? lines.length * LINE_HEIGHT : 0;
        if (contentHeight > (scrollExtent * LINE_HEIGHT)) {
            contentHeight = scrollExtent * LINE_HEIGHT;
        }

        if (CanvasPainter.getImageHeightAt(icon) > contentHeight) {
            contentHeight = CanvasPainter.getImageHeightAt(icon);
        }

        int pbHeight = getProgressBarHeight();
        if (contentHeight != 0 || pbHeight != 0) {
            // Leftover height is split: text over a bar starts a third of the way down, otherwise
            // halfway. For height 160, content 48 and bar 10, textY is 102 / 3 = 34.
            textY = (boundsHeight - contentHeight - pbHeight);

            if ((contentHeight > 0) && (pbHeight > 0)) { // align message at the top third
                textY /= 3;
            } else {
                textY /= 2;
            }

            // The widest line is centred, but the left margin is capped at the larger of 4 and
            // boundsWidth / 8. A width of 176 with maxWidth 100 gives 38, which becomes 22, and
            // textWidth becomes 176 - 44 = 132.
            textX = (boundsWidth - maxWidth) / 2;
            if ((textX > 4) && (textX > boundsWidth / 8)) {
                textX = (4 > boundsWidth / 8 ? 4 : boundsWidth / 8);
            }

            textWidth = boundsWidth - textX * 2;
        }
    }

    private int getProgressBarHeight() {
        // The indefinite animation is as tall as image 28, a determinate bar is 10 pixels and no
        // progress takes 0.
        return progressMax == -1 ? CanvasPainter.getImageHeightAt(28) : progressMax > 0 ? 10 : 0;
    }

    public void invalidate() {
        super.invalidate();
        // Layout runs only while lines is null; hasScrollBar is reset so the first attempt is made
        // without a scroll bar.
        if (lines == null) {
            hasScrollBar = false;
            layoutText();
        }
    }

    private void setProgressMode(int progressMax) {
        // Only -1 and positive values are kept, so a value such as -5 becomes 0.
        this.progressMax = progressMax > 0 ? progressMax : progressMax == -1 ? -1 : 0;
        if (this.progressMax == -1) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    private boolean shouldAutoClose() {
        // A key closes the alert only when it is not type 3, has at most one row, shows no
        // progress and has an active key.
        return (type != 3) && !hasMultipleRows() && (progressMax == 0) && hasActiveKey();
    }

    private void startAnimation() {
        synchronized (animLock) {
            // Cancels any timer this alert started earlier. A newer alert then takes over
            // animOwner and animTimer, and the older alert keeps its timer only in ownAnimTimer.
            stopAnimation();

            animTicks = 0;
            animForward = true;
            animFrame = 0;
            animOwner = this;

            // Job 33 runs every 500 ms after a 500 ms delay, with this alert as target.
            animTimer = ownAnimTimer = EventDispatcher.createJob(33, null, 500L, 500L, this);
        }
    }

    public void onTick() {
        // The direction flips at the ends, so the frames run 0, 1 … 6, 5 … 0, 1.
        if (animFrame == 6) {
            animForward = false;
        }

        if (animFrame == 0) {
            animForward = true;
        }

        if (animForward) {
            ++animFrame;
        } else {
            --animFrame;
        }

        // After more than 20 ticks (10 s) of indefinite progress with no children and no timeout,
        // the alert gets the secondary binding 1036 and is made type 3, so a key press no longer dismisses it.
        if (++animTicks * 500 > 10000) {
            if ((this.getPageLists() == null) && (this.closeTimer == null) && (progressMax == -1)) {
                this.addSecondaryBinding(1036);
                this.type = 3;

                // Closing the menu makes the new binding the way out.
                if (App.getInstance() != null) {
                    App.getInstance().closeMenu(true);
                }
            }
        }

        register();
    }

    /**
     * The shared timer is cancelled only by its owner, while the alert's own timer is always
     * cancelled.
     */
    private void stopAnimation() {
        synchronized (animLock) {
            if ((animTimer != null) && (animOwner == this)) {
                animOwner = null;
                animTimer.cancel();
                animTimer = null;
                animOwner = null;
            }
            if (ownAnimTimer != null) {
                ownAnimTimer.cancel();
                ownAnimTimer = null;
            }
        }
    }
}
