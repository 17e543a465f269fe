/*
 * Drives the MIDlet inside MicroEmulator against a StubServer. boot builds the emulator, the
 * MIDlet and the server once for the whole class, and points the sign-up URL at the server. Tests
 * run in name order, so the first-start test meets the stores that boot emptied. Every test wipes
 * the record stores and closes leftover focused pages in setUp. tearDown signs out only when
 * goOnline has set PlatformSupport.isDisabled as its marker. The IM tests reach the accounts panel
 * through showImTab and drive popup menus with choose. Because login and server replies arrive on
 * other threads, they poll with waitFor and waitForScreen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.dalsatix.main.DalsaTix;

import stubs.server.StubServer;

/**
 * The MIDlet's start (disclaimer, sign-in form) and the IM accounts tab of the home screen, online
 * against the replacement server. The MIDlet is made once per JVM (it reads its JAD table once); the
 * start test runs first, on empty stores.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartTest {
    /**
     * Shared by every test, but only the first-start test calls startApp on it; the later tests
     * work through the App and HomeScreen singletons instead.
     */
    private static DalsaTix midlet;
    private static StubServer server;

    /**
     * A condition that waitFor polls; if it throws, the exception ends the wait and fails the
     * test.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    @BeforeClass
    public static void boot() throws Exception {
        // init returns at once when the emulator already exists, so the test classes in one JVM
        // share a single emulator.
        MicroEmuTestSupport.init();
        MicroEmuTestSupport.resetRecordStores();
        // Clears this thread's MIDletContext, so the DalsaTix made next gets its own context and
        // not one left by an earlier MIDlet on the thread.
        MicroEmuTestSupport.newMIDletContext();
        midlet = new DalsaTix();
        server = StubServer.start(0, 0, "");
        // The sign-up URL is the stub server's HTTP port on the loopback address, ending in "/".
        DalsaTix.signUpUrl = "http://127.0.0.1:" + server.httpPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Runs before every test, so even the first test sees stores emptied twice, once in boot
        // and once here.
        MicroEmuTestSupport.resetRecordStores();
        // alerts an earlier test left open
        while (App.getInstance().getFocusedPage() != null) {
            App.getInstance().getFocusedPage().close(false);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Within this class only goOnline sets isDisabled, so it marks a test that signed in. A
        // test that never went online skips the sign-out.
        if (PlatformSupport.isDisabled) {
            PlatformSupport.stopSession(false);
            SyncManager.releaseSessions();
            // Waits until the session is neither active nor connecting, so the next test starts
            // offline.
            waitFor("signed out", () -> !PlatformSupport.isActive() && !PlatformSupport.isConnecting());
            // Clears the marker so a later test that does not sign in skips this block.
            PlatformSupport.isDisabled = false;
        }
    }

    @Test
    public void firstStartShowsTheDisclaimerAndOkLeadsToTheSignInForm() throws Exception {
        midlet.startApp();

        // With null as previous, this returns the first non-null screen the MIDlet shows.
        Displayable disclaimer = waitForScreen(null);
        // Commands are looked up by their label key; this test names key 1034 "ok" and key 1000
        // "exit".
        assertNotNull("ok", command(disclaimer, 1034));
        assertNotNull("exit", command(disclaimer, 1000));

        // Calls the screen's own listener directly, as pressing the soft key would.
        listener(disclaimer).commandAction(command(disclaimer, 1034), disclaimer);

        Displayable signIn = waitForScreen(disclaimer);
        // The sign-in form is recognised by its listener being the AccountScreen singleton.
        assertSame(AccountScreen.getInstance(), listener(signIn));
    }

    @Test
    public void imAccountAddedIsStoredAndLoggedIn() throws Exception {
        // Each online test registers its own user and phone on the shared server.
        goOnline("amy", "+491700000011");
        AccountListScreen panel = showImTab();

        // "Add" from the tab's menu, then the service (4) from the list of services
        panel.handleCommand(1003);
        choose(1094);
        choose(4);
        // Once the service is chosen, the panel's root is the account dialog.
        EmailAccountDialog dialog = (EmailAccountDialog) panel.getRoot();
        Vector fields = textFields(dialog);
        // textFields keeps form order, so index 0 is the first text field and index 1 the second.
        FormBuilder.setItemText(fields.elementAt(0), "me@aim.example");
        FormBuilder.setItemText(fields.elementAt(1), "pw");
        // Confirms with 1034, the same label key as the disclaimer's ok.
        App.getInstance().onCommand(1034);

        // The lookup address is built from the same service byte, 4, and the address typed into
        // the form.
        Account account = Account.findByAddress(Account.addressOfId((byte) 4, "me@aim.example"));
        assertNotNull(account);
        // A record id above zero shows that the account was written to a record.
        assertTrue("stored by AccountStore", account.recordId > 0);
        // The status becomes 2 only after the server's reply, which arrives asynchronously, hence
        // the poll.
        waitFor("accepted by the server", () -> account.getStatus() == 2);
    }

    @Test
    public void imBuddyAddedAppearsUnderItsAccount() throws Exception {
        goOnline("ben", "+491700000012");
        AccountListScreen panel = showImTab();
        Account account = Account.getOrCreate((byte) 6, new UserInfo("me@yahoo.example", "", (byte) 0, "pw", null), false, false);

        // the account is not logged in yet: the form opens once the server has accepted it
        panel.panel.selectObject(account);
        App.getInstance().fire();
        choose(1094);
        waitFor("buddy form", () -> panel.getRoot() instanceof EmailEntryForm);
        FormBuilder.setItemText(textFields((EmailEntryForm) panel.getRoot()).elementAt(0), "bob@yahoo.example");
        App.getInstance().onCommand(1034);

        // getChat returns non-null only once the server's buddy list has reached the account.
        waitFor("buddy listed by the server", () -> account.getChat("bob@yahoo.example") != null);
    }

    @Test
    public void imBuddyChosenOpensAChatTab() throws Exception {
        // This test does not call goOnline, so tearDown skips the sign-out.
        AccountListScreen panel = showImTab();
        Account account = Account.getOrCreate((byte) 7, new UserInfo("me@jabber.example", "", (byte) 0, "pw", null), true, false);
        // Status 2 is set directly here, in place of waiting for a server login.
        account.setStatus(2);
        ContactEntry buddy = account.getOrCreateChat((byte) 2, "carol@jabber.example", "Carol");

        panel.panel.selectObject(buddy);
        App.getInstance().fire();

        // Firing on the buddy makes the chat tab the one HomeScreen has selected.
        Screen tab = HomeScreen.getInstance().getSelectedItem();
        assertTrue(tab instanceof ChatScreen);
        assertTrue(((ChatScreen) tab).getChat().hasParticipant(buddy));
    }

    // ---- helpers ----

    private static AccountListScreen showImTab() {
        // Puts HomeScreen on top and then selects the accounts panel, which is returned for the
        // test to drive.
        App.getInstance().setTopElement(HomeScreen.getInstance());
        HomeScreen.getInstance().selectPanel(HomeScreen.getAccountsPanel());
        return HomeScreen.getAccountsPanel();
    }

    /** Picks the entry with this id in the open popup menu, as FIRE on it does. */
    private static void choose(int id) {
        // The open popup menu is the App's focusedArea, so it is null when no menu is open.
        ItemListLayout menu = App.getInstance().focusedArea;
        assertNotNull("popup menu open", menu);
        for (int i = 0; i < menu.getCount(); i++) {
            // Each menu item's value is an int array whose first element is the command id.
            if (((int[]) menu.getItemAt(i).getValue())[0] == id) {
                // The loop does not break, so the last matching entry wins. With no match the
                // selection is unchanged, and the assertEquals below fails.
                menu.selectIndex(i);
            }
        }
        assertEquals(id, menu.getSelectedCommand());
        // Command -1 makes the App act on the selected popup entry, as FIRE does.
        App.getInstance().onCommand(-1);
    }

    private static Vector textFields(MenuList form) {
        Vector fields = new Vector();
        // Walks the items until getItem returns null and keeps only the text fields, in form
        // order.
        for (int i = 0; form.getItem(i) != null; i++) {
            if (form.getItem(i) instanceof TextFieldItem) {
                fields.addElement(form.getItem(i));
            }
        }
        return fields;
    }

    /** Waits until the MIDlet shows a screen other than previous. */
    private static Displayable waitForScreen(Displayable previous) throws Exception {
        // Allows 10 seconds in total and polls every 50 ms.
        long end = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < end) {
            Object current = DalsaTix.getCurrentScreen();
            // Compares by identity, so the same screen shown again does not count as new.
            if (current != null && current != previous) {
                return (Displayable) current;
            }
            Thread.sleep(50L);
        }
        throw new AssertionError("no new screen");
    }

    private static LocalizedCommand command(Displayable d, int labelKey) throws Exception {
        // getCommands is reached by reflection with setAccessible. The method returns null when no
        // LocalizedCommand carries the label key.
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
        // The listener is read by reflection in the same way as the commands.
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return (CommandListener) m.invoke(d);
    }

    private static void waitFor(String what, Check check) throws Exception {
        // Allows 30 seconds. The check runs before the first sleep, so a condition already true
        // returns at once. On timeout, the assertion message names what was awaited.
        long end = System.currentTimeMillis() + 30000L;
        while (!check.ok()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(100L);
        }
    }

    /** Registers the user on the replacement server and signs in as the sign-in form does. */
    private static void goOnline(String user, String phone) throws Exception {
        // Replaces the host list with the stub server alone and sets both indexes to 0, so every
        // request goes to it.
        SyncManager.serverHosts.removeAllElements();
        SyncManager.serverHosts.addElement("127.0.0.1:" + server.httpPort());
        SyncManager.serverBaseIndex = 0;
        SyncManager.currentServerIndex = 0;
        // A 1-second poll makes server-side changes show up quickly.
        SyncClient.pollIntervalSec = 1;
        assertNotNull(SyncManager.fetchCaptcha(user));
        // The registration passes the stub's captcha answer for the user fetched just above. An
        // empty first element of the result is what this test treats as success.
        assertEquals("", SyncManager.registerUser(user, "secret", user + "@example.org", "", server.captcha(user), "DE", "", phone)[0]);
        SyncManager.userName = user;
        SyncManager.userPassword = "secret";
        // A null session key means the sign-in below starts a fresh session.
        SyncManager.sessionKey = null;
        // Tells tearDown that this test has a session to end.
        PlatformSupport.isDisabled = true;
        PlatformSupport.handleEvent(0);
        waitFor("online", () -> PlatformSupport.isActive());
        // the sign-in's own records (job 16, 200 ms later) log in the stored accounts; let them go first
        Thread.sleep(1000L);
    }
}
