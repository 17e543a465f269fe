package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Stand-in for the phone's address book (the JSR-75 PIM API, which MicroEmulator lacks), with only
 * the members the MIDlet calls. Its one contact list is read, on each open, from the UTF-8 text
 * file that the system property "pim.contacts" names; one contact a line:
 *
 *   display name|given name|family name|organisation|kind=number,kind=number,...
 *
 * where kind is mobile, home, work, preferred, sms or other. Empty lines and lines starting with #
 * are skipped. Without the property or the file, openPIMList fails, as on a phone that refuses
 * access. The MIDlet offers the import only when the device announces microedition.pim.version
 * (run the emulator with -Dmicroedition.pim.version=1.0).
 */
public abstract class PIM {
	// field and attribute codes of JSR-75 Contact
	static final int FORMATTED_NAME = 105, NAME = 106, ORG = 109, TEL = 115;

	static final String[] KINDS = { "home", "mobile", "preferred", "sms", "work" };

	static final int[] ATTRIBUTES = { 8, 16, 128, 256, 512 };

	private static final PIM instance = new PIM() {
		// listType and mode are ignored: this stub always gives the file's contacts, where JSR-75
		// opens the list of the asked type.
		public PIMList openPIMList(int listType, int mode) throws PIMException {
			String path = System.getProperty("pim.contacts");
			if (path == null) throw new PIMException("no address book (pim.contacts is not set)");
			try {
				List<Contact> items = new ArrayList<Contact>();
				for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
					if (line.trim().length() > 0 && !line.startsWith("#")) items.add(new FileContact(line));
				}
				return new FileContactList(items);
			} catch (IOException e) {
				throw new PIMException("cannot read " + path + ": " + e.getMessage());
			}
		}
	};

	public static PIM getInstance() {
		return instance;
	}

	public abstract PIMList openPIMList(int listType, int mode) throws PIMException;

	static class FileContactList implements ContactList {
		private final List<Contact> items;

		FileContactList(List<Contact> items) {
			this.items = items;
		}

		/**
		 * An empty close keeps items() working afterwards; a closed JSR-75 list throws
		 * PIMException instead.
		 */
		public void close() {
		}

		public Enumeration items() {
			return Collections.enumeration(items);
		}

		public boolean isSupportedField(int field) {
			return field == FORMATTED_NAME || field == NAME || field == ORG || field == TEL;
		}

		public boolean isSupportedAttribute(int field, int attribute) {
			return field == TEL;
		}
	}

	static class FileContact implements Contact {
		private final String formattedName, given, family, org;

		private final List<String> numbers = new ArrayList<String>();

		private final List<Integer> attributes = new ArrayList<Integer>();

		FileContact(String line) {
			String[] parts = (line + "|||||").split("\\|", -1);
			formattedName = parts[0].trim();
			given = parts[1].trim();
			family = parts[2].trim();
			org = parts[3].trim();
			for (String tel : parts[4].split(",")) {
				int eq = tel.indexOf('=');
				if (eq < 0) continue;
				int kind = java.util.Arrays.asList(KINDS).indexOf(tel.substring(0, eq).trim());
				numbers.add(tel.substring(eq + 1).trim());
				attributes.add(kind < 0 ? 0 : ATTRIBUTES[kind]);
			}
		}

		public int countValues(int field) {
			switch (field) {
			case FORMATTED_NAME:
				return formattedName.length() > 0 ? 1 : 0;
			case NAME:
				return given.length() + family.length() > 0 ? 1 : 0;
			case ORG:
				return org.length() > 0 ? 1 : 0;
			case TEL:
				return numbers.size();
			default:
				return 0;
			}
		}

		public String getString(int field, int index) {
			switch (field) {
			case FORMATTED_NAME:
				return formattedName;
			case ORG:
				return org;
			case TEL:
				return numbers.get(index);
			default:
				throw new IllegalArgumentException("not a string field: " + field);
			}
		}

		public String[] getStringArray(int field, int index) {
			if (field != NAME) throw new IllegalArgumentException("not a string array field: " + field);
			// NAME_FAMILY 0, NAME_GIVEN 1
			return new String[] { family, given };
		}

		public int getAttributes(int field, int index) {
			return field == TEL ? attributes.get(index).intValue() : 0;
		}
	}
}
