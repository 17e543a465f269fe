package unnamed;

/**
 * Size is measured first and drawing happens within the given bounds.
 */
public interface LayoutCallback{
    public abstract void onDraw(final CanvasPainter canvasPainter, final int leftX, final int topY, final int maxWidth, final int maxHeight, final int paletteIndex);
    
    public abstract int measureSize(final int targetWidth, final int targetHeight, final int maxWidth, final int maxHeight);
}
