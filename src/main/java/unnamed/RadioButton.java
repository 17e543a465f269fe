/*
 * Draws a toggle icon beside wrapped label text and keeps grouped buttons under one owner
 * exclusive. handleFire flips checked through setChecked, which then runs uncheckOthers. A checked
 * button clears every checked grouped sibling. An unchecked button stays unchecked only while
 * another grouped sibling is checked; otherwise it is checked again, so unchecking the only
 * checked button is undone.
 */
package unnamed;

public class RadioButton extends LayoutElement {
    public boolean checked = false;
    public boolean grouped;
    private static boolean groupBusy;
    
    private static final int checkedIcon = 11;
    private static final int uncheckedIcon = 5;
    
    public static final int iconWidth = CanvasPainter.getImageWidthAt(checkedIcon);
    public static final int iconHeight = CanvasPainter.getImageHeightAt(checkedIcon);
    
    /**
     * Text starts iconWidth + 4 from the left. textOffset takes 3 more off the wrap width in draw
     * and measureHeight.
     */
    public static final int textOffset = iconWidth + 4 + 3;

    public RadioButton(String caption) {
        super(caption);
    }

    public void setChecked(boolean isChecked) {
        this.checked = isChecked;
        uncheckOthers();
    }

    public void draw(CanvasPainter canvas, int width, int height) {
        int verticalPadding = 0;
        int textMaxWidth = this.margins[2] - textOffset;
        int textX = iconWidth + 4;
        
        canvas.pushTranslation(this.margins[0], 0);
        
        // Draw the radio button icon
        int iconId = this.checked ? checkedIcon : uncheckedIcon;
        int currentFont = Screen.font;
        
        // The shorter of icon and font line is centred. With font height 16 and icon height 10,
        // the icon drops 3 and the text stays at 0. A taller icon instead moves the text down by
        // half the difference.
        if (iconHeight < CanvasPainter.getFontHeight(currentFont)) {
            verticalPadding = (CanvasPainter.getFontHeight(currentFont) - iconHeight) / 2;
        }
        
        canvas.drawImageAt(iconId, 1, verticalPadding, 20);
        
        if (verticalPadding > 0) {
            verticalPadding = 0;
        } else if (iconHeight > CanvasPainter.getFontHeight(currentFont)) {
            verticalPadding = (iconHeight - CanvasPainter.getFontHeight(currentFont)) / 2;
        }
        
        canvas.pushTranslation(textX, verticalPadding);
        
        int leftOffset = 0;
        int textFont = Screen.font;
        TextRenderer.drawWrappedText(this.label, textFont, canvas, textMaxWidth, this.margins[3], leftOffset, 0);
        
        // These two pops undo the two translations pushed above.
        canvas.popState();
        canvas.popState();
    }

    public int measureHeight(int availableWidth) {
        int maxHeight = iconHeight;
        
        if (this.label != null && this.label.length() > 0) {
            int textWidth = availableWidth - textOffset;
            int measuredHeight = TextRenderer.measureTextHeight(this.label, Screen.font, textWidth, 0);
            if (measuredHeight > maxHeight) {
                maxHeight = measuredHeight;
            }
        }
        
        return maxHeight;
    }

    public boolean handleFire() {
        boolean newState = !this.checked;
        this.setChecked(newState);
        return true;
    }

    private void uncheckOthers() {
        // groupBusy is static, so while any button walks its group, uncheckOthers on every other
        // button returns at once.
        if (!this.grouped || groupBusy || this.owner == null) {
            return;
        }
        
        groupBusy = true;
        
        try {
            for (int i = 0; i < this.owner.itemCount; i++) {
                LayoutElement sibling = this.owner.getItem(i);
                
                if (sibling instanceof RadioButton && sibling != this) {
                    RadioButton radio = (RadioButton) sibling;
                    
                    if (radio.grouped && radio.checked) {
                        if (!this.checked) {
                            // Returning inside try still runs finally, so groupBusy is cleared.
                            return;
                        }
                        radio.checked = false;
                    }
                }
            }
            
            this.checked = true;
        } finally {
            groupBusy = false;
        }
    }
}
