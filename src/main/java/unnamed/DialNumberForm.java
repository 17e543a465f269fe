/*
 * A menu form where the user types a phone number and then dials it, sends it as an invite, or
 * opens a new contact with it. Dialed numbers are kept in five saved slots under keys 200 to 204.
 * The constructor loads them with loadEntries, orders them newest first with sortedEntries, and
 * lists them below the input field as highlighted items. Dialing writes the number back through
 * storeEntry. handleChange copies a focused recent item into the field and restores the typed text
 * when focus returns to the field. While a parent screen is set, handleKey passes every key to
 * that parent.
 */
package unnamed;

import java.util.Vector;

public class DialNumberForm extends MenuList
{
    // recent entries, each an 8-byte timestamp followed by the entry text
    private byte[][]  recentEntries;
    /**
     * The editable number field; every action in handleKey reads its trimmed text.
     */
    private Object    numberField;
    /**
     * One list item per stored entry, in the newest-first order from sortedEntries.
     */
    private Object[] recentItems;
    /**
     * Text the user typed, saved when focus leaves the number field so it can be put back later;
     * it is null until focus first leaves the field.
     */
    private String  typedNumber;

    /**
     * Reads all five slots from SaveStore keys 200 to 204. A slot that comes back null is skipped
     * by sortedEntries and treated as free by storeEntry.
     */
    private void loadEntries()
    {
        for(int n = 0; n < 5; n++)
        {
            recentEntries[n] = SaveStore.getBytes((short)(200 + n));
        }
    }

    /**
     * Turns each non-null slot into a {Long timestamp, String text} pair, reading the first 8
     * bytes as the time and the rest as text. It then sorts the pairs by timestamp, largest first,
     * with a swap-based selection sort.
     */
    private Vector sortedEntries()
    {
        Vector vector = new Vector();
        for(int n = 0; n < 5; n++)
            if(recentEntries[n] != null)
            {
                Object entry[] = new Object[2];
                long timestamp = StringUtils.readLong(recentEntries[n], 0);
                String text = StringUtils.bytesToString(recentEntries[n], 8, recentEntries[n].length - 8);
                entry[0] = new Long(timestamp);
                entry[1] = text;
                vector.addElement(entry);
            }

        // newest first
        for(int j = 0; j < vector.size() - 1; j++)
        {
            Object current[] = (Object[])vector.elementAt(j);
            long currentTime = ((Long)current[0]).longValue();
            for(int k = j + 1; k < vector.size(); k++)
            {
                Object other[] = (Object[])vector.elementAt(k);
                long otherTime = ((Long)other[0]).longValue();
                // When a later entry is newer, the two entries trade places, and currentTime takes
                // the newer time so the rest of the pass compares against the new occupant of j.
                // Example with times 10, 30, 20: j=0 swaps with 30 to give 30, 10, 20; j=1 swaps
                // 10 with 20 to give 30, 20, 10.
                if(currentTime < otherTime)
                {
                    long swap = currentTime;
                    currentTime = otherTime;
                    otherTime = swap;
                    // Each removal is followed by an insert at the same index, so the size and
                    // index k stay fixed while positions j and k exchange elements.
                    vector.removeElementAt(j);
                    vector.insertElementAt(other, j);
                    vector.removeElementAt(k);
                    vector.insertElementAt(current, k);
                    current = (Object[])vector.elementAt(j);
                    other = (Object[])vector.elementAt(k);
                }
            }

        }

        return vector;
    }

    /**
     * Picks a slot in this order: a slot whose stored text normalizes equal to the new entry (its
     * timestamp is refreshed), else the first empty slot, else the slot with the oldest timestamp.
     * Empty input writes nothing.
     */
    private void storeEntry(String entry)
    {
        if(StringUtils.isEmpty(entry))
            return;
        String normalized = StringUtils.normalize(entry);
        short slot = -1;
        long oldest = 0L;
        short oldestSlot = -1;
        for(short index = 0; index < 5; index++)
            if(recentEntries[index] == null)
            {
                if(slot == -1)
                    slot = index;
            } else
            {
                // Both sides are normalized before comparing, so two spellings that normalize
                // alike share one slot. The stored text is the un-normalized entry.
                if(StringUtils.normalize(StringUtils.bytesToString(recentEntries[index], 8, recentEntries[index].length - 8)).equals(normalized))
                {
                    slot = index;
                    break;
                }
                long timestamp = StringUtils.readLong(recentEntries[index], 0);
                if(oldest == 0L || timestamp < oldest)
                {
                    oldest = timestamp;
                    oldestSlot = index;
                }
            }

        // No match and no free slot, so the oldest entry is replaced. For example, times 5, 3, 9,
        // 7, 4 choose slot 1.
        if(slot == -1)
            slot = oldestSlot;
        // The record is the current time as 8 bytes followed by the encoded text, saved under the
        // same key that loadEntries reads.
        byte records[] = StringUtils.encodeString(entry);
        recentEntries[slot] = new byte[records.length + 8];
        StringUtils.writeLong(recentEntries[slot], System.currentTimeMillis(), 0);
        System.arraycopy(records, 0, recentEntries[slot], 8, records.length);
        SaveStore.setValue((short)(slot + 200), recentEntries[slot]);
    }

