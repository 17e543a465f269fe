/*
 * Stores accounts and settings list items. Each account lives in a record store chosen by its
 * service type; serializeAccount writes four length-prefixed fields and deserializeAccount reads
 * them back in the same order. The record id is kept on the Account, so saveAccount overwrites the
 * matching record and deleteAccount removes it. List items and a key record live in SaveStore
 * slots instead: saveItem writes items to slots 100 to 119 and loadItem reads them, both under
 * SaveStore.lock. isAvailable opens the stores before use, and shutdown closes them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class AccountStore {
    /**
     * Opens SaveStore first and opens the phone book only if that succeeds; if SaveStore fails,
     * false is returned and the phone book stays closed.
     */
    public static synchronized boolean isAvailable() {
        if (!SaveStore.openStore()) {
            return false;
        } else {
            return openPhoneBook();
        }
    }

    public static synchronized void shutdown() {
        SaveStore.closeStore();
        closePhoneBook();
    }

    public static synchronized void wipe() {
        // Clears SaveStore first, then wipes the phone book, then deletes the per-service
        // stores.
        SaveStore.resetStore();
        PhoneBookStore.deleteAll();
        deleteAllStores();
    }

    private static boolean openPhoneBook() {
        return PhoneBookStore.open();
    }

    private static void closePhoneBook() {
        PhoneBookStore.close();
    }

    /**
     * Rebuilds the accounts of one service from its record store. An unmapped service type or a
     * store that does not exist yet returns with nothing loaded. Any other failure closes the
     * store through SaveStore and stops, and accounts already read stay registered.
     */
    public static void loadAccounts(byte service) {
        String storeName = getStoreName(service);
        if (storeName == null) return;
        RecordStore store = null;
        try {
            try {
                store = RecordStore.openRecordStore(storeName, false);
            } catch (RecordStoreNotFoundException e) {
                return;
            }
            RecordEnumeration enumerator = store.enumerateRecords(null, null, false);
            while (enumerator.hasNextElement()) {
                int recordId = enumerator.nextRecordId();
                byte[] record = store.getRecord(recordId);
                // Account.getOrCreate registers the account, so only the record id has to be
                // attached here. The returned object is otherwise not kept.
                Account account = deserializeAccount(record, service);
                // The record id is kept, so a later save overwrites this record instead
                // of adding a new one.
                account.recordId = recordId;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            SaveStore.closeRecordStore(store, SaveStore.lock);
            return;
        }
    }

    /**
     * The store is opened with create set to true, so the first save for a service creates its
     * store. Returns false for an unmapped service type or any store error.
     */
    public static boolean saveAccount(Account account) {
        String storeName = getStoreName(account.serviceType);
        if (storeName == null) return false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            byte[] data = serializeAccount(account);
            // -1 marks an account not yet stored. addRecord assigns the id that later updates and
            // deletes use.
            if (account.recordId == -1) {
                account.recordId = store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(account.recordId, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception storeError) {
            SaveStore.closeRecordStore(store, SaveStore.lock);
            return false;
        }
        return true;
    }

    /**
     * Removes the account's record and deletes the whole store once it holds no records.
     * loadAccounts treats a missing store as having no accounts, so this stays consistent. The
     * store is closed before deleteRecordStore, because a record store that is still open cannot
     * be deleted.
     */
    public static boolean deleteAccount(Account account) {
        String storeName = getStoreName(account.serviceType);
        if (storeName == null) return false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            store.deleteRecord(account.recordId);
            int count = store.getNumRecords();
            store.closeRecordStore();
            if (count == 0) {
                RecordStore.deleteRecordStore(storeName);
            }
            return true;
        } catch (Exception storeError) {
            SaveStore.closeRecordStore(store, SaveStore.lock);
            return false;
        }
    }

    /**
     * Walks service types 3 to 11 and skips 9 and 10, which leaves exactly the types getStoreName
     * maps to a name. Missing stores and other errors are ignored, so one failure does not stop
     * the remaining deletes.
     */
    public static void deleteAllStores() {
        for (byte serviceType = 3; serviceType <= 11; serviceType++) {
            if (serviceType == 9 || serviceType == 10) continue;
            String storeName = getStoreName(serviceType);
            if (storeName != null) {
                try {
                    RecordStore.deleteRecordStore(storeName);
                } catch (RecordStoreNotFoundException e) {
                    // nothing to delete
                } catch (Exception storeError) {
                    // ignored
                }
            }
        }
    }

    private static byte[] serializeAccount(Account account) {
        byte[] idBytes = StringUtils.encodeString(account.info.name);
        byte[] passwordBytes = StringUtils.encodeString(account.info.password);
        // The type comes from account.info cast to ContactEntry, so info must be of that type or
        // the cast throws ClassCastException.
        byte[] typeBytes = new byte[]{((ContactEntry) account.info).type};
        byte[] activeBytes = booleanToBytes(account.local);
        // Each of the four fields takes a 4-byte length prefix plus its bytes. For example, an id
        // of 5 bytes, password 0, type 1 and active 1 gives 4+5+4+0+4+1+4+1 = 23 bytes.
        int totalLen = 4 + lengthOf(idBytes) + 4 + lengthOf(passwordBytes) + 4 + lengthOf(typeBytes) + 4 + lengthOf(activeBytes);
        byte[] result = new byte[totalLen];
        int[] offset = new int[]{0};
        offset[0] = writeLengthPrefixed(idBytes, result, offset[0]);
        offset[0] = writeLengthPrefixed(passwordBytes, result, offset[0]);
        offset[0] = writeLengthPrefixed(typeBytes, result, offset[0]);
        // The end offset of the last write is not needed, because totalLen sized the array
        // exactly.
        writeLengthPrefixed(activeBytes, result, offset[0]);
        return result;
    }

    /**
     * Reads the fields in the same order serializeAccount writes them: id, password, type, active.
     */
    private static Account deserializeAccount(byte[] data, byte serviceType) {
        int offset = 0;
        String[] wrap = new String[]{""};
        offset = readString(data, offset, wrap);
        String userId = wrap[0];
        offset = readString(data, offset, wrap);
        String password = wrap[0];
        int[] pos = new int[]{0};
        byte[] typeBytes = readBytes(data, offset, pos);
        offset = pos[0];
        byte[] activeBytes = readBytes(data, offset, pos);
        // The type is the first byte of its field. The display name is not stored, so it is passed
        // as an empty string.
        UserInfo info = new UserInfo(userId, "", typeBytes[0], password, (Account) null);
        return Account.getOrCreate(serviceType, info, bytesToBoolean(activeBytes), true);
    }

    private static byte[] booleanToBytes(boolean value) {
        byte[] result = new byte[]{(byte) (value ? 1 : 0)};
        return result;
    }

    /**
     * Only the byte value 1 reads as true; every other value, including the 0 that booleanToBytes
     * writes for false, reads as false.
     */
    private static boolean bytesToBoolean(byte[] data) {
        return data[0] == 1;
    }

    /**
     * Service types 3 to 8 and 11 map to record store names. Any other type yields null, which
     * each caller treats as nothing to do and returns early, or returns false.
     */
    private static String getStoreName(byte serviceType) {
        String storeName = null;
        switch (serviceType) {
            case 3:
                storeName = "eqo_msn";
                break;
            case 4:
                storeName = "eqo_aim";
                break;
            case 5:
                storeName = "eqo_icq";
                break;
            case 6:
                storeName = "eqo_yahoo";
                break;
            case 7:
                storeName = "eqo_jabber";
                break;
            case 8:
                storeName = "eqo_gtalk";
                break;
            case 11:
                storeName = "eqo_qq";
                break;
        }
        return storeName;
    }

    private static short findFreeSlot() {
        // The first free settings slot in 100..119 is one with no record id or with flag 0
        // cleared. If all are used it returns -1, and saveItem then stores nothing.
        for (short i = 100; i < 120; i += 1) {
            if (SaveStore.getSlotRecordId(i) == 0) return i;
            if (!SaveStore.getSlotFlag(i, (byte) 0)) return i;
        }
        return -1;
    }

    /**
     * On its first save an item takes the first free slot in 100 to 119; if none is free it keeps
     * slotId -1 and nothing is stored. Each string passes through StringUtils.nonNull first, so
     * all nine strings are always written and loadItem can read them back in order.
     */
    public static void saveItem(ListItem entry) {
        synchronized (SaveStore.lock) {
            if (entry.slotId == -1) {
                entry.slotId = findFreeSlot();
                if (entry.slotId == -1) return;
            }
            byte[] comment = StringUtils.encodeString(StringUtils.nonNull(entry.comment));
            byte[] name = StringUtils.encodeString(StringUtils.nonNull(entry.name));
            byte[] displayName = StringUtils.encodeString(StringUtils.nonNull(entry.displayName));
            byte[] desc = StringUtils.encodeString(StringUtils.nonNull(entry.description));
            byte[] url = StringUtils.encodeString(StringUtils.nonNull(entry.url));
            byte[] subtitle = StringUtils.encodeString(StringUtils.nonNull(entry.subtitle));
            byte[] iconPath = StringUtils.encodeString(StringUtils.nonNull(entry.iconPath));
            byte[] fileName = StringUtils.encodeString(StringUtils.nonNull(entry.fileName));
            byte[] mimeType = StringUtils.encodeString(StringUtils.nonNull(entry.mimeType));
            // Each of the nine strings gets 2 extra bytes, presumably a length prefix written by
            // StringUtils.writeBytes. The 9 added next covers five single bytes plus the sortOrder field.
            int bufLen = comment.length + 2 + name.length + 2 + displayName.length + 2 + desc.length + 2 + url.length + 2 + subtitle.length + 2 + iconPath.length + 2 + fileName.length + 2 + mimeType.length + 2;
            // Example: nine strings of 3 encoded bytes each give 9 × (3 + 2) = 45 bytes, plus 9
            // makes a 54-byte buffer.
            bufLen += 9;
            byte[] buffer = new byte[bufLen];
            int pos = 0;
            pos = StringUtils.writeBytes(comment, buffer, pos);
            pos = StringUtils.writeBytes(name, buffer, pos);
            pos = StringUtils.writeBytes(displayName, buffer, pos);
            pos = StringUtils.writeBytes(desc, buffer, pos);
            pos = StringUtils.writeBytes(url, buffer, pos);
            pos = StringUtils.writeBytes(subtitle, buffer, pos);
            pos = StringUtils.writeBytes(iconPath, buffer, pos);
            pos = StringUtils.writeBytes(fileName, buffer, pos);
            pos = StringUtils.writeBytes(mimeType, buffer, pos);
            pos = StringUtils.writeByte(buffer, entry.iconType, pos);
            pos = StringUtils.writeByte(buffer, entry.isFolder ? (byte) 1 : (byte) 0, pos);
            pos = StringUtils.writeByte(buffer, entry.readOnly ? (byte) 1 : (byte) 0, pos);
            pos = StringUtils.writeByte(buffer, entry.sortType, pos);
            pos = StringUtils.writeByte(buffer, entry.hidden ? (byte) 1 : (byte) 0, pos);
            StringUtils.writeInt(buffer, entry.sortOrder, pos);
            SaveStore.setValue((short) entry.slotId, buffer);
        }
    }

    /**
     * Returns null when the slot holds no data. The slot number is stored on the entry, so a later
     * saveItem overwrites this slot instead of searching for a free one.
     */
    public static ListItem loadItem(short slot) {
        synchronized (SaveStore.lock) {
            byte[] data = SaveStore.getBytes(slot);
            if (data == null) return null;
            ListItem entry = new ListItem();
            int[] pos = new int[]{0};
            // The field order must match saveItem exactly, since the format has no tags.
            entry.comment = StringUtils.readText(data, pos, true);
            entry.name = StringUtils.readText(data, pos, true);
            entry.displayName = StringUtils.readText(data, pos, true);
            entry.description = StringUtils.readText(data, pos, true);
            entry.url = StringUtils.readText(data, pos, true);
            entry.subtitle = StringUtils.readText(data, pos, true);
            entry.iconPath = StringUtils.readText(data, pos, true);
            entry.fileName = StringUtils.readText(data, pos, true);
            entry.mimeType = StringUtils.readText(data, pos, true);
            entry.iconType = StringUtils.readByte(data, pos);
            entry.isFolder = StringUtils.readByte(data, pos) == 1;
            entry.readOnly = StringUtils.readByte(data, pos) == 1;
            entry.sortType = StringUtils.readByte(data, pos);
            entry.hidden = StringUtils.readByte(data, pos) == 1;
            entry.sortOrder = StringUtils.readInt(data, pos);
            entry.slotId = slot;
            return entry;
        }
    }

    private static int lengthOf(byte[] value) {
        return value == null ? 0 : value.length;
    }

    /**
     * Writes the length from StringUtils.intToBytes, then the bytes. Null and empty values both
     * become a bare zero length and read back the same way. Returns the offset just past the
     * field, where the next field begins. The readers in this class skip 4 bytes for the prefix.
     */
    public static int writeLengthPrefixed(byte[] value, byte[] buffer, int position) {
        int len = (value != null && value.length > 0) ? value.length : 0;
        byte[] lenBytes = StringUtils.intToBytes(len);
        System.arraycopy(lenBytes, 0, buffer, position, lenBytes.length);
        position += lenBytes.length;
        if (value != null && value.length > 0) {
            System.arraycopy(value, 0, buffer, position, value.length);
            position += value.length;
        }
        return position;
    }

    /**
     * Reads a 4-byte length and then that many bytes, decoded into result[0]. A zero length or a
     * decode failure leaves the empty string. The returned offset points past the field even when
     * decoding fails, so the next field still lines up. Example: a length of 5 at offset 0 returns
     * 9.
     */
    private static int readString(byte[] data, int position, String[] result) {
        result[0] = "";
        int len = StringUtils.readInt(data, position);
        if (len == 0) return position + 4;
        byte[] content = new byte[len];
        System.arraycopy(data, position + 4, content, 0, len);
        try {
            result[0] = StringUtils.decodeString(content);
        } catch (Exception decodeError) {
            // leave empty
        }
        return position + 4 + len;
    }

    /**
     * Returns the raw field bytes and reports the next offset through nextPos[0]. Example: a
     * length of 1 at offset 10 yields one byte and sets nextPos[0] to 15.
     */
    public static byte[] readBytes(byte[] data, int position, int[] nextPos) {
        int len = StringUtils.readInt(data, position);
        byte[] result = new byte[len];
        System.arraycopy(data, position + 4, result, 0, result.length);
        nextPos[0] = position + 4 + len;
        return result;
    }

    /**
     * Reads SaveStore slot 1. Data shorter than 32 bytes, or whose first two bytes are both zero,
     * is treated as absent and returns null.
     */
    public static byte[] loadKeyRecord() {
        byte[] data = SaveStore.getBytes((short) 1);
        if (data == null || data.length < 32) return null;
        if (data[0] == 0 && data[1] == 0) return null;
        return data;
    }

    /**
     * Collects items from slots 100 to 119 that have a record id and flag 0 set, which is the same
     * test findFreeSlot uses for a taken slot. Kind 0 returns every item, 1 only read-only items,
     * 2 only writable ones, and any other kind an empty Vector. loadItem takes SaveStore.lock
     * again, which Java allows because the thread already holds it.
     */
    public static Vector loadItemsByKind(int kind) {
        synchronized (SaveStore.lock) {
            Vector results = new Vector();
            for (short i = 100; i < 120; i += 1) {
                if (SaveStore.getSlotRecordId(i) == 0) continue;
                if (!SaveStore.getSlotFlag(i, (byte) 0)) continue;
                ListItem entry = loadItem(i);
                if (entry == null) continue;
                if (kind == 0 || (kind == 1 && entry.readOnly) || (kind == 2 && !entry.readOnly)) {
                    results.addElement(entry);
                }
            }
            return results;
        }
    }
}
