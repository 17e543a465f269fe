/*
 * Paints a selectable row in three columns: an optional display image, an icon, then subclass
 * content clipped to the rest of the width. computeSize measures content against the width left
 * after computeChrome and raises the height to fit both images, and paint fills in image offsets
 * and column widths on first use. Setters change one input, clear the affected caches and call
 * invalidate, which re-applies depth so the owner recomputes layout. Subclasses supply
 * renderContent, measureContent and getBodyWidth.
 */
package unnamed;

/**
 * Lays out an optional display image, an optional icon and subclass content in one row; the cached
 * row height, image offsets and column widths are reset to 0 whenever an input changes.
 */
public abstract class LayoutBox extends SortableValue
{
	/**
	 * Only mode 0 draws a selection background.
	 */
	public int mode;
    public int minIconColumnWidth;
    public int minDisplayColumnWidth;
    /**
     * Last value passed to onSizeChanged; repeating it does nothing.
     */
    private int styleValue;
    private int rowHeight;
    private int iconId;
    public int displayId;
    /**
     * True only inside the constructor; the setters check it to skip cache clearing.
     */
    private boolean constructing;
    /**
     * Zero means not yet computed, so a computed offset of 0 is recomputed on every paint.
     */
    private int iconY;
    private int displayY;
    private int iconColumnWidth;
    private int displayColumnWidth;

    public LayoutBox(Object value, int iconId)
    {
		super(value);
		this.mode = 0;
		this.styleValue = 0;
		this.iconId = -1;
		this.displayId = -1;
		this.constructing = true;
		this.iconId = iconId;
		this.constructing = false;
	}
    
    public final void paint(CanvasPainter g)
    {
		// A row that measures 0 high draws nothing.
		if (rowHeight == 0 && computeSize() == 0)
			return;
		
		if (displayId != -1)
		{
		    if (displayY == 0)
		    	displayY = Math.min(rowHeight - 2 - CanvasPainter.getImageWidthAt(displayId), getDisplayOffsetY());
		    g.drawImageAt(displayId, 1, displayY+1, 20);
		}
		
		// Zero means "not yet computed"; a computed spacing is the larger of minDisplayColumnWidth and image
		// width plus 2, for example minDisplayColumnWidth 0 and a 16px image give 18.
		if (displayColumnWidth == 0)
		{
		    int imageWidth = (displayId != -1) ? CanvasPainter.getImageWidthAt(displayId) : 0;
		    int spacingBase = Math.max(minDisplayColumnWidth, imageWidth);
		    displayColumnWidth = spacingBase > 0 ? spacingBase + 2 : 0;
		}
		
		int icon = getIconId();
		if (icon != -1 && icon != -2)
		{
		    if (this.iconY == 0)
		    	this.iconY = Math.min(rowHeight - 2 - CanvasPainter.getImageWidthAt(icon), getIconOffsetY());
		    
		    g.drawImageAt(icon, displayColumnWidth + 1, this.iconY+1, 20);
		}
		
		// Same rule as the display column: minIconColumnWidth 0 and a 12 px icon give 14, and no
		// icon with minimum 0 gives 0.
		if (iconColumnWidth == 0)
		{
		    int imageWidth = (icon != -1 && icon != -2) ? CanvasPainter.getImageWidthAt(icon) : 0;
		    int remainingWidth = Math.max(minIconColumnWidth, imageWidth);
		    this.iconColumnWidth = remainingWidth > 0 ? remainingWidth + 2 : 0;
		}
		
		// The content column starts after both image columns and runs to depth, which serves as
		// the row width here.
		final int x = iconColumnWidth + displayColumnWidth;
		final int y = 0;
		final int w = depth - x + 1;
		final int h = rowHeight;
		
		g.pushTranslatedClip(x, y, 0, y, w, h);
		
		renderBackground(g, depth - x, h);
		
		// Insets the content 3 px from the left and 1 px from top and bottom; for depth 100 and
		// columns 18 and 14 the clip is 64 wide and rowHeight minus 2 high.
		g.pushTranslatedClip(3, 1, 0, 0, depth - (iconColumnWidth + displayColumnWidth) - 1 - 3, rowHeight - 2);
		renderContent(g);
		
		// Two pops undo the two clips pushed above.
		g.popState();
		g.popState();
    }
    
