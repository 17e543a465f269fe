/*
 * Sortable, titled contact list entry built from a type byte, an id name, an optional label and an
 * account. Its title is the label, or the name when the label is empty. Its icon comes from the
 * type, and it holds a cached size set from outside.
 */
package unnamed;

public class ContactEntry implements Titled, Sortable {

    public byte type;
    public String name;
    private String label;
    public Account account;
    /**
     * Stored and returned as set; this class never computes it.
     */
    private int cachedSize;

    /**
     * Maps a single-bit type to an icon id; any other value, including combined bits, gives -1.
     */
    public static int iconIdFor(byte type) {
        switch(type) {
            case 1:
                return 7;
            case 2:
                return 12;
            case 4:
                return 18;
            case 8:
                return 24;
            default:
                return -1;
        }
    }

    public ContactEntry(byte type, String id, String altName, Account account) {
        this.type = type;
        name = id;
        label = altName;
        this.account = account;
    }

    public String resolveLabel() {
        // Treats both a null and an empty label as absent, so the title falls back to the name.
        // For example, label "" and name "a1" give "a1".
        return label == null || label.length()<=0 ? name : label;
    }

    public String getTitle() {
        return this.resolveLabel();
    }

    public String getSubtitle() {
        return null;
    }

    public int getIconId() {
        return ContactEntry.iconIdFor(this.type);
    }

    public int compareTo(Object obj) {
        // The argument may be wrapped, so it is unwrapped before the identity and type checks.
        obj = TreeNode.unwrapValue(obj);
        if(this == obj) return 0;
        else if(obj instanceof ContactEntry) {
            ContactEntry e = (ContactEntry)obj;
            // Type-1 entries sort after every other type. A type-1 entry against a type-2 entry
            // returns 1, and the reverse returns -1. Two entries on the same side of that split
            // are ordered by title, and a plain String is compared against this title.
            if(this.type == 1 && e.type != 1) return 1;
            else if(this.type != 1 && e.type == 1) return -1;
            else return StringUtils.compare(this.getTitle(), e.getTitle());
        }
        else return obj instanceof String? StringUtils.compare(this.getTitle(), (String)obj) : -1;
    }

    public boolean equals(Object obj) {
        obj = TreeNode.unwrapValue(obj);
        if(this == obj) return true;
        else if(!(obj instanceof ContactEntry)) return false;
        else {
            ContactEntry e = (ContactEntry)obj;
            // Equality uses only the name, not type, label or account. An entry whose name is null
            // is never equal to another instance.
            return e.name != null? e.name.equals(this.name) : false;
        }
    }

    public void setLabel(String s) {
        label = s;
    }

    public String toString() {
        return name + ":" + this.getTitle();
    }

    public int[] getPositions() {
        return null;
    }

    public int getCachedSize() {
        return cachedSize;
    }

    public void setCachedSize(int size) {
        this.cachedSize = size;
    }
}
