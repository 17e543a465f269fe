package javax.microedition.pim;

import java.util.Enumeration;

/** Stand-in for the phone's address book (JSR-75 PIM): see PIM. */
public interface PIMList {
	void close() throws PIMException;

	Enumeration items() throws PIMException;

	boolean isSupportedField(int field);

	boolean isSupportedAttribute(int field, int attribute);
}