    private void renderBackground(CanvasPainter g, int w, int h)
    {
		// Unselected rows get no background.
		if (!selected)
		    return;
		
		RgbColor color = null;
		RgbColor fill = null;
		
		// Only the default mode draws a selection background.
		if (this.mode == 0)
		{
			fill = Palette.WHITE;
			color = Palette.SKY_BLUE;
			
			TextRenderer.drawGradientBevel(g, fill, color, 0, 0, w - 1, h - 1, 2, 2);
			TextRenderer.drawBeveledFrame(g, color, 0, 0, w - 1, h - 1, 2);
		
		    return;
		}
    }
    
    public abstract void renderContent(CanvasPainter g);
    public abstract int measureContent(int w);

    public int computeSize()
    {
		// Content is measured in the width left after computeChrome.
		rowHeight = measureContent(depth - computeChrome());    
		// Make sure the icon fits.
		if( CanvasPainter.getImageHeightAt(getIconId()) > rowHeight)
			rowHeight = CanvasPainter.getImageHeightAt(getIconId());
		if( CanvasPainter.getImageHeightAt(displayId) > rowHeight)
			rowHeight = CanvasPainter.getImageHeightAt(displayId);
        // Adds the 1 px top and bottom margins that paint uses; for example content 14 high and a
        // 16 px tall icon give 18.
        rowHeight += 2;
		return rowHeight;
    }
    
    public int getIconOffsetY()
    {
    	return 0;
    }
    
	public int getDisplayOffsetY()
	{
		return 0;
	}
    
    /**
     * Starts at 4 and adds each nonzero column plus 2; a 16 px icon and no display image with
     * minimum 0 give 4 + 18 = 22.
     */
    private int computeChrome()
    {
		int size = 4;
		int sz = CanvasPainter.getImageWidthAt(getIconId());
		if (sz < minIconColumnWidth)
		    sz = minIconColumnWidth;
		if (sz != 0)
		    size += sz + 2;
		sz = CanvasPainter.getImageWidthAt(displayId);
		if (sz < this.minDisplayColumnWidth)
		    sz = this.minDisplayColumnWidth;
		if (sz != 0)
		    size += sz + 2;
		return size;
    }
    
    public final int getTotalWidth()
    {
		return computeChrome() + getBodyWidth();
    }
    
    public abstract int getBodyWidth();
    
    public void setMinIconColumnWidth(int width)
    {
		if (minIconColumnWidth == width)
		    return;
		minIconColumnWidth = width;
		// Before the first layout (depth 0) only the field changes; computeSize runs later anyway.
		if (constructing || super.depth == 0)
		    return;
		rowHeight = 0;
		iconY = 0;
		iconColumnWidth = 0;
		invalidate();
    }

    public int getIconId()
    {
		// An icon of -1 falls back to the value's own icon when the value is Titled; paint treats
		// both -1 and -2 as no icon.
		if (iconId == -1 && super.value instanceof Titled)
			return ((Titled) super.value).getIconId();
		return iconId;
    }
    
    public void setIconId(int iconId)
    {
		if (this.iconId == iconId)
		    return;
		this.iconId = iconId;
		if (constructing || super.depth == 0)
		    return;
		rowHeight = 0;
		iconY = 0;
		iconColumnWidth = 0;
		invalidate();
    }
    
    public void setDisplayId(int displayId)
    {
		if (this.displayId == displayId)
		    return;
		this.displayId = displayId;
		if (constructing || super.depth == 0)
		    return;
		rowHeight = 0;
		displayY = 0;
		displayColumnWidth = 0;
		invalidate();
    }
    
    /**
     * Style 1 reserves a column as wide as image 17 without drawing it, styles 2 and 3 draw images
     * 23 and 17, and any other value clears the column. Unlike the setters, this clears the caches
     * even while depth is 0.
     */
    public void onSizeChanged(int value)
    {
		if (styleValue == value)
		    return;
		styleValue = value;
		switch (styleValue)
		{
		case 1:
		    displayId = -1;
		    minDisplayColumnWidth = CanvasPainter.getImageWidthAt(17);
		    break;
		case 2:
		    displayId = 23;
		    minDisplayColumnWidth = 0;
		    break;
		case 3:
		    displayId = 17;
		    minDisplayColumnWidth = 0;
		    break;
		default:
		    displayId = -1;
		    minDisplayColumnWidth = 0;
		    break;
		}
		rowHeight = 0;
		displayY = 0;
		displayColumnWidth = 0;
		invalidate();
    }
    
    /**
     * Depth is set to 1 so that setDepthIfChanged sees a different value and re-applies
     * savedDepth; a saved depth of 1 would look unchanged.
     */
    private void invalidate()
    {
		if (super.depth != 0)
		{
		    int savedDepth = super.depth;
		    super.depth = 1;
		    setDepthIfChanged(savedDepth);
		}
    }
}
