package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The phone contacts (PhoneContact) in their own record store, one record each in RecordCodec's
 * layout; a contact's record id is its recordId. Every member opens the store when needed.
 */
public class PhoneBookStore {
	private static final String STORE_NAME = "eqo_contacts";

	private static final int MAX_ENTRIES = 500;

	private static final Object lock = new Object();

	private static RecordStore store;

	public static boolean open() {
		synchronized (lock) {
			// Opens at most once; while the store is held, later calls reuse it, and a failed open
			// leaves store null so the next call tries again.
			if (store == null) store = SaveStore.openRecordStore(STORE_NAME, new boolean[1], lock);

			return store != null;
		}
	}

	public static void close() {
		synchronized (lock) {
			SaveStore.closeRecordStore(store, lock);
			store = null;
		}
	}

	/**
	 * Wipes the phone book: the store is closed and deleted, and the next open creates it empty.
	 */
	public static void deleteAll() {
		synchronized (lock) {
			// close also sets store to null, so the next open creates a fresh store rather than
			// reusing the deleted one.
			close();
			SaveStore.deleteRecordStore(STORE_NAME, lock);
		}
	}

	public static int getMaxEntries() {
		return MAX_ENTRIES;
	}

	/**
	 * Returns null when the store cannot be read.
	 */
	public static Vector loadAll() {
		synchronized (lock) {
			if (!open()) return null;

			try {
				Vector contacts = new Vector();
				// With no filter or comparator, the order of the returned contacts is not defined.
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				while (records.hasNextElement()) {
					int recordId = records.nextRecordId();
					Vector fields = RecordCodec.decodeRecords(store.getRecord(recordId));
					PhoneContactData entry = new PhoneContactData();
					// Field indices 0 to 9 must match the order saveEntry encodes them in.
					entry.name = (String) fields.elementAt(0);
					entry.displayName = (String) fields.elementAt(1);
					entry.firstName = (String) fields.elementAt(2);
					entry.lastName = (String) fields.elementAt(3);
					entry.phoneNumber = (String) fields.elementAt(4);
					entry.secondNumber = (String) fields.elementAt(5);
					entry.thirdNumber = (String) fields.elementAt(6);
					entry.member = ((Boolean) fields.elementAt(7)).booleanValue();
					entry.kind = ((Byte) fields.elementAt(8)).byteValue();
					entry.level = ((Integer) fields.elementAt(9)).intValue();
					entry.recordId = recordId;
					contacts.addElement(new PhoneContact(entry));
				}
				records.destroy();
				return contacts;
			} catch (Exception e) {
				// Any bad record or field of the wrong type fails the whole load; no partial list
				// is returned.
				return null;
			}
		}
	}

	/**
	 * A contact without a name is keyed "rms" plus its record id.
	 */
	public static boolean saveEntry(PhoneContact contact) {
		synchronized (lock) {
			if (!open()) return false;

			try {
				// Any id of 0 or below, including the -1 default, marks a contact that has no
				// record yet.
				boolean isNew = contact.getRecordId() <= 0;
				if (StringUtils.isEmpty(contact.name)) {
					// For a new contact, getNextRecordID is the id addRecord is about to assign,
					// so the generated name matches the id the record gets.
					contact.setName("rms" + (isNew ? store.getNextRecordID() : contact.getRecordId()));
				}
				PhoneContactData entry = contact.getData();
				byte[] data = RecordCodec.encodeRecords(new Object[] { entry.name, entry.displayName, entry.firstName, entry.lastName,
						entry.phoneNumber, entry.secondNumber, entry.thirdNumber, new Boolean(entry.member), new Byte(entry.kind),
						new Integer(entry.level) });
				if (isNew) {
					contact.setRecordId(store.addRecord(data, 0, data.length));
				} else {
					store.setRecord(contact.getRecordId(), data, 0, data.length);
				}
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Saves in order and stops at the first failure; returns how many were saved.
	 */
	public static int saveAll(Vector contacts) {
		int saved = 0;
		// Contacts after the first failed save are left unsaved, and the count tells the caller
		// where it stopped.
		while (saved < contacts.size() && saveEntry((PhoneContact) contacts.elementAt(saved))) {
			saved++;
		}
		return saved;
	}

	public static void deleteEntry(PhoneContact contact) {
		synchronized (lock) {
			if (open()) SaveStore.deleteRecord(store, contact.getRecordId(), lock);

			// The id is reset even when the store could not be opened, so a later save adds a new
			// record.
			contact.setRecordId(-1);
		}
	}
}
