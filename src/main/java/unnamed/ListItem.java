/*
 * Plain data record for a list entry that sorts by sortOrder, largest first, and renders as a
 * two-line title. compareTo unwraps its argument through TreeNode.unwrapValue, so an item can be
 * compared against a wrapped node as well as a bare item.
 */
package unnamed;

public class ListItem implements Sortable, Titled {
   public String name = "";
   public String displayName = "";
   public String description = "";
   public String url = "";
   public int sortOrder = 0;
   public String comment = "";
   public byte iconType = 0;
   public boolean isFolder = false;
   private int cachedSize;
   public String fileName;
   public String mimeType;
   public boolean hidden;
   public byte sortType;
   public boolean readOnly;
   public int slotId = -1;
   public String iconPath;
   public String subtitle;

   /**
    * When name is empty, this returns null and does not fall back to displayName.
    */
   public static String titleOrNull(ListItem item) {
      String title = null;
      if (!StringUtils.isEmpty(item.name)) {
         title = item.name;
      }

      return title;
   }

   // higher sort order comes first
   public int compareTo(Object other) {
      ListItem otherItem = (ListItem)TreeNode.unwrapValue(other);
      // With sortOrder 5 against 2 the result is -1, so the 5 sorts ahead; equal orders give 0.
      if (this.sortOrder < otherItem.sortOrder) {
         return 1;
      } else {
         return this.sortOrder > otherItem.sortOrder ? -1 : 0;
      }
   }

   public String getTitle() {
      String title = StringUtils.isEmpty(this.displayName) ? this.name : this.displayName;
      String detail = null;
      // A non-empty subtitle replaces the description line, formatted through message 3027.
      // Otherwise only the description up to its first newline is kept, so "a\nb" shows "a".
      if (StringUtils.isEmpty(this.subtitle)) {
         // first line of the description only
         int newline = this.description.indexOf(10);
         detail = newline == -1 ? this.description : this.description.substring(0, newline);
      } else {
         detail = Messages.formatMessage(3027, this.subtitle);
      }

      return title + "\n" + detail;
   }

   public String getSubtitle() {
      return null;
   }

   public int getIconId() {
      return this.isFolder ? 27 : 3;
   }

   public int[] getPositions() {
      return null;
   }

   /**
    * The size is cached in a private field.
    */
   public int getCachedSize() {
      return this.cachedSize;
   }

   public void setCachedSize(int size) {
      this.cachedSize = size;
   }
}
