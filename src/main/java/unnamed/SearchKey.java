/*
 * Holds a lookup value together with its string form and compares other keys against that string.
 */
package unnamed;

public class SearchKey implements KeyComparator {
    public Object mValue;
    public String mText;

    public int compareToKey(Object other) {
        // Other objects are compared by their toString text, and null is passed on as null.
        String str = other != null ? (other instanceof String) ? (String) other : other.toString() : null;
        return StringUtils.compare(str, mText);
    }

    public void setKey(Object value) {
        mValue = value;
        mText = (value != null && !(value instanceof String)) ? value.toString() : (String) value;
    }
}
