/*
 * Builds LCDUI screens: a TextBox, a Form holding one small-font StringItem, or an implicit List
 * with a select and a cancel command. Each goes through setupScreen, which adds localized
 * commands, shortens the title to fit the screen width, attaches a CommandDispatcher carrying
 * actionCode and the container array, stores the screen in slot 0 and shows it through
 * DalsaTix.showScreen. The user's choice comes back through that dispatcher, not through return
 * values.
 */
package unnamed;

import com.dalsatix.main.DalsaTix;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

public class FormDialogs
{
    /**
     * Constraint 0 is TextField.ANY. Returns null, since the entered text reaches the caller
     * through the dispatcher.
     */
    public static Object showTextBox( int[] commands, String title, String initialText, int maxLength, int actionCode, Object[] containerRef )
    {
        TextBox textBox = new TextBox( null, initialText, maxLength, 0 );
        textBox.setTitle( ellipsizeTitle( textBox, title ) );
        textBox.setInitialInputMode( "MIDP_LOWERCASE_LATIN" );
        setupScreen( textBox, commands, title, actionCode, containerRef );
        return null;
    }

    public static void showMessageForm( int[] commands, String title, String text, int actionCode, Object[] containerRef )
    {
        Form form = new Form( null );
        StringItem stringItem = new StringItem( null, text );
        // The text is shown in a small, plain, proportional font.
        stringItem.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
        form.append( stringItem );
        setupScreen( form, commands, title, actionCode, containerRef );
    }

    /**
     * List type 3 is List.IMPLICIT. Each row holds a message id and, optionally, an image id, so
     * every row needs at least one element. Returns the List.
     */
    public static Object showList( String title, int[][] rows, int actionCode, Object[] containerRef )
    {
        List list = new List( null, 3 );

        for ( int i = 0; i < rows.length; i++ )
        {
            int[] data = rows[i];
            String text = Messages.getMessage( data[0] );

            Image icon = ( data.length > 1 ) ? CanvasPainter.getImage( data[1] ) : null;

            list.append( text, icon );
        }

        LocalizedCommand selectCmd = new LocalizedCommand( 1044, DeviceProfile.actionCommandType, 0 );
        list.addCommand( selectCmd );
        // As the select command, it fires through the dispatcher when an entry is picked.
        list.setSelectCommand( selectCmd );

        LocalizedCommand cancelCmd = new LocalizedCommand( 1035, DeviceProfile.cancelCommandType, 1 );
        list.addCommand( cancelCmd );

        // Passing null commands means only the two commands above are on the list.
        setupScreen( list, null, title, actionCode, containerRef );
        return list;
    }

    /**
     * The first command gets actionCommandType, the rest cancelCommandType, and the priorities run from 1.
     * mainContainerRef must have at least one slot, and it is filled before the screen is shown.
     */
    private static void setupScreen( 
            Displayable screen, 
            int[] commands, 
            String title, 
            int actionCode, 
            Object[] mainContainerRef )
    {
        if ( commands != null )
        {
            for ( int i = 0; i < commands.length; i++ )
            {
                LocalizedCommand cmd = new LocalizedCommand( commands[ i ], i == 0 ? DeviceProfile.actionCommandType : DeviceProfile.cancelCommandType, i + 1 );
                screen.addCommand( cmd );
            }
        }

        screen.setTitle( ellipsizeTitle( screen, title ) );
        screen.setCommandListener( new CommandDispatcher( actionCode, mainContainerRef ) );
        mainContainerRef[ 0 ] = screen;
        DalsaTix.showScreen( screen );
    }

    /**
     * The limit is the screen width in bold large spaces, minus two. Width 240 with spaces 6 wide
     * gives 38 characters, so a 50-character title has excess 50 + 4 - 38 = 16 and keeps 34
     * characters plus " ...". A width of 0 or less returns the title unchanged.
     */
    private static String ellipsizeTitle( Displayable screen, String title )
    {
        if ( title == null )
        {
            return null;
        }

        int fontIndex = CanvasPainter.getFontIndex( Font.STYLE_BOLD, Font.SIZE_LARGE );
        int screenWidth = screen.getWidth();

        if ( screenWidth <= 0 )
        {
            return title;
        }

        int charWidth = CanvasPainter.getCharWidth( fontIndex, ' ' );
        int maxChars = ( screenWidth / charWidth ) - 2;

        if ( title.length() <= maxChars )
        {
            return title;
        }

        int ellipsisLength = " ...".length();
        int excess = ( title.length() + ellipsisLength ) - maxChars;

        return title.substring( 0, title.length() - excess ) + " ...";
    }
}
