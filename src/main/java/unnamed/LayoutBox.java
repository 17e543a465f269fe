package unnamed;

/**
 * Lays out an optional display image, an optional icon and subclass content in one row; the cached
 * widths are reset to 0 whenever an input changes.
 */
public abstract class LayoutBox extends SortableValue
{
	public int mode;
    public int borderWidth;
    public int padding;
    private int styleValue;
    private int contentWidth;
    private int iconId;
    public int displayId;
    private boolean constructing;
    private int iconWidth;
    private int displayWidth;
    private int labelWidth;
    private int labelSpacing;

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
		// A zero cached height triggers a fresh measure; an empty measure draws nothing.
		if (contentWidth == 0 && computeSize() == 0)
			return;
		
		if (displayId != -1)
		{
		    if (displayWidth == 0)
		    	displayWidth = Math.min(contentWidth - 2 - CanvasPainter.getImageWidthAt(displayId), computeAndCacheSize());
		    g.drawImageAt(displayId, 1, displayWidth+1, 20);
		}
		
		// Zero means "not yet computed"; a computed spacing is the larger of padding and image
		// width plus 2, for example padding 0 and a 16px image give 18.
		if (labelSpacing == 0)
		{
		    int contentWidth = (displayId != -1) ? CanvasPainter.getImageWidthAt(displayId) : 0;
		    int spacingBase = Math.max(padding, contentWidth);
		    labelSpacing = spacingBase > 0 ? spacingBase + 2 : 0;
		}
		
		int iconWidth = getIconId();
		// Icon ids -1 and -2 both mean no icon.
		if (iconWidth != -1 && iconWidth != -2)
		{
		    if (this.iconWidth == 0)
		    	this.iconWidth = Math.min(contentWidth - 2 - CanvasPainter.getImageWidthAt(iconWidth), readCachedSize());
		    
		    g.drawImageAt(iconWidth, labelSpacing + 1, this.iconWidth+1, 20);
		}
		
		if (labelWidth == 0)
		{
		    int labelWidth = (iconWidth != -1 && iconWidth != -2) ? CanvasPainter.getImageWidthAt(iconWidth) : 0;
		    int remainingWidth = Math.max(borderWidth, labelWidth);
		    this.labelWidth = remainingWidth > 0 ? remainingWidth + 2 : 0;
		}
		
		final int x = labelWidth + labelSpacing;
		final int y = 0;
		// Width runs from the end of the icon and display columns to the row depth.
		final int w = depth - x + 1;
		final int h = contentWidth;
		
		// The outer clip holds the background; the inner clip insets the content by 3 on the left
		// and 1 on top.
		g.pushTranslatedClip(x, y, 0, y, w, h);
		
		renderBackground(g, depth - x, h);
		
		g.pushTranslatedClip(3, 1, 0, 0, depth - (labelWidth + labelSpacing) - 1 - 3, contentWidth - 2);
		renderContent(g);
		
		// Pops both clips pushed above, in reverse order.
		g.popState();
		g.popState();
    }
    
    private void renderBackground(CanvasPainter g, int w, int h)
    {
		if (!selected)
		    return;
		
		RgbColor color = null;
		RgbColor fill = null;
		
		// Only the default mode draws a selection background.
		if (this.mode == 0)
		{
			fill = Palette.WHITE;
			color = Palette.SKY_BLUE;
			
			TextRenderer.drawGradientArcAlt(g, fill, color, 0, 0, w - 1, h - 1, 2, 2);
			TextRenderer.drawRoundedFrame(g, color, 0, 0, w - 1, h - 1, 2);
		
		    return;
		}
    }
    
    public abstract void renderContent(CanvasPainter g);
    public abstract int measureContent(int w);

    /**
     * Height is the larger of the content and both image heights, plus 2 for a 1px margin on each
     * side.
     */
    public int computeSize()
    {
		contentWidth = measureContent(depth - computeChrome());    
		// Make sure the icon fits.
		if( CanvasPainter.getImageHeightAt(getIconId()) > contentWidth)
			contentWidth = CanvasPainter.getImageHeightAt(getIconId());
		if( CanvasPainter.getImageHeightAt(displayId) > contentWidth)
			contentWidth = CanvasPainter.getImageHeightAt(displayId);
        contentWidth += 2;
		return contentWidth;
    }
    
    public int readCachedSize()
    {
    	return 0;
    }
    
	public int computeAndCacheSize()
	{
		return 0;
	}
    
    /**
     * Horizontal chrome: a base of 4, plus each column (image width or its minimum, whichever is
     * larger) and 2 more for each column that is not empty.
     */
    private int computeChrome()
    {
		int size = 4;
		int sz = CanvasPainter.getImageWidthAt(getIconId());
		if (sz < borderWidth)
		    sz = borderWidth;
		if (sz != 0)
		    size += sz + 2;
		sz = CanvasPainter.getImageWidthAt(displayId);
		if (sz < this.padding)
		    sz = this.padding;
		if (sz != 0)
		    size += sz + 2;
		return size;
    }
    
    public final int getTotalHeight()
    {
		return computeChrome() + getBodyHeight();
    }
    
    public abstract int getBodyHeight();
    
    public void setBorderWidth(int width)
    {
		if (borderWidth == width)
		    return;
		borderWidth = width;
		// While constructing or before the first layout (depth 0), nothing is cached yet, so only
		// the field is stored.
		if (constructing || super.depth == 0)
		    return;
		contentWidth = 0;
		iconWidth = 0;
		labelWidth = 0;
		invalidate();
    }

    public int getIconId()
    {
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
		contentWidth = 0;
		iconWidth = 0;
		labelWidth = 0;
		invalidate();
    }
    
    public void setDisplayId(int displayId)
    {
		if (this.displayId == displayId)
		    return;
		this.displayId = displayId;
		if (constructing || super.depth == 0)
		    return;
		contentWidth = 0;
		displayWidth = 0;
		labelSpacing = 0;
		invalidate();
    }
    
    /**
     * Style 1 reserves space equal to image 17 with no display image; styles 2 and 3 show images
     * 23 and 17.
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
		    padding = CanvasPainter.getImageWidthAt(17);
		    break;
		case 2:
		    displayId = 23;
		    padding = 0;
		    break;
		case 3:
		    displayId = 17;
		    padding = 0;
		    break;
		default:
		    displayId = -1;
		    padding = 0;
		    break;
		}
		contentWidth = 0;
		displayWidth = 0;
		labelSpacing = 0;
		invalidate();
    }
    
    /**
     * Setting depth to 1 and then back forces setDepthIfChanged to see a change and lay the row
     * out again.
     */
    private void invalidate()
    {
		if (super.depth != 0)
		{
		    int contentWidth = super.depth;
		    super.depth = 1;
		    setDepthIfChanged(contentWidth);
		}
    }
}
