package unnamed;

/**
 * An RGB colour: the Palette constants, the gradients and CanvasPainter.setColor use it.
 */
public class RgbColor
{
	public final int red;
	public final int green;
	public final int blue;

	public RgbColor( int red, int green, int blue )
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public int getRgb()
	{
		// Each component is masked to 0..255: (255, 128, 0) gives 0xFF8000.
		return ( red & 255 ) << 16 | ( green & 255 ) << 8 | ( blue & 255 );
	}
}
