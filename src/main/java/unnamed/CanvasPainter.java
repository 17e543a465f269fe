/*
 * Wraps a MIDP Graphics object with drawing, font and image helpers that refer to fonts and images
 * by integer ids. Fonts live in a static cache whose index is the font id. Entry 0 is the default
 * font, added when the class loads, and getFontIndex appends new style and size pairs on demand.
 * Images come from sprite sheets that loadImages slices once into static arrays, after which
 * getImage maps ids to them. Translation and clip changes are saved on one static stack shared by
 * every painter, so each push must be matched by popState or cleared with popAll.
 */
package unnamed;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CanvasPainter {
  /**
   * Each entry is a two-element array: an int pair of style and size, then the Font created for
   * them. An entry's position is its id, and entries are only appended, so ids never shift.
   */
  private static final Vector fontCache = new Vector();
  private static Stack stateStack = new Stack();

  static {
    Font f = Font.getDefaultFont();
    fontCache.addElement(new Object[] { new int[] { f.getStyle(), f.getSize() }, f });
  }

  /**
   * Must be set before any instance method runs, since every one of them dereferences it.
   */
  public Graphics graphics;

  // sprite sheets, released after slicing into tiles
  private static Image fullSheet, activeNavSheet, inactiveNavSheet;
  /**
   * Edge length in pixels of one square tile in each sheet, derived from sheet height in
   * loadImages.
   */
  private static int fullTileSize, activeTileSize, inactiveTileSize;

  private static Image appIcon;

  private static Image statusRightImage, statusLeftImage;
  private static Image[] tileImages = new Image[58];
  // battery and signal icons of the status bar, ids 103 to 115
  private static Image[] indicatorImages = new Image[13];

  /**
   * Scans for an entry whose style and size both match. On a miss a font is loaded and appended,
   * so the returned id is the new last index. For example, with only the default font cached, an
   * unseen pair returns 1, and asking again returns 1 without loading. The lock keeps two threads
   * from appending the same pair twice.
   */
  public static int getFontIndex(int style, int size) {
    synchronized (fontCache) {
      int out = -1;
      int i = 0;
      while (true) {
        if (i >= fontCache.size()) {
          fontCache.addElement(new Object[] { new int[] { style, size }, loadFont(style, size) });
          out = fontCache.size() - 1;
          break;
        } 
        Object[] entry = (Object[])fontCache.elementAt(i);
        if (((((int[])entry[0])[0] == style ? 1 : 0) & ((((int[])entry[0])[1] == size) ? 1 : 0)) != 0) {
          out = i;
          break;
        } 
        i++;
      } 
      return out;
    } 
  }

  /**
   * Returns the stored pair array itself, or null for an id past the end of the cache.
   */
  public static int[] getFontParams(int index) {
    if (index >= fontCache.size())
      return null; 
    return (int[])((Object[])fontCache.elementAt(index))[0];
  }

  private static Font getFont(int index) {
    if (index >= fontCache.size())
      return null; 
    return (Font)((Object[])fontCache.elementAt(index))[1];
  }

  /**
   * Always asks for the proportional face. If the platform returns null, the default font is
   * cached instead, so the id still resolves to a usable font.
   */
  private static Font loadFont(int style, int size) {
    Font f = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
    if (f == null)
      f = Font.getDefaultFont(); 
    return f;
  }

  public void setFont(int index) {
    this.graphics.setFont(getFont(index));
  }

  public void setColor(RgbColor color) {
    this.graphics.setColor(color.getRgb());
  }

  public void fillRect(int x, int y, int w, int h) {
    this.graphics.fillRect(x, y, w, h);
  }

  public void drawRect(int x, int y, int w, int h) {
    this.graphics.drawRect(x, y, w, h);
  }

  public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
    this.graphics.fillRoundRect(x, y, w, h, arcW, arcH);
  }

  public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
    this.graphics.drawRoundRect(x, y, w, h, arcW, arcH);
  }

  // text with anchor bit 0x2 set is skipped
  public void drawChars(char[] data, int offset, int len, int x, int y, int anchor) {
    if ((anchor & 0x2) > 0)
      return; 
    this.graphics.drawChars(data, offset, len, x, y, anchor);
  }

  public void drawString(String text, int x, int y, int anchor) {
    if ((anchor & 0x2) > 0)
      return; 
    this.graphics.drawString(text, x, y, anchor);
  }

  public void drawLine(int x1, int y1, int x2, int y2) {
    this.graphics.drawLine(x1, y1, x2, y2);
  }

  /**
   * Images whose anchor has bit 0x40 set are skipped, as text with bit 0x2 is; so are the ids
   * without an image (-1 and -2), which Graphics.drawImage would reject.
   */
  public void drawImageAt(int index, int x, int y, int anchor) {
    Image img = getImage(index);
    if ((anchor & 0x40) > 0 || img == null)
      return; 
    this.graphics.drawImage(img, x, y, anchor);
  }

  public void drawImage(Object img, int x, int y, int anchor) {
    if ((anchor & 0x40) > 0)
      return; 
    this.graphics.drawImage((Image)img, x, y, anchor);
  }

  /**
   * Saves translation and clip together as six ints. The clip is intersected after translating, so
   * clipX and clipY are in the new coordinates.
   */
  public void pushTranslatedClip(int tx, int ty, int clipX, int clipY, int clipW, int clipH) {
    stateStack.push(new int[] { this.graphics.getTranslateX(), this.graphics.getTranslateY(), this.graphics.getClipX(), this.graphics.getClipY(), this.graphics
          .getClipWidth(), this.graphics.getClipHeight() });
    this.graphics.translate(tx, ty);
    this.graphics.clipRect(clipX, clipY, clipW, clipH);
  }

  public void pushTranslation(int tx, int ty) {
    stateStack.push(new int[] { this.graphics.getTranslateX(), this.graphics.getTranslateY() });
    this.graphics.translate(tx, ty);
  }

  public void pushClip(int x, int y, int w, int h) {
    stateStack.push(new int[] { this.graphics.getClipX(), this.graphics.getClipY(), this.graphics.getClipWidth(), this.graphics.getClipHeight() });
    this.graphics.clipRect(x, y, w, h);
  }

  // restores the state saved by the matching push; the array length tells which kind it was
  public void popState() {
    int[] data = null;
    try {
      data = (int[])stateStack.pop();
    } catch (EmptyStackException emptyStackException) {
      data = null;
    } 
    if (data == null)
      return; 
    if (data.length == 6) {
      // Graphics only translates relative to the current origin, so this call returns to (0, 0)
      // and the next applies the saved offset. Translation is restored before the clip because
      // setClip takes coordinates relative to the current origin, which is the origin at which the
      // clip was saved.
      this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
      this.graphics.translate(data[0], data[1]);
      this.graphics.setClip(data[2], data[3], data[4], data[5]);
    } else if (data.length == 4) {
      this.graphics.setClip(data[0], data[1], data[2], data[3]);
    } else if (data.length == 2) {
      this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
      this.graphics.translate(data[0], data[1]);
    } 
  }

  /**
   * Undoes pushes newest first until the stack is empty.
   */
  public void popAll() {
    while (!stateStack.empty())
      popState(); 
  }

  public void translate(int x, int y) {
    this.graphics.translate(x, y);
  }

  public static int getFontHeight(int index) {
    // When DeviceProfile.hasNumericKeys() is true, the height is reduced by two pixels, so a
    // 16-pixel font counts as 14 for layout.
    return DeviceProfile.hasNumericKeys() ? (getFont(index).getHeight() - 2) : getFont(index).getHeight();
  }

  public static int getFontStringWidth(int index, String text) {
    return getFont(index).stringWidth(text);
  }

  public int stringWidth(String text) {
    return this.graphics.getFont().stringWidth(text);
  }

  public static int getCharsWidth(int index, char[] data, int offset, int len) {
    return getFont(index).charsWidth(data, offset, len);
  }

  public static int getCharWidth(int index, char c) {
    return getFont(index).charWidth(c);
  }

  /**
   * Returns 0 for ids without an image, including tiles that were never sliced.
   */
  public static int getImageHeightAt(int index) {
    Image img = getImage(index);
    return (img != null) ? img.getHeight() : 0;
  }

  public static int getImageHeight(Object img) {
    return (img != null) ? ((Image)img).getHeight() : 0;
  }

  public static int getImageWidthAt(int index) {
    Image img = getImage(index);
    return (img != null) ? img.getWidth() : 0;
  }

  /**
   * -1 and -2 mean no image. 100 to 102 are special images, 103 to 115 the status bar indicators,
   * and 0 to 57 are tiles; the icon loads lazily on first use.
   */
  public static Image getImage(int index) {
    if (index == -1 || index == -2)
      return null; 
    switch (index) {
      case 100:
        if (appIcon == null)
          appIcon = loadImageResource("EQO_Icon.png"); 
        return appIcon;
      case 101:
        return statusRightImage;
      case 102:
        return statusLeftImage;
    } 
    if (index < 58 && index >= 0)
      return tileImages[index]; 
    if (index >= 103 && index <= 115)
      return indicatorImages[index - 103]; 
    return null;
  }

  /**
   * Tiles 0 to 35 read a 6-by-6 grid column by column: index 8 gives column 1, row 2, so its
   * source origin is (fullTileSize, 2 * fullTileSize). Ids 36 to 45 come from one vertical strip
   * of the active sheet and 46 to 57 from the inactive one, so id 50 starts at 4 *
   * inactiveTileSize. This works only while the sheets are loaded, that is, inside loadImages.
   */
  private static Image createTile(int index) {
    if (index < 36) {
      int col = index / 6, row = index % 6;
      return Image.createImage(fullSheet, col * fullTileSize, row * fullTileSize, fullTileSize, fullTileSize, 0);
    } 
    if (index < 46)
      return Image.createImage(activeNavSheet, 0, (index - 36) * activeTileSize, activeTileSize, activeTileSize, 0);
    return Image.createImage(inactiveNavSheet, 0, (index - 46) * inactiveTileSize, inactiveTileSize, inactiveTileSize, 0);
  }

  /**
   * Null data or bytes that cannot be decoded yield null instead of an exception.
   */
  public static Image loadImage(byte[] data) {
    try {
      return Image.createImage(data, 0, data.length);
    } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
      return null;
    } catch (NullPointerException nullPointerException) {
      return null;
    } catch (IllegalArgumentException illegalArgumentException) {
      return null;
    } 
  }

  public static void loadImages() {
    // A non-null right status image means loading already happened, so later calls do nothing.
    if (statusRightImage != null)
      return; 
    Image tmpStatusSheet = loadImageResource("status.png");
    statusLeftImage = Image.createImage(tmpStatusSheet, 0, 0, tmpStatusSheet.getWidth() / 2, tmpStatusSheet
        .getHeight(), 0);
    statusRightImage = Image.createImage(tmpStatusSheet, tmpStatusSheet.getWidth() / 2, 0, tmpStatusSheet.getWidth() / 2, tmpStatusSheet.getHeight(), 0);
    fullSheet = loadImageResource("full.png");
    inactiveNavSheet = loadImageResource("Nav_Inactive.png");
    activeNavSheet = loadImageResource("Nav_Active.png");
    if (fullSheet != null)
      fullTileSize = fullSheet.getHeight() / 6; 
    if (inactiveNavSheet != null && activeNavSheet != null) {
      activeTileSize = activeNavSheet.getHeight() / 10;
      inactiveTileSize = inactiveNavSheet.getHeight() / 12;
    } 
    int i;
    // Ids 32 to 35 are not sliced, so their slots stay null and getImage returns null for them.
    for (i = 0; i <= 31; i++) {
      Image tile = createTile(i);
      tileImages[i] = tile;
    } 
    for (i = 36; i <= 57; i++) {
      Image tile = createTile(i);
      tileImages[i] = tile;
    } 
    // The indicator strip holds ids 103 to 115 from top to bottom, one sheet-wide tile each.
    Image indicatorSheet = loadImageResource("indicators.png");
    int indicatorHeight = indicatorSheet.getHeight() / 13;
    for (i = 0; i < 13; i++)
      indicatorImages[i] = Image.createImage(indicatorSheet, 0, i * indicatorHeight, indicatorSheet.getWidth(), indicatorHeight, 0); 
    // Dropping the sheets frees them once every tile is cut, so createTile cannot be used after
    // this.
    fullSheet = null;
    activeNavSheet = null;
    inactiveNavSheet = null;
  }

  /**
   * Names are resolved under /images/ in the application resources, and a missing resource gives
   * null.
   */
  private static Image loadImageResource(String name) {
    try {
      return Image.createImage("/images/" + name);
    } catch (IOException iOException) {
      return null;
    } 
  }
}
