package unnamed;

public class ListItemView extends LayoutElement {

	private int selectedIndex = -1;
	private Object item;
	private int minSize;

	public ListItemView(Object item, int minSize) {
		super(null);
		this.item = item;
		// Sizes below 10 are raised, so a minSize of 4 becomes 10 and no item view is shorter than
		// 10.
		this.minSize = Math.max(minSize, 10);
	}

	public void setItem(Object item) {
		if (item != this.item) {
			// Old and new heights use the same floor, so swapping two items shorter than minSize
			// never triggers layout.
			int h = this.minSize;
			if (this.item != null) h = Math.max(this.minSize, CanvasPainter.getImageHeight(this.item));
			this.item = item;
			int next = this.minSize;
			if (this.item != null) next = Math.max(this.minSize, CanvasPainter.getImageHeight(this.item));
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
	public void draw(CanvasPainter container, int length, int indent) {

		// Must stay paired with popState below, or the 3-pixel shift leaks into later drawing.
		container.pushTranslation(3, 0);

		// A selected index other than -1 takes precedence over the stored item.
		if (this.selectedIndex != -1) {
			container.drawImageAt(this.selectedIndex, 0, 0, 20);
		} else if (this.item != null) {
			container.drawImage(this.item, 0, 0, 20);
		}

		container.popState();

	}

	@Override
	public int measureHeight(int width) {

		int height = this.minSize;

		if (this.selectedIndex != -1) {
			height = CanvasPainter.getImageHeightAt(this.selectedIndex);
		} else if (this.item != null) {
			height = CanvasPainter.getImageHeight(this.item);
		}

		// Never returns less than minSize, even for a short image.
		return Math.max(this.minSize, height);

	}

}
