package unnamed;

import java.util.Vector;

/**
 * Vertical list of SortableValue entries with one selected index and a window of visible rows
 * (firstVisible..lastVisible). Mutators return early while inputLocked is set, and list changes
 * run under getSelf().
 */
public class ListSelectionView
        extends ScrollableItem {

    private int selectedIndex = -1;
    private SortableValue selectedItem;
    private int firstVisible = -1;
    private int lastVisible = -1;
    private Callback listener;
    private boolean hasOwner;
    private boolean inputLocked;
    private boolean scrollPending;
    private int averageItemHeight;
    private boolean typeAheadEnabled = true;
    private boolean needsRelayout;
    private boolean metricsDirty;
    /** Moving past the last row goes on at the first, and back. */
    public boolean cyclic = true;
    public boolean keepSelection;

    public ListSelectionView(Screen owner, String caption) {
        super(owner, caption);
        // Only when DeviceProfile.multiSelectLists, or for a list set to multiple selection, are the two
        // toggle actions bound; refreshToggles and handleAction still use the same action codes
        // either way.
        if (DeviceProfile.multiSelectLists) {
            setMultiSelect(true);
        }
    }

    /**
     * Binds the check and uncheck actions, so that the selected ToggleItem row can be checked on
     * its own.
     */
    public void setMultiSelect(boolean multiSelect) {
        if (multiSelect) {
            // Register the two toggle actions, disabled until an item asks for them
            addBindings(1090, -1);
            addBindings(1091, -1);
            setKeyDisabled(1090, false);
            setKeyDisabled(1091, false);
        }
    }

    /**
     * The toggle actions follow the selected row whenever the soft keys are rebuilt.
     */
    public void refreshCommands() {
        refreshToggles();
    }

    public void setMatchByName(boolean matchByName) {
        this.layout.setMatchByName(matchByName);
    }

    /**
     * Enables exactly one toggle action for a ToggleItem selection: 1090 when it is unchecked,
     * 1091 when it is checked. Any other selection disables both.
     */
    public void refreshToggles() {
        boolean leftEnabled = false;
        boolean rightEnabled = false;
        if (this.selectedItem instanceof ToggleItem) {
            boolean toggleValue = ((ToggleItem) this.selectedItem).checked;
            leftEnabled = !toggleValue;
            rightEnabled = toggleValue;
        }

        setKeyDisabled(1090, leftEnabled);
        setKeyDisabled(1091, rightEnabled);
    }

    /**
     * Both toggle actions are reported as handled even when the selection is not a ToggleItem, so
     * they never reach the superclass.
     */
    public boolean handleKey(int action) {
        if (this.inputLocked) {
            return false;
        }
        switch (action) {
            case 1090:
            case 1091:
                if (this.selectedItem instanceof ToggleItem) {
                    // Action 1090 checks the item and 1091 unchecks it.
                    boolean newValue = (action == 1090);
                    ((ToggleItem) this.selectedItem).setChecked(newValue);
                }
                return true;
            default:
                return super.handleKey(action);
        }
    }

    /**
     * With no screen attached, the confirm key counts as handled.
     */
    public boolean handleConfirm() {
        Screen view = this.parent;
        return view != null ? view.handleConfirm() : true;
    }

    /**
     * Fires notifyChanged only when addItemAt returned a real index; it returns -1 when input is
     * locked.
     */
    public final void addItem(SortableValue item) {
        boolean needsUpdate = false;
        if (this.inputLocked || item == null) {
            return;
        }
        synchronized (getSelf()) {
            needsUpdate = addItemAt(item, false) != -1;
        }
        if (needsUpdate) {
            notifyChanged();
        }
    }

    public final void insertItem(SortableValue item) {
        if (this.inputLocked || item == null) {
            return;
        }
        synchronized (getSelf()) {
            addItemAt(item, true);
        }
        notifyChanged();
    }

    /**
     * Deactivating locks input and schedules event 45 on this view after 1000 ms. Reactivating
     * clears scrollPending so the next large add can relayout again.
     */
    public void setActive(boolean active) {
        this.hasOwner = active;
        this.layout.onVisibilityChanged(active);
        if (!active) {
            this.inputLocked = true;
            EventDispatcher.scheduleJob(45, 1000L, this);
        } else {
            this.scrollPending = false;
        }
    }

    /**
     * The finally block unlocks input even if relayout throws, so the list cannot stay locked.
     * register runs after the unlock.
     */
    public final void reset() {
        try {
            this.inputLocked = true;
            this.layout.onReset();
            relayout();
        } finally {
            this.inputLocked = false;
        }
        register();
    }

    /**
     * Entries that are not SortableValue are skipped without notice. A null vector adds nothing
     * but still notifies.
     */
    public final void addItems(Vector items, boolean sorted) {
        if (this.inputLocked) {
            return;
        }
        synchronized (getSelf()) {
            for (int idx = 0; items != null && idx < items.size(); idx++) {
                Object element = items.elementAt(idx);
                if (element instanceof SortableValue) {
                    addItemAt((SortableValue) element, sorted);
                }
            }
        }
        notifyChanged();
    }

    /**
     * Sizes every entry at full width first. Once the running height would exceed the available
     * height, it switches to compact width (11 narrower) and restarts from entry 0 so every entry
     * is measured at the same width.
     */
    public final void setItems(Vector items) {
        if (this.inputLocked) {
            return;
        }
        synchronized (getSelf()) {
            int availableHeight = getContentHeight();
            this.layout.setItems(items);
            int itemWidth = this.boundsWidth - (this.hasScrollBar ? 11 : 0);
            int sum = 0;
            int idx = 0;
            
            while (idx < this.layout.size()) {
                ((SortableValue) this.layout.getEntryAt(idx)).setDepthIfChanged(itemWidth);
                // After switching to the scroll bar, heights are no longer summed, so the restart can
                // happen at most once.
                if (!this.hasScrollBar) {
                    sum += ((SortableValue) this.layout.getEntryAt(idx)).getSize();
                    if (sum > availableHeight - 1) {
                        this.hasScrollBar = true;
                        itemWidth = this.boundsWidth - 11;
                        idx = 0;
                        continue;
                    }
                }
                idx++;
            }
            
            updateScroll();
            recomputeTotalHeight();
            updateWindow(false);
        }
        notifyChanged();
    }

    /**
     * Returns the layout index of the inserted item, or -1 while input is locked.
     */
    private int addItemAt(SortableValue item, boolean sorted) {
        if (this.inputLocked) {
            return -1;
        }

        // Calculate depth
        int itemWidth = this.boundsWidth - (this.hasScrollBar ? 11 : 0);

        // When the list is not empty and needsRelayout is set, the new item copies the size of
        // entry 0 instead of measuring itself.
        if (!(this.layout.size() != 0 && this.needsRelayout)) {
            item.setDepthIfChanged(itemWidth);
        } else {
            item.setDepthAndSize(itemWidth, ((SortableValue) this.layout.getEntryAt(0)).getSize());
        }

        // Determine if item is selected
        int index = -1;
        // The previous index is only looked up for sorted inserts, so an unsorted add never
        // carries the selection over.
        if (sorted) {
            index = this.indexOfObject(item);
        }
        boolean wasSelected = (index != -1 && this.selectedIndex == index);

        // Add to layout
        int insertIndex = sorted ? this.layout.put(item) : this.layout.addNew(item);

        // Restore selection if needed
        if (wasSelected) {
            this.selectedItem = (SortableValue) this.layout.getEntryAt(insertIndex);
        }

        clampIndices();

        // Check if relayout needed
        if (!this.hasOwner || !this.scrollPending && this.layout.size() > 100) {
            if (this.hasOwner) this.scrollPending = true;
            relayout();
        }

        return insertIndex;
    }

    /**
     * While visible, the selection jumps to entry 0; otherwise the existing selection is
     * re-resolved, with fallback.
     */
    private void relayout() {
        if (this.visible) {
            this.selectedIndex = this.layout.size() > 0 ? 0 : -1;
            syncSelectedItem();
        } else {
            resolveSelection(true);
        }

        updateScroll();
        updateVisibleRange();
        recomputeTotalHeight();
        updateWindow(!this.visible);
    }

    /**
     * Despite the name, this removes obj and notifies only if something was removed.
     */
    public final void addObject(Object obj) {
        if (this.inputLocked) {
            return;
        }

        boolean removed = false;
        synchronized (getSelf()) {
            removed = removeObject(obj);
        }
        
        if (removed) {
            notifyChanged();
        }
    }

    public final void clearAll() {
        if (this.inputLocked) {
            return;
        }
        synchronized (getSelf()) {
            this.layout.clear();
            updateVisibleRange();
            recomputeTotalHeight();
            updateWindow(true);
        }
        notifyChanged();
    }

    private boolean removeObject(Object obj) {
        if (this.inputLocked) {
            return false;
        }
        
        // Even when the index lookup misses, remove is still passed obj.
        int index = this.layout.getIndex(obj);
        if (index == -1) {
            this.layout.remove(obj);
            return false;
        }

        clampIndices();

        // Moves the selection to the next enabled entry, or the previous one if none follows,
        // before the entry is removed. The new index is taken before removal, so it may be off by
        // one once a later entry shifts down.
        if (index == this.selectedIndex) {
            syncSelectedItem();
            this.selectedItem.selected = false;
            this.selectedItem = null;
            
            // Move selection to next enabled
            int next = findNextEnabled(this.selectedIndex + 1);
            if (next == -1) {
                next = findPrevEnabled(this.selectedIndex - 1);
            }

            this.selectedIndex = next;
            if (this.selectedIndex != -1) {
                this.selectedItem = (SortableValue) this.layout.getEntryAt(this.selectedIndex);
                this.selectedItem.selected = true;
            }
        }

        this.layout.remove(obj);
        updateVisibleRange();
        recomputeTotalHeight();
        updateWindow(true);
        return true;
    }

    public final boolean containsObject(Object obj) {
        return this.layout.contains(obj);
    }

    /**
     * Clamps and resyncs the selection before reading it, so a non-empty list always returns an
     * entry. An empty list returns null.
     */
    public final SortableValue getSelectedItem() {
        SortableValue selected = null;
        synchronized (getSelf()) {
            clampIndices();
            syncSelectedItem();
            if (this.selectedIndex > -1) {
                selected = (SortableValue) this.layout.getEntryAt(this.selectedIndex);
            }
        }
        return selected;
    }

    public final Object getSelectedValue() {
        SortableValue selected = getSelectedItem();
        return selected != null ? selected.getValue() : null;
    }

    public final Object[] getItemsArray(boolean ascending) {
        return this.layout.getValues(ascending);
    }

    public final Object[] getVisibleItems(boolean ascending) {
        return this.layout.getEntries(ascending);
    }

    public int getCount() {
        return this.layout.size();
    }

    public int getItemCount() {
        return getCount();
    }

    /**
     * Returns 0 for an index past the end. A negative index is passed on to getEntryAt.
     */
    public int getItemHeight(int index) {
        int height = 0;
        if (this.layout.size() > index) {
            height = ((SortableValue) this.layout.getEntryAt(index)).getSize();
        }
        return height;
    }

    public int indexOfObject(Object searchValue) {
        return this.layout.getIndex(searchValue);
    }

    public SortableValue getItemAt(int physicalIndex) {
        return (SortableValue) this.layout.getEntryAt(physicalIndex);
    }

    public final int getSelectedIndex() {
        synchronized (getSelf()) {
            clampIndices();
            syncSelectedItem();
            return this.selectedIndex;
        }
    }

    public final void selectObject(Object value) {
        boolean changed = false;
        synchronized (getSelf()) {
            changed = trySelect(this.layout.getIndex(value));
        }
        if (changed) {
            this.register();
        }
    }

    public final void selectIndex(int index) {
        boolean changed = false;
        synchronized (getSelf()) {
            changed = trySelect(index);
        }
        if (changed) {
            this.register();
        }
    }

    /**
     * Returns false for an out-of-range index, the current index, a null entry or a disabled
     * entry. On success, only the selected flags and the window change; the caller fires the
     * change event.
     */
    public boolean trySelect(int index) {
        clampIndices();
        syncSelectedItem();

        if (index <= -1 || index >= this.layout.size() || index == this.selectedIndex) {
            return false;
        }

        SortableValue candidate = (SortableValue) this.layout.getEntryAt(index);
        if (candidate == null || !candidate.enabled) {
            return false;
        }

        this.selectedItem.selected = false;
        this.selectedItem = candidate;
        this.selectedIndex = index;
        this.selectedItem.selected = true;

        updateWindow(false);
        return true;
    }

    /**
     * A start past the end is pulled back to the last entry. Returns -1 when no enabled entry
     * exists at or before the start.
     */
    private int findPrevEnabled(int startIndex) {
        int safeStart = startIndex >= this.layout.size() ? this.layout.size() - 1 : startIndex;
        while (safeStart >= 0 && !((SortableValue) this.layout.getEntryAt(safeStart)).enabled) {
            safeStart--;
        }
        return safeStart;
    }

    /**
     * A negative start becomes 0. Returns -1 when no enabled entry exists from the start onward.
     */
    private int findNextEnabled(int startIndex) {
        int safeIndex = startIndex;
        if (startIndex < 0) {
            safeIndex = 0;
        }

        while (safeIndex < this.layout.size() && 
              !((SortableValue) this.layout.getEntryAt(safeIndex)).enabled) {
            safeIndex++;
        }

        return safeIndex == this.layout.size() ? -1 : safeIndex;
    }

    /**
     * With a screen attached, scrolling goes to the superclass. Otherwise it moves the selection
     * and always reports the key as handled.
     */
    public boolean handleUp() {
        if (this.parent != null) {
            return super.handleUp();
        }
        synchronized (this.getSelf()) {
            this.selectPreviousItem();
        }
        this.notifyChanged();
        return true;
    }

    /**
     * A cyclic list wraps around to the last enabled entry when nothing enabled lies above. With
     * one entry or none, nothing moves.
     */
    private void selectPreviousItem() {
        this.visible = false;
        if (this.layout.size() <= 1) {
            return;
        }
        int nextIndex = this.findPrevEnabled(this.selectedIndex - 1);
        if (nextIndex == -1 && this.cyclic) {
            nextIndex = this.findPrevEnabled(this.layout.size() - 1);
        }
        this.trySelect(nextIndex);
    }

    public boolean handleDown() {
        if (this.parent != null) {
            return super.handleDown();
        }
        synchronized (this.getSelf()) {
            this.selectNextItem();
        }
        this.notifyChanged();
        return true;
    }

    /**
     * A cyclic list wraps around to the first enabled entry when nothing enabled lies below.
     */
    private void selectNextItem() {
        this.visible = false;
        if (this.layout.size() <= 1) {
            return;
        }
        int nextIndex = this.findNextEnabled(this.selectedIndex + 1);
        if (nextIndex == -1 && this.cyclic) {
            nextIndex = this.findNextEnabled(0);
        }
        this.trySelect(nextIndex);
    }

    /**
     * The superclass always sees the keys first. Its result is used only when a screen is
     * attached.
     */
    public boolean handleChars(char[] keys) {
        boolean result = super.handleChars(keys);
        if (this.parent != null) {
            return result;
        }
        if (!this.typeAheadEnabled) {
            return false;
        }
        if (keys == null || keys.length == 0) {
            return false;
        }

        if (keys[0] == '\u7fff') {
            if (!this.layout.sorted) {
                this.visible = false;
            }
            return true;
        }

        // Characters outside '0'..'Z' and 'a'..'z' are consumed without a search.
        if (keys[0] < '0' || keys[0] > 'Z') {
            if (keys[0] < 'a' || keys[0] > 'z') {
                return true;
            }
        }

        this.visible = false;
        SortableValue bestMatch = null;
        int matchIndex = -1;

        synchronized (this.getSelf()) {
            // The search uses firstIndex and lastIndex as its index bounds when they are within
            // range, otherwise 0 and the last index. The end index itself is never tested.
            int startIndex = this.firstIndex >= 0 && this.firstIndex < this.layout.size() ? this.firstIndex : 0;
            int endIndex = this.lastIndex >= 0 && this.lastIndex < this.layout.size() ? this.lastIndex : this.layout.size() - 1;

            // Search forward from firstIndex
            for (int i = startIndex; i < endIndex; i++) {
                SortableValue item = (SortableValue) this.layout.getEntryAt(i);
                for (int j = 0; j < keys.length; j++) {
                    if (item.onKeyChar(keys[j])) {
                        bestMatch = item;
                        matchIndex = 1;
                        break;
                    }
                }
                if (matchIndex == 1) break;
            }

            // If not found, fall back to the last item
            if (bestMatch == null && this.layout.size() > 0) {
                bestMatch = (SortableValue) this.layout.getEntryAt(this.layout.size() - 1);
            }
        }

        if (bestMatch != null) {
            this.selectObject(bestMatch);
        }

        return true;
    }

    /**
     * Fire is consumed here only when a focusable entry is selected and no screen is attached.
     */
    public synchronized boolean handleFire() {
        synchronized (this.getSelf()) {
            this.visible = false;
            if (this.parent != null) {
                return super.handleFire();
            }
            if (this.selectedIndex == -1 || !this.getSelectedItem().isFocusable()) {
                return super.handleFire();
            }
        }
        return true;
    }

    public boolean goBack() {
        this.visible = false;
        return super.goBack();
    }

    public void resetScrollState() {
        super.resetScrollState();
        this.updateVisibleRange();
        this.recomputeTotalHeight();
        this.updateWindow(!this.visible);
    }

    /**
     * Compact mode is on exactly when the summed entry heights exceed the available height minus
     * padding. Metrics are reapplied only when that mode flips.
     */
    private void updateVisibleRange() {
        int h = 0;
        int visibleHeight = (this.getContentHeight() - this.padding);
        
        // Scan items to determine if compact mode is needed
        for (int i = 0; i < this.layout.size(); i++) {
            int itemSize = ((SortableValue) this.layout.getEntryAt(i)).getSize();
            h += itemSize;
            
            if (h > visibleHeight) {
                if (!this.hasScrollBar) {
                    this.hasScrollBar = true;
                    this.applyMetrics();
                }
                return;
            }
        }
        
        // If we get here, everything fits normally
        if (this.hasScrollBar) {
            this.hasScrollBar = false;
            this.applyMetrics();
        }
    }

    /**
     * Compact width is 11 less than the full width. Padding is reset to 1 before items are laid
     * out again.
     */
    private void applyMetrics() {
        int targetWidth = this.boundsWidth - (this.hasScrollBar ? 11 : 0);
        
        // Update depth for all items if it changed
        for (int i = 0; i < this.layout.size(); i++) {
            SortableValue item = (SortableValue) this.layout.getEntryAt(i);
            if (item.getDepth() != targetWidth) {
                item.setDepthIfChanged(targetWidth);
            }
        }
        
        // Reset flags and re-layout items
        this.metricsDirty = false;
        this.padding = 1;
        this.updateScroll();
    }

    /**
     * On an empty list the previous average is kept, so the estimate used later never comes from
     * dividing by zero.
     */
    public void recomputeTotalHeight() {
        int sum = 0;
        for (int i = 0; i < this.layout.size(); i++) {
            SortableValue item = (SortableValue) this.layout.getEntryAt(i);
            sum += item.getSize();
        }

        this.scrollTotal = sum;
        this.averageItemHeight = this.layout.size() > 0 ? 
            sum / this.layout.size() : this.averageItemHeight;
    }

    /**
     * Only in compact mode does it measure the visible rows and the space above them.
     */
    public void beforePaint() {
        if (this.needsRefresh()) {
            this.reposition(false);
        }
        
        super.beforePaint();
        
        if (this.layout.size() == 0 || !this.hasScrollBar) {
            return;
        }

        int targetWidth = this.boundsWidth - (this.hasScrollBar ? 11 : 0);
        this.scrollExtent = 0;
        
        // Calculate visible height and ensure items have correct depth
        for (int i = this.firstVisible; i <= this.lastVisible; i++) {
            SortableValue item = (SortableValue) this.layout.getEntryAt(i);
            // An entry with depth 0 is first set to 2, then to the target width, so the change
            // check sees a real change.
            if (item != null && item.getDepth() == 0) {
                item.setDepthIfChanged(2);
                item.setDepthIfChanged(targetWidth);
            }
            // A missing entry counts as 23 pixels.
            this.scrollExtent += item != null ? item.getSize() : 23;
        }
        
        // Calculate the space taken by the items above the visible range
        if (this.layout.size() - 1 == this.lastVisible) {
            this.scrollOrigin = this.scrollTotal - this.scrollExtent;
        } else if (this.layout.size() < 100) {
            this.scrollOrigin = 0;
            for (int i = 0; i < this.firstVisible; i++) {
                SortableValue item = (SortableValue) this.layout.getEntryAt(i);
                this.scrollOrigin += item.getSize();
            }
        } else {
            this.scrollOrigin = this.firstVisible * this.averageItemHeight;
        }
    }

    private boolean needsRefresh() {
        return (this.selectedIndex < 0 && this.layout.size() > 0) 
            || this.selectedIndex >= this.layout.size() 
            || (this.firstVisible < 0 && this.layout.size() > 0) 
            || this.firstVisible >= this.layout.size() 
            || (this.lastVisible < 0 && this.layout.size() > 0) 
            || this.lastVisible >= this.layout.size();
    }

    /**
     * Selects firstIndex if the selection lies above it; otherwise only the window is refreshed.
     */
    public void reposition(boolean allowAutoSelect) {
        this.clampIndices();
        this.resolveSelection(allowAutoSelect);
        if (this.firstIndex > this.getSelectedIndex()) {
            this.trySelect(this.firstIndex);
        } else {
            this.updateWindow(true);
        }
        this.recomputeTotalHeight();
    }

    public void paintOverlay(CanvasPainter canvas) {
        int y = this.contentTop + this.padding;
        
        // Rows are drawn top to bottom from top + padding, each shifted down by the heights of the
        // rows above it.
        for (int i = this.firstVisible; this.firstVisible != -1 && i <= this.lastVisible; i++) {
            SortableValue item = (SortableValue) this.layout.getEntryAt(i);
            
            canvas.pushTranslation(0, y);
            item.paint(canvas);
            canvas.popState();
            
            y += item.getSize();
        }
    }

    /**
     * Scrolling up shifts the window one row and then moves the selection up until updateWindow
     * keeps that first row. Scrolling down first moves the selection off the top row, then shifts
     * the window.
     */
    public void onScrollChange(boolean scrollUp) {
        synchronized (this.getSelf()) {
            // Scroll UP logic (firstVisible > 0)
            if (scrollUp && this.firstVisible > 0) {
                if (this.selectedIndex == this.lastVisible) {
                    this.trySelect(this.lastVisible - 1);
                }
                
                this.firstVisible--;
                int targetFirst = this.firstVisible;
                this.updateWindow(true);
                
                // Move the selection up, over disabled entries, until the window reaches
                // targetFirst; it stops where no enabled entry is left above.
                while (targetFirst < this.firstVisible) {
                    if (!this.trySelect(this.findPrevEnabled(this.selectedIndex - 1))) {
                        break;
                    }
                    this.firstVisible = targetFirst;
                    this.updateWindow(true);
                }
            } 
            // Scroll DOWN logic (lastVisible < layout.size())
            else if (!scrollUp && this.lastVisible < this.layout.size()) {
                if (this.selectedIndex == this.firstVisible) {
                    this.trySelect(this.firstVisible + 1);
                }
                this.firstVisible++;
            }
            
            this.updateWindow(false);
        }
    }

    /**
     * Picks the first visible row whose bottom edge reaches targetY; targetX is not used. Tapping
     * the selected row fires the select with true, which runs the app's FIRE unless the tap was
     * already handled.
     */
    public void onPointerAt(int targetX, int targetY) {
        if (this.firstVisible == -1 || this.lastVisible == -1) {
            return;
        }

        this.visible = false;

        synchronized (this.getSelf()) {
            int currentY = this.contentTop + this.padding;
            int i = this.firstVisible;
            
            while (this.firstVisible != -1 && i <= this.lastVisible) {
                int itemHeight = ((SortableValue) this.layout.getEntryAt(i)).getSize();
                
                if (currentY + itemHeight - 1 >= targetY) {
                    if (i == this.selectedIndex) {
                        this.fireSelect(true);
                    } else {
                        this.trySelect(i);
                        this.fireSelect(false);
                    }
                    return;
                }
                
                currentY += itemHeight;
                i++;
            }
        }
    }

    public void fireSelect(boolean isAlreadySelected) {
        if (!BaseCanvas.pointerHandled && isAlreadySelected) {
            App.getInstance().fire();
        }
    }

    public final void setSorted(boolean sorted) {
        this.layout.sorted = sorted;
    }

    /**
     * Afterwards, an empty list has a selection of -1, and otherwise firstVisible <= selectedIndex
     * <= lastVisible.
     */
    public void clampIndices() {
        // 1. Clamp 'selectedIndex' to the current number of items
        if (this.selectedIndex >= this.layout.size()) {
            this.selectedIndex = this.layout.size() - 1;
        }
        
        // 2. Start at the first item when the list is not empty
        if (this.selectedIndex < 0 && this.layout.size() > 0) {
            this.selectedIndex = 0;
        }

        // 3. Handle 'firstVisible' (the top edge of the scroll view)
        if (this.firstVisible > this.selectedIndex) {
            // The first visible item can't come after the selection
            this.firstVisible = this.selectedIndex;
        } else if (this.firstVisible < 0 && this.layout.size() > 0) {
            this.firstVisible = 0;
        }

        // 4. Handle 'lastVisible' (the bottom edge of the view)
        if (this.lastVisible < this.selectedIndex) {
            // The last visible item can't come before the selection
            this.lastVisible = this.selectedIndex;
        } else if (this.lastVisible >= this.layout.size()) {
            this.lastVisible = this.layout.size() - 1;
        }
    }

    /**
     * If the selected item left the list, a sorted layout picks the nearest enabled neighbour
     * around the item's count, and without fallback the first enabled entry from firstIndex on. If
     * nothing enabled remains, entry 0 is selected even if disabled.
     */
    public void resolveSelection(boolean allowFallback) {
        // CASE 1: Nothing is currently selected
        if (this.selectedIndex == -1) {
            if (this.selectedItem != null) {
                this.selectedItem.selected = false;
                this.selectedItem = null;
            }
            return;
        }

        // CASE 2: We have a selectedItem object, but it's no longer in the list
        if (this.selectedItem != null && this.layout.getIndex(this.selectedItem) == -1) {
            this.selectedItem.selected = false;

            if (allowFallback) {
                if (!this.layout.sorted) {
                    this.syncSelectedItem();
                    return;
                }

                // If sorted, try to find the nearest enabled neighbor
                int startIdx = this.layout.countOf(this.selectedItem);
                this.selectedItem = null;
                int nextIdx = this.findNextEnabled(startIdx);
                
                if (nextIdx == -1) {
                    nextIdx = this.findPrevEnabled(startIdx);
                }
                
                if (nextIdx != -1) {
                    this.selectedItem = (SortableValue) this.layout.getEntryAt(nextIdx);
                }
            } else {
                // Otherwise take the first enabled item from firstIndex on
                this.selectedItem = null;
                int safeIdx = this.firstIndex < 0 ? 0 : this.firstIndex;
                int nextIdx = this.findNextEnabled(safeIdx);
                if (nextIdx != -1) {
                    this.selectedItem = (SortableValue) this.layout.getEntryAt(nextIdx);
                }
            }
        }

        // CASE 3: Finalize selection based on resolved selectedItem
        if (this.selectedItem != null) {
            this.selectedIndex = this.layout.getIndex(this.selectedItem);
            this.selectedItem.selected = true;
        } else {
            // Fall back to the first enabled item in the list
            this.selectedIndex = this.findNextEnabled(0);
            if (this.selectedIndex == -1) {
                this.selectedIndex = 0;
            }
            this.selectedItem = (SortableValue) this.layout.getEntryAt(this.selectedIndex);
            this.selectedItem.selected = true;
        }
    }

    /**
     * Internal helper to ensure selectedItem and selectedIndex are synchronized.
     */
    private void syncSelectedItem() {
        // CASE 1: No selection at all
        if (this.selectedIndex == -1) {
            if (this.selectedItem != null) {
                this.selectedItem.selected = false;
                this.selectedItem = null;
            }
            return;
        }

        // CASE 2: Item at current index is different from our stored item
        if (this.selectedItem != null && this.layout.getEntryAt(this.selectedIndex) != this.selectedItem) {
            this.selectedItem.selected = false;
            this.selectedItem = null;
        }

        // CASE 3: Find valid index and restore selectedItem
        int nextIdx = this.findNextEnabled(this.selectedIndex);
        if (nextIdx == -1) {
            nextIdx = this.findPrevEnabled(this.selectedIndex);
        }
        
        this.selectedIndex = nextIdx;
        if (this.selectedIndex == -1) {
            this.selectedIndex = 0;
        }

        this.selectedItem = (SortableValue) this.layout.getEntryAt(this.selectedIndex);
        this.selectedItem.selected = true;
    }

    /**
     * Synchronizes the visual window (firstVisible to lastVisible).
     * Essentially: re-evaluates visibility based on current selection.
     */
    private void updateWindow(boolean fallback) {
        this.clampIndices();
        if (fallback) {
            this.resolveSelection(true);
        } else {
            this.syncSelectedItem();
        }

        if (this.layout.size() == 0) {
            return;
        }

        int totalH = 0;
        int maxH = this.getContentHeight() - this.padding;
        
        // 1. Scan backwards from selection to find firstVisible
        int i = this.selectedIndex;
        while (i >= this.firstVisible) {
            int itemH = ((SortableValue) this.layout.getEntryAt(i)).getSize();
            totalH += itemH;

            // A selected entry taller than the view is shown alone.
            if (totalH > maxH) {
                if (i == this.selectedIndex) {
                    // The selected item alone fills the view
                    this.firstVisible = i;
                    this.lastVisible = i;
                    return;
                }
                this.firstVisible = i + 1;
                this.lastVisible = this.selectedIndex;
                totalH -= itemH; // Revert last add to find lastVisible
                break;
            }
            i--;
        }

        // 2. Scan forwards from selection to find lastVisible
        i = this.selectedIndex + 1;
        while (i < this.layout.size()) {
            totalH += ((SortableValue) this.layout.getEntryAt(i)).getSize();
            
            if (totalH > maxH) {
                this.lastVisible = i - 1;
                return;
            }
            i++;
        }

        // 3. If we reached the end of the list, try to expand firstVisible backwards
        this.lastVisible = this.layout.size() - 1;

        i = this.firstVisible - 1;
        while (i >= 0) {
            totalH += ((SortableValue) this.layout.getEntryAt(i)).getSize();
            
            if (totalH > maxH) {
                this.firstVisible = i + 1;
                return;
            }
            i--;
        }

        this.firstVisible = 0;
    }

    public void setListener(Callback cb) {
        this.listener = cb;
    }

    /**
     * The listener gets an Integer 1. register runs here only when the view has no owner.
     */
    public void notifyChanged() {
        if (this.listener != null) {
            Integer msg = new Integer(1);
            this.listener.invoke(msg);
        }
        if (!this.hasOwner) {
            this.register();
        }
    }

    public void setTypeAheadEnabled(boolean enabled) {
        this.typeAheadEnabled = enabled;
    }
}
