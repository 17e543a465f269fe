/*
 * Keeps small settings values in an RMS record store as numbered slots, each mapped to its own
 * record through an index record that starts with a master tag. openStore opens or creates the
 * store, finds and loads the index, and checks the checksummed slots; when these disagree it
 * deletes the store and retries. A new store gets one record per listed slot and takes over fields
 * from a legacy store. The typed setters and getters convert values to bytes and go through
 * setValue and getBytes. These look up the slot's record id and its present flag (bit 0) in the
 * in-memory index, and save the index whenever an entry changes.
 */
package unnamed;

import com.dalsatix.main.DalsaTix;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SaveStore {
	/**
	 * Null while closed; every read and write helper then fails or returns null.
	 */
	private static RecordStore store;

	/**
	 * Name of the store that was actually opened, which may carry a numeric suffix; kept so the
	 * store can be deleted after it is closed.
	 */
	private static String storeName;

	/**
	 * Set by getBytes after each checksummed read that fails to unwrap; verifySlots resets it and
	 * checks it.
	 */
	private static boolean indexCorrupt;

	/**
	 * Revision read from a legacy store during migration; any nonzero value makes
	 * migrateLegacyStore return at once.
	 */
	public static int formatRevision = 0;

	public static final Object lock = new Object();

	/**
	 * Marks the index record; its length is also the offset of the version and index id fields.
	 */
	private static String masterTag = "EQO_master_record";

	/**
	 * Slots that a new store creates as zeroed placeholder records.
	 */
	private final static short[] slotIds = new short[] { 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 22, 100, 101, 102, 103, 104,
			200, 201, 202, 203, 204 };

	private static boolean hasEqoDb;

	private static boolean hasDalsatixDb;

	private static boolean scanned;

	/**
	 * Maps each slot id (as a Short) to its 6-byte index entry.
	 */
	private static Hashtable slots = new Hashtable();

	private static short formatVersion;

	/**
	 * Record id of the index itself, 0 until the index is first saved.
	 */
	private static short indexId;

	/**
	 * Scans only once; later calls return the cached answer. Names are matched by prefix, so
	 * numbered stores count too.
	 */
	public static boolean scanRecordStores() {
		if (scanned) return hasEqoDb;

		scanned = true;
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].startsWith("eqo_db"))
				hasEqoDb = true;

			else if (names[i].startsWith("dalsatix_db")) hasDalsatixDb = true;
		}

		return hasEqoDb;
	}

	public static boolean hasDalsatixStores() {
		scanRecordStores();

		return hasDalsatixDb;
	}

	public static boolean openStore() {
		synchronized (lock) {
			if (store != null) return true;

			byte[] indexBuffer;
			boolean[] isNew = new boolean[1];
			// Retries until a consistent store is opened; gives up only when opening fails twice.
			for (int tries = 1; ; tries++) {
				store = openRecordStore("eqo_db", isNew, lock);
				if (store == null) {
					if (tries == 1) {
						deleteRecordStore(storeName, lock);
						continue;
					}
					return false;
				}

				try {
					storeName = store.getName();
				} catch (RecordStoreNotOpenException e) {
				}
				indexBuffer = findMasterRecord();
				if (indexBuffer != null) loadIndex(indexBuffer);

				// Parsed as (indexBuffer == null) != isNew. An existing store without an index, or
				// a new one that has an index, is deleted, and the loop then opens it again.
				if (indexBuffer == null != isNew[0]) {
					closeRecordStore(store, lock);
					deleteRecordStore(storeName, lock);
				} else {
					// A new store is filled and migrated and returns without slot checks.
					if (isNew[0]) {
						initialize();
						migrateLegacyStore();
						return true;
					}

					boolean valid = verifySlots();
					if (valid) valid = verify();

					if (valid) break;

					closeRecordStore(store, lock);
					deleteRecordStore(storeName, lock);
					continue;
				}
			}
		}

		return true;
	}

	public static void closeStore() {
		// Setting store to null lets the next openStore call open it again.
		if (store == null) return;

		synchronized (lock) {
			closeRecordStore(store, lock);
			store = null;
		}
	}

	public static void resetStore() {
		synchronized (lock) {
			closeStore();
			// If no store was ever opened, the base name is deleted instead.
			if (StringUtils.isEmpty(storeName)) storeName = "eqo_db";

			deleteRecordStore(storeName, lock);
		}
	}

	public static boolean isOpen() {
		return store != null;
	}

	/**
	 * Size of the placeholder record reserved when a slot gets its record; setRecord later
	 * replaces it with the real data length. Ids 100 to 119 get 1024 bytes and unlisted ids 32.
	 */
	private static int slotSize(short slotId) {
		switch (slotId) {
		case 1:
			return 32;

		case 2:
			return 1;

		case 3:
			return 32;

		case 4:
			return 32;

		case 5:
			return 80;

		case 6:
			return 40;

		case 7:
			return 40;

		case 8:
			return 10;

		case 9:
		case 10:
		case 11:
		case 12:
			return 1;

		case 13:
			return 4;

		case 14:
			return 1;

		case 15:
			return 25;

		case 16:
			return 1;

		case 17:
			return 200;

		case 18:
			return 100;

		case 22:
			return 4;

		default :
			if (slotId >= 100 && slotId < 120) return 1024;

			if (slotId >= 200 && slotId < 205) return 32;

			return 32;
		}
	}

	/**
	 * Slots 1 and 4 and ids 100 to 119 are stored with a length header and checksum (see
	 * wrapWithChecksum); all others are stored raw.
	 */
	private static boolean isCompressedSlot(short slotId) {
		switch (slotId) {
		case 1:
			return true;

		case 4:
			return true;
		}

		if (slotId >= 100 && slotId < 120) return true;

		return false;
	}

	/**
	 * Sets or clears one bit of the slot's first byte and writes the array back. A slot with no
	 * value starts from one zero byte. For example, clearing position 3 ANDs with 255 - 8 = 247.
	 */
	public static void setBitFlag(short slotId, byte position, boolean flag) {
		byte[] data = getBytes(slotId);
		if (data == null) {
			data = new byte[1];
		}

		if (flag)
			data[0] |= (1 << position);

		else
			data[0] &= (255 - (1 << position));

		setValue(slotId, data);
	}

	public static void setByte(short slotId, byte value) {
		setValue(slotId, new byte[] { value });
	}

	public static void setInt(short slotId, int value) {
		setValue(slotId, StringUtils.intToBytes(value));
	}

	public static void setString(short slotId, String value) {
		// A null string is stored as an empty one.
		if (value == null) value = "";

		setValue(slotId, StringUtils.encodeString(value));
	}

	public static void setValue(short slotId, byte[] data) {
		// Wrapping happens first, so the placeholder size is compared against the wrapped length.
		if (isCompressedSlot(slotId)) data = wrapWithChecksum(data);

		boolean needsWrite = true;
		boolean needsSave = false;
		short recordId = getSlotRecordId(slotId);
		if (recordId == 0) {
			byte[] buffer = null;

			// Slot 5 (80 bytes) storing 10 bytes adds a zeroed 80-byte record and then writes the
			// data over it. A 100-byte value is added as the record directly.
			if (slotSize(slotId) > data.length) {
				buffer = new byte[slotSize(slotId)];
			} else {
				// The new record already holds the data, no separate write needed.
				needsWrite = false;
				buffer = data;
			}

			recordId = (short) addRecord(store, buffer, lock);
			// addRecord returns 0 or -1 on failure; the value is then dropped and the index is
			// left unchanged.
			if (recordId <= 0) return;
			// putEntry clears the entry's flags, so the present flag is set below.
			putEntry(slotId, recordId, false);
			needsSave = true;
		}

		if (needsWrite) writeRecord(store, recordId, data, lock);

		if (!getSlotFlag(slotId, (byte) 0)) {
			setSlotFlag(slotId, (byte) 0, true);
			needsSave = true;
		}

		// The index is rewritten only when a record was added or the present flag changed; a plain
		// overwrite skips it.
		if (needsSave) saveIndex();
	}

	public static String getString(short slotId) {
		byte[] data = getBytes(slotId);
		// Missing or empty slots read as "", -128 for getByte and Integer.MIN_VALUE for getInt;
		// callers use these as "unset" markers.
		if (data == null || data.length <= 0) return "";

		return StringUtils.decodeString(data);
	}

	public static boolean getBitFlag(short slotId, byte position) {
		byte[] data = getBytes(slotId);
		if (data == null) return false;

		return (data[0] & (1 << position)) > 0;
	}

	public static byte getByte(short slotId) {
		byte[] data = getBytes(slotId);
		if (data == null || data.length <= 0) return -128;

		return data[0];
	}

	public static int getInt(short slotId) {
		byte[] data = getBytes(slotId);
		if (data == null || data.length <= 0) return Integer.MIN_VALUE;

		return StringUtils.readInt(data, 0);
	}

	public static byte[] getBytes(short slotId) {
		short recordId = getSlotRecordId(slotId);
		if (recordId == 0) return null;

		// A removed slot keeps its record but reads as absent until setValue sets the flag again.
		if (!getSlotFlag(slotId, (byte) 0)) return null;

		byte[] data = readRecord(store, recordId, lock);
		if (data != null && isCompressedSlot(slotId)) {
			data = unwrapChecksum(data);
			// Reflects only the latest checksummed read, so verifySlots checks it after every
			// call.
			indexCorrupt = data == null;
		}

		return data;
	}

	public static void removeSlot(short slotId) {
		if (getSlotRecordId(slotId) == 0) return;

		if (!getSlotFlag(slotId, (byte) 0)) {
			return;
		}

		// Only the present flag is cleared; the record stays allocated and is reused by the next
		// setValue for this slot.
		setSlotFlag(slotId, (byte) 0, false);
		saveIndex();
	}

	private static void initialize() {
		// The index is saved before any slot records are added, so the index record takes the
		// first record id. A new store starts with an empty index, not that of a deleted store.
		slots.clear();
		indexId = 0;
		// New stores are written with format version 9.
		formatVersion = 9;
		saveIndex();

		createRecords();
		// Slot 15 records the server version the store was created with.
		setString((short) 15, DalsaTix.serverVersion);
	}

	private static boolean verify() {
		return true;
	}

	/**
	 * Copies a fixed set of fields from the first legacy store found into the new slots. The
	 * finally block then deletes every legacy store on every return path and marks the scan state
	 * so that only the new store is reported.
	 */
	private static void migrateLegacyStore() {
		if (SaveStore.formatRevision != 0) return;

		try {
			String[] stores = RecordStore.listRecordStores();
			for (int i = 0; i < stores.length; i++) {
				if (stores[i].startsWith("dalsatix_db")) {
					RecordStore record = null;
					try {
						record = RecordStore.openRecordStore(stores[i], false);
						if (record == null) return;

						boolean failed = false;

						byte[] buffer = null;

						byte[] decompressed = null;

						String characterName = null;
						String guild = null;
						String worldName = null;
						String dobText = null;
						boolean isSelfRegistered = false;
						boolean isOld = false;
						byte characterAttributes = 0;
						byte legacyPasswordSource = 0;

						buffer = readRecord(record, 6, lock);
						if (buffer != null) {
							formatRevision = StringUtils.readInt(buffer, 0);
							// A stored revision of 0 counts as 6; only 6, 7 and 9 are accepted.
							if (formatRevision == 0) formatRevision = 6;

							if (formatRevision != 6 && formatRevision     != 7 && formatRevision    != 9) {
								failed = true;
							}
						} else {
							failed = true;
						}

						// Each read runs only while nothing has failed. For records 2 and 5 a
						// missing record is not a failure; the name or guild then stays null and
						// setString stores "".
						if (!failed) {
							buffer = readRecord(record, 2, lock);
							if (buffer != null) {
								decompressed = unwrapChecksum(buffer);
								if (decompressed != null) characterName = StringUtils.decodeString(decompressed);
								else failed = true;
							}
						}

						if (!failed) {
							buffer = readRecord(record, 5, lock);
							if (buffer != null) {
								decompressed = unwrapChecksum(buffer);
								if (decompressed != null) guild = StringUtils.decodeString(decompressed);
								else failed = true;
							}
						}

						if (!failed) {
							buffer = readRecord(record, 8, lock);
							if (buffer != null) worldName = StringUtils.decodeString(buffer);
							else failed = true;
						}

						if (!failed) {
							buffer = readRecord(record, 9, lock);
							if (buffer != null) dobText = StringUtils.decodeString(buffer);
							else failed = true;
						}

						if (!failed) {
							buffer = readRecord(record, 13, lock);
							if (buffer != null) isSelfRegistered = StringUtils.readByte(buffer, 0) == 1;
							else failed = true;
						}

						if (!failed) {
							buffer = readRecord(record, 14, lock);
							if (buffer != null) isOld = StringUtils.readByte(buffer, 0) == 1;
							else failed = true;
						}

						if (!failed) {
							buffer = readRecord(record, 37, lock);
							if (buffer != null) characterAttributes = StringUtils.readByte(buffer, 0);
							else failed = true;
						}

						if (!failed) {
							buffer = readRecord(record, 38, lock);
							// Only the low two bits are kept, which leaves bit 7 of slot 10 free
							// for the self-registered flag.
							if (buffer != null) legacyPasswordSource = (byte) (StringUtils.readByte(buffer, 0) & 0x3);
							else failed = true;
						}

						record.closeRecordStore();

						if (!failed) {
							// Legacy records 2, 5, 8, 9, 37 and 38 go to slots 1, 4, 3, 5, 9 and
							// 10. setByte on slot 10 must come before setBitFlag, which ORs bit 7
							// onto the stored byte; the other order would overwrite bit 7.
							setString((short) 1, characterName);
							setString((short) 4, guild);
							setString((short) 3, worldName);
							setString((short) 5, dobText);
							setByte((short) 9, characterAttributes);
							setByte((short) 10, legacyPasswordSource);
							setBitFlag((short) 11, (byte) 0, isOld);
							setBitFlag((short) 10, (byte) 7, isSelfRegistered);
						}

						return;
					} catch (Exception ignored) {
						// Any exception closes the legacy store and abandons the copy; the finally
						// block still deletes it.
						closeRecordStore(record, lock);
						return;
					}
				}
			}
			return;
		} finally {
			String[] stores = RecordStore.listRecordStores();
			for (int i = 0; i < stores.length; i++) {
				if (stores[i].startsWith("dalsatix_db")) {
					deleteRecordStore(stores[i], lock);
				}
			}

			hasEqoDb = true;
			hasDalsatixDb = false;
			scanned = true;

			System.gc();
		}
	}

	/**
	 * One zeroed buffer of the largest slot size serves every slot, and each record is added with
	 * just its slot's length. A slot whose add fails is skipped and gets its record later through
	 * setValue.
	 */
	private static void createRecords() {
		int maxSize = 0;
		for (int i = 0; i < slotIds.length; i++) {
			int slotSize = slotSize(slotIds[i]);
			if (maxSize < slotSize) {
				maxSize = slotSize;
			}
		}

		byte[] zeroed = new byte[maxSize];

		for (int i = 0; i < slotIds.length; i++) {
			try {
				short recordId = (short) store.addRecord(zeroed, 0, slotSize(slotIds[i]));
				putEntry(slotIds[i], recordId, false);
			} catch (Exception ignored) {
			}
		}

		saveIndex();
	}

	// Index layout: tag, format version, index record id, then 6-byte entries until a zero slot id.
	private static void loadIndex(byte[] data) {
		slots.clear();
		if (data == null) return;

		int[] pointer = new int[] { masterTag.length() };
		formatVersion = StringUtils.readShort(data, pointer);
		indexId = StringUtils.readShort(data, pointer);

		// Reads only while a full 6-byte entry remains, that is, while pointer + 5 is inside the
		// data.
		while (pointer[0] + 6 - 1 < data.length) {
			byte[] slotBuffer = new byte[6];
			System.arraycopy(data, pointer[0], slotBuffer, 0, slotBuffer.length);
			Short slotId = new Short(StringUtils.readShort(data, pointer[0]));

			// saveIndex pads the buffer with zeros to at least 100 entries, so the first unused
			// entry ends the list.
			if (slotId.shortValue() == 0) break;

			slots.put(slotId, slotBuffer);
			pointer[0] += slotBuffer.length;
		}
	}

	// Entry layout: slot id (2 bytes), record id (2 bytes), flags (1 byte), reserved (1 byte).
	private static void putEntry(short slotId, short recordId, boolean is16Bit) {
		// Reuses the array already held in slots when there is one. The flag byte is reset, so the
		// slot reads as absent until setSlotFlag marks it.
		byte[] slotBuffer = (byte[]) slots.get(new Short(slotId));
		if (slotBuffer == null) {
			slotBuffer = new byte[6];
		}

		System.arraycopy(StringUtils.shortToBytes(slotId), 0, slotBuffer, 0, 2);
		System.arraycopy(StringUtils.shortToBytes(recordId), 0, slotBuffer, 2, 2);
		System.arraycopy(StringUtils.byteToBytes((byte) 0), 0, slotBuffer, 4, 1);
		System.arraycopy(StringUtils.byteToBytes((byte) 0), 0, slotBuffer, 5, 1);

		slots.put(new Short(slotId), slotBuffer);
	}

	private static void saveIndex() {
		int maxSlots = slots.size();
		// The buffer always has room for at least 100 entries; the zero padding after the real
		// entries ends loadIndex's list.
		if (maxSlots < 100) maxSlots = 100;

		byte[] indexBuffer = new byte[(maxSlots * 6 + (masterTag.length() + 4))];

		int pointer = StringUtils.writeString(masterTag, indexBuffer, 0, false);
		pointer = StringUtils.writeShort(indexBuffer, formatVersion, pointer);
		pointer = StringUtils.writeShort(indexBuffer, indexId, pointer);

		Enumeration slotEnum = slots.keys();
		while (slotEnum.hasMoreElements()) {
			Short slotId = (Short) slotEnum.nextElement();
			byte[] slotBuffer = (byte[]) slots.get(slotId);
			System.arraycopy(slotBuffer, 0, indexBuffer, pointer, slotBuffer.length);
			pointer += slotBuffer.length;
		}

		// On the first save the record is added to learn its id. That id is then patched into the
		// header after the tag and version, and the record is written again.
		if (indexId == 0) {
			indexId = (short) addRecord(store, indexBuffer, lock);
			if (indexId <= 0) { indexId = 0; return; }
			pointer = 2 + masterTag.length();
			StringUtils.writeShort(indexBuffer, indexId, pointer);
		}

		writeRecord(store, indexId, indexBuffer, lock);
	}

	public static short getSlotRecordId(short slotId) {
		byte[] slotBuffer = (byte[]) slots.get(new Short(slotId));
		if (slotBuffer == null) return 0;

		short recordId = StringUtils.readShort(slotBuffer, 2);
		// An entry pointing at the index's own record is dropped and the index is saved, so
		// setValue adds a fresh record instead of overwriting the index.
		if (recordId == indexId) {
			slots.remove(new Short(slotId));
			saveIndex();
			return 0;
		}

		return recordId;
	}

	public static boolean getSlotFlag(short slotId, byte flagPos) {
		byte[] slotBuffer = (byte[]) slots.get(new Short(slotId));

		if (slotBuffer == null) return false;

		return (slotBuffer[4] & (1 << flagPos)) > 0;
	}

	/**
	 * Changes only the in-memory entry; callers must call saveIndex to persist it.
	 */
	public static void setSlotFlag(short slotId, byte flagPos, boolean flag) {
		byte[] slotBuffer = (byte[]) slots.get(new Short(slotId));
		if (slotBuffer == null) return;

		if (flag)
			slotBuffer[4] |= (1 << flagPos);
		else
			slotBuffer[4] &= (255 - (1 << flagPos));
	}

	/**
	 * Walks record ids from 1 upward and returns the first record that carries the master tag.
	 * Deleted ids throw InvalidRecordIDException and are skipped without being counted. The walk
	 * ends with null once every existing record has been seen, the ids pass getNextRecordID, or
	 * another error occurs.
	 */
	private static byte[] findMasterRecord() {
		try {
			int foundCount = 0;
			int pass = 0;
			int max = store.getNextRecordID();
			while (foundCount < store.getNumRecords()) {
				if (pass >= max) return null;

				pass++;
				try {
					byte[] record = store.getRecord(pass);
					if (isMasterRecord(record)) return record;

					foundCount++;
				} catch (InvalidRecordIDException ignored) {
				}
			}
		} catch (Exception e) {
		}

		return null;
	}

	private static boolean isMasterRecord(byte[] data) {
		if (data == null || data.length < masterTag.length()) return false;

		String recordTag = StringUtils.readStringAt(data, 0, masterTag.length(), false);

		if (recordTag == null || !recordTag.equals(masterTag)) return false;

		return true;
	}

	private static boolean verifySlots() {
		indexCorrupt = false;

		// Absent slots return null without setting indexCorrupt, so only a present checksummed
		// slot that fails to unwrap (ids 1, 4 and 100 to 119) fails the check.
		for (short slot = 0; slot < 250; slot++) {
			if (isCompressedSlot(slot)) {
				getBytes(slot);
				if (indexCorrupt) return false;
			}
		}
		return true;
	}

	public static byte[] readRecord(RecordStore store, int recordId, Object lock) {
		if (store == null) return null;

		synchronized (lock) {
			byte[] buffer = null;
			try {
				buffer = new byte[store.getRecordSize(recordId)];
				store.getRecord(recordId, buffer, 0);
				return buffer;
			} catch (Exception e) {
			}

			return null;
		}
	}

	/**
	 * Returns the new positive record id, 0 for a null store or buffer, or -1 when the add fails;
	 * callers treat any value of 0 or below as failure.
	 */
	public static int addRecord(RecordStore store, byte[] buffer, Object lock) {
		if (store == null || buffer == null) {
			return 0;
		}

		synchronized (lock) {
			try {
				return store.addRecord(buffer, 0, buffer.length);
			} catch (RecordStoreFullException e) {
				return -1;
			} catch (Exception e) {
				return -1;
			}
		}
	}

	public static boolean writeRecord(RecordStore store, int recordId, byte[] buffer, Object lock) {
		if (store == null || recordId == 0 || buffer == null) return false;

		synchronized (lock) {
			try {
				// setRecord replaces the record's whole content, so the record's size becomes
				// buffer.length.
				store.setRecord(recordId, buffer, 0, buffer.length);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	public static boolean deleteRecord(RecordStore store, int recordId, Object lock) {
		if (store == null) return false;

		synchronized (lock) {
			try {
				store.deleteRecord(recordId);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Opens the store with the highest numeric suffix after the prefix, deletes every other store
	 * with that prefix, and creates the target if it is missing; only that creation sets flag[0].
	 * For example, eqo_db, eqo_db3 and eqo_db7 give target eqo_db7, and the other two are deleted.
	 * With only eqo_db, maxNum is 0 and nothing is deleted.
	 */
	public static RecordStore openRecordStore(String storePrefix, boolean[] flag, Object lock) {
		if (StringUtils.isEmpty(storePrefix)) {
			return null;
		}

		flag[0] = false;
		synchronized (lock) {
			RecordStore store = null;
			try {
				int maxNum = 0;
				String[] stores = RecordStore.listRecordStores();
				for (int i = 0; stores != null && i < stores.length; i++) {
					if (stores[i].startsWith(storePrefix)) {
						String numStr = stores[i].substring(storePrefix.length(), stores[i].length());
						if (numStr.length() > 0) maxNum = Math.max(maxNum, StringUtils.parseInt(numStr));
					}
				}

				String numberText = maxNum == 0 ? "" : "" + maxNum;
				String target = storePrefix + numberText;
				if (maxNum > 0) {
					for (int i = 0; i < stores.length; i++) {
						if (stores[i].startsWith(storePrefix) && !stores[i].equals(target)) {
							try {
								RecordStore.deleteRecordStore(stores[i]);
							} catch (RecordStoreException e) {
							}
						}
					}
				}

				try {
					store = RecordStore.openRecordStore(target, false);
				} catch (RecordStoreNotFoundException e) {
					store = RecordStore.openRecordStore(target, true);
					if (store == null) return null;

					flag[0] = true;
				}

			} catch (Exception e) {
				return null;
			}

			return store;
		}
	}

	public static void closeRecordStore(RecordStore store, Object lock) {
		if (store == null) return;

		synchronized (lock) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static void deleteRecordStore(String storeName, Object lock) {
		if (StringUtils.isEmpty(storeName)) return;

		synchronized (lock) {
			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception e) {
			}
		}
	}

	// Layout: 4-byte payload length, payload, 4-byte checksum.
	private static byte[] wrapWithChecksum(byte[] data) {
		// A 3-byte payload becomes 4 + 3 + 4 = 11 bytes.
		byte[] lengthBytes = StringUtils.intToBytes(data.length);
		byte[] checksum = computeChecksum(data, 0, data.length);

		byte[] result = new byte[lengthBytes.length + data.length + checksum.length];
		System.arraycopy(lengthBytes, 0, result, 0, lengthBytes.length);
		System.arraycopy(data, 0, result, lengthBytes.length, data.length);
		System.arraycopy(checksum, 0, result, lengthBytes.length + data.length, checksum.length);

		return result;
	}

	private static byte[] unwrapChecksum(byte[] data) {
		int declaredLength = readLength(data);

		// A declared length of 0, as in a freshly zeroed record, returns the raw data without a
		// checksum check; a wrapped empty payload (8 bytes) reads back as empty.
		if (declaredLength == 0) return data.length == 8 ? new byte[0] : data;

		// Lengths below zero or over 64000 are rejected, and so is any record whose total size is
		// not exactly header + payload + checksum.
		if (declaredLength < 0 || declaredLength     > 64000) return null;

		int expectedSize = 4 + declaredLength + 4;
		if (expectedSize != data.length) return null;

		int storedChecksum = readIntAt(data, 4 + declaredLength);

		// The checksum covers only the payload between the length header and the stored checksum.
		byte[] computed = computeChecksum(data, 4, data.length - 8);
		int recomputed = StringUtils.readInt(computed, 0);

		if (storedChecksum != recomputed) return null;

		byte[] payload = new byte[data.length - 8];
		System.arraycopy(data, 4, payload, 0, payload.length);

		return payload;
	}

	private static int readLength(byte[] data) {
		// Returns -1 for null or arrays shorter than 4 bytes, which unwrapChecksum then rejects.
		if (data == null) return -1;

		if (data.length < 4) return -1;

		return StringUtils.readInt(data, 0);
	}

	private static int readIntAt(byte[] data, int offset) {
		if (data == null || data.length < 4) return -1;

		return StringUtils.readInt(data, offset);
	}

	// Sums the first byte and every tenth byte after it within the range.
	private static byte[] computeChecksum(byte[] data, int offset, int length) {
		if (data == null) return null;
		// An empty payload has the checksum 0.
		if (length == 0) return StringUtils.intToBytes(0);

		int sum = data[offset];

		// For offset 4 and length 25 this sums data[4], data[5], data[15] and data[25] as signed
		// bytes.
		for (int i = offset + 1; i < data.length && i < offset + length; i += 10) {
			sum += data[i];
		}

		return StringUtils.intToBytes(sum);
	}
}
