package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.dalsatix.main.DalsaTix;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The MIDlet's start (disclaimer, sign-in form) and the IM accounts tab of the home screen. The MIDlet
 * is made once per JVM (it reads its JAD table once); the start test runs first, on empty stores.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartTest {
    private static final String USER = "alice";
    private static final String PASSWORD = "secret";
    private static final String CHALLENGE = "ch4llenge";
    private static final long OID = (5L << 32) | 7L;
    private static final String CIPHER_KEY = "0123456789abcdef0123456789abcdef";
    private static final String SESSION_KEY = "fedcba9876543210fedcba9876543210";

    private static DalsaTix midlet;

    private HttpServer server;
    /** Plain texts of the records the in-test server received, in order. */
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

    @BeforeClass
    public static void boot() throws Exception {
        MicroEmuTestSupport.init();
        MicroEmuTestSupport.resetRecordStores();
        MicroEmuTestSupport.newMIDletContext();
        midlet = new DalsaTix();
    }

    @Before
    public void setUp() {
        MicroEmuTestSupport.resetRecordStores();
        // alerts an earlier test left open
        while (App.getInstance().getFocusedPage() != null) {
            App.getInstance().getFocusedPage().close(false);
        }
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            PlatformSupport.stopSession(false);
            for (int i = 0; i < 100 && PlatformSupport.isActive(); i++) {
                Thread.sleep(50L);
            }
            PlatformSupport.isDisabled = false;
            SyncManager.releaseSessions();
            server.stop(0);
        }
    }

    @Test
    public void firstStartShowsTheDisclaimerAndAcceptLeadsToTheSignInForm() throws Exception {
        midlet.startApp();

        Displayable disclaimer = waitForScreen(null);
        assertNotNull("accept", command(disclaimer, 1034));
        assertNotNull("exit", command(disclaimer, 1000));

        listener(disclaimer).commandAction(command(disclaimer, 1034), disclaimer);

        Displayable signIn = waitForScreen(disclaimer);
        assertSame(AccountScreen.getInstance(), listener(signIn));
    }

    @Test
    public void imAccountAddedIsStoredAndItsLoginQueued() throws Exception {
        goOnline();
        ItemActionMenu panel = showImTab();

        // "Add" from the tab's menu, then the service (4) from the list of services
        panel.isSelectableAt(1003);
        choose(1094);
        choose(4);
        EmailAccountDialog dialog = (EmailAccountDialog) panel.getRoot();
        Vector fields = textFields(dialog);
        FormBuilder.setItemText(fields.elementAt(0), "me@aim.example");
        FormBuilder.setItemText(fields.elementAt(1), "pw");
        App.getInstance().onCommand(1034);

        Contact account = Contact.findByAddress(Contact.addressOfId((byte) 4, "me@aim.example"));
        assertNotNull(account);
        assertTrue("stored by AccountStore", account.groupIndex > 0);
        assertTrue("login record", waitForRecord(105, "me@aim.example"));
    }

    @Test
    public void imBuddyAddedQueuesItsRecord() throws Exception {
        goOnline();
        ItemActionMenu panel = showImTab();
        Contact account = Contact.getOrCreate((byte) 6, new UserInfo("me@yahoo.example", "", (byte) 0, "pw", null), true, false);
        account.setStatus(2);

        panel.panel.selectObject(account);
        App.getInstance().fire();
        choose(1094);
        EmailEntryForm form = (EmailEntryForm) panel.getRoot();
        FormBuilder.setItemText(textFields(form).elementAt(0), "bob@yahoo.example");
        App.getInstance().onCommand(1034);

        assertTrue("buddy record", waitForRecord(111, "bob@yahoo.example"));
    }

    @Test
    public void imBuddyChosenOpensAChatTab() throws Exception {
        ItemActionMenu panel = showImTab();
        Contact account = Contact.getOrCreate((byte) 7, new UserInfo("me@jabber.example", "", (byte) 0, "pw", null), true, false);
        account.setStatus(2);
        ContactEntry buddy = account.getOrCreateChat((byte) 2, "carol@jabber.example", "Carol");

        panel.panel.selectObject(buddy);
        App.getInstance().fire();

        Screen tab = HomeScreen.getInstance().getSelectedItem();
        assertTrue(tab instanceof MessageScreen);
        assertTrue(((MessageScreen) tab).getEntry().hasParticipant(buddy));
    }

    // ---- helpers ----

    private static ItemActionMenu showImTab() {
        App.getInstance().setTopElement(HomeScreen.getInstance());
        HomeScreen.getInstance().selectItemObject(HomeScreen.getMenuPanel());
        return HomeScreen.getMenuPanel();
    }

    /** Picks the entry with this id in the open popup menu, as FIRE on it does. */
    private static void choose(int id) {
        ItemListLayout menu = App.getInstance().focusedArea;
        assertNotNull("popup menu open", menu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((int[]) menu.getItemAt(i).getValue())[0] == id) {
                menu.selectIndex(i);
            }
        }
        assertEquals(id, menu.getSelectedCommand());
        App.getInstance().onCommand(-1);
    }

    private static Vector textFields(MenuList form) {
        Vector fields = new Vector();
        for (int i = 0; form.getItem(i) != null; i++) {
            if (form.getItem(i) instanceof TextFieldItem) {
                fields.addElement(form.getItem(i));
            }
        }
        return fields;
    }

    /** Waits until the MIDlet shows a screen other than previous. */
    private static Displayable waitForScreen(Displayable previous) throws Exception {
        long end = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < end) {
            Object current = DalsaTix.getCurrentScreen();
            if (current != null && current != previous) {
                return (Displayable) current;
            }
            Thread.sleep(50L);
        }
        throw new AssertionError("no new screen");
    }

    private static LocalizedCommand command(Displayable d, int labelKey) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            if (commands.elementAt(i) instanceof LocalizedCommand && ((LocalizedCommand) commands.elementAt(i)).labelKey == labelKey) {
                return (LocalizedCommand) commands.elementAt(i);
            }
        }
        return null;
    }

    private static CommandListener listener(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return (CommandListener) m.invoke(d);
    }

    private boolean waitForRecord(int code, String text) throws Exception {
        byte[] want = text.getBytes("ISO-8859-1");
        long end = System.currentTimeMillis() + 15000L;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (byte[] plain : received) {
                    if ((plain[5] & 0xFF) == code && indexOf(plain, want) != -1) {
                        return true;
                    }
                }
            }
            Thread.sleep(100L);
        }
        return false;
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    /** Starts the in-test server and signs in through it over HTTP polling. */
    private void goOnline() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ha/ch/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                signInStep(ex);
            }
        });
        server.createContext("/mnht/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                poll(ex);
            }
        });
        server.start();
        SyncManager.phoneNumbers.removeAllElements();
        SyncManager.phoneNumbers.addElement("127.0.0.1:" + server.getAddress().getPort());
        SyncManager.numberBaseIndex = 0;
        SyncManager.currentNumberIndex = 0;
        SyncManager.lastRequestData = USER;
        SyncManager.deviceId = PASSWORD;
        SyncManager.sessionKey = null;
        PlatformSupport.isDisabled = true;
        PlatformSupport.handleEvent(0);
        long end = System.currentTimeMillis() + 30000L;
        while (System.currentTimeMillis() < end && !(PlatformSupport.isActive() && received.size() >= 2)) {
            Thread.sleep(100L);
        }
        assertTrue("online", PlatformSupport.isActive() && received.size() >= 2);
    }

    private void signInStep(HttpExchange ex) {
        try {
            String q = ex.getRequestURI().getRawQuery();
            if (q.equals("username=" + USER)) {
                ex.getResponseHeaders().add("Challenge", CHALLENGE);
                ex.sendResponseHeaders(200, -1);
            } else if (q.equals("username=" + USER + "&pwd=" + hex(md5(hex(md5(hex(md5(PASSWORD)))))) + hex(md5(CHALLENGE)))) {
                String h2 = hex(md5(hex(md5(PASSWORD))));
                ex.getResponseHeaders().add("nsg_oid", Long.toString(OID));
                ex.getResponseHeaders().add("nsg_skey", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, h2, CIPHER_KEY.getBytes("ISO-8859-1"))));
                ex.sendResponseHeaders(200, -1);
            } else {
                ex.sendResponseHeaders(401, -1);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            ex.close();
        }
    }

    /** Records each polled record; answers the session request (101) and the sign-in (102). */
    private void poll(HttpExchange ex) {
        try {
            String form = new String(readAll(ex.getRequestBody()), "ISO-8859-1");
            DataInputStream batch = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(form.substring(2))));
            batch.readInt();
            int n = batch.readUnsignedShort();
            int[] lengths = new int[n];
            for (int i = 0; i < n; i++) {
                lengths[i] = batch.readUnsignedShort();
            }
            List<byte[]> packets = new ArrayList<byte[]>();
            for (int i = 0; i < n; i++) {
                byte[] c = new byte[lengths[i]];
                batch.readFully(c);
                byte[] plain = aes(Cipher.DECRYPT_MODE, CIPHER_KEY, c);
                received.add(plain);
                int code = plain[5] & 0xFF;
                if (code == 101) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    b.write(1);
                    b.write(SESSION_KEY.getBytes("ISO-8859-1"));
                    packets.add(packet(3, b.toByteArray()));
                } else if (code == 102) {
                    packets.add(packet(5, loginAccepted()));
                }
            }
            ByteArrayOutputStream replies = new ByteArrayOutputStream();
            if (!packets.isEmpty()) {
                DataOutputStream out = new DataOutputStream(replies);
                out.writeByte(packets.size());
                out.writeByte(0);
                for (byte[] p : packets) {
                    out.writeShort(p.length);
                }
                while (replies.size() < 32) {
                    out.writeByte(0);
                }
                for (byte[] p : packets) {
                    out.write(p);
                }
            }
            byte[] body = replies.toByteArray();
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                OutputStream os = ex.getResponseBody();
                os.write(body);
                os.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            ex.close();
        }
    }

    private static byte[] packet(int code, byte[] body) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeInt(18 + body.length);
        out.writeBytes("eq63");
        out.writeByte(7);
        out.writeByte(code);
        out.writeInt(0);
        out.writeInt(1);
        out.write(body);
        while (b.size() % 16 != 0) {
            out.writeByte(0);
        }
        return aes(Cipher.ENCRYPT_MODE, CIPHER_KEY, b.toByteArray());
    }

    private static byte[] loginAccepted() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(6);
        out.writeByte(1);
        out.writeBytes("1");
        out.writeByte(13);
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(0);
        out.writeInt((int) (System.currentTimeMillis() / 1000L));
        out.writeByte(0);
        out.writeByte(4);
        out.writeByte(8);
        out.writeByte(63);
        out.writeByte(1);
        return b.toByteArray();
    }

    private static byte[] aes(int mode, String key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    private static byte[] md5(String s) throws Exception {
        return MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }
}
