/*
 * A popup command list built from a Vector of int arrays, where element 0 is a command code and
 * element 1 an image index; code 1008 becomes a separator. The constructor computes bounds and
 * then calls layoutItems. layoutItems gives every entry the width of the widest label, adds a
 * scrollbar when the content is too tall, and shrinks and offsets the layout box inside its bounds
 * according to alignMode. Firing, or a fireSelect call with false, calls App.onCommand(-1).
 * getSelectedCommand returns the chosen code.
 */
package unnamed;

import java.util.Vector;

public final class ItemListLayout extends ListSelectionView
{
    /**
     * Width applied to every entry: padding plus the width of "W" to start, raised to the widest
     * label, then capped at boundsWidth.
     */
    private int     preferredWidth;
    private int     alignMode;

    public void fireSelect(boolean flag)
    {
        super.fireSelect(flag);
        if(!flag)
            handleFire();
    }

    /**
     * Confirm is consumed without any action.
     */
    public boolean handleConfirm()
    {
        return true;
    }

    public boolean handleFire()
    {
        App.getInstance().onCommand(-1);
        return true;
    }

    public int getSelectedCommand()
    {
        // Assumes the selected value is the entry's int array, whose element 0 is the command
        // code.
        return ((int[])getSelectedValue())[0];
    }

    public ItemListLayout(Screen screen, String label, Vector itemArray, int alignMode, boolean useLayers)
    {
        super(screen, label);
        setSorted(false);
        this.alignMode= alignMode;
        activated = useLayers;
        style = 1;
        cornerRadius = 7;
        computeBounds();
        layoutItems(itemArray);
    }
    

    private void layoutItems(Vector itemArray)
    {
        preferredWidth = padding + CanvasPainter.getFontStringWidth(Screen.defaultFont, "W");
        int imgHeight = 0;
        for(int n = 0; n < itemArray.size(); n++)
        {
            // The first non-separator entry with an image index other than -1 fixes imgHeight.
            // Every label then uses it as its minimum icon column, so labels line up whether or
            // not they have an icon.
            if(((int[])itemArray.elementAt(n))[0] != 1008)
            {
                int imgIndex = ((int[])itemArray.elementAt(n))[1];
                if(imgIndex != -1)
                {
                    imgHeight = CanvasPainter.getImageHeightAt(imgIndex);
                    break;
                }
            }
        }

        for(int n = 0; n < itemArray.size(); n++)
            if(((int[])itemArray.elementAt(n))[0] == 1008)
            {
                addItem(new SeparatorItem());
            } else
            {
                LayoutBox slabel = new LocalizedLabelItem((int[]) itemArray.elementAt(n));
                slabel.setMinIconColumnWidth(imgHeight);
                int stringWidth = slabel.getTotalWidth();
                if(preferredWidth < stringWidth)
                    preferredWidth = stringWidth;
                insertItem(slabel);
            }

        // Reserves 11 pixels beside the items, the same width subtracted for a scrollbar when dw
        // is computed.
        int overflowWidth = preferredWidth + 11;
        if(preferredWidth > boundsWidth)
            preferredWidth = boundsWidth;
        if(overflowWidth > boundsWidth)
            overflowWidth = boundsWidth;
        int sepHeight = 0;
        int totalHeight = 0;
        for(int n = 0; n < getCount(); n++)
        {
            SortableValue item = layout.getEntryAt(n);
            item.setDepthIfChanged(preferredWidth);
            totalHeight += item.getSize();
            if(item instanceof SeparatorItem)
                sepHeight = item.getSize();
        }

        // When the total height exceeds the content area, a scrollbar is turned on, entries get
        // the wider width, and the height is recounted using only the entries that still fit.
        if(totalHeight > (getContentHeight() - 1))
        {
            hasScrollBar = true;
            preferredWidth = overflowWidth;
            totalHeight = 0;
            boolean separated = false;
            for(int n = 0; n < getCount(); n++)
            {
                SortableValue item = layout.getEntryAt(n);
                item.setDepthIfChanged(preferredWidth);
                if(item instanceof SeparatorItem)
                    separated = true;
                if((totalHeight + item.getSize()) > (getContentHeight() - 1))
                    continue;
                totalHeight += item.getSize();
            }

            if(!separated && sepHeight > 0 && (totalHeight + sepHeight) <= (getContentHeight() - 1))
                totalHeight += sepHeight;
        }
        // dw and dh are the spare space left around the list.
        int dw = boundsWidth - (preferredWidth + (hasScrollBar ? 11 : 0));
        int dh = (getContentHeight() - 1) - totalHeight;
        if(dh > 0 || dw > 0)
        {
            int         spacingX;
            int         spacingY;
            // alignMode 0 puts 90% of both gaps before the list, pushing it toward the right and
            // bottom. Mode 1 puts 10% of the horizontal gap and 90% of the vertical gap first. Any
            // other mode centers it horizontally and puts two thirds of the vertical gap above.
            // Example: dw=40, dh=30 in mode 2 gives an offset of 20, 20, and the box shrinks by 40
            // by 30.
            if(alignMode == 0)
            {
                spacingX = (dw * 9) / 10;
                spacingY = (dh * 9) / 10;
            } else
            if(alignMode == 1)
            {
                spacingX = dw / 10;
                spacingY = (dh * 9) / 10;
            } else
            {
                spacingX = dw / 2;
                spacingY = (dh * 2) / 3;
            }
            layoutX += spacingX;
            layoutY += spacingY;
            layoutWidth -= dw;
            layoutHeight -= dh;
            // The bounds and scroll state must be refreshed after the box moves and shrinks.
            computeBounds();
            resetScrollState();
        }
    }

    public void initSelection()
    {
        firstIndex = 1;
    }
}
