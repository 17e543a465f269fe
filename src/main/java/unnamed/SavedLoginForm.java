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
        super(screen, Messages.getText(1070));
        aentry = new byte[5][];
        setLeftCommand(1027);
        addCommand(1065);
        addCommand(1024);
        addCommand(1066);
        defaultCommand = 1027;
        setCyclic(true);
        FieldUtil.addLabel(this, SyncManager.contactsEnabled ? Messages.getLabel(4300) : Messages.getText(1100));
        etAddress = FieldUtil.addField(this, "", "", 4, 25, true);
        selectVisible();
        Vector vector = sortedEntries();
        if(vector.size() > 0)
            FieldUtil.addLabel(this, (new StringBuffer()).append(Messages.getLabel(3041)).append(":").toString());
        acol = new Object[vector.size()];
        for(int i = 0; i < vector.size(); i++)
        {
            String s = (String)((Object[])vector.elementAt(i))[1];
            acol[i] = FieldUtil.addLabel(this, s);
            FieldUtil.setEnabled(acol[i], true);
        }

    }

    public boolean isLocked()
    {
        acceptKey(1027);
        return true;
    }

    public boolean acceptKey(int keyCode)
    {
        if(parent != null)
        {
            return parent.acceptKey(keyCode);
        }
        switch (keyCode)
        {
            case 1024:
                String contact = StringUtils.trim(FieldUtil.getText(etAddress));
                if(StringUtils.isEmpty(contact))
                {
                    reportEmptyInput();
                    break;
                }
                Vector contacts = new Vector();
                contacts.addElement(contact);
                SyncManager.addContacts(contacts, null);
                break;
            case 1027:
                String s = StringUtils.trim(FieldUtil.getText(etAddress));
                if(StringUtils.isEmpty(s))
                {
                    reportEmptyInput();
                    break;
                }
                storeEntry(s);
                refreshEntries();
                if(HomeScreen.getInstance() != null)
                {
                    SyncManager.callScreenOn = SyncManager.contactsEnabled;
                    SyncManager.requestContact(null, null, s, (byte)4, SyncManager.contactsEnabled ? (byte)2 : (byte)3, true);
                }
            break;
            case 1066:
                String jabberAddr = StringUtils.trim(FieldUtil.getText(etAddress));
                if(jabberAddr == null)
                {
                    reportEmptyInput();
                    break;
                }
                if(!AlertManager.showLimitReached())
                {
                    Contact2 account = new Contact2();
                    account.setDetails(jabberAddr, account.getRealm(), account.getNote());
                    pushScreen(AccountEditForm.create(this, account));
                }
                break;
            case 1065:
                refreshEntries();
                break;
            default:
                return super.acceptKey(keyCode);
        }
        return true;
    }

    public boolean handleSecondary()
    {
        if(parent != null)
            return super.handleSecondary();
        else
            return acceptKey(1027);
    }

    public boolean tryBack()
    {
        if(parent != null)
            return super.tryBack();
        else
            return acceptKey(1027);
    }

    private void reportEmptyInput()
    {
        AlertManager.showToast(Messages.format(4301, FieldUtil.getText(etAddress)));
    }

    public void handleChange(Object oldItem, Object newItem)
    {
        super.handleChange(oldItem, newItem);
        if(newItem == etAddress)
            FieldUtil.setText(etAddress, previousEntry);
        else {
            if(oldItem == etAddress)
                previousEntry = FieldUtil.getText(etAddress);
            FieldUtil.setText(etAddress, FieldUtil.getText(newItem));
        }
    }

}
