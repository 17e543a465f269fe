/*
 * Drives the app's screens end to end through App.onCommand, fire, moveUp and moveDown, as soft
 * keys would, then checks what reached SaveStore, PhoneBookStore, AccountStore and SyncManager's
 * maps. boot prepares the display once for the class; signedIn wipes and reopens the record stores
 * before each test and puts the home screen's contacts tab on top; closeStores steps the contacts
 * panel back to its own list and closes the stores. App, HomeScreen and SyncManager are shared
 * statics that outlive a test, so several tests clear the contact maps and the contacts panel
 * before filling them. top() reads whichever screen is currently the contacts panel's root.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalsatix.main.DalsaTix;

/**
 * The screens reached from the home screen's tabs, driven by soft-key commands as App hands them
 * on: settings, adding a contact, an inbox message and the own profile.
 */
public class AppScreensTest {

    /**
     * Runs once for the class, before signedIn and before any test builds a screen.
     */
    @BeforeClass
    public static void boot() throws Exception {
        MicroEmuTestSupport.init();
        MicroEmuTestSupport.lendDisplay();
        // Set only while still null, so a prefix already given in the same JVM is kept.
        if (SyncManager.dnsPrefix == null) {
            SyncManager.dnsPrefix = "127.0.0."; // JAD dnsPrefix, as DalsaTix hands it on
        }
    }

    /** The state after sign-in: stores open and the home screen on top (PlatformSupport.tryStartLogin). */
    @Before
    public void signedIn() {
        // Open stores are closed before their records are wiped; asserting the reopen results
        // stops a test from running on a store that failed to open.
        SaveStore.closeStore();
        PhoneBookStore.close();
        MicroEmuTestSupport.resetRecordStores();
        assertTrue(SaveStore.openStore());
        assertTrue(PhoneBookStore.open());
        App.getInstance().setTopElement(HomeScreen.getInstance());
        HomeScreen.getInstance().selectPanel(HomeScreen.getContactsPanel());
        // Any alert left focused is answered, so later commands reach the screens instead of it.
        okAlerts();
    }

    /** Answers the open alerts the way the user's OK key does. */
    private static void okAlerts() {
        // Stops as soon as no page has focus, and after at most five OKs even if an alert stays.
        for (int i = 0; i < 5 && App.getInstance().getFocusedPage() != null; i++) {
            App.getInstance().onCommand(1034);
        }
    }

    @After
    public void closeStores() {
        // activateLinkedTarget is called on each root until the panel's own list is the root
        // again, so the next test starts from the contacts tab.
        while (HomeScreen.getContactsPanel().getRoot() != HomeScreen.getContactsPanel().panel) {
            HomeScreen.getContactsPanel().getRoot().activateLinkedTarget();
        }
        SaveStore.closeStore();
        PhoneBookStore.close();
    }

    private static Screen top() {
        return HomeScreen.getContactsPanel().getRoot();
    }

    @Test
    public void settingsChangesAreSavedToTheStore() {
        // On a fresh store flag 9/1 is false, so the inverted first box starts checked.
        assertFalse(SaveStore.getBitFlag((short) 9, (byte) 1));
        App.getInstance().onCommand(1007);
        assertTrue(top() instanceof SettingsScreen);
        // the first box is "connect at start", shown as the inverse of flag 9/1
        assertTrue(FormBuilder.isItemChecked(((MenuList) top()).getItem(0)));
        // fire acts on the focused first box and clears it; OK (1034) then stores flag 9/1 as true
        // and leaves the screen.
        App.getInstance().fire();
        App.getInstance().onCommand(1034);
        assertFalse(top() instanceof SettingsScreen);
        assertTrue(SaveStore.getBitFlag((short) 9, (byte) 1));

        // Reopening the store proves the flag was written to the record store; the form opened
        // again shows the box unchecked.
        SaveStore.closeStore();
        assertTrue(SaveStore.openStore());
        assertTrue(SaveStore.getBitFlag((short) 9, (byte) 1));
        okAlerts();
        App.getInstance().onCommand(1007);
        assertFalse(FormBuilder.isItemChecked(((MenuList) top()).getItem(0)));

        // Cancel keeps the stored value
        App.getInstance().fire();
        App.getInstance().onCommand(1035);
        assertTrue(SaveStore.getBitFlag((short) 9, (byte) 1));
    }

