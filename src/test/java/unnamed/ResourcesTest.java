package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The texts, settings and images that the MIDlet loads from its jar. */
public class ResourcesTest {

    @BeforeClass
    public static void boot() throws Exception {
        MicroEmuTestSupport.init();
    }

    /**
     * Reads as UTF-8 rather than the ISO-8859-1 that Properties uses for a byte stream, so
     * non-Latin texts compare as the readers return them.
     */
    private static Properties read(String path) throws Exception {
        Properties p = new Properties();
        InputStream in = ResourcesTest.class.getResourceAsStream(path);
        try {
            p.load(new java.io.InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }
        return p;
    }

    @Test
    public void everyIdOfEachFileIsFoundThroughItsReader() throws Exception {
        Properties messages = read("/resources/messages.properties");
        Properties menus = read("/resources/menus.properties");
        assertFalse(messages.isEmpty());
        assertFalse(menus.isEmpty());
        for (Object key : messages.keySet()) {
            // Every key must be a decimal id, or parseInt throws and the test fails.
            String text = Messages.getMessage(Integer.parseInt((String) key));
            // An unknown id comes back as text ending in "] not found", not null, so that suffix
            // is the sign of a missing entry.
            assertFalse(key + " not found", text.endsWith("] not found"));
        }
        for (Object key : menus.keySet()) {
            String text = Messages.getMenuItem(Integer.parseInt((String) key));
            assertFalse(key + " not found", text.endsWith("] not found"));
        }
        // the two id spaces differ: id 1 is the language code, and the phone service's name
        assertEquals("en", Messages.getMessage(1));
        assertEquals("Exit", Messages.getMenuItem(1000));
    }

    @Test
    public void disclaimerHelpAndJadDefaultsAreRead() {
        assertNotNull(Messages.loadDisclaimer());
        assertNotNull(Messages.loadSignInHelp());
        String[] jad = Messages.readLines("/resources/jad.properties");
        // Index 2 is the file's third line, so this depends on the line order of jad.properties.
        assertEquals("VendorTarget=Nokia", jad[2]);
        Messages.clearJadProperties(); // as the MIDlet's constructor does; a later read reloads
        assertEquals("Nokia", Messages.getJadProperty("VendorTarget"));
    }

    @Test
    public void everyImageLoadsAndEveryDrawnTileIsCut() {
        // the MIDlet's constructor loads the images from its jar
        new com.dalsatix.main.DalsaTix();
        assertNotNull(CanvasPainter.getImage(100));
        assertNotNull(CanvasPainter.getImage(101));
        assertNotNull(CanvasPainter.getImage(102));
        for (int i = 0; i <= 31; i++) {
            assertNotNull("tile " + i, CanvasPainter.getImage(i));
        }
        // Ids 32 to 35 are not checked.
        for (int i = 36; i <= 57; i++) {
            assertNotNull("tile " + i, CanvasPainter.getImage(i));
        }
        // the status bar's battery and signal icons
        for (int i = 103; i <= 115; i++) {
            assertNotNull("icon " + i, CanvasPainter.getImage(i));
        }
    }
}
