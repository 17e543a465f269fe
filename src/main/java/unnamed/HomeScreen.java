package unnamed;

import java.util.Vector;

/**
 * The tabbed main screen shown after sign-in: the status bar on top, the icon tab strip below it
 * and the selected tab's panel under both. The first tabs are the phone contacts, the inbox and
 * the IM accounts; every open chat adds one more. The selected panel is stacked on this screen, so
 * keys, commands and painting reach it.
 */
public class HomeScreen extends Screen
{
	private static HomeScreen instance;

	private ContactListScreen contactsPanel;
	private InboxScreen inboxPanel;
	private AccountListScreen accountsPanel;

	private Vector panels = new Vector();
	/**
	 * -1 means no tab is selected.
	 */
	private int selectedIndex = -1;

	private StatusBar statusBar;
	private ScrollPanel strip;
	private int statusHeight;
	private int stripHeight;

	/**
	 * Created on first call. Panel constructors that call this during construction get the
	 * half-built screen.
	 */
	public static HomeScreen getInstance()
	{
		if( null == instance )
		{
			instance = new HomeScreen();
		}

		return( instance );
	}

	public static ContactListScreen getContactsPanel()
	{
		return( getInstance().contactsPanel );
	}

	public static InboxScreen getInboxPanel()
	{
		return( getInstance().inboxPanel );
	}

	public static AccountListScreen getAccountsPanel()
	{
		return( getInstance().accountsPanel );
	}

	private HomeScreen()
	{
		super( null, null );

		// The panels take their bounds from getBounds, so the two strips are measured first.
		statusHeight = Math.max( CanvasPainter.getFontHeight( DeviceProfile.statusFont ), CanvasPainter.getImageHeightAt( 101 ) ) + 6;
		// Icon width plus the caption font height, with 3 pixels of padding in total.
		stripHeight  = ScrollPanel.itemWidth + 1 + TEXT_FONT_HEIGHT + 2;

		statusBar = new StatusBar( layoutWidth, statusHeight );
		strip     = new ScrollPanel( layoutWidth, stripHeight, this );

		// The singleton is set before the panels exist, since their constructors may reach it.
		instance = this;

		// Tab icons come in pairs, selected (36-45) and plain (46-55); the service icons use the
		// other pairs.
		contactsPanel = new ContactListScreen( this );
		addItem( "", 37, 47, contactsPanel );

		inboxPanel = new InboxScreen( this );
		addItem( "", 39, 49, inboxPanel );

		accountsPanel = new AccountListScreen( this );
		addItem( Messages.getMessage( 2013 ), 41, 51, accountsPanel );

		selectTab( 0, false, -1 );
	}

	public int getItemCount()
	{
		return( panels.size() );
	}

	/**
	 * Returns null for an index outside the tabs, -1 included.
	 */
	public Screen getItem( int index )
	{
		if( index < 0 || index >= panels.size() )
		{
			return( null );
		}

		return( ( Screen ) panels.elementAt( index ) );
	}

	/**
	 * panels and the strip are kept in the same order, so the strip's index is also the panel's
	 * index.
	 */
	public int addItem( String label, int selectedIcon, int plainIcon, Screen panel )
	{
		panels.addElement( panel );

		return( strip.addItem( label, selectedIcon, plainIcon ) );
	}

	public boolean removeItem( ChatScreen panel )
	{
		final int index = panels.indexOf( panel );

		if( index == -1 )
		{
			return( false );
		}

		panels.removeElementAt( index );
		strip.removeItem( index );

		// Removing a tab before the selected one shifts the selection down. Removing the selected
		// tab selects the one that took its place, or the last one: with 5 tabs and index 4
		// removed, index 3 is selected.
		if( index < selectedIndex )
		{
			selectedIndex--;
		}
		else if( index == selectedIndex )
		{
			// Cleared first, so selectTab does not treat the removed panel as the previous one. If
			// no tabs are left, the selection stays -1.
			selectedIndex = -1;
			selectTab( index < panels.size() ? index : panels.size() - 1, false, -1 );
		}

		return( true );
	}

	/**
	 * With flash set the tab's icon blinks for the given number of frames (-1 until the tab is
	 * seen); otherwise the tab is selected.
	 */
	public void selectTab( int index, boolean flash, int frames )
	{
		if( index < 0 || index >= panels.size() )
		{
			return;
		}

		if( flash )
		{
			strip.activateItem( index, frames );
			refresh();

			return;
		}

		// Selecting a tab stops its flashing.
		strip.deactivateItem( index );

		final Screen panel = ( Screen ) panels.elementAt( index );
		// Read before selectedIndex changes below.
		final Screen previous = getItem( selectedIndex );

		selectedIndex = index;
		strip.scrollTo( index );

		if( !StringUtils.isEmpty( panel.getTitle() ) )
		{
			strip.setItemText( index, panel.getTitle() );
		}

		// Reselecting the current tab only scrolls to it and refreshes its caption.
		if( previous != panel )
		{
			if( null != previous )
			{
				previous.setLinkedTarget( null );
			}

			attachToParent( panel );

			// A chat tab in front polls more often.
			SyncManager.updatePollInterval();

			// The inbox shows the alert it held back and selects its newest row once it is shown.
			if( panel == inboxPanel )
			{
				inboxPanel.onLeave();
			}
		}

		App.getInstance().updateIfIdle();
	}

