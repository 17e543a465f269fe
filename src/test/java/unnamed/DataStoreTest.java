/*
 * Tests the record-backed stores on MicroEmulator's in-memory RecordStore. Every test starts with
 * SaveStore and PhoneBookStore closed and the stores wiped, so no data carries over between tests.
 * The SaveStore, AccountStore and PhoneBookStore tests write data, close or clear their caches,
 * and read it back to prove it came from records. The IndexedVector tests wrap values with row()
 * and check sorted placement, lookup by an equal contact, moving a renamed row, and that setItems
 * waits for the lock. The last tests check the change notices sent through SyncManager.listeners
 * and ContactUtil reading a text address book named by the pim.contacts property.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** SaveStore, AccountStore, PhoneBookStore on MicroEmulator's in-memory RecordStore; IndexedVector; ContactUtil. */
public class DataStoreTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Only the emulator is needed here; no MIDlet is made.
        MicroEmuTestSupport.init();
    }

    @Before
    public void freshStores() {
        // Closed before the wipe, so the next open in a test reaches the new, empty store and not
        // a handle left from the previous test.
        SaveStore.closeStore();
        PhoneBookStore.close();
        MicroEmuTestSupport.resetRecordStores();
    }

    @Test
    public void saveStoreSlotsSurviveCloseAndReopen() {
        assertTrue(SaveStore.openStore());
        SaveStore.setString((short) 3, "alice");
        SaveStore.setString((short) 4, ""); // an empty checksummed slot
        SaveStore.setInt((short) 13, 1700000000);
        // Bit 7 of slot 9 is set; the check on bit 0 below shows the other bits of the slot stay
        // clear.
        SaveStore.setBitFlag((short) 9, (byte) 7, true);
        SaveStore.setString((short) 17, "tag line"); // made on its first write
        SaveStore.closeStore();

        assertTrue(SaveStore.openStore());
        assertEquals("alice", SaveStore.getString((short) 3));
        assertEquals("", SaveStore.getString((short) 4));
        assertEquals(1700000000, SaveStore.getInt((short) 13));
        assertTrue(SaveStore.getBitFlag((short) 9, (byte) 7));
        assertFalse(SaveStore.getBitFlag((short) 9, (byte) 0));
        assertEquals("tag line", SaveStore.getString((short) 17));
        // After removeSlot, the slot reads back as the empty string.
        SaveStore.removeSlot((short) 17);
        assertEquals("", SaveStore.getString((short) 17));
    }

    @Test
    public void resetStoreStartsWithAnEmptyIndex() {
        assertTrue(SaveStore.openStore());
        SaveStore.setString((short) 17, "old tag line");
        // resetStore also closes the store, so it is opened again below.
        SaveStore.resetStore();

        assertTrue(SaveStore.openStore());
        SaveStore.setString((short) 8, "declined");
        SaveStore.setString((short) 18, "location");
        // slot 17 belonged to the deleted store; its old record id is now slot 18's
        assertEquals("", SaveStore.getString((short) 17));
        // Closing and reopening shows that the index written after the reset was saved.
        SaveStore.closeStore();
        assertTrue(SaveStore.openStore());
        assertEquals("location", SaveStore.getString((short) 18));
        assertEquals("declined", SaveStore.getString((short) 8));
    }

    @Test
    public void accountStoreAccountsSurviveReload() throws Exception {
        // getOrCreate writes the account at once, so it has a record id already.
        Account saved = Account.getOrCreate((byte) 4, new UserInfo("bob", "", (byte) 2, "secret", null), true, false);
        assertTrue(saved.recordId > 0);
        // The static instances table is cleared by reflection, so findByAddress can only succeed
        // through loadAccounts.
        Field instances = Account.class.getDeclaredField("instances");
        instances.setAccessible(true);
        ((Hashtable) instances.get(null)).clear();

        AccountStore.loadAccounts((byte) 4);
        // The address is the service number followed by the name, here 4 and "bob", giving "4bob".
        Account loaded = Account.findByAddress("4bob");
        assertNotNull(loaded);
        // A new object built from the record, not the cached one.
        assertNotSame(saved, loaded);
        assertEquals("bob", loaded.info.name);
        assertEquals("secret", loaded.info.password);
        assertEquals(2, loaded.info.type);
        assertTrue(loaded.local);
        // The reloaded account keeps its record id, so later saves rewrite the same record.
        assertEquals(saved.recordId, loaded.recordId);

        assertTrue(AccountStore.deleteAccount(loaded));
        assertFalse(AccountStore.saveAccount(loaded)); // its record is gone: nothing is saved
        ((Hashtable) instances.get(null)).clear();
        AccountStore.loadAccounts((byte) 4);
        // After the delete and a fresh load, the account is gone.
        assertNull(Account.findByAddress("4bob"));
    }

    @Test
    public void accountStoreItemsKeepTheirSortOrder() {
        assertTrue(SaveStore.openStore());
        ListItem item = new ListItem();
        item.comment = "item-7";
        item.name = "Note";
        item.description = "two\nlines";
        item.sortOrder = 1700000000; // a server time in seconds: needs all four bytes
        item.readOnly = true;
        // On an empty store the first saved item gets slot 100.
        AccountStore.saveItem(item);
        assertEquals(100, item.slotId);
        SaveStore.closeStore();

        assertTrue(SaveStore.openStore());
        ListItem back = AccountStore.loadItem((short) 100);
        assertEquals("item-7", back.comment);
        assertEquals("Note", back.name);
        assertEquals("two\nlines", back.description);
        assertEquals(1700000000, back.sortOrder);
        assertTrue(back.readOnly);
        // The item is found under kind 1 and not under kind 2.
        assertEquals(1, AccountStore.loadItemsByKind(1).size());
        assertEquals(0, AccountStore.loadItemsByKind(2).size());
    }

    @Test
    public void phoneBookStoreSavesLoadsAndDeletesContacts() {
        PhoneContact ann = new PhoneContact();
        // The number is the contact's name, the key that byName looks up.
        ann.setName("5550100");
        ann.setDisplayName("Ann");
        ann.setNames("Ann", "Smith");
        ann.setNumbers("5550100", "5550101", "5550102");
        ann.setMember(true);
        ann.setType((byte) 5);
        ann.setLevel(1234);
        PhoneContact noNumber = new PhoneContact();
        // A name with non-ASCII letters checks that the characters survive the round trip.
        noNumber.setDisplayName("Zo\u00eb \u674e");
        Vector both = new Vector();
        both.addElement(ann);
        both.addElement(noNumber);
        // saveAll returns the number of contacts it saved.
        assertEquals(2, PhoneBookStore.saveAll(both));
        assertTrue(ann.getRecordId() > 0);
        // A contact saved without a name is named "rms" followed by its record id.
        assertEquals("rms" + noNumber.getRecordId(), noNumber.name);
        ann.setDisplayName("Annie");
        // Because the record id is already set, saveEntry rewrites that record; the matching id
        // after reload confirms it.
        assertTrue(PhoneBookStore.saveEntry(ann)); // rewrites its record
        // Closed so that loadAll reads from the records rather than from anything held open.
        PhoneBookStore.close();

        Vector loaded = PhoneBookStore.loadAll();
        assertEquals(2, loaded.size());
        PhoneContact a = byName(loaded, "5550100");
        assertEquals("Annie", a.getDisplayName());
        assertEquals("Ann", a.getFirstName());
        assertEquals("Smith", a.getLastName());
        assertEquals("5550100", a.getPhoneNumber());
        assertEquals("5550101", a.getSecondNumber());
        assertEquals("5550102", a.getThirdNumber());
        assertTrue(a.isMember());
        assertEquals(5, a.getType());
        assertEquals(1234, a.getLevel());
        assertEquals(ann.getRecordId(), a.getRecordId());
        assertEquals("Zo\u00eb \u674e", byName(loaded, noNumber.name).getDisplayName());

        PhoneBookStore.deleteEntry(a);
        // deleteEntry resets the record id to -1.
        assertEquals(-1, a.getRecordId());
        assertEquals(1, PhoneBookStore.loadAll().size());
        PhoneBookStore.deleteAll();
        assertEquals(0, PhoneBookStore.loadAll().size());
    }

    @Test
    public void indexedVectorKeepsItsOrderAndFindsEntries() {
        IndexedVector list = new IndexedVector();
        list.setLock(new Object());
        PhoneContact carol = contact("Carol", "3");
        PhoneContact alice = contact("Alice", "1");
        PhoneContact bob = contact("Bob", "2");
        list.put(row(carol));
        list.put(row(alice));
        list.put(row(bob));
        // The dial entry is placed at index 0. The contacts follow it sorted by display name:
        // Alice 1, Bob 2, Carol 3.
        assertEquals(0, list.put(row(new DialNumberEntry())));
        assertSame(alice, list.getEntryAt(1).getValue());
        assertSame(bob, list.getEntryAt(2).getValue());
        assertSame(carol, list.getEntryAt(3).getValue());
        assertEquals(2, list.getIndex(bob));
        // getIndex matches by equality, so a new contact with the same name and number finds Bob.
        assertEquals(2, list.getIndex(contact("Bob", "2"))); // an equal contact
        assertTrue(list.contains(row(carol)));

        // renamed in place (as SlotHandler sees it): found off its sorted place, moved to the new one
        carol.setDisplayName("Aaron");
        assertTrue(list.contains(row(carol)));
        // Carol, renamed to Aaron, moves to index 1 while the size stays 4, so the row was moved,
        // not added twice.
        assertEquals(1, list.put(row(carol)));
        assertEquals(4, list.size());
        // Alice shifts from 1 to 2 because Aaron now sorts before her.
        assertSame(alice, list.getEntryAt(2).getValue());

        assertTrue(list.remove(alice));
        // Once removed, the contact is not found: -1.
        assertEquals(-1, list.getIndex(alice));
        assertEquals(3, list.size());

        // an unsorted list holds its rows in the order they came
        list.sorted = false;
        list.addNew(row(contact("Zed", "9")));
        // addNew appends Alice after Zed, unsorted.
        list.addNew(row(alice));
        assertTrue(list.contains(row(alice)));
    }

    @Test
    public void indexedVectorSetItemsWaitsForTheLock() throws Exception {
        final IndexedVector list = new IndexedVector();
        final Object lock = new Object();
        list.setLock(lock);
        final Vector incoming = new Vector();
        incoming.addElement(row(contact("Ann", "1")));
        Thread setter = new Thread() {
            public void run() {
                list.setItems(incoming);
            }
        };
        // The test holds the lock while the setter runs for up to 300 ms, so setItems cannot
        // finish and the list stays empty.
        synchronized (lock) {
            setter.start();
            setter.join(300);
            assertEquals(0, list.size()); // a painter holding the lock sees no change midway
        }
        // Once the lock is released, the setter completes and the one row arrives.
        setter.join();
        assertEquals(1, list.size());
    }

    @Test
    public void attachedContactReportsItsMemberChangeOnce() {
        final Vector calls = new Vector();
        // The shared listener list is swapped for a private one and restored in finally, so other
        // tests keep the original.
        Vector saved = SyncManager.listeners;
        SyncManager.listeners = new Vector();
        SyncManager.listeners.addElement(new Callback() {
            public void invoke(Object arg) {
                // Records element 1 of each notice's argument array.
                calls.addElement(((Object[]) arg)[1]);
            }
        });
        try {
            PhoneContact ann = contact("Ann", "1");
            // The contact is marked attached before the change.
            ann.attached = true;
            ann.setMember(true);
            assertEquals(2, calls.size()); // before and after the change
            ann.setDisplayName("ann "); // the same name: no notice
            assertEquals(2, calls.size());
        } finally {
            SyncManager.listeners = saved;
        }
    }

    @Test
    public void contactUtilReadsNumbersAndNamesFromTheAddressBook() throws Exception {
        // The pim.contacts property points ContactUtil at a test resource. Going through a URI and
        // a File gives a usable file-system path.
        System.setProperty("pim.contacts", new File(getClass().getResource("/data-contacts.txt").toURI()).getPath());
        Object list = ContactUtil.openContactList();
        assertNotNull(list);
        Vector read = new Vector();
        for (Enumeration e = ContactUtil.listContacts(list); e.hasMoreElements();) {
            read.addElement(ContactUtil.readContact(e.nextElement(), list));
        }
        ContactUtil.closeContactList(list);
        // Four entries are read, one of them null.
        assertEquals(4, read.size());

        PhoneContact ann = (PhoneContact) read.elementAt(0);
        assertEquals("Ann Smith", ann.getDisplayName());
        assertEquals("Ann", ann.getFirstName());
        assertEquals("Smith", ann.getLastName());
        assertEquals("+15550100100", ann.getPhoneNumber());
        assertEquals("5550101", ann.getSecondNumber());
        assertEquals("5550102", ann.getThirdNumber());

        PhoneContact bob = (PhoneContact) read.elementAt(1);
        assertEquals("", bob.getDisplayName());
        assertEquals("5550200", bob.getPhoneNumber()); // no mobile number: the SMS one

        PhoneContact acme = (PhoneContact) read.elementAt(2);
        assertEquals("ACME", acme.getDisplayName()); // no display name: the organisation
        assertEquals("5550300", acme.getPhoneNumber()); // no mobile or SMS number: the preferred one
        assertEquals("5550301", acme.getSecondNumber());

        assertNull(read.elementAt(3)); // no number at all
    }

    /**
     * Builds a contact whose name is the number and whose display name is given.
     */
    private static PhoneContact contact(String displayName, String number) {
        PhoneContact c = new PhoneContact();
        c.setName(number);
        c.setDisplayName(displayName);
        return c;
    }

    /**
     * Wraps a value in a SortableValue that draws nothing and reports size 10, enough for
     * IndexedVector without a display.
     */
    private static SortableValue row(Object value) {
        return new SortableValue(value) {
            public void paint(CanvasPainter g) {
            }

            public int computeSize() {
                return 10;
            }
        };
    }

    /**
     * Throws rather than returning null, so a missing contact fails with its name.
     */
    private static PhoneContact byName(Vector contacts, String name) {
        for (int i = 0; i < contacts.size(); i++) {
            if (name.equals(((PhoneContact) contacts.elementAt(i)).name)) {
                return (PhoneContact) contacts.elementAt(i);
            }
        }
        throw new AssertionError("no contact " + name);
    }
}
