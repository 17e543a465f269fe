/*
 * Static stubs: the getters return fixed values (flags 1, empty name, sentinel -1), and the other
 * methods do nothing.
 */
package unnamed;

public class Defaults {
  public static byte getFlags() {
    return 1;
  }

  public static String getName() {
    return "";
  }

  public static void setFlags(byte flags) {
  }
  
  public static void clear() {
    return;
  }

  public static byte getSentinel() {
    return -1;
  }

  public static void attachThread(Thread thread) {
    return;
  }
}
