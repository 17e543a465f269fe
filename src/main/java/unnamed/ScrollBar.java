package unnamed;

/**
 * Draws the scroll bar of total units (rows or pixels), from scroll with thumbSize units shown; getThumbOffset
 * places the thumb in a bar of barSize pixels.
 */
public interface ScrollBar{
    public abstract void onDraw(final CanvasPainter canvasPainter, final int width, final int height, final int total, final int scroll, final int thumbSize);
    
    /**
     * The result is a pixel offset within barSize; the other arguments are in total's units.
     */
    public abstract int getThumbOffset(final int barSize, final int total, final int scroll, final int thumbSize);
}
