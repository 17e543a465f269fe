package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import com.dalsatix.main.DalsaTix;

/** Boots MicroEmulator's MIDP/CLDC implementation inside the headless test JVM. */
public final class MicroEmuTestSupport {

    /** The app properties that MIDlet.getAppProperty() answers. */
    public static final Map<String, String> APP_PROPERTIES = new HashMap<String, String>();

    /** The URLs that MIDlet.platformRequest() was asked for (tel: for calls). */
    public static final List<String> PLATFORM_REQUESTS = new Vector<String>();

    private static Common emulator;

    private MicroEmuTestSupport() {
    }

    public static synchronized void init() throws Exception {
        if (emulator != null) {
            return;
        }
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MicroEmuTestSupport.class.getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { PLATFORM_REQUESTS.add(url); return false; }
        };
        emulator = new Common(ctx) {
            public String getAppProperty(String key) {
                String v = APP_PROPERTIES.get(key);
                return v != null ? v : super.getAppProperty(key);
            }
        };
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        emulator.setDevice(DeviceImpl.create(ctx, MicroEmuTestSupport.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /** Fresh, empty record stores (call from @Before). */
    public static void resetRecordStores() {
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    /** Lets the next MIDlet created on this thread get its own MIDletContext. */
    public static void newMIDletContext() {
        MIDletBridge.setThreadMIDletContext(null);
    }

    /**
     * The screens need the MIDlet's display. DalsaTix is made once per JVM (it reads its JAD table
     * once), so when no test has made it yet a bare MIDlet lends its display; then the image sheets.
     */
    public static void lendDisplay() throws Exception {
        Field display = DalsaTix.class.getDeclaredField("display");
        display.setAccessible(true);
        if (display.get(null) == null) {
            newMIDletContext();
            display.set(null, Display.getDisplay(new MIDlet() {
                protected void startApp() {
                }
                protected void pauseApp() {
                }
                protected void destroyApp(boolean unconditional) {
                }
            }));
        }
        CanvasPainter.loadImages();
    }

    /** Whether the screen's soft keys offer the command. */
    public static boolean offers(Screen screen, int key) {
        Vector[] lists = screen.getPageLists();
        for (int i = 0; lists != null && i < lists.length; i++) {
            for (int j = 0; lists[i] != null && j < lists[i].size(); j++) {
                if (((int[]) lists[i].elementAt(j))[0] == key) {
                    return true;
                }
            }
        }
        return false;
    }
}
