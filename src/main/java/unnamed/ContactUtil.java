/*
 * Bridges the platform PIM contact list and the app's PhoneContact records. openContactList,
 * listContacts and closeContactList pass the list around as a plain Object and turn any failure
 * into null or a silent no-op, so callers need no PIM types. readContact converts one PIM item
 * into a PhoneContact, picking a mobile number by fallback and rejecting items with no number at
 * all. readAllContacts and isContactListed index the synced contacts held by SyncManager by their
 * data key for membership checks.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

public class ContactUtil {
    /**
     * Any Throwable yields null, so callers must check the result before use.
     */
    public static Object openContactList() {
        try {
            return (ContactList) PIM.getInstance().openPIMList(1, 1);
        } catch (Throwable thr) {
            return null;
        }
    }

    public static Enumeration listContacts(Object source) {
        try {
            // Null for anything that is not a ContactList, or when items() fails.
            return source instanceof ContactList ? ((ContactList) source).items() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static void closeContactList(Object source) {
        if (source instanceof ContactList) {
            try {
                ((ContactList) source).close();
            } catch (Throwable t) {
                // closing is best effort
            }
        }
    }

    /**
     * Copies the synced contacts into a new table keyed by data key while holding the shared map's
     * lock. Contacts with an empty key are skipped, and for a duplicate key the contact enumerated
     * last wins.
     */
    public static Hashtable readAllContacts() {
        Hashtable table = new Hashtable();
        synchronized (SyncManager.contactsById) {
            Enumeration enumeration = SyncManager.contactsById.elements();
            while (enumeration.hasMoreElements()) {
                PhoneContact contact = (PhoneContact) enumeration.nextElement();
                if (StringUtils.isEmpty(contact.getData().getKey())) continue;
                table.put(contact.getData().getKey(), contact);
            }
        }
        return table;
    }

    /**
     * False for a null contact or an empty key, so an unkeyed contact never counts as listed.
     */
    public static boolean isContactListed(PhoneContact contact, Hashtable table) {
        return contact != null && !StringUtils.isEmpty(contact.getData().getKey()) && table.get(contact.getData().getKey()) != null;
    }

    public static PhoneContact readContact(Object item, Object source) {
        // Returns null for non-PIM arguments, or for a contact with no mobile, home or work
        // number.
        if (item instanceof Contact && source instanceof ContactList) {
            Contact contact = (Contact) item;
            ContactList list = (ContactList) source;
            // telephone field (115): mobile, home and work numbers
            String mobile = StringUtils.nonNull(StringUtils.clean(getStringField(contact, list, 115, 16)));
            String home = StringUtils.nonNull(StringUtils.clean(getStringField(contact, list, 115, 8)));
            String work = StringUtils.nonNull(StringUtils.clean(getStringField(contact, list, 115, 512)));
            // With no mobile number, falls back to the sms-tagged number, then the preferred one,
            // and, only on legacy devices, the first telephone value.
            if (StringUtils.isEmpty(mobile)) {
                String preferred = StringUtils.nonNull(StringUtils.clean(getStringField(contact, list, 115, 128)));
                String sms = StringUtils.nonNull(StringUtils.clean(getStringField(contact, list, 115, 256)));
                String first = StringUtils.nonNull(StringUtils.clean(getStringField(contact, list, 115, 0)));
                if (sms.length() != 0) {
                    mobile = sms;
                } else if (preferred.length() != 0) {
                    mobile = preferred;
                } else if (DeviceProfile.isLegacy()) {
                    mobile = first;
                }
            }
            // Each number has already been cleaned and made non-null, so empty here means no
            // usable value.
            if (StringUtils.isEmpty(mobile) && StringUtils.isEmpty(work) && StringUtils.isEmpty(home)) {
                return null;
            }
            String given = null;
            String family = null;
            // Index 1 of the name array is taken as the given name and index 0 as the family name;
            // blank entries were already set to null by getStringArrayField.
            String[] name = getStringArrayField(contact, list, 106);
            if (name != null) {
                if (name[1] != null) {
                    given = name[1];
                }
                if (name[0] != null) {
                    family = name[0];
                }
            }
            // The display name falls back to field 109 when field 105 is empty or absent.
            String displayName = getStringField(contact, list, 105, 0);
            if (StringUtils.isEmpty(displayName)) {
                displayName = StringUtils.nonNull(getStringField(contact, list, 109, 0));
            }
            PhoneContact phoneContact = new PhoneContact();
            phoneContact.setNames(StringUtils.nonNull(given), StringUtils.nonNull(family));
            phoneContact.setDisplayName(StringUtils.nonNull(displayName));
            phoneContact.setNumbers(mobile, home, work);
            phoneContact.setType((byte) 0);
            phoneContact.setLevel(0);
            return phoneContact;
        }
        return null;
    }

    public static void resetState() {
    }

    /**
     * Returns "" when the field is unsupported or no value carries the attribute, and null for
     * attribute 0 when there is no value or only whitespace. Attribute 0 means the first value;
     * any other attribute picks the first value whose attribute bits overlap it.
     */
    private static String getStringField(PIMItem item, ContactList list, int field, int attribute) {
        boolean supported = list.isSupportedField(field);
        if (!supported)
            return "";
        if (attribute == 0) {
            if (item.countValues(field) == 0)
                return null;

            String str = item.getString(field, 0);
            if (str == null || str.trim().length() == 0)
                return null;

            return str;
        }

        // An unsupported attribute falls straight through to "".
        if (list.isSupportedAttribute(field, attribute)) {
            int count = item.countValues(field);
            for (int index = 0; index < count; index++) {
                if ((item.getAttributes(field, index) & attribute) != 0)
                    return item.getString(field, index);
            }
        }

        return "";
    }

    /**
     * Returns null for an unsupported or valueless field; otherwise returns a same-length copy of
     * the first value, with null or blank entries set to null.
     */
    private static String[] getStringArrayField(PIMItem item, ContactList list, int field) {
        boolean supported = list.isSupportedField(field);
        if (!supported)
            return null;

        if (item.countValues(field) == 0)
            return null;

        String[] result = null;
        String[] values = item.getStringArray(field, 0);
        result = new String[values.length];
        for (int index = 0; index < values.length; index++) {
            if (values[index] == null || values[index].trim().length() == 0)
                result[index] = null;
            else
                result[index] = values[index];
        }

        return result;
    }

    public static void flushContacts() {
    }

    public static void onContactRemoved(PhoneContact contact) {
    }

    public static void onContactAdded(PhoneContact contact) {
    }
}
