package unnamed;

import com.dalsatix.main.DalsaTix;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * This is a single shared login form. It is built as either the welcome form or the login form.
 */
public class AccountScreen implements CommandListener, ItemCommandListener
{
	public static boolean skipSetup;
	
	
	private static AccountScreen instance;
	
	private StringItem titleItem;
	private StringItem submitItem;
	private StringItem registerItem;
	private StringItem userItem;
	
	private TextField primaryField;
	private TextField secondaryField;
	
	private int labelLayout = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT;
	private int fieldLayout = Item.LAYOUT_2 | Item.LAYOUT_LEFT;
	
	private Command submitCommand = new Command( Messages.getMenuItem( 1047 ), DeviceProfile.actionCommandType, 1 );
	private Command cancelCommand = new Command( Messages.getMenuItem( 1044 ), DeviceProfile.actionCommandType, 2 );
	private Command backCommand   = new Command( Messages.getMenuItem( 1002 ), DeviceProfile.cancelCommandType, 3 );
	private Command exitCommand   = new Command( Messages.getMenuItem( 1000 ), DeviceProfile.cancelCommandType, 4 );
	
	private Form screen;
	
	private boolean submitting;
	
	
	public static synchronized AccountScreen getInstance()
	{
		if( null == instance )
		{
			instance = new AccountScreen();
		}

		return( instance );
	}

	public AccountScreen()
	{
		screen = new Form( Messages.getMenuItem( 1047 ) );
		screen.setCommandListener( this );
		
		// Once a user value is known, or setup was skipped, the welcome form is not shown.
		if( !StringUtils.isEmpty( SyncManager.lastRequestData ) || skipSetup )
		{
			buildLoginForm();
		}
		else
		{
			buildWelcomeForm();
		}
	}
	
	private void reset()
	{
		screen.deleteAll();
		
		titleItem 	  = null;
		submitItem    = null;
		registerItem  = null;
		userItem      = null;
		
		primaryField  = null;
		secondaryField = null;
		
		// Removing a command that the Form does not hold is ignored, so this works after either
		// build.
		screen.removeCommand( submitCommand );
		screen.removeCommand( exitCommand	);
		screen.removeCommand( backCommand	);
		screen.removeCommand( cancelCommand );
	}
	
	private void buildWelcomeForm()
	{
		screen.append( new ImageItem( null, CanvasPainter.getImage( 100 ), Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT, null ) );
		titleItem = new StringItem( null, Messages.getMessage( 2006 ) + "!\n" );
		titleItem.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE ) );
		
		screen.append( titleItem );
		
		submitItem    = new StringItem( null, Messages.getMenuItem( 1047 ), Item.HYPERLINK );
		registerItem  = new StringItem( null, Messages.getMessage( 1131 ), Item.HYPERLINK );
		
		registerItem.setLayout( fieldLayout );
		
		submitItem.setLayout( labelLayout );
		
		// Both links share one default command. commandAction tells them apart by item.
		registerItem.setDefaultCommand( cancelCommand );
		registerItem.setItemCommandListener( this );
		
		submitItem.setDefaultCommand( cancelCommand );
		submitItem.setItemCommandListener( this );
		
		screen.append( submitItem );
		screen.append( registerItem );

		screen.addCommand( exitCommand	);
	}

	private void buildLoginForm()
	{
		screen.append( new ImageItem( null, CanvasPainter.getImage( 100 ), Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT, null ) );
		
		// A user field is editable only when DalsaTix.userId is empty. Otherwise the stored value
		// is shown read-only.
		if( StringUtils.isEmpty( DalsaTix.userId ) )
		{
			userItem = new StringItem( null, Messages.getMessage( 1128 ) + ":" );
			secondaryField = new TextField( "", SyncManager.lastRequestData, 32, TextField.NON_PREDICTIVE );
			
			secondaryField.setLayout( fieldLayout );
		}
		else
		{
			userItem = new StringItem( Messages.getMessage( 1128 ) + ":", SyncManager.lastRequestData );
			userItem.setLayout( fieldLayout );
		}		
		
		screen.append( userItem );
		
		if( null != secondaryField )
		{
			screen.append( secondaryField );
		}

		primaryField  = new TextField( Messages.getMessage( 1129 ) + ":", "", 15, TextField.PASSWORD );
		primaryField.setLayout( fieldLayout );
		
		primaryField.setInitialInputMode( "MIDP_LOWERCASE_LATIN" );
		
		screen.append( primaryField );

		screen.addCommand( submitCommand );
		screen.addCommand( backCommand );
		screen.addCommand( exitCommand	);
	}
	
	public void clearInput()
	{
		if( null != primaryField )
		{
			primaryField.setString( "" );
		}
		
		submitting = false;
	}
	
	public void show()
	{
		if( DeviceProfile.usesSoftKeys() )
		{
			// On soft-key devices, focus goes to the first item that exists, in this order.
			if( null != secondaryField )
			{
				DalsaTix.showItem( secondaryField );
			}
			else if( null != primaryField )
			{
				DalsaTix.showItem( primaryField );
			}
			else if( null != registerItem )
			{
				DalsaTix.showItem( registerItem );
			}
		}
		
		DalsaTix.showScreen( screen );
	}
	
	public void commandAction( Command command, Displayable displayable )
	{
		if( command == exitCommand )
		{
			PlatformSupport.shutdown();
		}
		else if( command == backCommand )
		{
			AlertManager.showMenuHelpAlt();
		}
		else if( command == submitCommand )
		{
			String user = null;
			
			if( null != secondaryField )
			{
				user = secondaryField.getString().toLowerCase();
			}
				
			// submitCommand is added only by buildLoginForm, which always creates primaryField.
			final String pass = primaryField.getString().toLowerCase();
			
			// With a read-only user, user stays null and the stored value must be non-empty. The
			// submitting flag blocks repeats until clearInput.
			if( !StringUtils.isEmpty( pass ) && !submitting && ( !StringUtils.isEmpty( user ) || !StringUtils.isEmpty( SyncManager.lastRequestData ) ) )
			{
				submitting = true;
				
				// The instance is dropped so the next getInstance builds a fresh form.
				instance = null;
				
				SaveStore.setBitFlag( ( short ) 9, ( byte ) 1, false );
				
				PlatformSupport.setCredentials( user, pass );
			}
		}
	}
	
	public void commandAction( Command action, Item item )
	{
		if( item == registerItem )
		{
			new DeferredAction( 39, null ).handleCommand( 1034 );	
		}
		else	
		{
			// Setting skipSetup also makes later instances open on the login form.
			skipSetup = true;
			reset();
			buildLoginForm();
			show();
		}
	}
}
