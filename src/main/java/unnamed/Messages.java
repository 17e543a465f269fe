/*
 * Supplies user-visible text from line-based resource files. Numbered messages and menu entries
 * are parsed into integer-keyed caches, with escapes for newlines, tabs and edge spaces. Whole
 * files such as the disclaimer come back as arrays of lines. Every loader reads through readLines,
 * and all state is static and shared. Messages load on demand, menus load once, and the name/value
 * table fills on its first lookup.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class Messages {
	private static String basePath = "";
	private static Hashtable menuCache = new Hashtable();
	private static boolean menusLoaded;
	private static Hashtable messageCache = new Hashtable();
	private static Hashtable jadProperties = new Hashtable();
	private static Object resourceLock = new Object();

	/**
	 * Maps the codes 1058 to 1064 onto other message codes; any other input gives -1.
	 */
	public static int mapMessageCode(int code) {
		switch (code) {
			case 1058:
				return 2;
			case 1059:
				return 25;
			case 1060:
				return 8;
			case 1061:
				return 14;
			case 1062:
				return 20;
			case 1063:
				return 26;
			case 1064:
				return 19;
		}
		return -1;
	}

	/**
	 * An id of 0 or less gives an empty string. On a cache miss the messages file is parsed again,
	 * caching up to 99 entries plus the one requested. If the id is still absent, the result is
	 * "[id] not found", which is not cached, so later calls read the file again.
	 */
	public static String getMessage(int messageId) {
		if (messageId <= 0) {
			return "";
		}
		String s = (String) messageCache.get(new Integer(messageId));
		if (s == null) {
			s = loadMessages(messageId, messageCache,
					new StringBuffer().append(basePath)
							.append("/resources/messages.properties")
							.toString(),
					100);
		}
		if (s == null) {
			s = new StringBuffer().append("[").append(messageId)
					.append("] not found").toString();
		}
		return s;
	}

	public static String formatMessage(int id, String arg1) {
		return StringUtils.replace(getMessage(id), "%1", arg1);
	}

	public static String formatMessage(int id, String arg1, String arg2) {
		// Each marker is replaced in the result of the previous replacement, so if arg1 contains
		// %2, that marker is replaced with arg2 as well.
		return StringUtils.replace(
				StringUtils.replace(getMessage(id), "%1", arg1), "%2", arg2);
	}

	public static String formatMessage(int id, String arg1, String arg2,
			String arg3) {
		return StringUtils.replace(StringUtils.replace(
				StringUtils.replace(getMessage(id), "%1", arg1), "%2",
				arg2), "%3", arg3);
	}

	/**
	 * The flag is set before loading, so the menu file is read at most once, even when it is
	 * missing. The Integer.MAX_VALUE limit caches every entry, and an unknown id gets "[id] not
	 * found".
	 */
	public static String getMenuItem(int id) {
		if (id <= 0) {
			return "";
		}
		if (!menusLoaded) {
			menusLoaded = true;
			loadMessages(id, menuCache,
					new StringBuffer().append(basePath)
							.append("/resources/menus.properties").toString(),
					2147483647);
		}
		String item = (String) menuCache.get(new Integer(id));
		if (item == null) {
			item = new StringBuffer().append("[").append(id)
					.append("] not found").toString();
		}
		return item;
	}

	public static String[] loadDisclaimer() {
		return readLines(new StringBuffer().append(basePath)
				.append("/resources/disclaimer.properties").toString());
	}

	public static String[] loadSignInHelp() {
		return readLines(new StringBuffer().append(basePath)
				.append("/resources/signinhep.properties").toString());
	}

	/**
	 * Fills the table on first use from /resources/jad.properties, without basePath. Each line
	 * splits at its first "=", or at ":" when "=" is absent or comes first, and pairs with an
	 * empty key or value are dropped. If no pair survives, the table stays empty and every call
	 * reads the file again.
	 */
	public static String getJadProperty(String name) {
		if (jadProperties.size() == 0) {
			String[] lines = readLines("/resources/jad.properties");
			for (int index = 0; lines != null && index < lines.length; index++) {
				int sep = lines[index].indexOf("=");
				if (sep < 1) {
					sep = lines[index].indexOf(":");
				}
				if (sep >= 1) {
					String key = lines[index].substring(0, sep).trim();
					String value = lines[index].substring(sep + 1).trim();
					if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
						jadProperties.put(key, value);
					}
				}
			}
		}
		return (String) jadProperties.get(name);
	}

	public static void clearJadProperties() {
		// A new empty table makes the next getJadProperty call reload the file.
		jadProperties = new Hashtable();
	}

	public static String getBasePath() {
		return basePath;
	}

	/**
	 * Parses key=value lines, skipping those that start with # after trimming. It stores each
	 * value under its integer key in table and returns the value for id, or null. count numbers
	 * only the valid pairs, so with limit 100 only the first 99 are cached besides id. A
	 * non-numeric key makes parseInt throw NumberFormatException to the caller.
	 */
	private static String loadMessages(int id, Hashtable table, String path,
			int limit) {
		String[] lines = readLines(path);
		if (lines == null) {
			return null;
		}
		String found = null;
		int count = 0;
		for (int i = 0; i < lines.length; i++) {
			if (!lines[i].trim().startsWith("#")) {
				String[] pair = StringUtils.split(lines[i], "=", false);
				if (pair != null && pair.length == 2) {
					count++;
					int key = Integer.parseInt(pair[0].trim());
					if (key != Integer.MIN_VALUE && (key == id || count < limit)) {
						// A literal backslash-n in the value becomes a real line break: a\nb
						// splits into a and b, which are joined again with a newline.
						String[] parts = StringUtils.split(pair[1].trim(),
								"\\n", false);
						String text = parts[0];
						for (int j = 1; j < parts.length; j++) {
							text = new StringBuffer().append(text).append("\n")
									.append(parts[j]).toString();
						}
						// The value was trimmed above, so an &nbsp; marker is the only way to keep
						// a leading or trailing space.
						if (text.startsWith("&nbsp;")) {
							text = new StringBuffer().append(" ")
									.append(text.substring("&nbsp;".length()))
									.toString();
						}
						if (text.endsWith("&nbsp;")) {
							text = new StringBuffer()
									.append(text.substring(0,
											text.length() - "&nbsp;".length()))
									.append(" ").toString();
						}
						// Each two-character \t sequence becomes a tab, and the search starts
						// again from the front after each replacement.
						int tabPos = text.indexOf("\\t");
						while (tabPos != -1) {
							text = new StringBuffer()
									.append(text.substring(0, tabPos))
									.append("\t")
									.append(text.substring(
											tabPos + "\\t".length(),
											text.length()))
									.toString();
							tabPos = text.indexOf("\\t");
						}
						table.put(new Integer(key), text);
						if (key == id) {
							found = text;
						}
					}
				}
			}
		}
		System.gc();
		return found;
	}

	/**
	 * Reads a classpath resource whole into a byte array that grows 1024 bytes at a time, decodes
	 * it as UTF-8 and splits it at newlines. Returns null if the resource is missing, empty or
	 * cannot be decoded.
	 */
	public static String[] readLines(String path) {
		byte[] data = new byte[0];
		int length = 0;
		// A path starting with "/" resolves from the jar root. Object's class would look only
		// in the JDK's own module on a desktop JVM, so this class is asked.
		InputStream stream = Messages.class.getResourceAsStream(path);
		if (stream == null) {
			return null;
		}
		try {
			byte[] chunk = new byte[1024];
			while (true) {
				// An IOException from read lands outside the inner loop and starts reading again,
				// keeping the bytes gathered so far.
				try {
					while (true) {
						int count = stream.read(chunk);
						if (count == -1) {
							break;
						}
						if (count == 0) {
							continue;
						}
						// Growing by 1024 is always enough because one read returns at most the
						// chunk size: with 1000 of 1024 bytes used and 500 more read, the array
						// becomes 2048.
						if (data == null || data.length - length < count) {
							byte[] grown = new byte[(data != null
									? data.length : 0) + 1024];
							if (data != null) {
								System.arraycopy(data, 0, grown, 0, length);
							}
							data = grown;
						}
						try {
							System.arraycopy(chunk, 0, data, length, count);
							length += count;
						} catch (Throwable e) {
							break;
						}
					}
					break;
				} catch (IOException e) {
				}
			}
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		try {
			String text = new String(data, 0, length, "UTF-8");
			if (text.length() == 0) {
				return null;
			}
			// the first character of the file is skipped
			return StringUtils.split(text.substring(1, text.length()),
					"\n", false);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