    @Test
    public void aContactAddedThroughItsFormIsSavedAndListed() {
        // an empty phone book: only the "dial a number" row
        SyncManager.contactsById.clear();
        HomeScreen.getContactsPanel().clearContacts();
        App.getInstance().onCommand(1066);
        assertTrue(top() instanceof ContactEditForm);
        MenuList form = (MenuList) top();
        // Item 0 of the contact form is the name field and item 3 the number field.
        FormBuilder.setItemText(form.getItem(0), "Ann Example");
        FormBuilder.setItemText(form.getItem(3), "+1 555-0101");
        App.getInstance().onCommand(1034);
        assertFalse(top() instanceof ContactEditForm);

        Vector saved = PhoneBookStore.loadAll();
        assertEquals(1, saved.size());
        PhoneContact stored = (PhoneContact) saved.elementAt(0);
        // The stored name holds only the number's digits, "+1 555-0101" giving 15550101, while the
        // number and display name stay as typed; type 1 holds the comment below.
        assertEquals("15550101", stored.name);
        assertEquals("+1 555-0101", stored.getPhoneNumber());
        assertEquals("Ann Example", stored.getDisplayName());
        // not signed in: kept as an addition to upload later
        assertEquals(1, stored.getType());

        // The same digit key indexes contactsById; the index is above 0 because row 0 is the "dial
        // a number" row.
        PhoneContact listed = (PhoneContact) SyncManager.contactsById.get("15550101");
        assertNotNull(listed);
        assertTrue(HomeScreen.getContactsPanel().indexOfItem(listed) > 0);

        // the same number again is refused and nothing more is saved
        App.getInstance().onCommand(1066);
        form = (MenuList) top();
        FormBuilder.setItemText(form.getItem(3), "+1 555-0101");
        App.getInstance().onCommand(1034);
        // After a refused OK the form stays on top and the store still holds one contact.
        assertTrue(top() instanceof ContactEditForm);
        assertEquals(1, PhoneBookStore.loadAll().size());

        // a new number on the contact's own form keys it by that number from then on
        okAlerts();
        // Cancel closes the refused form once okAlerts has answered its alert; the listed contact
        // is then selected and its own form opened with 1092.
        App.getInstance().onCommand(1035);
        HomeScreen.getContactsPanel().panel.selectObject(listed);
        App.getInstance().onCommand(1092);
        form = (MenuList) top();
        FormBuilder.setItemText(form.getItem(3), "+1 555-0199");
        App.getInstance().onCommand(1034);
        // The stored name and the map key follow the new digits, the map keeps the same object,
        // and the old key is gone.
        assertEquals("15550199", ((PhoneContact) PhoneBookStore.loadAll().elementAt(0)).name);
        assertEquals(listed, SyncManager.contactsById.get("15550199"));
        assertFalse(SyncManager.contactsById.containsKey("15550101"));
    }

    /** Adds a contact through its form, as the contacts tab's New contact does. */
    private static void addContact(String name, String number) {
        // No check that the form closed; each caller passes a distinct number so none is refused.
        App.getInstance().onCommand(1066);
        MenuList form = (MenuList) top();
        FormBuilder.setItemText(form.getItem(0), name);
        FormBuilder.setItemText(form.getItem(3), number);
        App.getInstance().onCommand(1034);
    }

