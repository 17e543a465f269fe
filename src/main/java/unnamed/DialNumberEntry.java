package unnamed;

/**
 * The fixed first row of the contact list ("Dial a number"). It is a PhoneContact but no contact:
 * it sorts before every contact and equals only itself.
 */
public class DialNumberEntry extends PhoneContact {
    public DialNumberEntry() {
    }

    public String getTitle() {
        return Messages.getMenuItem(1070);
    }

    public int compareTo(Object obj) {
        // Anything else, even another DialNumberEntry, compares as greater, so this row sorts
        // first.
        return this == TreeNode.unwrapValue(obj) ? 0 : -1;
    }

    public boolean equals(Object obj) {
        return this == TreeNode.unwrapValue(obj);
    }
}
