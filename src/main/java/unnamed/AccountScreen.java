/*
 * Builds and drives the sign-in form of an LCDUI (MIDP) application. A single shared instance owns
 * one Form. The Form shows either a welcome page with sign-in and register links, or the login
 * page with user and password fields. Choosing the sign-in link empties the same Form and rebuilds
 * it as the login page. Submitting lowercases the input and checks it. It then drops the shared
 * instance and hands the credentials to PlatformSupport, so the next getInstance call builds a
 * fresh form.
 */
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

public class AccountScreen implements CommandListener, ItemCommandListener
{
	/**
	 * Once set, every later constructor goes straight to the login page, even with no stored user
	 * name. Selecting the sign-in link sets it.
	 */
	public static boolean skipSetup;
	
	
	private static AccountScreen instance;
	
	private StringItem titleItem;
	private StringItem signInItem;
	private StringItem registerItem;
	private StringItem userItem;
	
	private TextField passwordField;
	private TextField userField;
	
	private int labelLayout = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT;
	private int fieldLayout = Item.LAYOUT_2 | Item.LAYOUT_LEFT;
	
	private Command submitCommand = new Command( Messages.getMenuItem( 1047 ), DeviceProfile.actionCommandType, 1 );
	private Command selectCommand = new Command( Messages.getMenuItem( 1044 ), DeviceProfile.actionCommandType, 2 );
	private Command helpCommand   = new Command( Messages.getMenuItem( 1002 ), DeviceProfile.cancelCommandType, 3 );
	private Command exitCommand   = new Command( Messages.getMenuItem( 1000 ), DeviceProfile.cancelCommandType, 4 );
	
	private Form screen;
	
	/**
	 * Blocks repeat submits until clearInput resets it, so a second press while a sign-in is
	 * pending sends nothing.
	 */
	private boolean submitting;
	
	
	public static synchronized AccountScreen getInstance()
	{
		if( null == instance )
		{
			instance = new AccountScreen();
		}

		return( instance );
	}

	/**
	 * The welcome page appears only when no user name is stored and skipSetup is false.
	 */
	public AccountScreen()
	{
		screen = new Form( Messages.getMenuItem( 1047 ) );
		screen.setCommandListener( this );
		
		if( !StringUtils.isEmpty( SyncManager.userName ) || skipSetup )
		{
			buildLoginForm();
		}
		else
		{
			buildWelcomeForm();
		}
	}
	
	/**
	 * Nulling the item fields matters because show() and the submit handler decide what the form
	 * holds by null checks. Stale references would focus or read items that were removed.
	 */
	private void reset()
	{
		screen.deleteAll();
		
		titleItem 	  = null;
		signInItem    = null;
		registerItem  = null;
		userItem      = null;
		
		passwordField  = null;
		userField = null;
		
		screen.removeCommand( submitCommand );
		screen.removeCommand( exitCommand	);
		screen.removeCommand( helpCommand	);
		screen.removeCommand( selectCommand );
	}
	
	private void buildWelcomeForm()
	{
		screen.append( new ImageItem( null, CanvasPainter.getImage( 100 ), Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT, null ) );
		titleItem = new StringItem( null, Messages.getMessage( 2006 ) + "!\n" );
		titleItem.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE ) );
		
		screen.append( titleItem );
		
		signInItem    = new StringItem( null, Messages.getMenuItem( 1047 ), Item.HYPERLINK );
		registerItem  = new StringItem( null, Messages.getMessage( 1131 ), Item.HYPERLINK );
		
		registerItem.setLayout( fieldLayout );
		
		// labelLayout ends the row after the sign-in link, so the register link starts on the next
		// line.
		signInItem.setLayout( labelLayout );
		
		registerItem.setDefaultCommand( selectCommand );
		registerItem.setItemCommandListener( this );
		
		signInItem.setDefaultCommand( selectCommand );
		signInItem.setItemCommandListener( this );
		
		screen.append( signInItem );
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
			// Editable field of up to 32 characters, prefilled with any stored user name.
			userField = new TextField( "", SyncManager.userName, 32, TextField.NON_PREDICTIVE );
			
			userField.setLayout( fieldLayout );
		}
		else
		{
			userItem = new StringItem( Messages.getMessage( 1128 ) + ":", SyncManager.userName );
			userItem.setLayout( fieldLayout );
		}		
		
		screen.append( userItem );
		
		if( null != userField )
		{
			screen.append( userField );
		}

		// Passwords are capped at 15 characters and lowercased on submit, so the case typed here
		// is not kept.
		passwordField  = new TextField( Messages.getMessage( 1129 ) + ":", "", 15, TextField.PASSWORD );
		passwordField.setLayout( fieldLayout );
		
		passwordField.setInitialInputMode( "MIDP_LOWERCASE_LATIN" );
		
		screen.append( passwordField );

		screen.addCommand( submitCommand );
		screen.addCommand( helpCommand );
		screen.addCommand( exitCommand	);
	}
	
	/**
	 * Allows another attempt: it empties the password and lifts the submit lock.
	 */
	public void clearInput()
	{
		if( null != passwordField )
		{
			passwordField.setString( "" );
		}
		
		submitting = false;
	}
	
	public void show()
	{
		// On soft-key devices the first input item gets focus before the form is shown: the user
		// field, else the password, else the register link.
		if( DeviceProfile.usesSoftKeys() )
		{
			if( null != userField )
			{
				DalsaTix.showItem( userField );
			}
			else if( null != passwordField )
			{
				DalsaTix.showItem( passwordField );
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
		else if( command == helpCommand )
		{
			AlertManager.showSignInHelp();
		}
		else if( command == submitCommand )
		{
			String user = null;
			
			if( null != userField )
			{
				user = userField.getString().toLowerCase();
			}
				
			// submitCommand is added only by buildLoginForm, which always creates passwordField.
			final String password = passwordField.getString().toLowerCase();
			
			// A blank typed user is accepted when a stored user name exists. A blank password or a
			// pending submit makes the press do nothing.
			if( !StringUtils.isEmpty( password ) && !submitting && ( !StringUtils.isEmpty( user ) || !StringUtils.isEmpty( SyncManager.userName ) ) )
			{
				submitting = true;
				
				// Dropping the shared instance makes the next getInstance build a new form from
				// the current stored user name.
				instance = null;
				
				SaveStore.setBitFlag( ( short ) 9, ( byte ) 1, false );
				
				PlatformSupport.setCredentials( user, password );
			}
		}
	}
	
	public void commandAction( Command action, Item item )
	{
		// Any other item here is the sign-in link, which rebuilds this same form as the login
		// page.
		if( item == registerItem )
		{
			new DeferredAction( 39, null ).handleCommand( 1034 );	
		}
		else	
		{
			skipSetup = true;
			reset();
			buildLoginForm();
			show();
		}
	}
}
