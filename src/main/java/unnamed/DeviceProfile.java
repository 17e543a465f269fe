/*
 * Holds device-specific settings keyed on a profile number that detectPlatform picks from a
 * platform string, and answers every other static query with a switch on that number.
 * detectPlatform must run first. Until then profileId stays 0, so the queries answer as for
 * profile 0, while the command-type fields keep their zero defaults and the flags stay false.
 * detectPlatform calls applyProfile, which fills the soft-key command types, and then sets
 * motorolaFlag. getKeyChars and mapKeyToDigit convert between keypad digits and letters, with a
 * separate layout for profile 5.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class DeviceProfile {

   /**
    * The selected profile. It is 0 before detectPlatform runs and when detectPlatform is given the
    * empty string, and it is left unchanged when no name matches.
    */
   private static int profileId = 0;
   public static boolean motorolaFlag;
   /**
    * The command types are filled by applyProfile and stay zero until detectPlatform has run.
    */
   public static int leftCommandType;
   public static int rightCommandType;
   public static int pairLeftCommandType;
   public static int pairRightCommandType;
   public static int altActionCommandType;
   public static int altCancelCommandType;
   public static int actionCommandType;
   public static int cancelCommandType;
   /**
    * Only applyProfile sets this, to true, for profiles 10, 11 and 13, and nothing in this class
    * clears it.
    */
   public static boolean actionOnLeft;
   public static boolean multiSelectLists;
   // Drops the old parent and collects before a screen attaches to a new one.
   public static boolean forceGc;
   /**
    * Font index for a plain small font, computed once when the class is first initialised.
    */
   public static final int statusFont = CanvasPainter.getFontIndex(Font.STYLE_PLAIN, Font.SIZE_SMALL);

   public static void detectPlatform(String platform) {
      // Each test asks whether the whole platform string is a case-insensitive prefix of a known
      // name, because the compared length is the platform's own length, and the first match in
      // this order wins. So "nokias40" fails "Nokia" (eight chars against five) and matches
      // "NokiaS40" as profile 1. "Sony" already matches "SonyEricsson" as 50, and an empty string
      // matches "Nokia" as 0.
      if(platform.regionMatches(true, 0, "Nokia", 0, platform.length())) {
         profileId = 0;
      } else if(platform.regionMatches(true, 0, "NokiaS40", 0, platform.length())) {
         profileId = 1;
      } else if(platform.regionMatches(true, 0, "NokiaS80", 0, platform.length())) {
         profileId = 2;
      } else if(platform.regionMatches(true, 0, "NokiaS602nd", 0, platform.length())) {
         profileId = 3;
      } else if(platform.regionMatches(true, 0, "NokiaESeries", 0, platform.length())) {
         profileId = 4;
      } else if(platform.regionMatches(true, 0, "NokiaESeriesQrty", 0, platform.length())) {
         profileId = 5;
      } else if(platform.regionMatches(true, 0, "Motorola", 0, platform.length())) {
         profileId = 10;
      } else if(!platform.regionMatches(true, 0, "MotorolaA1A4", 0, platform.length()) && !platform.regionMatches(true, 0, "MotorolaA1A4A6", 0, platform.length())) {
         if(platform.regionMatches(true, 0, "MotorolaLinux", 0, platform.length())) {
            profileId = 13;
         } else if(platform.regionMatches(true, 0, "MSSmartPhone", 0, platform.length())) {
            profileId = 20;
         } else if(platform.regionMatches(true, 0, "Samsung", 0, platform.length())) {
            profileId = 40;
         } else if(platform.regionMatches(true, 0, "SonyEricsson", 0, platform.length())) {
            profileId = 50;
         } else if(platform.regionMatches(true, 0, "SonyEricssonJP8", 0, platform.length())) {
            profileId = 52;
         } else if(platform.regionMatches(true, 0, "Siemens", 0, platform.length())) {
            profileId = 90;
         } else if(platform.regionMatches(true, 0, "Sharp", 0, platform.length())) {
            profileId = 70;
         } else if(platform.regionMatches(true, 0, "MotorolaCDMA", 0, platform.length())) {
            profileId = 14;
         } else if(platform.regionMatches(true, 0, "Panasonic", 0, platform.length())) {
            profileId = 80;
         } else if(platform.regionMatches(true, 0, "SonyEricssonUIQ", 0, platform.length())) {
            profileId = 51;
         }
      } else {
         profileId = 11;
      }

      // The command types are applied before motorolaFlag is set. motorolaFlag is only ever set to true, never
      // cleared.
      applyProfile();
      switch(profileId) {
      case 11:
         motorolaFlag = true;
         break;
      default:
         break;
      }
   }

   public static boolean isTouchPlatform() {
      switch(profileId) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 50:
         return true;
      default:
         return false;
      }
   }

   public static String getPlatformName() {
      return Messages.getMessage(3065);
   }

   public static boolean supportsDefault() {
      return true;
   }

   /**
    * These are the same profiles as isTouchPlatform, plus 52.
    */
   public static boolean hasFeatureC() {
      switch(profileId) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 50:
      case 52:
         return true;
      default:
         return false;
      }
   }

   /**
    * The default profile gets left type 2 and right type 8, so pair types 2 and 8, with alt and the
    * action and cancel types 8 and 2. Profiles 10, 11 and 13 instead get all three pairs at 2 and 8, and set actionOnLeft.
    */
   private static void applyProfile() {
      switch(profileId) {
      case 1:
      case 50:
      case 52:
         leftCommandType = 3;
         break;
      case 4:
      case 5:
         leftCommandType = 3;
         break;
      default:
         leftCommandType = 2;
      }

      switch(profileId) {
      case 1:
         rightCommandType = 7;
         break;
      case 4:
      case 5:
         rightCommandType = 4;
         break;
      case 50:
         rightCommandType = 4;
         break;
      case 51:
         rightCommandType = 2;
         break;
      default:
         rightCommandType = 8;
      }

      // The alt types are the pair types swapped, and action and cancel start as a copy of alt.
      pairLeftCommandType = leftCommandType;
      pairRightCommandType = rightCommandType;
      altActionCommandType = pairRightCommandType;
      altCancelCommandType = pairLeftCommandType;
      actionCommandType = altActionCommandType;
      cancelCommandType = altCancelCommandType;
      // Worked cases: profile 1 ends with action 4 and cancel 3 but keeps alt 7 and 3. Profiles 4
      // and 5 have pair types 3 and 4, so they get action 3, cancel 4, alt action 4 and alt cancel
      // 3. Profile 51 has both sides at 2, so every type becomes 2.
      switch(profileId) {
      case 1:
         actionCommandType = 4;
         cancelCommandType = 3;
         break;
      default:
         break;
      case 3:
      case 4:
      case 5:
         actionCommandType = pairLeftCommandType;
         cancelCommandType = pairRightCommandType;
         break;
      case 10:
      case 11:
      case 13:
         actionCommandType = pairLeftCommandType;
         cancelCommandType = pairRightCommandType;
         altActionCommandType = actionCommandType;
         altCancelCommandType = cancelCommandType;
         actionOnLeft = true;
      }

   }

   public static boolean isRestricted() {
      switch(profileId) {
      case 1:
      case 52:
         return true;
      default:
         return false;
      }
   }

   public static boolean hasNumericKeys() {
      switch(profileId) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
         return true;
      default:
         return false;
      }
   }

   public static boolean supportsFeatureF() {
      switch(profileId) {
      case 1:
      case 40:
         return false;
      default:
         return true;
      }
   }

   public static boolean needsFullscreen() {
      switch(profileId) {
      case 1:
      case 11:
      case 40:
         return true;
      default:
         return false;
      }
   }

   public static boolean allowsSound() {
      switch(profileId) {
      case 13:
      case 51:
         return false;
      default:
         return true;
      }
   }

   public static boolean usesSoftKeys() {
      switch(profileId) {
      case 1:
      case 3:
      case 4:
      case 5:
      case 70:
      case 80:
         return false;
      default:
         return true;
      }
   }

   public static char getSeparatorChar() {
      switch(profileId) {
      case 1:
      case 3:
      case 4:
         return '*';
      default:
         return '0';
      }
   }

   public static boolean supportsImages() {
      switch(profileId) {
      case 4:
      case 5:
      case 13:
      case 51:
         return false;
      default:
         return true;
      }
   }

   public static boolean supportsMultiMedia() {
      switch(profileId) {
      case 10:
      case 11:
      case 13:
      case 20:
      case 51:
         return false;
      default:
         return true;
      }
   }

   public static boolean isMotorolaFamily() {
      switch(profileId) {
      case 10:
      case 11:
         return true;
      default:
         return false;
      }
   }

   public static boolean isPlatformCode(int code) {
      // This is true only for profiles 50 and 52, and only when the code is -11.
      return profileId != 50 && profileId != 52?false:code == -11;
   }

   public static boolean isNokiaS40() {
      switch(profileId) {
      case 1:
         return true;
      default:
         return false;
      }
   }

   public static boolean isNokiaESeries() {
      switch(profileId) {
      case 4:
      case 5:
         return true;
      default:
         return false;
      }
   }

   public static boolean isNotNokiaS40() {
      switch(profileId) {
      case 1:
         return false;
      default:
         return true;
      }
   }

   public static boolean isSpecialKey(int code) {
      switch(profileId) {
      case 10:
      case 11:
      case 13:
         // For profiles 10, 11 and 13, a code other than -21 or -22 falls through to default and
         // returns false, as it does for every other profile.
         if(code == -21 || code == -22) {
            return true;
         }
      default:
         return false;
      }
   }

   // letters on a phone keypad key, preceded by the digit itself
   public static char[] getKeyChars(char ch) {
      // Lowercases the character through a one-character string, so 'A' and 'a' give the same
      // result; mapKeyToDigit does the same.
      char lower = (new StringBuffer()).append("").append(ch).toString().toLowerCase().charAt(0);
      char[] chars;
      switch(profileId) {
      case 5:
         // The profile-5 layout returns only the character itself.
         chars = new char[]{lower};
         break;
      default:
         // The first letter of each key sits offset above its digit. The digit rises by one per
         // key and the letters by three, so the offset grows by two per key, plus one more from
         // '8' on, because '7' carries four letters. For '2' the offset is 15, and 50 + 15 gives
         // 'A', so the result is 2, A, B, C. For '9' it is 2 * 7 + 16 = 30, and 57 + 30 gives 'W',
         // so the result is 9, W, X, Y, Z.
         int offset = 2 * (lower - 50);
         if(lower < 56) {
            offset += 15;
         } else {
            offset += 16;
         }

         // Keys '7' and '9' get four letters, while '2' to '6' and '8' get three. Any other
         // character, including '0' and '1', returns alone.
         switch(lower) {
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 56:
            chars = new char[]{lower, (char)(lower + offset), (char)(lower + offset + 1), (char)(lower + offset + 2)};
            break;
         case 55:
         case 57:
            chars = new char[]{lower, (char)(lower + offset), (char)(lower + offset + 1), (char)(lower + offset + 2), (char)(lower + offset + 3)};
            break;
         default:
            chars = new char[]{lower};
         }
      }

      return chars;
   }

   public static char mapKeyToDigit(char ch) {
      char lower = (new StringBuffer()).append("").append(ch).toString().toLowerCase().charAt(0);
      char digit = lower;
      switch(profileId) {
      case 5:
         // Profile 5 has its own table of ten letters, for example 't' to '2' and 'm' to '0'. Any
         // character not listed comes back lowercased and otherwise unchanged.
         switch(lower) {
         case 98:
            digit = 56;
            break;
         case 102:
            digit = 52;
            break;
         case 103:
            digit = 53;
            break;
         case 104:
            digit = 54;
            break;
         case 109:
            digit = 48;
            break;
         case 110:
            digit = 57;
            break;
         case 114:
            digit = 49;
            break;
         case 116:
            digit = 50;
            break;
         case 118:
            digit = 55;
            break;
         case 121:
            digit = 51;
         default:
            break;
         }
         break;
      default:
         // The other profiles use the keypad grouping that getKeyChars produces, so 'a' to 'c'
         // give '2', 'p' to 's' give '7' and 'w' to 'z' give '9'.
         switch(lower) {
         case 97:
         case 98:
         case 99:
            digit = 50;
            break;
         case 100:
         case 101:
         case 102:
            digit = 51;
            break;
         case 103:
         case 104:
         case 105:
            digit = 52;
            break;
         case 106:
         case 107:
         case 108:
            digit = 53;
            break;
         case 109:
         case 110:
         case 111:
            digit = 54;
            break;
         case 112:
         case 113:
         case 114:
         case 115:
            digit = 55;
            break;
         case 116:
         case 117:
         case 118:
            digit = 56;
            break;
         case 119:
         case 120:
         case 121:
         case 122:
            digit = 57;
         }
      }

      return digit;
   }

   public static boolean isQwerty() {
      // Profile 5 is also the one whose key layout getKeyChars and mapKeyToDigit handle
      // separately.
      return profileId == 5;
   }

   public static boolean isLegacy() {
      return profileId == 4 || profileId == 5 || profileId == 1;
   }

   public static boolean isNotS40() {
      switch(profileId) {
      case 1:
         return false;
      default:
         return true;
      }
   }

   public static int getMaxThreads() {
      return Integer.MAX_VALUE;
   }

   // Backgrounding with setCurrent(null) is not portable, so no profile clears the display.
   public static boolean canClearDisplay() {
      return false;
   }

   public static boolean canOpenUpdatePage() {
      return true;
   }

   // True keeps the alert up during a call (with its button updated); false dismisses it.
   public static boolean hasCallAlert() {
      return false;
   }

   // The update prompt offers to open the update page (OK) wherever that page can be opened.
   public static boolean hasExtendedAlerts() {
      return canOpenUpdatePage();
   }

   public static boolean pausesWhenHidden() {
      return true;
   }

   public static boolean suspendsOnBack() {
      return false;
   }
}
