package unnamed;

/**
 * Wraps a PhoneContactData; setters notify SyncManager listeners before and after a change that alters
 * the resolved name or the member state.
 */
public class PhoneContact implements Titled, Sortable {
    private PhoneContactData data;
    public String name;
    public boolean online;
    public boolean attached;
    private boolean nameChanged;
    private boolean memberChanged;
    private String placeholder;

    public PhoneContact() {
        this((PhoneContactData)null);
    }

    public PhoneContact(PhoneContactData data) {
        // A null entry is replaced by a fresh one, so data is never null.
        if(data == null) data = new PhoneContactData();
        this.data = data;
        // The public name mirrors data.name; setName keeps the two in step.
        this.name = data.name;
        // Replaces any existing positions array with a new single-element one.
        data.positions = new int[1];
    }

    public void setName(String name) {
        this.data.name = name;
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        // trim turns null into "", so the equals below always has a non-null argument.
        displayName = StringUtils.trim(displayName);
        // An unchanged display name skips all work and notifications.
        if(!this.data.displayName.equals(displayName)) {
            // The new display name is fed in with the stored fields to work out which display name would
            // result, so nameChanged marks whether the visible name changes.
            String newName = firstNonEmpty(displayName.toLowerCase(), this.data.firstName.toLowerCase(), this.data.lastName.toLowerCase(), this.data.phoneNumber, this.data.secondNumber, this.data.thirdNumber, this.name);
            String oldName = null;
            if(this.attached) oldName = this.getResolvedName();
            // oldName is set only when attached, and the left side is checked first, so toLowerCase is
            // never called on a null oldName.
            this.nameChanged = this.attached && !newName.equals(oldName.toLowerCase());
            this.notifyBeforeChange();
            this.data.displayName = displayName;
            this.notifyAfterChange();
        }
    }

    public void setNames(String firstName, String lastName) {
        firstName = StringUtils.trim(firstName);
        lastName = StringUtils.trim(lastName);
        if(!this.data.firstName.equals(firstName) || !this.data.lastName.equals(lastName)) {
            // Same check as setDisplayName, with the new first and last names in place of the
            // stored ones.
            String newName = firstNonEmpty(this.data.displayName.toLowerCase(), firstName.toLowerCase(), lastName.toLowerCase(), this.data.phoneNumber, this.data.secondNumber, this.data.thirdNumber, this.name);
            String oldName = null;
            if(this.attached) oldName = this.getResolvedName();
            this.nameChanged = this.attached && !newName.equals(oldName.toLowerCase());
            this.notifyBeforeChange();
            this.data.firstName = firstName;
            this.data.lastName = lastName;
            this.notifyAfterChange();
        }
    }

    public void setNumbers(String phoneNumber, String secondNumber, String thirdNumber) {
        phoneNumber = StringUtils.trim(phoneNumber);
        secondNumber = StringUtils.trim(secondNumber);
        thirdNumber = StringUtils.trim(thirdNumber);
        if(!this.data.phoneNumber.equals(phoneNumber) || !this.data.secondNumber.equals(secondNumber) || !this.data.thirdNumber.equals(thirdNumber)) {
            // The numbers affect the name only when first and last name are both empty, so only
            // then can nameChanged be set.
            boolean flag = this.attached && StringUtils.isEmpty(this.data.firstName) && StringUtils.isEmpty(this.data.lastName);
            // flag already implies attached, so getResolvedName is read only while attached.
            if(flag) {
                String newName = firstNonEmpty(this.data.displayName.toLowerCase(), this.data.firstName.toLowerCase(), this.data.lastName.toLowerCase(), phoneNumber, secondNumber, thirdNumber, this.name);
                this.nameChanged = !newName.equals(this.getResolvedName().toLowerCase());
            }

            // When flag is false, nameChanged is still false from the last reset, so a number
            // change alone notifies no listener.
            this.notifyBeforeChange();
            this.data.phoneNumber = phoneNumber;
            this.data.secondNumber = secondNumber;
            this.data.thirdNumber = thirdNumber;
            this.notifyAfterChange();
        }
    }

    public void setMember(boolean member) {
        // Remembers whether the member state really changes; when attached and unchanged, nothing is
        // written.
        this.memberChanged = this.data.member != member;
        // When not attached the value is still written; the notify methods then do nothing because
        // they require attached.
        if(this.attached && !this.memberChanged) return;
        this.notifyBeforeChange();
        this.data.member = member;
        this.notifyAfterChange();
    }

    public void setType(byte type) {
        // Kind, level and record id changes send no notifications.
        this.data.kind = type;
    }

