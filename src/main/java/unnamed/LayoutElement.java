/*
 * Base class for items drawn in a MenuList. Subclasses supply draw and measureHeight. By default
 * an element can be selected and is enabled, it ignores fire, left, right and character input, and
 * a tap runs handleFire. Shared state covers the label, the owning menu, focus, expanded and
 * pressed flags, four margins, a weight and anchor constants.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public abstract class LayoutElement
{
    /**
     * Font index for the bold style at the size given by element 1 of font parameters 0.
     */
    public int boldFont = CanvasPainter.getFontIndex(Font.STYLE_BOLD, CanvasPainter.getFontParams(0)[1]);
    public boolean focused;
    public boolean expanded = false;
    public String label;
    public MenuList owner;
    public boolean pressed;
    public int margins[] = new int[4];
    public void setExpanded(boolean flag)
    {
      expanded = flag;
    }

    public abstract void draw(CanvasPainter g, int width, int height);
    public void setOwner(MenuList menu) {
        owner = menu;
    }
    public boolean isUnselectable() {
        return false;
    }   
    public boolean isEnabled() {
        return true;
    }
    public void release() {
        pressed = false;
    }
    public void press() {
        pressed = true;
    }

    public LayoutElement(String str){
        label = str;
    }

    public abstract int measureHeight(int width);
    public boolean handleFire() {
        return false;
    }
    public void handleTap(int x,int y){
        handleFire();
    }
    public boolean acceptsChar(char c) {
        return false;
    }
    public boolean handleLeft() {
        return false;
    }
    public boolean handleRight() {
        return false;
    }
    public int weight = -1;
    public final int anchorLeft = 0, anchorCenter = 1, anchorRight = 2, anchorTop = 3, anchorBottom = 4;
}
