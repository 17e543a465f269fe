package javax.microedition.pim;

/** Stand-in for the phone's address book (JSR-75 PIM): see PIM. */
public interface Contact extends PIMItem {
}
