/*
 * Holds one phone contact's names and numbers and orders contacts by a display key, while equality
 * compares the name alone.
 */
package unnamed;

public class PhoneContactData implements Sortable {
    public int recordId = -1;
    public String name = "";
    public String displayName = "";

    public String firstName = "";
    public String lastName = "";

    public boolean member;
    public String thirdNumber = "";
    public String phoneNumber = "";
    public String secondNumber = "";
    public byte kind;
    public String note;
    public int level;

    public int cachedSize;
    public boolean enabled = true;
    public int[] positions;

    public PhoneContactData() {
    }

    /**
     * The candidates go to PhoneContact.firstNonEmpty in this order: displayName, firstName,
     * lastName, the three numbers, then name.
     */
    public String getKey() {
        return PhoneContact.firstNonEmpty(this.displayName, this.firstName, this.lastName, this.phoneNumber, this.secondNumber, this.thirdNumber, this.name);
    }

    /**
     * Equal to another contact with the same non-null name, or to a String equal to name. The key
     * is not compared, so equal contacts may still compareTo non-zero.
     */
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof PhoneContactData) {
                String name = ((PhoneContactData) other).name;
                return name != null && name.equals(this.name);
            } else if (other instanceof String) {
                return ((String) other).equals(this.name);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public String toString() {
        return new StringBuffer().append("{").append(getKey()).append(" :").append(this.name).append("}").toString();
    }

    /**
     * Orders by getKey through StringUtils.compare, against another contact's key or a String. Any
     * other object makes this one sort after it.
     */
    public int compareTo(Object other) {
        if (this == other) {
            return 0;
        } else if (other instanceof PhoneContactData) {
            PhoneContactData that = (PhoneContactData) other;
            return StringUtils.compare(getKey(), that.getKey());
        } else if (other instanceof String) {
            return StringUtils.compare(getKey(), (String) other);
        } else {
            return 1;
        }
    }

    public int[] getPositions() {
        return positions;
    }
}