    @Test
    public void onlyTheCheckedRowOfTheDeleteListIsDeleted() throws Exception {
        SyncManager.contactsById.clear();
        HomeScreen.getContactsPanel().clearContacts();
        addContact("Ann", "+1 555-0101");
        addContact("Ben", "+1 555-0102");
        addContact("Cid", "+1 555-0103");

        // 1039 opens the delete list over the contacts panel.
        App.getInstance().onCommand(1039);
        ListSelectionView list = (ListSelectionView) top();
        list.selectIndex(1);
        list.refreshCommands(); // as the canvas does before it shows the soft keys
        // Before any row is checked the list offers 1090 but not 1091; after 1090 on row 1 it
        // offers 1091.
        assertTrue(MicroEmuTestSupport.offers(list, 1090));
        assertFalse(MicroEmuTestSupport.offers(list, 1091));
        App.getInstance().onCommand(1090);
        list.refreshCommands();
        assertTrue(MicroEmuTestSupport.offers(list, 1091));
        // The name of row 1 is kept to check that exactly this contact is the one removed.
        String checked = ((PhoneContact) ((ToggleItem) list.getItemAt(1)).getValue()).getDisplayName();

        // OK brings up a confirmation as the focused page, and 1039 sent there goes ahead with the
        // delete.
        App.getInstance().onCommand(1034);
        assertNotNull("confirmation", App.getInstance().getFocusedPage());
        App.getInstance().onCommand(1039);

        // The deletion may not be finished when onCommand returns, so the store is polled every 50
        // ms for up to five seconds until two contacts remain.
        long end = System.currentTimeMillis() + 5000L;
        while (PhoneBookStore.loadAll().size() != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50L);
        }
        Vector left = PhoneBookStore.loadAll();
        assertEquals(2, left.size());
        for (int i = 0; i < left.size(); i++) {
            assertFalse(checked.equals(((PhoneContact) left.elementAt(i)).getDisplayName()));
        }
    }

    @Test
    public void theContactsListStopsAtItsEndsAndItsDeleteListWraps() {
        SyncManager.contactsById.clear();
        HomeScreen.getContactsPanel().clearContacts();
        addContact("Ann", "+1 555-0101");
        addContact("Ben", "+1 555-0102");
        ListSelectionView contacts = HomeScreen.getContactsPanel().panel;
        contacts.selectIndex(0);
        // The contacts list stops at its top: up from row 0 stays at 0.
        App.getInstance().moveUp();
        assertEquals(0, contacts.getSelectedIndex());

        App.getInstance().onCommand(1039);
        ListSelectionView list = (ListSelectionView) top();
        list.selectIndex(0);
        // The delete list wraps: up from row 0 goes to the last row, down from there back to 0.
        App.getInstance().moveUp();
        assertEquals(list.getCount() - 1, list.getSelectedIndex());
        App.getInstance().moveDown();
        assertEquals(0, list.getSelectedIndex());
        // Cancel closes the delete list so closeStores finds the contacts panel ready.
        App.getInstance().onCommand(1035);
    }

    @Test
    public void anInboxMessageIsMarkedReadWhenOpenedAndGoneWhenDeleted() {
        ListItem message = new ListItem();
        message.name = "bob";
        message.description = "hello";
        message.comment = "m1";
        message.sortOrder = 1700000000;
        // The message is reachable by its comment key in contactsByKey, as a received one would
        // be.
        SyncManager.contactsByKey.put(message.comment, message);
        InboxScreen inbox = HomeScreen.getInboxPanel();
        inbox.addMessage(message, true, false); // as AlertManager.notifyMessage hands it on
        assertTrue(inbox.history.containsObject(message));

        HomeScreen.getInstance().selectPanel(inbox);
        inbox.history.selectObject(message);
        App.getInstance().onCommand(1064);
        assertTrue(inbox.getMessageScreen() != null);
        assertTrue(message.isFolder);
        assertTrue(message.slotId >= 0); // kept in its store slot

        // 1039 on the open message asks for a confirmation that the OK below answers.
        App.getInstance().onCommand(1039);
        App.getInstance().onCommand(1034); // confirms the delete
        assertTrue(inbox.getMessageScreen() == null);
        assertFalse(inbox.history.containsObject(message));
        assertTrue(message.readOnly); // offline: deleted on the server at the next sync
        // Puts the contacts tab back in front, the state signedIn set up for the other tests.
        HomeScreen.getInstance().selectPanel(HomeScreen.getContactsPanel());
    }

    @Test
    public void storedInboxItemsShowOnceTheCacheIsLoadedAtStart() {
        ListItem unread = inboxItem("u1", 1700000001, false, false);
        ListItem read = inboxItem("r1", 1700000002, true, false);
        inboxItem("d1", 1700000003, true, true); // deleted offline
        // The map is emptied so only loadContactsCache can refill it from AccountStore.
        SyncManager.contactsByKey.clear();

        SyncManager.loadContactsCache(); // job 35, after the home screen is shown

        ListSelectionView history = HomeScreen.getInboxPanel().history;
        // The checks look the items up through the map by key, since the loaded objects are not
        // the ones built here.
        assertTrue(history.containsObject(SyncManager.contactsByKey.get(unread.comment)));
        assertTrue(history.containsObject(SyncManager.contactsByKey.get(read.comment)));
        // Only the two undeleted items are loaded; d1, marked deleted offline, is left out.
        assertEquals(2, SyncManager.contactsByKey.size());
    }

    /**
     * Saves the item to AccountStore only, with isFolder as the read mark and readOnly as the
     * deleted mark, and leaves contactsByKey untouched.
     */
    private static ListItem inboxItem(String key, int time, boolean read, boolean deleted) {
        ListItem item = new ListItem();
        item.name = "bob";
        item.description = "text " + key;
        item.comment = key;
        item.sortOrder = time;
        item.isFolder = read;
        item.readOnly = deleted;
        AccountStore.saveItem(item);
        return item;
    }

    @Test
    public void theStatusTextAndLocationAreReadBackAtStart() {
        // The profile fields are blanked first, so the asserts show that loadRmsSettings read
        // slots 17 and 18.
        SaveStore.setString((short) 17, "Offline two");
        SaveStore.setString((short) 18, "Madrid");
        SyncManager.userTagline = "";
        SyncManager.userLocation = "";

        PlatformSupport.loadRmsSettings();

        assertEquals("Offline two", SyncManager.userTagline);
        assertEquals("Madrid", SyncManager.userLocation);
    }

    @Test
    public void theProfileFormKeepsItsFields() {
        App.getInstance().onCommand(1067);
        assertTrue(top() instanceof ProfileForm);
        MenuList form = (MenuList) top();
        // Moving focus lets the form recheck its fields; Cancel (1035) is offered only once a
        // field differs from its stored value.
        App.getInstance().moveDown();
        assertFalse(MicroEmuTestSupport.offers(form, 1035)); // nothing changed: only OK
        FormBuilder.setItemText(form.getItem(2), "Ann");
        App.getInstance().moveDown();
        assertTrue(MicroEmuTestSupport.offers(form, 1035));
        FormBuilder.setItemText(form.getItem(3), "at work");
        FormBuilder.setItemText(form.getItem(4), "Oslo");
        App.getInstance().onCommand(1034);
        assertFalse(top() instanceof ProfileForm);

        // offline: kept for the next start, and marked to be sent at the next sign-in
        assertEquals("Ann", SaveStore.getString((short) 5));
        assertEquals("at work", SaveStore.getString((short) 17));
        assertEquals("Oslo", SaveStore.getString((short) 18));
        assertTrue(SaveStore.getBitFlag((short) 10, (byte) 3));
        assertTrue(SaveStore.getBitFlag((short) 11, (byte) 1));
        assertTrue(SaveStore.getBitFlag((short) 11, (byte) 2));

        // Opening the form again shows its fields filled from the stored values.
        App.getInstance().onCommand(1067);
        form = (MenuList) top();
        assertEquals("Ann", FormBuilder.getItemText(form.getItem(2)));
        assertEquals("at work", FormBuilder.getItemText(form.getItem(3)));
        assertEquals("Oslo", FormBuilder.getItemText(form.getItem(4)));
        App.getInstance().onCommand(1035);
        assertFalse(top() instanceof ProfileForm);
    }
}
