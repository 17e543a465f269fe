package unnamed;

/**
 * Wraps a PhoneContactData; setters notify SyncManager listeners before and after a change that alters
 * the resolved name or the flag state.
 */
public class PhoneContact implements Titled, Sortable {
    private PhoneContactData data;
    public String name;
    public boolean flagged;
    public boolean attached;
    private boolean dirty;
    private boolean modified;
    private String placeholder;

    public PhoneContact() {
        this((PhoneContactData)null);
    }

    public PhoneContact(PhoneContactData data) {
        // A null entry is replaced by a fresh one, so data is never null.
        if(data == null) data = new PhoneContactData();
        this.data = data;
        this.name = data.name;
        // Replaces any existing bounds array with a new single-element one.
        data.bounds = new int[1];
    }

    public void setName(String s) {
        this.data.name = s;
        this.name = s;
    }

    public void setTitle(String s) {
        s = StringUtils.trim(s);
        // Unchanged titles skip all work and notifications.
        if(!this.data.author.equals(s)) {
            // The new title is fed in with the stored fields to work out which display name would
            // result, so dirty marks whether the visible name changes.
            String s1 = firstNonEmpty(s.toLowerCase(), this.data.category.toLowerCase(), this.data.series.toLowerCase(), this.data.subtitle, this.data.publisher, this.data.edition, this.name);
            String s2 = null;
            if(this.attached) s2 = this.getResolvedName();
            // s2 is set only when attached, and the left side is checked first, so toLowerCase is
            // never called on a null s2.
            this.dirty = this.attached && !s1.equals(s2.toLowerCase());
            this.notifyBeforeChange();
            this.data.author = s;
            this.notifyAfterChange();
        }
    }

    public void setNames(String s, String s1) {
        s = StringUtils.trim(s);
        s1 = StringUtils.trim(s1);
        if(!this.data.category.equals(s) || !this.data.series.equals(s1)) {
            String s2 = firstNonEmpty(this.data.author.toLowerCase(), s.toLowerCase(), s1.toLowerCase(), this.data.subtitle, this.data.publisher, this.data.edition, this.name);
            String s3 = null;
            if(this.attached) s3 = this.getResolvedName();
            this.dirty = this.attached && !s2.equals(s3.toLowerCase());
            this.notifyBeforeChange();
            this.data.category = s;
            this.data.series = s1;
            this.notifyAfterChange();
        }
    }

    public void setDetails(String s, String s1, String s2) {
        s = StringUtils.trim(s);
        s1 = StringUtils.trim(s1);
        s2 = StringUtils.trim(s2);
        if(!this.data.subtitle.equals(s) || !this.data.publisher.equals(s1) || !this.data.edition.equals(s2)) {
            // Detail fields affect the name only when first and last name are both empty, so only
            // then can dirty be set.
            boolean flag = this.attached && StringUtils.isEmpty(this.data.category) && StringUtils.isEmpty(this.data.series);
            if(flag) {
                String s3 = firstNonEmpty(this.data.author.toLowerCase(), this.data.category.toLowerCase(), this.data.series.toLowerCase(), s, s1, s2, this.name);
                this.dirty = !s3.equals(this.getResolvedName().toLowerCase());
            }

            this.notifyBeforeChange();
            this.data.subtitle = s;
            this.data.publisher = s1;
            this.data.edition = s2;
            this.notifyAfterChange();
        }
    }

    public void setFlagged(boolean flag) {
        // Remembers whether the flag really changes; when attached and unchanged, nothing is
        // written.
        this.modified = this.data.hidden != flag;
        if(this.attached && !this.modified) return;
        this.notifyBeforeChange();
        this.data.hidden = flag;
        this.notifyAfterChange();
    }

    public void setType(byte b) {
        this.data.kind = b;
    }

    public void setLevel(int i) {
        this.data.width = i;
    }

    public void setIndex2(int i) {
        this.data.index = i;
    }

    public String getTitle2() {
        return this.data.author;
    }

    public String getFirstName() {
        return this.data.category;
    }

    public String getLastName() {
        return this.data.series;
    }

    public String getResolvedName() {
        // Both branches return the same key.
        return this.data.getKey() != null? this.data.getKey() : this.data.getKey();
    }

    public String getHost() {
        return this.data.subtitle;
    }

    public String getRealm() {
        return this.data.publisher;
    }

    public String getNote() {
        return this.data.edition;
    }

    public boolean isFlagged() {
        return this.data.hidden;
    }

    public byte getType() {
        return this.data.kind;
    }

    public int getLevel() {
        return this.data.width;
    }

    public int getIndex2() {
        return this.data.index;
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
        // Not hidden gives icon 6; hidden gives 10 when flagged, otherwise 1.
        if(!this.data.hidden) return 6;
        else {
            return flagged?10:1;
        }
    }

    public int getIndex() {
        return this.data.order;
    }

    public void setIndex(int index) {
        this.data.order = index;
    }

    public boolean equals(Object obj) {
        obj = TreeNode.unwrapValue(obj);
        if(obj instanceof PhoneContact) obj = ((PhoneContact)obj).data;
        return this.data.equals(obj);
    }

    public String toString() {
        return this.data.toString();
    }

    public int[] getFeatures() {
        return this.data.bounds;
    }

    public int compareTo(Object obj) {
        obj = TreeNode.unwrapValue(obj);
        // Dial-number entries always sort before contacts.
        return this == obj ? 0 : (obj instanceof DialNumberEntry ? 1 : (obj instanceof PhoneContact ? this.data.compareTo(((PhoneContact)obj).data) : this.data.compareTo(obj)));
    }

    private void notifyBeforeChange() {
        if(this.attached && (this.dirty || this.modified)) {
            // attached is checked on every pass because a listener may detach this contact during
            // the loop.
            for(int i = 0; this.attached && SyncManager.listeners != null && i < SyncManager.listeners.size(); ++i) {
                ((Callback)SyncManager.listeners.elementAt(i)).invoke(new Object[]{this, new Boolean(false)});
            }
        }

    }

    private void notifyAfterChange() {
        if(this.attached && (this.dirty || this.modified)) {
            // A name change resets the stored order to 0.
            if(this.dirty) this.data.order = 0;
            for(int i = 0; this.attached && SyncManager.listeners != null && i < SyncManager.listeners.size(); ++i) {
                ((Callback)SyncManager.listeners.elementAt(i)).invoke(new Object[]{this, new Boolean(true)});
            }
        }

        // Both flags are cleared after every change, so each change is judged on its own.
        this.dirty = false;
        this.modified = false;
    }

    /**
     * Priority is author, then category joined with series, then subtitle, publisher, edition and
     * fallback, and finally "?", so the result is never empty.
     */
    public static String firstNonEmpty(String author, String category, String series, String subtitle, String publisher, String edition, String fallback) {
        if(!StringUtils.isEmpty(author)) return author;
        else {
            String s = StringUtils.concat(category, series);
            if(StringUtils.isEmpty(s)) {
                if(!StringUtils.isEmpty(subtitle)) s = subtitle;
                else if(!StringUtils.isEmpty(publisher)) s = publisher;
                else if(!StringUtils.isEmpty(edition)) s = edition;
                else if(!StringUtils.isEmpty(fallback)) s = fallback;
                else s = "?";
            }

            return s;
        }
    }

    public static String nameOrNull(PhoneContact contact) {
        String s = null;
        if(!StringUtils.isEmpty(contact.name)) s = contact.name;
        return s;
    }
}