	public boolean isSelected( int index )
	{
		return( index != -1 && index == selectedIndex );
	}

	public Screen getSelectedItem()
	{
		return( getItem( selectedIndex ) );
	}

	public void selectPanel( Screen panel )
	{
		selectTab( panels.indexOf( panel ), false, -1 );
	}

	public int indexOfItem( Screen panel )
	{
		return( panels.indexOf( panel ) );
	}

	/**
	 * Repaints; the selected tab's caption follows its panel's title when it has one.
	 */
	public void refresh()
	{
		final Screen panel = getSelectedItem();

		if( null != panel && !StringUtils.isEmpty( panel.getTitle() ) )
		{
			strip.setItemText( selectedIndex, panel.getTitle() );
		}

		App.getInstance().updateIfIdle();
	}

	/**
	 * True when the point (canvas coordinates) lies on the status bar or the tab strip.
	 */
	public boolean hitsStrips( int x, int y )
	{
		// The x range includes the right edge. Both strips together form the y range.
		return( x >= layoutX && x <= layoutX + layoutWidth && y >= layoutY && y < layoutY + statusHeight + stripHeight );
	}

	/**
	 * Selects the IM accounts tab, and that account in it when one is given.
	 */
	public void showAccount( Account account )
	{
		selectPanel( accountsPanel );

		if( null != account )
		{
			accountsPanel.setItem( account );
		}
	}

	public void showHint( Screen panel, String text )
	{
		AlertBox.createSimpleAlert( null, text, -1, -1, null, 2 ).startTimeout( 3, null, null );
	}

	/**
	 * Called when the compose box of a chat closes: that chat's tab is selected again.
	 */
	public void selectChat( Conversation chat )
	{
		for( int i = 0; i < panels.size(); i++ )
		{
			final Object panel = panels.elementAt( i );

			// Conversation equality compares the id and the account.
			if( panel instanceof ChatScreen && chat.equals( ( ( ChatScreen ) panel ).getChat() ) )
			{
				selectTab( i, false, -1 );

				break;
			}
		}

		refresh();
	}

	/**
	 * A chat tab's caption follows its conversation's title.
	 */
	public void setChatCaption( ChatScreen panel, String label )
	{
		strip.setItemText( panels.indexOf( panel ), label );
	}

	public int[] getBounds( Screen child )
	{
		final int top = statusHeight + stripHeight;

		// Children get the full width below both strips.
		return( new int[] { 0, top, layoutWidth, layoutHeight - top } );
	}

	/**
	 * The status bar and the tab strip follow the screen's width when the canvas is resized.
	 */
	public void computeBounds()
	{
		super.computeBounds();

		// strip is null until the constructor creates it, so earlier calls skip the resize.
		if( null != strip )
		{
			statusBar.setSize( layoutWidth, statusHeight );
			strip.resize( layoutWidth, stripHeight );
		}
	}

	public void paintContent( CanvasPainter painter )
	{
		statusBar.paint( painter );

		painter.pushTranslation( 0, statusHeight );
		strip.paint( painter );
		painter.popState();
	}

	/**
	 * LEFT: the panel gets the key first, otherwise the previous tab is selected.
	 */
	public boolean handleLeft()
	{
		if( super.handleLeft() )
		{
			return( true );
		}

		if( panels.size() > 1 )
		{
			// Wraps around: with 5 tabs, moving left from 0 selects 4.
			selectTab( ( selectedIndex + panels.size() - 1 ) % panels.size(), false, -1 );
		}

		return( true );
	}

	/**
	 * RIGHT: the panel gets the key first, otherwise the next tab is selected.
	 */
	public boolean handleRight()
	{
		if( super.handleRight() )
		{
			return( true );
		}

		if( panels.size() > 1 )
		{
			selectTab( ( selectedIndex + 1 ) % panels.size(), false, -1 );
		}

		return( true );
	}

	/**
	 * A tap on the tab strip selects the tab under it, or scrolls the strip at its arrows.
	 */
	public void onPointerAt( int x, int y )
	{
		// Converts y into tab strip coordinates.
		y -= statusHeight;

		if( y < 0 || y >= stripHeight )
		{
			return;
		}

		if( strip.hitUpArrow( x, y ) )
		{
			strip.scrollUp();
		}
		else if( strip.hitDownArrow( x, y ) )
		{
			strip.scrollDown();
		}
		else
		{
			for( int i = 0; i < strip.items.size(); i++ )
			{
				final int left = ( ( MenuRow ) strip.items.elementAt( i ) ).left;

				// A hit lands within half an icon width of the item's left value. A left of -1
				// means the item is not laid out.
				if( left != -1 && x >= left - ScrollPanel.itemWidth / 2 && x <= left + ScrollPanel.itemWidth / 2 )
				{
					selectTab( i, false, -1 );

					return;
				}
			}
		}

		// Reached after an arrow scroll or a miss. A tab hit returns early because selectTab has
		// already updated the screen.
		refresh();
	}
}
