package unnamed;

import java.util.Vector;

public class SavedLoginForm extends MenuList
{
    // recent entries, each an 8-byte timestamp followed by the entry text
    private byte[][]  aentry;
    private Object    etAddress;
    private Object[] acol;
    private String  previousEntry;

    private void selectVisible()
    {
        for(int n = 0; n < 5; n++)
        {
            aentry[n] = SaveStore.getBytes((short)(200 + n));
        }
    }

    private Vector sortedEntries()
    {
        Vector vector = new Vector();
        for(int n = 0; n < 5; n++)
            if(aentry[n] != null)
            {
                Object entry[] = new Object[2];
                long timestamp = StringUtils.readLong(aentry[n], 0);
                String s = StringUtils.bytesToString(aentry[n], 8, aentry[n].length - 8);
                entry[0] = new Long(timestamp);
                entry[1] = s;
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
                if(currentTime < otherTime)
                {
                    long swap = currentTime;
                    currentTime = otherTime;
                    otherTime = swap;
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

    private void storeEntry(String entry)
    {
        if(StringUtils.isEmpty(entry))
            return;
        String normalized = StringUtils.normalize(entry);
        short slot = -1;
        long oldest = 0L;
        short oldestSlot = -1;
        for(short index = 0; index < 5; index++)
            if(aentry[index] == null)
            {
                if(slot == -1)
                    slot = index;
            } else
            {
                if(StringUtils.normalize(StringUtils.bytesToString(aentry[index], 8, aentry[index].length - 8)).equals(normalized))
                {
                    slot = index;
                    break;
                }
                long timestamp = StringUtils.readLong(aentry[index], 0);
                if(oldest == 0L || timestamp < oldest)
                {
                    oldest = timestamp;
                    oldestSlot = index;
                }
            }

        if(slot == -1)
            slot = oldestSlot;
        byte records[] = StringUtils.toBytes(entry);
        aentry[slot] = new byte[records.length + 8];
        StringUtils.writeLong(aentry[slot], System.currentTimeMillis(), 0);
        System.arraycopy(records, 0, aentry[slot], 8, records.length);
        SaveStore.setValue((short)(slot + 200), aentry[slot]);
    }

    public SavedLoginForm(Screen screen)
    {
        super(screen, Messages.getMenuItem(1070));
        aentry = new byte[5][];
        addBindings(1027, -1);
        addPrimaryBinding(1065);
        addPrimaryBinding(1024);
        addPrimaryBinding(1066);
        shortcutKey = 1027;
        setCyclic(true);
        FormBuilder.addStringItem(this, SyncManager.contactsEnabled ? Messages.getMenuItem(4300) : Messages.getMenuItem(1100));
        etAddress = FormBuilder.addTextFieldItemWithoutLabel(this, "", "", 4, 25, true);
        selectVisible();
        Vector vector = sortedEntries();
        if(vector.size() > 0)
            FormBuilder.addStringItem(this, (new StringBuffer()).append(Messages.getMenuItem(3041)).append(":").toString());
        acol = new Object[vector.size()];
        for(int i = 0; i < vector.size(); i++)
        {
            String s = (String)((Object[])vector.elementAt(i))[1];
            acol[i] = FormBuilder.addStringItem(this, s);
            FormBuilder.setItemFlag(acol[i], true);
        }

    }

    public boolean isLocked()
    {
        handleKey(1027);
        return true;
    }

    public boolean handleKey(int keyCode)
    {
        if(parent != null)
        {
            return parent.handleKey(keyCode);
        }
        switch (keyCode)
        {
            case 1024:
                String contact = StringUtils.trim(FormBuilder.getItemText(etAddress));
                if(StringUtils.isEmpty(contact))
                {
                    reportEmptyInput();
                    break;
                }
                Vector contacts = new Vector();
                contacts.addElement(contact);
                SyncManager.sendContactList(contacts, null);
                break;
            case 1027:
                String s = StringUtils.trim(FormBuilder.getItemText(etAddress));
                if(StringUtils.isEmpty(s))
                {
                    reportEmptyInput();
                    break;
                }
                storeEntry(s);
                activateLinkedTarget();
                if(HomeScreen.getInstance() != null)
                {
                    SyncManager.callScreenOn = SyncManager.contactsEnabled;
                    SyncManager.requestContact(null, null, s, (byte)4, SyncManager.contactsEnabled ? (byte)2 : (byte)3, true);
                }
            break;
            case 1066:
                String jabberAddr = StringUtils.trim(FormBuilder.getItemText(etAddress));
                if(StringUtils.isEmpty(jabberAddr))
                {
                    reportEmptyInput();
                    break;
                }
                if(!AlertManager.showLimitReached())
                {
                    PhoneContact account = new PhoneContact();
                    account.setNumbers(jabberAddr, account.getSecondNumber(), account.getThirdNumber());
                    attachToParent(AccountEditForm.create(this, account));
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

    public boolean isReady()
    {
        if(parent != null)
            return super.isReady();
        else
            return handleKey(1027);
    }

    public boolean toggleMenu()
    {
        if(parent != null)
            return super.toggleMenu();
        else
            return handleKey(1027);
    }

    private void reportEmptyInput()
    {
        AlertManager.showToast(Messages.formatMessage(4301, FormBuilder.getItemText(etAddress)));
    }

    public void handleChange(Object oldItem, Object newItem)
    {
        super.handleChange(oldItem, newItem);
        if(newItem == etAddress)
            FormBuilder.setItemText(etAddress, previousEntry);
        else {
            if(oldItem == etAddress)
                previousEntry = FormBuilder.getItemText(etAddress);
            FormBuilder.setItemText(etAddress, FormBuilder.getItemText(newItem));
        }
    }

}
