package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.dalsatix.main.DalsaTix;

import stubs.server.StubServer;

/**
 * The jobs of issues 9 and 10 against the replacement server (stubs.server), run in-process on
 * 127.0.0.1. The MIDlet is the client; one MIDlet per JVM, so the second user of a job is a peer
 * that speaks the wire through the program's SignInClient, RecordEncoder and StreamCipher. The
 * first-start test runs first, before any session has been opened in this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerJobsTest {
    /**
     * Every user is registered with this password, and signIn and Peer depend on that.
     */
    private static final String PASSWORD = "secret";
    private static StubServer server;
    private static DalsaTix midlet;

    interface Check {
        boolean ok() throws Exception;
    }

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        MicroEmuTestSupport.init();
        server = StubServer.start(0, 0, "");
        MicroEmuTestSupport.APP_PROPERTIES.put("dnsPrefix", "127.0.0.");
        MicroEmuTestSupport.APP_PROPERTIES.put("startingServer", "1");
        MicroEmuTestSupport.APP_PROPERTIES.put("numServers", "1");
        MicroEmuTestSupport.APP_PROPERTIES.put("dnsSuffix", ":" + server.httpPort());
        MicroEmuTestSupport.APP_PROPERTIES.put("SignUpURL", "http://127.0.0.1:" + server.httpPort() + "/");
        // Empty record stores before the MIDlet is built, so it starts as a first start.
        MicroEmuTestSupport.resetRecordStores();
        MicroEmuTestSupport.newMIDletContext();
        midlet = new DalsaTix();
        // The host list is built once per JVM; point it here if an earlier test built it.
        SyncManager.initSession();
        SyncManager.serverHosts.removeAllElements();
        SyncManager.serverHosts.addElement(host());
        SyncManager.serverBaseIndex = 0;
        SyncManager.currentServerIndex = 0;
        // One-second polling keeps every wait well inside its 40-second limit.
        SyncClient.pollIntervalSec = 1;
        PlatformSupport.isDisabled = true;
    }

    @Before
    public void setUp() {
        // Only the phone side is reset. The server keeps its users for the whole class, so each
        // test registers its own names and numbers.
        MicroEmuTestSupport.resetRecordStores();
    }

    @AfterClass
    public static void stopServer() {
        // Only a test that ended while still signed in leaves a session open.
        if (PlatformSupport.isActive()) {
            signOut();
        }
        MicroEmuTestSupport.APP_PROPERTIES.clear();
        // Restored so that later test classes see the default.
        PlatformSupport.isDisabled = false;
        server.stop();
    }

    private static String host() {
        return "127.0.0.1:" + server.httpPort();
    }

    private static void waitFor(String what, Check check) throws Exception {
        // The check is retried every 100 ms for up to 40 s, and an exception from it ends the wait
        // at once.
        long end = System.currentTimeMillis() + 40000L;
        while (!check.ok()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(100L);
        }
    }

    private static void register(String user, String phone) {
        // An empty first element means neither the name nor the number is taken yet.
        assertEquals("", SyncManager.checkUserExists(user, phone)[0]);
        assertNotNull(SyncManager.fetchCaptcha(user));
        // The captcha text is read from the server, so no image has to be read.
        String[] reply = SyncManager.registerUser(user, PASSWORD, user + "@example.org", "", server.captcha(user), "DE", "", phone);
        assertEquals("", reply[0]);
    }

    /** As the sign-in form leaves it: credentials set, then event 0 starts the session. */
    private static void signIn(String user) throws Exception {
        SyncManager.userName = user;
        SyncManager.userPassword = PASSWORD;
        // Cleared so that event 0 opens a new session with these credentials.
        SyncManager.sessionKey = null;
        PlatformSupport.handleEvent(0);
        waitFor("online as " + user, () -> PlatformSupport.isActive());
    }

    private static void signOut() {
        PlatformSupport.stopSession(false);
        SyncManager.releaseSessions();
        try {
            waitFor("signed out", () -> !PlatformSupport.isActive() && !PlatformSupport.isConnecting());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static ListItem inboxItem(String text) {
        for (Enumeration e = SyncManager.contactsByKey.elements(); e.hasMoreElements();) {
            ListItem item = (ListItem) e.nextElement();
            if (text.equals(item.description)) {
                return item;
            }
        }
        return null;
    }

    /** A member that the host or the in-process server keeps package-private or private. */
    private static Object get(Object o, Class<?> c, String name) throws Exception {
        try {
            Method m = c.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (NoSuchMethodException e) {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        }
    }

    /** Whether an alert other than a wait dialog is on top. */
    private static boolean noticeShown() {
        AlertBox alert = App.getInstance().getFocusedPage();
        return alert != null && alert.progressMax == 0;
    }

    private static int signupStep(DeferredAction signup) {
        // The payload must be a Hashtable holding an Integer under KEY_STEP.
        return ((Integer) ((Hashtable) signup.getPayload()).get(DeferredAction.KEY_STEP)).intValue();
    }

    /** The call timeout (job 6) that is scheduled, if any. */
    private static ScheduledJob callTimeout() throws Exception {
        Vector jobs = (Vector) get(null, EventDispatcher.class, "jobQueue");
        for (int i = 0; i < jobs.size(); i++) {
            if (((ScheduledJob) jobs.elementAt(i)).getTaskKey() == 6) {
                return (ScheduledJob) jobs.elementAt(i);
            }
        }
        return null;
    }

    /** Moves down the sign-up list to the row of this country or city name and chooses it. */
    private static void pick(ItemList list, String name) {
        // Country rows are MenuItems with a label and city rows are Hashtables with a "name".
        // After 12 moves without a match the test fails, and command 1034 takes the row.
        for (int i = 0; !name.equals(list.getSelected() instanceof MenuItem ? ((MenuItem) list.getSelected()).label : ((Hashtable) list.getSelected()).get("name")); i++) {
            assertTrue("no row " + name, i < 12);
            App.getInstance().moveDown();
        }
        App.getInstance().onCommand(1034);
    }

    /**
     * Sorts first under NAME_ASCENDING; a test renamed to sort before it would run before the
     * first start.
     */
    @Test
    public void firstStartRegistersANewUserWhoSignsIn() throws Exception {
        // a first start: the disclaimer accepted, then the welcome form's "Register a new account" link
        SyncManager.userName = null;
        midlet.startApp();
        waitFor("disclaimer", () -> DalsaTix.getCurrentScreen() instanceof Form);
        Displayable disclaimer = (Displayable) DalsaTix.getCurrentScreen();
        // The first command is the one taken as acceptance.
        Command accept = (Command) ((Vector) get(disclaimer, Displayable.class, "getCommands")).elementAt(0);
        ((CommandListener) get(disclaimer, Displayable.class, "getCommandListener")).commandAction(accept, disclaimer);
        waitFor("welcome form", () -> DalsaTix.getCurrentScreen() != disclaimer);
        // minimised and restored before the first sign-in
        midlet.pauseApp();
        midlet.startApp();
        // Row 3 of the welcome form must be the register link, which the next line checks by its
        // text.
        Item link = ((Form) DalsaTix.getCurrentScreen()).get(3);
        assertEquals(Messages.getMessage(1131), ((StringItem) link).getText());
        ((ItemCommandListener) get(link, Item.class, "getItemCommandListener")).commandAction((Command) get(link, Item.class, "defaultCommand"), link);

        // the country list, then the city list, as the server gives them
        ItemList list = (ItemList) App.getInstance().getRootLayout();
        DeferredAction signup = (DeferredAction) get(list, Screen.class, "inputHandler");
        // each list is set before its step ends, so the wait is for the step that takes the choice
        waitFor("country list", () -> App.getInstance().getFocusedPage() == null && list.getSelected() instanceof MenuItem && signupStep(signup) == 11);
        pick(list, "Germany");
        waitFor("city list", () -> App.getInstance().getFocusedPage() == null && list.getSelected() instanceof Hashtable && signupStep(signup) == 22);
        pick(list, "Hamburg");

        // the sign-up form: the number after the country's prefix; leaving the user name checks it and shows the captcha
        MenuList form = (MenuList) App.getInstance().getRootLayout();
        assertEquals("+49", ((TextFieldItem) form.getItem(0)).getSecondaryText());
        // The prefix sits apart as secondary text, so the digits are appended to the field, giving
        // "+49" + "1700000009" = "+491700000009" on the server.
        FormBuilder.setItemText(form.getItem(0), FormBuilder.getItemText(form.getItem(0)) + "1700000009"); // typed into the box
        App.getInstance().moveDown();
        FormBuilder.setItemText(form.getItem(1), "lena");
        App.getInstance().moveDown();
        waitFor("captcha shown", () -> noticeShown());
        // Closes the captcha notice before the remaining fields are filled.
        App.getInstance().onCommand(1034);
        FormBuilder.setItemText(form.getItem(2), PASSWORD);
        FormBuilder.setItemText(form.getItem(3), "lena@example.org");
        FormBuilder.setItemText(form.getItem(6), server.captcha("lena"));
        App.getInstance().onCommand(1034);

        // the server's answer; OK signs the new user in with the new password
        waitFor("account created", () -> noticeShown());
        App.getInstance().onCommand(1034);
        // the home screen's first paint goes on with the sign-in (the headless display does not paint)
        App.getInstance().paint(Image.createImage(176, 208).getGraphics());
        waitFor("online as lena", () -> PlatformSupport.isActive());
        assertEquals("lena", SyncManager.userName);
        waitFor("the first sign-in's own start: contacts loaded", () -> SyncManager.isLoaded());
        // The stored number is read from the server's directory to check the prefix and digits
        // were joined.
        Object dir = get(server, StubServer.class, "dir");
        Object lena = ((Map) get(dir, dir.getClass(), "users")).get("lena");
        assertEquals("+491700000009", get(lena, lena.getClass(), "msisdn"));
        signOut();
    }

    @Test
    public void wrongPasswordIsRefused() {
        register("bea", "+491700000002");
        // Any status other than 0 is a refusal; Peer treats 0 as success.
        assertEquals(5, SignInClient.signIn("bea", "wrong", host()).status);

        // a password with form delimiters in it is kept whole at sign-up
        assertNotNull(SyncManager.fetchCaptcha("cai"));
        assertEquals("", SyncManager.registerUser("cai", "pa&ss=1", "cai@example.org", "", server.captcha("cai"), "DE", "", "+491700000001")[0]);
        assertEquals(0, SignInClient.signIn("cai", "pa&ss=1", host()).status);
    }

    @Test
    public void numberOutsideTheListOffersItsActions() throws Exception {
        // a number with no contact behind it (type 0, no address) brings up the choice of what to do with it
        boolean enabled = SyncManager.contactsEnabled;
        SyncManager.contactsEnabled = true;
        register("lou", "+491700000012");
        signIn("lou");
        try {
            SyncManager.requestContact("", null, "01700000099", (byte) 0, (byte) 0, true);
            assertEquals(1101, App.getInstance().focusedArea.getSelectedCommand());
            // Call: the server answers with the number, and the phone is asked to dial it
            App.getInstance().onCommand(1034);
            waitFor("first call sent", () -> callTimeout() != null);
            // Kept so it can be run by hand once the second call has started.
            ScheduledJob firstTimeout = callTimeout();
            waitFor("first call dialled", () -> MicroEmuTestSupport.PLATFORM_REQUESTS.contains("tel:01700000099"));
            // a second call before the first one's timeout is due: that timeout does not end it
            SyncManager.dispatchContactAction(null, null, "01700000098", (byte) 4, (byte) 2, false);
            // Run now instead of at its due time; the second call must still be dialled.
            firstTimeout.run();
            waitFor("second call dialled", () -> MicroEmuTestSupport.PLATFORM_REQUESTS.contains("tel:01700000098"));
        } finally {
            // Cleared so that no action list or overlay is left for the later tests' alert checks.
            App.getInstance().focusedArea = null;
            App.getInstance().setOverlay(null, false);
            SyncManager.contactsEnabled = enabled;
            signOut();
        }
    }

    @Test
    public void twoUsersSeeEachOtherAsMembers() throws Exception {
        register("hal", "+491700000003");
        register("ida", "+491700000004");
        signIn("ida");
        // what ContactEditForm does with a new phone-book entry
        PhoneContact c = new PhoneContact();
        // The name starts as the number, and the server's match replaces it with "hal".
        c.setName("01700000003");
        c.setDisplayName("Hal");
        c.setNumbers("01700000003", "", "");
        SyncManager.contactsById.put(c.name, c);
        Vector pending = new Vector();
        pending.addElement(c);
        SyncManager.sendVectorBatches(pending);
        waitFor("hal matched as a member", () -> "hal".equals(c.name) && c.isMember());

        Peer hal = new Peer("hal");
        Vector numbers = new Vector();
        numbers.addElement("+491700000004");
        // Hal's number list holds ida's number; ida's side then has to show hal online.
        hal.send(RecordEncoder.writeVectorFlagsRecord(hal.buf, null, numbers, (short) 1, true, null));
        assertNotNull(hal.await(58, "ida"));
        waitFor("hal shown online", () -> c.online);
        signOut();
    }

    @Test
    public void newerVersionIsOfferedUntilCancelled() throws Exception {
        Object dir = get(server, StubServer.class, "dir");
        Field version = dir.getClass().getDeclaredField("version");
        version.setAccessible(true);
        // A newer server version makes the sign-in offer an update. It is put back in finally for
        // the later tests.
        version.set(dir, "9.9.9");
        try {
            register("ned", "+491700000011");
            signIn("ned");
            waitFor("update prompt", () -> noticeShown());
            AlertBox prompt = App.getInstance().getFocusedPage();
            assertTrue("OK opens the update page", MicroEmuTestSupport.offers(prompt, 1034));
            // Cancel, after which a new sign-in must offer nothing.
            App.getInstance().onCommand(1035);
            signOut();

            signIn("ned");
            // Absence of a prompt cannot be waited for, so a fixed pause is used.
            Thread.sleep(2000L);
            assertEquals(null, App.getInstance().getFocusedPage());
            signOut();
        } finally {
            version.set(dir, "");
        }
    }

    @Test
    public void textReachesInboxAndIsDeletedThere() throws Exception {
        register("fay", "+491700000005");
        register("gus", "+491700000006");
        Peer fay = new Peer("fay");
        // send only queues the record; poll carries it to the server before gus is online.
        fay.send(RecordEncoder.writeStringPairRecord(fay.buf, null, "gus", "hello gus", null, (byte) 0));
        fay.poll();
        signIn("gus");
        waitFor("text in the inbox", () -> inboxItem("hello gus") != null && inboxItem("hello gus").name.equals("fay"));
        AlertManager.deleteMessage(inboxItem("hello gus"));
        // Gives the deletion time to reach the server before signing out.
        Thread.sleep(3000L);
        signOut();

        fay.send(RecordEncoder.writeStringPairRecord(fay.buf, null, "gus", "second", null, (byte) 0));
        fay.poll();
        // With the counter back at 0, the check below shows that the deleted text is not delivered
        // again.
        SyncManager.maxContactId = 0;
        signIn("gus");
        waitFor("second text in the inbox", () -> inboxItem("second") != null);
        assertEquals(null, inboxItem("hello gus"));
        signOut();
    }

    @Test
    public void idleSessionGoesQuietlyOffline() throws Exception {
        register("max", "+491700000010");
        signIn("max");
        PlatformSupport.handleEvent(15); // ten minutes idle: the session sleeps
        PlatformSupport.handleEvent(16); // the warning went unanswered: signed out, service off sent twice
        waitFor("offline", () -> !PlatformSupport.isActive() && !PlatformSupport.isConnecting());
        // After going offline this way, no notice may appear.
        Thread.sleep(3000L);
        assertEquals(null, App.getInstance().getFocusedPage());
    }

    @Test
    public void imChatCarriesMessagesBothWaysAndCloses() throws Exception {
        register("joe", "+491700000007");
        register("kim", "+491700000008");
        // an IM account kept on the phone is logged in with the sign-in (AppStartTest adds one and a buddy through the UI)
        Account account = Account.getOrCreate((byte) 4, new UserInfo("joe@im", "", (byte) 0, "pw", null), true, false);
        signIn("joe");
        waitFor("IM account logged in", () -> account.getStatus() == 2);
        Peer kim = new Peer("kim");
        kim.send(RecordEncoder.writeSignedNamesRecord(kim.buf, null, (byte) 4, "kim@im", (byte) 0, null));
        assertNotNull(kim.await(8, "kim@im"));

        // what AccountListScreen.startChat does
        Conversation chat = Conversation.getOrCreate(account, (byte) -1, false);
        chat.addParticipant(account.getOrCreateChat((byte) 2, "kim@im", "kim@im"));
        SyncManager.sendChatInvite(chat);
        byte[] invite = kim.await(23, "joe@im");
        // The chat id is byte 19 of the invite, unsigned, and kim's replies carry it.
        int kimChatId = invite[19] & 0xFF;

        SyncManager.sendEntryText(chat, "hi kim", "text/html");
        assertNotNull(kim.await(26, "hi kim"));

        kim.send(RecordEncoder.writeExtensionRecord(kim.buf, null, (byte) kimChatId, 1, "text/html", "hi joe", 1, true, (byte) 4, "kim@im", null));
        kim.poll();
        // Index 0 is joe's own text, so the reply must be at index 1.
        waitFor("reply in the chat", () -> chat.getMessageCount() > 1 && chat.getMessage(1).sender.name.equals("kim@im"));

        // A byte record with the chat id closes the chat on joe's side.
        kim.send(RecordEncoder.writeByteRecord(kim.buf, null, (byte) kimChatId, null));
        kim.poll();
        waitFor("chat closed", () -> Conversation.findById(chat.id) == null);
        signOut();
    }

    /** A second signed-in user over HTTP polling, using the program's sign-in, records and cipher. */
    private static final class Peer {
        /**
         * The encoders write into buf, and a record begins at offset 4 of it.
         */
        final byte[] buf = new byte[4096];
        private final SignInResult login;
        private final StreamCipher cipher;
        private final List<byte[]> outgoing = new ArrayList<byte[]>();
        private final List<byte[]> received = new ArrayList<byte[]>();

        Peer(String user) throws Exception {
            login = SignInClient.signIn(user, PASSWORD, host());
            assertEquals(0, login.status);
            cipher = new StreamCipher(login.cipherKey);
            // The peer announces itself, and the reply with code 5 shows the session is live.
            send(RecordEncoder.writeBlockWithOptional(buf, null, null, "peer".getBytes("ISO-8859-1")));
            assertNotNull(await(5, ""));
        }

        void send(int len) throws Exception {
            // Length without the 4-byte head, rounded up to 16 and padded with spaces; len 25
            // gives 21, then 32.
            byte[] record = new byte[(len - 4 + 15) / 16 * 16];
            Arrays.fill(record, (byte) ' ');
            System.arraycopy(buf, 4, record, 0, len - 4);
            outgoing.add(cipher.encrypt(record));
        }

        void poll() throws Exception {
            ByteArrayOutputStream batch = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(batch);
            // Batch layout: 4 bytes of the auth key, the packet count, every packet length, then
            // every packet.
            out.write(login.authKey, 0, 4);
            out.writeShort(outgoing.size());
            for (byte[] p : outgoing) {
                out.writeShort(p.length);
            }
            for (byte[] p : outgoing) {
                out.write(p);
            }
            outgoing.clear();
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + host() + "/mnht/").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // The batch goes as Base64 in form field n.
            c.getOutputStream().write(("n=" + Base64.getEncoder().encodeToString(batch.toByteArray())).getBytes("ISO-8859-1"));
            assertEquals(200, c.getResponseCode());
            InputStream in = c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                body.write(b);
            }
            byte[] r = body.toByteArray();
            // r[0] is the packet count, lengths are big-endian from offset 2, and bodies start at
            // 32. A body of 32 bytes or fewer holds no packets.
            for (int i = 0, at = 32; r.length > 32 && i < r[0]; i++) {
                int len = ((r[2 + 2 * i] & 0xFF) << 8) | (r[3 + 2 * i] & 0xFF);
                byte[] p = new byte[len];
                System.arraycopy(r, at, p, 0, len);
                at += len;
                received.add(cipher.decrypt(p));
            }
        }

        /** Polls until a packet with this code whose text holds the given string has come. */
        byte[] await(int code, String text) throws Exception {
            long end = System.currentTimeMillis() + 20000L;
            while (System.currentTimeMillis() < end) {
                poll();
                for (byte[] p : received) {
                    // The code is byte 9 of the decrypted packet. An empty text matches any packet
                    // with that code.
                    if ((p[9] & 0xFF) == code && new String(p, "ISO-8859-1").contains(text)) {
                        // Removed so that a later await does not return it again. Returning at
                        // once keeps the loop from going on over the changed list.
                        received.remove(p);
                        return p;
                    }
                }
                Thread.sleep(200L);
            }
            return null;
        }
    }
}
