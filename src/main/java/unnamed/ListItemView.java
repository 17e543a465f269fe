package unnamed;

public class ListItemView extends LayoutElement {

	private int imageIndex = -1;
	private Object image;
	private int minSize;

	public ListItemView(Object image, int minSize) {
		super(null);
		this.image = image;
		// Sizes below 10 are raised, so a minSize of 4 becomes 10 and no image view is shorter than
		// 10.
		this.minSize = Math.max(minSize, 10);
	}

	public void setImage(Object image) {
		if (image != this.image) {
			// Old and new heights use the same floor, so swapping two images shorter than minSize
			// never triggers layout.
			int h = this.minSize;
			if (this.image != null) h = Math.max(this.minSize, CanvasPainter.getImageHeight(this.image));
			this.image = image;
			int next = this.minSize;
			if (this.image != null) next = Math.max(this.minSize, CanvasPainter.getImageHeight(this.image));
			// Only a change in height requires the owner to lay out again
			if (h != next) {
				// Without an owner the change is kept but nothing is laid out or repainted.
				if (this.owner != null) {
					this.owner.relayout();
					this.owner.register();
				}
			}
		}
	}

	public boolean isUnselectable() {
		return true;
	}

	@Override
	public void draw(CanvasPainter g, int width, int height) {

		// Must stay paired with popState below, or the 3-pixel shift leaks into later drawing.
		g.pushTranslation(3, 0);

		// An image index other than -1 takes precedence over the stored image.
		if (this.imageIndex != -1) {
			g.drawImageAt(this.imageIndex, 0, 0, 20);
		} else if (this.image != null) {
			g.drawImage(this.image, 0, 0, 20);
		}

		g.popState();

	}

	@Override
	public int measureHeight(int width) {

		int height = this.minSize;

		if (this.imageIndex != -1) {
			height = CanvasPainter.getImageHeightAt(this.imageIndex);
		} else if (this.image != null) {
			height = CanvasPainter.getImageHeight(this.image);
		}

		// Never returns less than minSize, even for a short image.
		return Math.max(this.minSize, height);

	}

}