    public DialNumberForm(Screen parent)
    {
        super(parent, Messages.getMenuItem(1070));
        recentEntries = new byte[5][];
        // Registers the same codes that handleKey switches on.
        addBindings(1027, -1);
        addPrimaryBinding(1065);
        addPrimaryBinding(1024);
        addPrimaryBinding(1066);
        shortcutKey = 1027;
        setCyclic(true);
        // Item order is a heading, the number field, a "recent" heading only when entries exist,
        // and then one item per entry.
        FormBuilder.addStringItem(this, SyncManager.contactsEnabled ? Messages.getMenuItem(4300) : Messages.getMenuItem(1100));
        numberField = FormBuilder.addTextFieldItemWithoutHint(this, "", "", 4, 25, true);
        loadEntries();
        Vector vector = sortedEntries();
        if(vector.size() > 0)
            FormBuilder.addStringItem(this, (new StringBuffer()).append(Messages.getMenuItem(3041)).append(":").toString());
        recentItems = new Object[vector.size()];
        for(int i = 0; i < vector.size(); i++)
        {
            String number = (String)((Object[])vector.elementAt(i))[1];
            recentItems[i] = FormBuilder.addStringItem(this, number);
            FormBuilder.setItemHighlighted(recentItems[i], true);
        }

    }

    /**
     * Runs the dial path (code 1027) and then reports true.
     */
    public boolean isLocked()
    {
        handleKey(1027);
        return true;
    }

    /**
     * Each action first trims the field text. If it is empty, a toast is shown and the key is
     * still consumed. 1024 sends the number as a one-element contact list. 1027 saves it to the
     * recent slots and requests a call only when a HomeScreen instance exists. 1066 opens a
     * contact form prefilled with the number unless the limit alert appears. 1065 only activates
     * the linked target.
     */
    public boolean handleKey(int keyCode)
    {
        if(parent != null)
        {
            return parent.handleKey(keyCode);
        }
        switch (keyCode)
        {
            case 1024:
                String inviteNumber = StringUtils.trim(FormBuilder.getItemText(numberField));
                if(StringUtils.isEmpty(inviteNumber))
                {
                    reportEmptyInput();
                    break;
                }
                Vector contacts = new Vector();
                contacts.addElement(inviteNumber);
                SyncManager.sendContactList(contacts, null);
                break;
            case 1027:
                String number = StringUtils.trim(FormBuilder.getItemText(numberField));
                if(StringUtils.isEmpty(number))
                {
                    reportEmptyInput();
                    break;
                }
                storeEntry(number);
                activateLinkedTarget();
                if(HomeScreen.getInstance() != null)
                {
                    // The same contactsEnabled flag sets callScreenOn and chooses between the two
                    // mode bytes passed to requestContact.
                    SyncManager.callScreenOn = SyncManager.contactsEnabled;
                    SyncManager.requestContact(null, null, number, (byte)4, SyncManager.contactsEnabled ? (byte)2 : (byte)3, true);
                }
            break;
            case 1066:
                String contactNumber = StringUtils.trim(FormBuilder.getItemText(numberField));
                if(StringUtils.isEmpty(contactNumber))
                {
                    reportEmptyInput();
                    break;
                }
                if(!AlertManager.showLimitReached())
                {
                    PhoneContact contact = new PhoneContact();
                    // Only the first number is replaced; the new contact's second and third
                    // numbers are passed back unchanged.
                    contact.setNumbers(contactNumber, contact.getSecondNumber(), contact.getThirdNumber());
                    attachToParent(ContactEditForm.create(this, contact));
                }
                break;
            case 1065:
                activateLinkedTarget();
                break;
            default:
                return super.handleKey(keyCode);
        }
        return true;
    }

    /**
     * Without a parent, confirm and fire both dial whatever the field holds.
     */
    public boolean handleConfirm()
    {
        if(parent != null)
            return super.handleConfirm();
        else
            return handleKey(1027);
    }

    public boolean handleFire()
    {
        if(parent != null)
            return super.handleFire();
        else
            return handleKey(1027);
    }

    /**
     * The toast text is message 4301 formatted with the field's current text.
     */
    private void reportEmptyInput()
    {
        AlertManager.showToast(Messages.formatMessage(4301, FormBuilder.getItemText(numberField)));
    }

    /**
     * Example: the user types "123" and then moves to the recent item "555". typedNumber becomes
     * "123" and the field shows "555", so dialing now uses "555". Moving back to the field
     * restores "123". Moving between two recent items leaves typedNumber alone.
     */
    public void handleChange(Object oldItem, Object newItem)
    {
        super.handleChange(oldItem, newItem);
        if(newItem == numberField)
            FormBuilder.setItemText(numberField, typedNumber);
        else {
            if(oldItem == numberField)
                typedNumber = FormBuilder.getItemText(numberField);
            FormBuilder.setItemText(numberField, FormBuilder.getItemText(newItem));
        }
    }

}
