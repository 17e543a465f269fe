/*
 * Static helpers that create list items (labels, images, text fields, check and radio buttons),
 * append each to a MenuList and hand it back as a plain Object. The other helpers take such a
 * handle later to read or change the item. They test its runtime type and do nothing, or return a
 * default, for types they do not handle, so any handle from an add method can be passed to any of
 * them.
 */
package unnamed;

public class FormBuilder
{
    /**
     * Uses Screen.LABEL_FONT.
     */
    public static Object addStringItem( MenuList list, String label )
    {
        return addStringItemWithFont( list, label, Screen.LABEL_FONT );
    }

    public static Object addStringItemWithFont( MenuList list, String label, int font )
    {
        LabelItem item = new LabelItem( label, font );
        list.addItem( item );
        return item;
    }

    /**
     * The callback and payload are stored in the label itself.
     */
    public static Object addStringItemWithAction( MenuList list, String label, Callback callback, Object payload )
    {
        LabelItem item = new LabelItem( label, Screen.LABEL_FONT, callback, payload );
        list.addItem( item );
        return item;
    }

    public static Object addImageItem( MenuList list, Object image, int minSize )
    {
        ListItemView item = new ListItemView( image, minSize );
        list.addItem( item );
        return item;
    }

    /**
     * Does nothing unless item is a ListItemView.
     */
    public static void setImageItemValue( MenuList list, Object item, Object image )
    {
        if ( item instanceof ListItemView )
        {
            ( (ListItemView) item ).setImage( image );
        }
    }

    /**
     * Bits 1, 2, 4 and 8 of flags pick the layout through layoutFromFlags. Bit 32 sets displayMode
     * 1 and wins over bit 64, which sets 2. For example, flags 33 gives layout 1 with display mode
     * 1, and flags 64 gives layout 0 with mode 2.
     */
    public static Object addTextFieldItem( MenuList list, String label, String hint, String text, int flags, int maxLength, boolean isEditable )
    {
        TextFieldItem item = new TextFieldItem( label, hint, text, layoutFromFlags( flags ), maxLength );

        if ( ( flags & 32 ) > 0 )
        {
            item.displayMode = 1;
        }
        else if ( ( flags & 64 ) > 0 )
        {
            item.displayMode = 2;
        }

        item.editable = isEditable;
        list.addItem( item );
        return item;
    }

    /**
     * Passes a null hint.
     */
    public static Object addTextFieldItemWithoutHint( MenuList list, String label, String initialText, int flags, int maxLength, boolean isEditable )
    {
        return addTextFieldItem( list, label, null, initialText, flags, maxLength, isEditable );
    }

    public static Object addCheckBoxItem( MenuList list, String text, boolean isChecked, boolean isRadio )
    {
        RadioButton button = new RadioButton( text );
        button.grouped = isRadio;
        button.setChecked( isChecked );
        list.addItem( button );
        return button;
    }

    /**
     * Moves the selection to the item, which stays in the list: callers use it to put the focus
     * on a field to be filled in again.
     */
    public static void focusItem( MenuList list, Object item )
    {
        list.selectItem( (LayoutElement) item );
    }

    /**
     * Handles only text fields and labels; any other object is left as it is.
     */
    public static void setItemText( Object item, String value )
    {
        if ( item instanceof TextFieldItem )
        {
            ( (TextFieldItem) item ).setText( value );
        }
        else if ( item instanceof LabelItem )
        {
            ( (LabelItem) item ).setText( value );
        }
    }

    /**
     * Passes all arguments unchanged to CommandDispatcher.insertText.
     */
    public static void insertItemText( Object item, String text, int insertAt, boolean isChar )
    {
        CommandDispatcher.insertText( item, text, insertAt, isChar );
    }

    public static void setItemHighlighted( Object item, boolean value )
    {
        if ( item instanceof LabelItem )
        {
            ( (LabelItem) item ).setHighlighted( value );
        }
    }

    public static void setItemImageIndex( Object item, int imageIndex )
    {
        if ( item instanceof LabelItem )
        {
            ( (LabelItem) item ).setImageIndex( imageIndex );
        }
    }

    public static void setTextFieldHint( MenuList menuList, Object textField, String hint )
    {
        if ( textField instanceof TextFieldItem )
        {
            ( (TextFieldItem) textField ).setHint( hint );
        }
    }

    /**
     * The result is trimmed, and a null text or an item of another type gives "" rather than null.
     */
    public static String getItemText( Object item )
    {
        String value = null;

        if ( item instanceof TextFieldItem )
        {
            value = ( (TextFieldItem) item ).text;
        }
        else if ( item instanceof LabelItem )
        {
            value = ( (LabelItem) item ).getText();
        }

        return value != null ? value.trim() : "";
    }

    /**
     * Any other type, including null, reads as unchecked.
     */
    public static boolean isItemChecked( Object item )
    {
        if ( item instanceof RadioButton )
        {
            return ( (RadioButton) item ).checked;
        }
        else if ( item instanceof CheckBox )
        {
            return ( (CheckBox) item ).checked;
        }
        else
        {
            return false;
        }
    }

    /**
     * The lowest set bit among 1, 2, 4 and 8 wins, and higher bits are ignored. Flags 6 gives 2,
     * flags 8 alone gives 65536, and none of the four gives 0.
     */
    private static int layoutFromFlags( int flags )
    {
        if ( ( flags & 1 ) > 0 )
        {
            return 1;
        }
        else if ( ( flags & 2 ) > 0 )
        {
            return 2;
        }
        else if ( ( flags & 4 ) > 0 )
        {
            return 3;
        }
        else if ( ( flags & 8 ) > 0 )
        {
            return 65536;
        }
        return 0;
    }

}