    public void setLevel(int level) {
        this.data.level = level;
    }

    public void setRecordId(int recordId) {
        this.data.recordId = recordId;
    }

    public String getDisplayName() {
        return this.data.displayName;
    }

    public String getFirstName() {
        return this.data.firstName;
    }

    public String getLastName() {
        return this.data.lastName;
    }

    public String getResolvedName() {
        // Both branches return the same key.
        return this.data.getKey() != null? this.data.getKey() : this.data.getKey();
    }

    public String getPhoneNumber() {
        return this.data.phoneNumber;
    }

    public String getSecondNumber() {
        return this.data.secondNumber;
    }

    public String getThirdNumber() {
        return this.data.thirdNumber;
    }

    public boolean isMember() {
        return this.data.member;
    }

    public byte getType() {
        return this.data.kind;
    }

    public int getLevel() {
        return this.data.level;
    }

    public int getRecordId() {
        return this.data.recordId;
    }

    public PhoneContactData getData() {
        return this.data;
    }

    public String getTitle() {
        return this.getResolvedName();
    }

    public String getSubtitle() {
        return null;
    }

    public int getIconId() {
        // A non-member gives icon 6; a member gives 10 when online, otherwise 1.
        if(!this.data.member) return 6;
        else {
            // online is consulted only for members.
            return online?10:1;
        }
    }

    public int getCachedSize() {
        return this.data.cachedSize;
    }

    public void setCachedSize(int size) {
        this.data.cachedSize = size;
    }

    public boolean equals(Object obj) {
        // After unwrapping, two contacts are equal when their data is, that is when their names
        // match.
        obj = TreeNode.unwrapValue(obj);
        if(obj instanceof PhoneContact) obj = ((PhoneContact)obj).data;
        return this.data.equals(obj);
    }

    public String toString() {
        return this.data.toString();
    }

    public int[] getPositions() {
        return this.data.positions;
    }

    public int compareTo(Object obj) {
        obj = TreeNode.unwrapValue(obj);
        // Dial-number entries always sort before contacts.
        return this == obj ? 0 : (obj instanceof DialNumberEntry ? 1 : (obj instanceof PhoneContact ? this.data.compareTo(((PhoneContact)obj).data) : this.data.compareTo(obj)));
    }

    private void notifyBeforeChange() {
        // Listeners get false before the change and true after it, both with this contact as the
        // first argument.
        if(this.attached && (this.nameChanged || this.memberChanged)) {
            // attached is checked on every pass because a listener may detach this contact during
            // the loop.
            for(int i = 0; this.attached && SyncManager.listeners != null && i < SyncManager.listeners.size(); ++i) {
                ((Callback)SyncManager.listeners.elementAt(i)).invoke(new Object[]{this, new Boolean(false)});
            }
        }

    }

    private void notifyAfterChange() {
        if(this.attached && (this.nameChanged || this.memberChanged)) {
            // A name change resets the cached size to 0.
            if(this.nameChanged) this.data.cachedSize = 0;
            for(int i = 0; this.attached && SyncManager.listeners != null && i < SyncManager.listeners.size(); ++i) {
                ((Callback)SyncManager.listeners.elementAt(i)).invoke(new Object[]{this, new Boolean(true)});
            }
        }

        // Both flags are cleared after every change, so each change is judged on its own.
        this.nameChanged = false;
        this.memberChanged = false;
    }

    /**
     * Priority is displayName, then firstName joined with lastName, then phoneNumber, secondNumber, thirdNumber and
     * fallback, and finally "?", so the result is never empty.
     */
    public static String firstNonEmpty(String displayName, String firstName, String lastName, String phoneNumber, String secondNumber, String thirdNumber, String fallback) {
        if(!StringUtils.isEmpty(displayName)) return displayName;
        else {
            // concat joins with a space: "ann" and "lee" give "ann lee", and only "lee" gives
            // "lee".
            String s = StringUtils.concat(firstName, lastName);
            if(StringUtils.isEmpty(s)) {
                if(!StringUtils.isEmpty(phoneNumber)) s = phoneNumber;
                else if(!StringUtils.isEmpty(secondNumber)) s = secondNumber;
                else if(!StringUtils.isEmpty(thirdNumber)) s = thirdNumber;
                else if(!StringUtils.isEmpty(fallback)) s = fallback;
                else s = "?";
            }

            return s;
        }
    }

    public static String nameOrNull(PhoneContact contact) {
        String s = null;
        // An empty name gives null, never "".
        if(!StringUtils.isEmpty(contact.name)) s = contact.name;
        return s;
    }
}
