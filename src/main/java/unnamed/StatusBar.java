/*
 * Draws a one-line status strip with a battery icon at the left, text that depends on the mode, a
 * signal icon at the right and a status icon beside it. The static mode, shared by all instances,
 * picks the text. setMode cancels any running job and starts a repeating 500 ms job for mode 0 or
 * a one-shot 5000 ms job for mode 1. tick flips the blink state in mode 0, and in mode 1 it
 * switches to mode 2.
 */
package unnamed;

import com.dalsatix.main.DalsaTix;

public class StatusBar {
    public int width;
    public int height;
    private final int font = DeviceProfile.statusFont;
    /**
     * Measured once at construction for the font from the device profile.
     */
    private int fontHeight = CanvasPainter.getFontHeight(font);
    /**
     * Starts at MODE_APP.
     */
    private static int mode = 3;
    private static final int MODE_CHECKING = 0;
    private static final int MODE_SHOWING_CHECKING = 1;
    private static final int MODE_ACCOUNT_INFO = 2;
    private static final int MODE_APP = 3;
    private static boolean blinkState;
    private static ScheduledJob blinkTimer;
    /**
     * Icon widths are cached from the first icon drawn, so later icons reuse that width whatever
     * their level.
     */
    private static int batteryIconWidth = 0;
    private static int signalIconWidth = 0;

    /**
     * Set only by setMode, to 0 or 1. Other modes leave it unchanged, so after mode 1 changes to
     * mode 2 it stays 1 and later ticks do nothing.
     */
    private static int timerMode;

    public StatusBar(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void paint(CanvasPainter g) {
        g.setColor(Palette.DEFAULT_BORDER);
        g.drawRect(0, 0, this.width - 1, this.height - 1);
        g.fillRect(0, 0, this.width - 1, this.height - 1);
        int textX = 0;
        int batteryLevel = DalsaTix.getBatteryLevel();
        // A negative level skips the icon and leaves the text at x 0. For example, 35 selects 108
        // and any level above 80 selects 103.
        if (batteryLevel >= 0) {
            int batteryIndex;
            if (batteryLevel <= 20) {
                batteryIndex = 107;
            } else if (batteryLevel <= 40) {
                batteryIndex = 108;
            } else if (batteryLevel <= 60) {
                batteryIndex = 109;
            } else if (batteryLevel <= 80) {
                batteryIndex = 110;
            } else {
                batteryIndex = 103;
            }
            g.drawImageAt(batteryIndex, 0, 3, 20);
            if (batteryIconWidth == 0) {
                batteryIconWidth = CanvasPainter.getImageWidthAt(batteryIndex);
            }
            textX = batteryIconWidth + 4;
        }
        int secondaryIndex = -1;
        String quality = "";
        String primaryText;
        switch (mode) {
            case MODE_CHECKING /*0*/:
                primaryText = Messages.getMenuItem(1127);
                secondaryIndex = blinkState ? 101 : 102;
                break;
            case MODE_SHOWING_CHECKING /*1*/:
                primaryText = Messages.getMenuItem(1124);
                secondaryIndex = 101;
                break;
            case MODE_APP /*3*/:
                primaryText = Messages.getMenuItem(1126);
                secondaryIndex = 102;
                break;
            // Covers MODE_ACCOUNT_INFO and any other value, showing the balance followed by the
            // time.
            default:
                String timeStr;
                long currentTime = System.currentTimeMillis();
                String credit = SyncManager.accountBalance;
                timeStr = StringUtils.formatTime(currentTime, "%hh%:%min% %am%", false);
                primaryText = credit + " " + timeStr;
                secondaryIndex = 101;
                break;
        }
        g.setFont(this.font);
        g.setColor(Palette.WHITE);
        // Vertical position is (height + font height) / 2 using the anchor flags.
        g.drawString(primaryText, textX, ((this.height + this.fontHeight) / 2), 36);
        int rssiOffset = 0;
        int rssiRasterId = DalsaTix.getSignalStrength();
        // -1 skips the icon. 0 maps to 115, and for example -90 maps to 113 because it is above
        // -100 but at most -80.
        if (rssiRasterId != -1) {
            if (rssiRasterId == 0) {
                rssiRasterId = 115;
            } else if (rssiRasterId <= -120) {
                rssiRasterId = 111;
            } else if (rssiRasterId <= -100) {
                rssiRasterId = 112;
            } else if (rssiRasterId <= -80) {
                rssiRasterId = 113;
            } else if (rssiRasterId <= -60) {
                rssiRasterId = 114;
            } else {
                rssiRasterId = 104;
            }
            g.drawImageAt(rssiRasterId, this.width, 3, 24);
            if (signalIconWidth == 0) {
                signalIconWidth = CanvasPainter.getImageWidthAt(rssiRasterId);
            }
            rssiOffset = signalIconWidth;
        }
        // Every switch case sets secondaryIndex. The icon sits 5 pixels left of the right edge,
        // further shifted by the signal icon width when that icon was drawn.
        g.drawImageAt(secondaryIndex, (this.width - 5) - rssiOffset, 0, 24);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Synchronized so that cancelling and replacing blinkTimer cannot interleave between threads.
     */
    public static synchronized void setMode(int mode) {
        StatusBar.mode = mode;
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
        if (mode == MODE_CHECKING) {
            timerMode = MODE_CHECKING;
            blinkTimer = EventDispatcher.createJob(42, null, 0L, 500L, null);
        } else if (mode == MODE_SHOWING_CHECKING) {
            timerMode = MODE_SHOWING_CHECKING;
            blinkTimer = EventDispatcher.scheduleJob(42, 5000L, null);
        }
        HomeScreen.getInstance().refresh();
    }

    /**
     * A tick in mode 1 ends the temporary mode by switching to MODE_ACCOUNT_INFO, unless the mode
     * has changed meanwhile.
     */
    public static void tick() {
        if (timerMode == MODE_CHECKING) {
            blinkState = !blinkState;
            HomeScreen.getInstance().refresh();
        } else if (timerMode == MODE_SHOWING_CHECKING) {
            if (mode == MODE_SHOWING_CHECKING) {
                setMode(MODE_ACCOUNT_INFO);
            }
        } else if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
    }
}
