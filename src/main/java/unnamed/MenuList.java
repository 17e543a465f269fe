/*
 * Shows a vertical, scrollable list of LayoutElement items inside a Screen and keeps one
 * selectable item selected and expanded. Items are added through insertItem, and layoutItems
 * stacks them in content coordinates, where viewport[1] is the scroll offset into that content.
 * Painting translates by that offset, draws each item and outlines the selection. Key input goes
 * through navigate, which either scrolls one SCROLL_STEP within a tall item or calls
 * moveSelection, whose adjustViewport brings the new item into view. When a parent Screen is set,
 * the key handlers leave the keys to Screen instead of acting on the items.
 */
package unnamed;

public class MenuList
        extends Screen {

    /**
     * The visible window over the content: [0] x, [1] scroll offset from the content top, [2]
     * width, [3] height. After layoutItems, only [1] changes.
     */
    public int[] viewport = new int[4];
    /**
     * [0] and [1] are the offset at which content is drawn, [2] is its width and [3] its total
     * height once laid out. Scrolling keeps viewport[1] between 0 and [3] minus viewport[3].
     */
    public int[] contentBounds = new int[4];
    /**
     * Scrolling moves by one line height of font 0 per step.
     */
    public static final int SCROLL_STEP = CanvasPainter.getFontHeight(0);

    /**
     * -1 while nothing is selected.
     */
    private int selectedIndex = -1;
    private int[] noRefreshKeys;
    /**
     * Set by the first key handled without a parent. From then on insertItem keeps the selection
     * on its item instead of resetting it to the first selectable item.
     */
    private boolean userDriven;
    /**
     * The item the view is scrolled through once navigation can go no further. navigate resets it
     * to selectedIndex after each move.
     */
    private int searchIndex = -1;
    private boolean cyclic;

    /**
     * Only the first itemCount slots are used; removals set the freed slots to null.
     */
    private LayoutElement[] items = new LayoutElement[7];
    public int itemCount;

    public MenuList(Screen parent, String title) {
        super(parent, title);
        hasScrollBar = true;
        focusable = true;
        activated = true;
    }

    public MenuList(Screen parent, int titleStringId) {
        this(parent, Messages.getMessage(titleStringId));
    }

    /**
     * Always appends, so insertItem is reached only with index equal to itemCount.
     */
    public int addItem(LayoutElement element) {
        return insertItem(itemCount, element);
    }

    public LayoutElement getItem(int index) {
        return index >= 0 && index < itemCount ? items[index] : null;
    }

    /**
     * If the removed item is selected, the selection first moves down, and if that fails, up; the
     * index then shifts down with the items. Example: with item 2 of five selected, removing 2
     * makes navigate(1) select 3, which becomes 2 after the shift. When neither call moves it, the
     * selection ends at index minus 1.
     */
    public void removeItem(int index) {
        if (index == this.selectedIndex) {
            this.navigate(1);
        }
        if (index == this.selectedIndex) {
            this.navigate(2);
        }
        if (this.selectedIndex >= index) {
            --this.selectedIndex;
        }

        for (int i = index; i < this.itemCount - 1; ++i) {
            this.items[i] = this.items[i + 1];
        }

        --this.itemCount;

        for (int i = this.itemCount; i < this.items.length; ++i) {
            this.items[i] = null;
        }

        this.layoutItems();
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * A cyclic list goes on from the first selectable item after the last, and back, once the
     * end is in view.
     */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    /**
     * Valid only after layoutItems has given the item its margins.
     */
    public int getItemHeight(int index) {
        return this.items[index].margins[3];
    }

    /**
     * Reads items[selectedIndex] first, so a selection must exist. Direction 0 lets moveSelection
     * step past an unselectable target to the nearest selectable item.
     */
    public void selectItem(LayoutElement layoutElement) {
        if (items[this.selectedIndex] == layoutElement) {
            return;
        }
        for (int i = 0; i < itemCount; ++i) {
            if (this.items[i] == layoutElement) {
                this.moveSelection(0, this.selectedIndex, i);
                break;
            }
        }

    }

    /**
     * Direction 1 moves down and 2 up. Direction 0 reselects the current item, or the first
     * selectable one when nothing is selected. An empty list ignores the call.
     */
    public void navigate(int direction) {
        if (this.itemCount == 0) {
            return;
        }

        int tmpIndex;
        if (direction == 0) {
            this.moveSelection(direction, this.selectedIndex, this.selectedIndex == -1 ? 0 : this.selectedIndex);
            return;
        }

        // A selected item is only scrolled within when isUnselectable() is false; items reporting
        // true are stepped over, never selected by navigation.
        if (this.selectedIndex < 0 // no item selected
                || items[this.selectedIndex].isUnselectable() // current item is not selectable
                || !this.scrollIntoView(direction, items[this.selectedIndex].margins)) {
            // Steps past unselectable items. If the end of the list comes first, nextIndex stops
            // changing and the scrolling branch below takes over.
            int nextIndex = this.selectedIndex;
            do {
                tmpIndex = nextIndex;
                switch (direction) {
                    case 1:
                        if (nextIndex < this.itemCount - 1) {
                            nextIndex++;
                        }
                        break;
                    case 2:
                        if (nextIndex > 0) {
                            nextIndex--;
                        }
                        break;
                }

                // Nothing is left to select in this direction. The view scrolls through the
                // remaining items from searchIndex, one step per call, so trailing unselectable
                // items can still be brought into view.
                if (tmpIndex == nextIndex) {
                    final int viewTop = this.viewport[1];
                    switch (direction) {
                        case 1:
                            if (this.searchIndex <= this.itemCount - 1) {
                                if (this.searchIndex < 0) {
                                    this.searchIndex = 0;
                                }
                                if (!this.scrollIntoView(direction, items[this.searchIndex].margins)) {
                                    while (this.searchIndex < this.itemCount - 1 && !this.scrollIntoView(direction, this.items[++this.searchIndex].margins)) {
                                        ;
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (this.searchIndex >= 0) {
                                if (!this.scrollIntoView(direction, this.items[this.searchIndex].margins)) {
                                    while (this.searchIndex > 0 && !this.scrollIntoView(direction, this.items[--this.searchIndex].margins)) {
                                        ;
                                    }
                                }
                            }
                            break;
                    }
                    // An unmoved viewport means the end is fully in view. A cyclic list then
                    // wraps: down on the last selectable item selects the first selectable one,
                    // through moveSelection's forward search from index 0.
                    if (this.cyclic && viewTop == this.viewport[1]) {
                        this.moveSelection(0, this.selectedIndex, direction == 1 ? 0 : this.itemCount - 1);
                        this.searchIndex = this.selectedIndex;
                    }
                    return;
                }
            } while (items[nextIndex].isUnselectable());

            this.moveSelection(direction, this.selectedIndex, nextIndex);
            this.searchIndex = this.selectedIndex;
            // After moveSelection has placed the item, one more scrollIntoView step may follow. It
            // is tested on a copy whose height is capped at SCROLL_STEP; going up, the copy's top
            // is also moved down by that cap, because case 2 falls through to case 1.
            int[] tmpMargins = new int[4];
            System.arraycopy(items[this.selectedIndex].margins, 0, tmpMargins, 0, tmpMargins.length);
            tmpMargins[3] = Math.min(SCROLL_STEP, tmpMargins[3]);
            switch (direction) {
                case 2:
                    tmpMargins[1] += tmpMargins[3];
                case 1:
                    this.scrollIntoView(direction, tmpMargins);
                    break;
            }
        } else {
            // the view scrolled within the current item
            this.register();
        }
    }

    /**
     * Direction 0 searches forward for a selectable item, then backward from just before the
     * start. If neither search finds one, the selection is left unchanged.
     */
    public void moveSelection(int direction, int oldIndex, int newIndex) {
        if (direction == 0) {//no direction
            int startIndex = newIndex;
            int endIndex = 0;
            while (endIndex == 0 && this.items[newIndex].isUnselectable()) {
                ++newIndex;
                if (newIndex == this.itemCount) {
                    endIndex = 1;
                }
            }

            if (endIndex != 0) {
                if (startIndex <= 0) {
                    return;
                }
                newIndex = startIndex - 1;
                while (this.items[newIndex].isUnselectable()) {
                    --newIndex;
                    if (newIndex == -1) {
                        return;
                    }
                }
            }
        }

        this.selectedIndex = newIndex;
        LayoutElement previous = null;
        if (oldIndex >= 0 && oldIndex < this.itemCount) {
            items[oldIndex].setExpanded(false);
            previous = this.items[oldIndex];
        }

        // The viewport direction comes from the move: a new index at or after the old one counts
        // as down.
        if (direction == 0) {
            direction = newIndex >= oldIndex ? 1 : 2;
        }

        // The old item has been collapsed and the new one is expanded after the viewport moves.
        // handleChange, empty here, gets the previous item (null when oldIndex was out of range)
        // and the new one.
        this.adjustViewport(direction, items[this.selectedIndex].margins);
        items[this.selectedIndex].setExpanded(true);
        this.handleChange(previous, items[this.selectedIndex]);
    }

    /**
     * Skips items not yet laid out. Item coordinates are content-relative, so the content offset
     * is added here, and the scroll offset comes from paintOverlay's translation.
     */
    public void paintItem(LayoutElement item, CanvasPainter painter) {
        if (item.margins == null) {
            return;
        }
        int x = item.margins[0] + this.contentBounds[0];
        int y = item.margins[1] + this.contentBounds[1];
        if (!item.pressed) {
            item.press();
        }

        painter.pushTranslation(x, y);
        item.focused = this.selectedIndex > -1 && this.selectedIndex < this.items.length && item == items[this.selectedIndex];
        item.draw(painter, item.margins[2], item.margins[3]);
        painter.popState();
        // The cursor is drawn only for an enabled, selected item in a list of more than one item.
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.length && this.itemCount > 1 && item == items[this.selectedIndex] && item.isEnabled()) {
            this.paintCursor(painter, x, y);
        }
    }


    public void paintCursor(CanvasPainter painter, int x, int y) {
        // Layouts narrower than 200 get a single outline and wider ones a second, inset outline.
        // Both reach 2 pixels above and below the item.
        if (super.layoutWidth < 200) {
            painter.setColor(Palette.SCROLL_TRACK);
            painter.drawRect(x, y - 2, this.items[this.selectedIndex].margins[2], this.items[this.selectedIndex].margins[3] + 4);
        } else {
            painter.setColor(Palette.SKY_BLUE);
            painter.drawRect(x, y - 2, this.items[this.selectedIndex].margins[2], this.items[this.selectedIndex].margins[3] + 4);
            painter.drawRect(x + 1, y - 1, this.items[this.selectedIndex].margins[2] - 2, this.items[this.selectedIndex].margins[3] + 2);
        }

        // Leaves the painter set to the background colour.
        painter.setColor(Palette.BACKGROUND);
    }

    /**
     * Returns false without scrolling when the content fits the viewport or the item lies strictly
     * inside it. Example: with viewport height 100, an item at 150 of height 30 going down sets
     * viewport[1] to 150+30+4-100 = 84, which becomes 80 if the content is 180 tall.
     */
    public boolean adjustViewport(int direction, int[] margins) {
        if (this.contentBounds[3] < this.viewport[3]) {
            return false;
        }
        if (margins[1] > this.viewport[1] && margins[1] + margins[3] < this.viewport[1] + this.viewport[3]) {
            return false;
        }
        // An item taller than the viewport is aligned by its leading edge: its top going down (1,
        // 3 or 0), its bottom going up (2 or 4). A shorter item is aligned by its trailing edge
        // instead. Both cases leave a 4-pixel gap.
        if (margins[3] > this.viewport[3]) {
            if (direction != 1 && direction != 3 && direction != 0) {
                if (direction == 2 || direction == 4) {
                    this.viewport[1] = margins[1] + margins[3] + 4 - this.viewport[3];
                }
            } else {
                this.viewport[1] = margins[1] - 4;
            }
        } else if (direction != 1 && direction != 3 && direction != 0) {
            if (direction == 2 || direction == 4) {
                this.viewport[1] = margins[1] - 4;
            }
        } else {
            this.viewport[1] = margins[1] + margins[3] + 4 - this.viewport[3];
        }

        // Only the bottom is clamped, to the content height.
        if (this.viewport[1] + this.viewport[3] > this.contentBounds[3]) {
            this.viewport[1] = this.contentBounds[3] - this.viewport[3];
        }

        return true;
    }

    /**
     * Scrolls one step only while the item still reaches past the edge it moves toward, and
     * returns whether it scrolled. Example: with step 12, view 0..100 and item 90..120 going down,
     * viewport[1] becomes 12. Directions other than 1 and 2 never scroll.
     */
    public boolean scrollIntoView(int direction, int[] margins) {
        if (this.contentBounds[3] < this.viewport[3]) {
            return false;
        }
        switch (direction) {
            case 1:
                if (margins[1] + margins[3] > this.viewport[1] + this.viewport[3]) {
                    this.viewport[1] += SCROLL_STEP;
                    if (this.viewport[1] > this.contentBounds[3] - this.viewport[3]) {
                        this.viewport[1] = this.contentBounds[3] - this.viewport[3];
                    }

                    return true;
                }

                return false;
            case 2:
                if (margins[1] < this.viewport[1]) {
                    this.viewport[1] -= SCROLL_STEP;
                    if (this.viewport[1] < 0) {
                        this.viewport[1] = 0;
                    }

                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    /**
     * scrollUp moves the view one step toward the top.
     */
    public void onScrollChange(boolean scrollUp) {
        if (scrollUp) {
            this.viewport[1] -= SCROLL_STEP;
            if (this.viewport[1] < 0) {
                this.viewport[1] = 0;
            }

        } else {
            this.viewport[1] += SCROLL_STEP;
            if (this.viewport[1] > this.contentBounds[3] - this.viewport[3]) {
                // Content shorter than the viewport stays at the top.
                this.viewport[1] = Math.max(0, this.contentBounds[3] - this.viewport[3]);
            }
        }
        // Keeps the selection among the items now in view.
        selectVisible();
    }

    /**
     * The visible range runs from the first item whose bottom is at or below the viewport top to
     * the last item whose top is not below the viewport bottom. Example: view 50..150 with items
     * at 0..40, 44..84, 88..128, 132..172 and 176.. gives range 1..3.
     */
    private void selectVisible() {
        int visibleSelectableStartIndex = -1;
        int visibleSelectableEndIndex = -1;
        for (int i = 0; i < this.itemCount; ++i) {
            if (visibleSelectableStartIndex == -1) {
                if (this.items[i].margins[1] + this.items[i].margins[3] >= this.viewport[1]) {
                    visibleSelectableStartIndex = i;
                    visibleSelectableEndIndex = i;
                }
                continue;
            }

            if (this.items[i].margins[1] > this.viewport[1] + this.viewport[3]) {
                break;
            }

            visibleSelectableEndIndex = i;
        }

        if (visibleSelectableStartIndex == -1) {
            return;
        }
        if (this.selectedIndex >= visibleSelectableStartIndex
                && this.selectedIndex <= visibleSelectableEndIndex) {
            return;
        }
        // A selection above the range, or none, searches forward from the range's first item; one
        // below searches backward from its last. The index is assigned directly, so no item is
        // expanded or collapsed and handleChange is not called.
        int direction = this.selectedIndex < visibleSelectableStartIndex ? 1 : -1;
        int startIdx = this.selectedIndex < visibleSelectableStartIndex ? visibleSelectableStartIndex : visibleSelectableEndIndex;

        for (int idx = startIdx; idx >= visibleSelectableStartIndex && idx <= visibleSelectableEndIndex; idx += direction) {
            if (!items[idx].isUnselectable()) {
                this.selectedIndex = idx;
                break;
            }
        }

    }

    /**
     * Releases every pressed item; paintItem presses each item again before drawing it.
     */
    public void setActivated(boolean shouldBeActive) {
        super.setActivated(shouldBeActive);
        for (int i = 0; i < itemCount; i++) {
            if (items[i].pressed) {
                items[i].release();
            }
        }
    }

    /**
     * Stacks items top to bottom with 4-pixel gaps, each as wide as the content. Example: heights
     * 20, 30 and 10 give tops 0, 24 and 58 and a content height of 68. An empty list leaves the
     * bounds unchanged.
     */
    public void layoutItems() {
        if (itemCount == 0) {
            return;
        }

        contentBounds[0] = 4;
        contentBounds[1] = 4;
        contentBounds[2] = super.boundsWidth - 4 - 11 - 2;
        contentBounds[3] = 0;

        // Each layout scrolls back to the top; selectVisible then moves the selection into view if
        // needed.
        viewport[0] = 0;
        viewport[1] = 0;
        viewport[2] = contentBounds[2];
        viewport[3] = boundsHeight - 4 - 3;

        int width = super.boundsWidth - 4 - 11 - 2;

        int itemHeight;
        for (int i = 0; i < itemCount; ++i) {

            itemHeight = items[i].measureHeight(width);
            if (items[i].margins == null) {
                items[i].margins = new int[4];
            }
            items[i].margins[0] = this.contentBounds[0] - 4;
            items[i].margins[1] = this.contentBounds[3];
            items[i].margins[2] = width;
            items[i].margins[3] = itemHeight;
            this.contentBounds[3] += itemHeight + 4;
        }

        // Drops the gap added after the last item.
        contentBounds[3] = contentBounds[3] > 0 ? contentBounds[3] - 4 : contentBounds[3];
        selectVisible();
    }

    public void paintOverlay(CanvasPainter painter) {
        if (itemCount == 0) {
            return;
        }

        // Every item is painted, shifted up by the scroll offset.
        painter.pushTranslation(0, -viewport[1]);

        for (int i = 0; i < itemCount; ++i) {
            paintItem(items[i], painter);
        }
        painter.popState();
    }

    public void beforePaint() {
        // Feeds the scroll bar, which is shown only when the content is taller than the viewport.
        scrollTotal = contentBounds[3];
        scrollOrigin = viewport[1];
        scrollExtent = viewport[3];
        hasScrollBar = scrollExtent < scrollTotal;
    }

    public void onPointerAt(int x, int y) {
        // Converts to content coordinates: contentBounds[1] 4, scroll 50 and pointer y 30 give y
        // 76. Item edges count as hits.
        y = y - contentBounds[1] + viewport[1];
        x = x - contentBounds[0] + viewport[0];

        for (int i = 0; i < itemCount; ++i) {

            if ((items[i].margins[1] <= y && items[i].margins[1] + items[i].margins[3] >= y)
                    && (items[i].margins[0] <= x && items[i].margins[0] + items[i].margins[2] >= x)) {

                // A tap on the selected item goes to that item in its own coordinates unless
                // isLocked. A tap on another selectable item only selects it, and gaps hit
                // nothing.
                if (i == selectedIndex) { //item already selected

                    if (this.isLocked()) {
                        return;
                    }
                    items[i].handleTap(x - items[i].margins[0], y - items[i].margins[1]);

                } else if (!items[i].isUnselectable()) {
                    this.selectItem(items[i]);
                }
                return;
            }
        }
    }

    /**
     * Always false here, so taps on the selected item are always forwarded.
     */
    public boolean isLocked() {
        return false;
    }

    /**
     * With a parent, the key is left to Screen. Otherwise it marks the list as user driven before
     * acting.
     */
    public boolean handleUp() {
        if (parent != null) {
            return super.handleUp();
        }

        userDriven = true;
        this.navigate(2);
        return true;
    }

    public boolean handleDown() {
        if (parent != null) {
            return super.handleDown();
        }

        userDriven = true;
        this.navigate(1);
        return true;

    }

    public boolean handleLeft() {
        if (parent != null) {
            return super.handleLeft();
        }

        userDriven = true;
        if (selectedIndex > -1) {
            items[selectedIndex].handleLeft();
        }

        return true;
    }

    public boolean handleRight() {
        if (parent != null) {
            return super.handleRight();
        }

        userDriven = true;
        if (selectedIndex > -1) {
            items[selectedIndex].handleRight();
        }

        return true;
    }

    /**
     * Defers to the parent chain; a list with no parent fires.
     */
    public boolean confirmFires() {
        Screen nested = this.parent;
        return nested != null ? nested.confirmFires() : true;
    }

    /**
     * The selected item gets the key first. Screen handles it when the item declines or nothing is
     * selected.
     */
    public boolean handleFire() {
        if (parent != null) {
            return super.handleFire();
        }
        userDriven = true;
        if (selectedIndex > -1 && items[selectedIndex].handleFire()) {
            return true;
        } else {
            return super.handleFire();
        }
    }

    /**
     * Back is offered to the selected item as a backspace character.
     */
    public boolean goBack() {
        if (parent != null) {
            return super.goBack();
        }

        if (selectedIndex > -1) {
            return items[selectedIndex].acceptsChar('\b');
        }
        return false;
    }

    public boolean handleChar(char key) {
        if (parent != null) {
            return super.handleChar(key);
        }

        userDriven = true;
        if (this.selectedIndex > -1) {
            return items[this.selectedIndex].acceptsChar(key);
        }

        return false;
    }

    public void relayout() {
        this.layoutItems();
    }

    /**
     * Once the list is user driven, selectedIndex keeps pointing at the same item. An insertion
     * into a list with no selection selects and expands the new item if it is selectable.
     */
    private int insertItem(int index, LayoutElement item) {
        if (selectedIndex >= index && userDriven) {
            ++selectedIndex;
        }

        if (selectedIndex == -1 && !item.isUnselectable()) {
            selectedIndex = index;
            item.setExpanded(true);
        }

        // When the array is full it grows to 70 slots, or by 7 once it has at least 70, copying
        // around a gap at index.
        if (this.items.length == itemCount) {
            int newSize = items.length < 70 ? 70 : items.length + 7;
            LayoutElement[] tmp = new LayoutElement[newSize];

            System.arraycopy(items, 0, tmp, 0, index);
            System.arraycopy(items, index, tmp, index + 1, this.itemCount - index);
            items = tmp;
        } else if (index != this.itemCount) {
            System.arraycopy(items, index, items, index + 1, this.itemCount - index);
        }

        ++itemCount;
        // After a shift, items[index] still refers to the item now at index plus 1. Clearing it
        // keeps attachItem from removing that item's owner.
        items[index] = null;
        this.attachItem(index, item);
        // Until a key is handled, each insertion resets the selection to the first selectable
        // item.
        if (!userDriven) {
            for (int i = 0; i < this.itemCount; ++i) {
                if (!items[i].isUnselectable()) {
                    this.selectedIndex = i;
                    return index;
                }
            }
        }

        return index;
    }

    /**
     * Each attach lays out the whole list again, which also scrolls back to the top.
     */
    private void attachItem(int index, LayoutElement item) {
        LayoutElement previous = items[index];
        if (previous != null) {
            previous.setOwner(null);
        }

        item.setOwner(this);
        items[index] = item;
        this.layoutItems();
    }

    public void handleChange(Object source, Object extra) {
    }

    /**
     * Every child gets the whole layout area.
     */
    public int[] getBounds(Screen childScreen) {
        return new int[]{0, 0, super.layoutWidth, super.layoutHeight};
    }

    /**
     * Keys listed through addNoRefreshKeys skip the refresh after handling.
     */
    public boolean handleKey(int key) {
        if (parent != null) {
            return super.handleKey(key);
        }

        // Screen always handles the key first, and its result is returned whether or not register
        // runs.
        boolean accepted = super.handleKey(key);
        if (noRefreshKeys != null) {
            for (int i = 0; i < noRefreshKeys.length; i++) {
                if (key == noRefreshKeys[i]) {
                    return accepted;
                }
            }
        }
        this.register();
        return accepted;
    }

    /**
     * Appends to the current keys and keeps duplicates. The first non-empty call stores the
     * caller's array itself, so later changes to that array affect the list.
     */
    public void addNoRefreshKeys(int[] keys) {
        if (keys == null || keys.length == 0) {
            return;
        }
        if (this.noRefreshKeys != null && this.noRefreshKeys.length > 0) {
            int[] merged = new int[noRefreshKeys.length + keys.length];
            System.arraycopy(noRefreshKeys, 0, merged, 0, noRefreshKeys.length);
            System.arraycopy(keys, 0, merged, noRefreshKeys.length, keys.length);
            noRefreshKeys = merged;
        } else {
            this.noRefreshKeys = keys;
        }
    }
}
