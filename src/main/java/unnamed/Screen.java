/*
 * Base class for painted, nested views on a canvas. Each screen keeps an outer layout rectangle
 * and an inner bounds rectangle derived from its style, which reserves room for a rounded frame, a
 * title strip or a bottom bevel. A screen may carry a parent that gets first call on keys,
 * commands and menu or alert events, and is painted over it inside the parent's own rectangle.
 * attachToParent links the two both ways and detach unlinks them. Key bindings live in primary and
 * secondary lists filtered by a disabled set, and updateScroll derives a scroll step from item
 * heights that subclasses report.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class Screen implements PageView
{
	/**
	 * Outer rectangle: layoutX and layoutY position it, and the frame is painted across its full
	 * width and height.
	 */
	public int layoutWidth;
	public int layoutHeight;
	/**
	 * Inner content rectangle from computeLayout. boundsX and boundsY are offsets inside the
	 * layout rectangle and serve as the paint translation and the pointer origin.
	 */
	public int boundsWidth;
	public int boundsHeight;
	public int layoutX;
	public int layoutY;
	public int boundsX;
	public int boundsY;

	public boolean hasScrollBar;
	/**
	 * Space above and below the content inside bounds. Both shrink the content height and the
	 * scroll bar track.
	 */
	public int contentTop;
	public int contentBottomPad;
	/**
	 * Passed unchanged to the scroll bar as the total, the origin and the visible extent.
	 */
	public int scrollTotal;
	public int scrollExtent;
	public int scrollOrigin;
	
	public boolean focusable = true;
	public boolean selected;
	
	public String text;
	
	public RgbColor background = Palette.DEFAULT_BORDER;
	public int style;
	public int cornerRadius = 5;
	/**
	 * Only value 1 draws the orange title bar in style 1, and nothing in this class changes it.
	 */
	private int frameStyle = 1;
	
	public boolean drawBackground = true;
	public boolean activated;
	
	/**
	 * Step from updateScroll, never below 1. scrollExhausted stops further recalculation until
	 * resetScrollState runs.
	 */
	public int scrollStep = 1;
	public boolean scrollExhausted;
	/**
	 * Holds up to ten recorded steps. A 0 marks an empty slot, which works because a recorded step
	 * is never below 1.
	 */
	private int[] history = null;
	
	public Screen parent;
	/**
	 * The screen attached through attachToParent, that is, the screen whose parent this one is.
	 */
	public Screen linkedTarget;
	
	private Vector primaryBindings;
	private Vector secondaryBindings;
	/**
	 * Keys and values are the same Integer, so Hashtable.contains, which searches values, also
	 * finds keys.
	 */
	private Hashtable disabledKeys;
	
	private Selectable inputHandler;
	
	public int shortcutKey = -1;
	
	private boolean initialized = false;
	
	public static final int TEXT_FONT 		= CanvasPainter.getFontIndex( Font.STYLE_BOLD, Font.SIZE_SMALL );
	public static final int TEXT_FONT_HEIGHT 	= CanvasPainter.getFontHeight( TEXT_FONT );
	public static final int LABEL_FONT 			= CanvasPainter.getFontIndex( Font.STYLE_PLAIN, Font.SIZE_SMALL );
	
	// Other names the widgets use for the two fonts.
	public static final int font 			= TEXT_FONT;
	public static final int fontHeight 		= TEXT_FONT_HEIGHT;
	public static final int boldFont 		= TEXT_FONT;
	public static final int plainFont 		= LABEL_FONT;
	public static final int defaultFont 	= LABEL_FONT;
	public static final int DEFAULT_FONT 	= LABEL_FONT;
	
	public ScrollBar scrollBar = null;
	
	
	/**
	 * The parent argument only supplies the starting rectangle. The parent field stays null until
	 * attachToParent, so updateParentLayout inside setText does nothing here.
	 */
	public Screen( Screen parent, String text )
	{
		int[] bounds = null;
		
		if( null != parent )
		{
			bounds = parent.getBounds( this );
		}
		else
		{
			bounds = App.getLock().computeBounds( this );
		}

		layoutX = bounds[ 0 ];
		layoutY = bounds[ 1 ];
		layoutWidth = bounds[ 2 ];
		layoutHeight = bounds[ 3 ];

		setText( text );
		
		computeBounds();
	}
	
	public Object getSelf()
	{
		return( this );
	}
	
	public final void addPrimaryBinding( int key )
	{
		if( primaryBindings == null )
		{
			primaryBindings = new Vector();
		}
		
		primaryBindings.addElement( new int[] { key, -1 } );
	}
	
	public final void addSecondaryBinding( int key )
	{
		if( secondaryBindings == null )
		{
			secondaryBindings = new Vector();
		}
		
		secondaryBindings.addElement( new int[] { key, -1 } );
	}
	
	/**
	 * A value of -1 means no key. When the device flag is set, key1 goes to the primary list and
	 * key2 to the secondary; otherwise the two swap.
	 */
	public final void addBindings( int key1, int key2 )
	{
		if( DeviceProfile.motorolaFlag )
		{
			if( key1 != -1 )
			{
				addPrimaryBinding( key1 );
			}
			
			if( key2 != -1 )
			{
				addSecondaryBinding( key2 );
			}
		}
		else
		{
			if( key2 != -1 )
			{
				addPrimaryBinding( key2 );
			}
			
			if( key1 != -1 )
			{
				addSecondaryBinding( key1 );
			}
		}
	}
	
	/**
	 * Passing false adds the key to the disabled set and true removes it. Enabling before any set
	 * exists returns at once and allocates nothing.
	 */
	public final void setKeyDisabled( int key, boolean enabled )
	{
		if( enabled && disabledKeys == null )
		{
			return;
		}
		
		final Integer hashKey = new Integer( key );
		
		if( !enabled )
		{
			if( null == disabledKeys )
			{
				disabledKeys = new Hashtable();
			}

			disabledKeys.put( hashKey, hashKey );
		}
		else
		{
			disabledKeys.remove( hashKey );
		}
	}
	
	/**
	 * Returns null rather than an empty Vector when no entry passes, so callers treat null as no
	 * usable keys. The entry arrays are shared with the source list.
	 */
	private final Vector filterDisabled( Vector keys )
	{
		if( keys == null )
		{
			return( null );
		}

		Vector filtered = null;
		final int numKeys = keys.size();
		
		for( int i = 0; i < numKeys; ++i )
		{
			final int[] entry = ( int[] ) keys.elementAt( i );
			final int key = entry[ 0 ];
			
			if( disabledKeys == null || !disabledKeys.contains( new Integer( key ) ) )
			{
				if( null == filtered )
				{
					filtered = new Vector();
				}
				
				filtered.addElement( keys.elementAt( i ) );
			}
		}
		
		return( filtered );
	}
	
	
	/**
	 * Returns null when the screen is not focusable or both filtered lists are null. Otherwise it
	 * returns a two-slot array in which either slot may still be null.
	 */
	public final Vector[] getPageLists()
	{
		if( !focusable )
		{
			return( null );
		}
		
		Vector[] lists = null;
		final Vector primary = filterDisabled( primaryBindings );
		final Vector secondary = filterDisabled( secondaryBindings );
		
		if( null != primary || null != secondary )
		{
			lists = new Vector[ 2 ];
			
			lists[ 0 ] = primary;
			lists[ 1 ] = secondary;
		}
		
		return( lists );
	}
	
	public boolean hasHelp()
	{
		if( null != parent )
		{
			return parent.hasHelp();
		}

		return( false );
	}
	
	public void clearBindings()
	{
		if( null != primaryBindings )
		{
			primaryBindings.removeAllElements();
		}
		if( null != secondaryBindings )
		{
			secondaryBindings.removeAllElements();
		}
	}
	
	public void refreshCommands()
	{
	}
	
	public void onLeave()
	{
	}
	
	/**
	 * An input handler decides alone. Otherwise the screen counts as active when activated or when
	 * an enabled binding holds key 1035 or 1022.
	 */
	public boolean hasActiveKey()
	{
		if( inputHandler != null )
		{
			return inputHandler.isSelected();
		}
		
		return activated || containsSelectKey( filterDisabled( secondaryBindings ) ) || containsSelectKey( filterDisabled( primaryBindings ) );
	}
	
	public boolean isSelected()
	{
		return( hasActiveKey() );
	}
	
	public boolean handleCommand( int key )
	{
		return( handleKey( key ) );
	}
	
	public void setActivated( boolean active )
	{
		activated = active;
	}
	
	
	private boolean containsSelectKey( Vector keys )
	{
		final int count = ( keys != null ) ? keys.size() : 0;
		
		for( int i = 0; i < count; ++i )
		{
			final int key = ( ( int[] ) keys.elementAt( i ) )[ 0 ];
			
			if( key == 1035 || key == 1022 )
			{
				return( true );
			}
		}
		
		return false;
	}
	
	/**
	 * Order of handling: the parent first, then an input handler that takes every remaining key,
	 * then key 1035, which detaches the linked target when this screen is active.
	 */
	public boolean handleKey( int key )
	{
		if( null != parent && parent.handleKey( key ) )
		{
			return( true );
		}
		
		if( null != inputHandler )
		{
			return( inputHandler.handleCommand( key ) );
		}
		
		if( key == 1035 )
		{
			if( hasActiveKey() && null != linkedTarget )
			{
				activateLinkedTarget();
				
				return( true );
			}
		}
		
		return( false );
	}
	
	public boolean onMenuOpened()
	{
		if( null != parent )
		{
			return parent.onMenuOpened();
		}
		
		return( false );
	}
	
	public boolean onMenuClosed( boolean flag )
	{
		if( null != parent )
		{
			return parent.onMenuClosed( flag );
		}
		
		return( false );
	}
	
	public boolean onAlertShown( AlertBox alert )
	{
		if( null != parent )
		{
			return parent.onAlertShown( alert );
		}
		
		return( false );
	}
	
	public boolean onAlertRemoved( AlertBox alert )
	{
		if( null != parent )
		{
			return( parent.onAlertRemoved( alert ) );
		}
		
		return( false );
	}

	public void setInputHandler( Selectable handler )
	{
		inputHandler = handler;
	}
	
	/**
	 * A screen with a linked target and no bindings returns null and passes the search on. One
	 * with bindings, or with no linked target, answers for itself.
	 */
	public Selectable findInputHandler()
	{
		if( null != parent )
		{
			final Selectable result = parent.findInputHandler();
			
			if( null != result )
			{
				return( result );
			}
		}
		
		if( inputHandler != null )
		{
			return( inputHandler );
		}
		
		if( ( secondaryBindings != null && secondaryBindings.size() > 0 ) || ( primaryBindings != null && primaryBindings.size() > 0 ) || null == linkedTarget )
		{
			return( this );
		}
		
		return( null );
	}
	
	public PageView findFocusTarget()
	{
		if( null != parent )
		{
			final PageView view = parent.findFocusTarget();
			
			if( null != view )
			{
				return( view );
			}
		}

		// Unlike findInputHandler, bindings count here only when the screen is focusable.
		if( focusable && ( ( secondaryBindings != null && secondaryBindings.size() > 0 ) || ( primaryBindings != null && primaryBindings.size() > 0 ) ) )
		{
			return( this );
		}
		
		if( null == linkedTarget )
		{
			return( this );
		}
		
		return( null );
	}
	
	public final void register()
	{
		App.getLock().ensureVisible( this );
	}
	
	public boolean isDescendantOf( Screen self, boolean shuffled )
	{
		if( self == this )
		{
			return( true );
		}
		
		if( null != parent )
		{
			return parent.isDescendantOf( self, shuffled );
		}
		
		return( false );
	}
	
	public int[] getBounds( Screen child )
	{
		return( new int[] { boundsX, boundsY, boundsWidth, boundsHeight } );
	}
	
	public final void setLayout( int x, int y, int width, int height )
	{
		layoutX = x;
		layoutY = y;
		layoutWidth = width;
		layoutHeight = height;

		computeBounds();
		
		resetScrollState();
	
		if( null != parent )
		{
			updateParentLayout();
		}
	}

	public void resetScrollState()
	{
		scrollExhausted = false;
		scrollStep      = 1;
		
		updateScroll();
	}

	/**
	 * getBounds(parent) yields this screen's bounds. The parent is resized to them only if they
	 * differ, which ends the recursion that parent.setLayout would otherwise carry up the chain.
	 */
	public void updateParentLayout()
	{
		if( null != parent )
		{
			final int[] bounds = getBounds( parent );
			
			if( bounds[ 0 ] != parent.layoutX || bounds[ 1 ] != parent.layoutY || bounds[ 2 ] != parent.layoutWidth || bounds[ 3 ] != parent.layoutHeight )
			{
				parent.setLayout( bounds[ 0 ], bounds[ 1 ], bounds[ 2 ], bounds[ 3 ] );
			}
		}
	}
	
	/**
	 * With forceGc, the old parent reference is dropped and a collection requested before the new
	 * one is set. onInit runs once per parent screen, guarded by that screen's initialized flag.
	 */
	public void attachToParent( Screen screen )
	{
		if( DeviceProfile.forceGc )
		{
			parent = null;
			
			System.gc();
		}
		
		parent = screen;
		parent.setLinkedTarget( this );
		
		updateParentLayout();
		
		if( !screen.initialized )
		{
			screen.onInit();
			
			screen.initialized = true;
		}
		
		App.getLock().updateIfIdle();
	}
	
	public void setLinkedTarget( Screen linkedTarget )
	{
		this.linkedTarget = linkedTarget;
	}
	
	public void onInit()
	{
	}
	
	public boolean handleChar( char aChar )
	{
		if( null != parent )
		{
			return( parent.handleChar( aChar ) );
		}
		
		return( false );
	}
	
	public boolean goBack()
	{
		if( null != parent )
		{
			return parent.goBack();
		}

		return( false );
	}
	
	/**
	 * When the parent does not consume the event, falls back to the shortcut key fed through
	 * handleKey. handleFire below follows the same path.
	 */
	public boolean handleConfirm()
	{
		if( null != parent && parent.handleConfirm() )
		{
			return( true );
		}
		
		return( hasShortcut() );
	}

	public boolean handleFire()
	{
		if( null != parent && parent.handleFire() )
		{
			return( true );
		}

		return( hasShortcut() );
	}
	
	public boolean confirmFires()
	{
		if( null != parent )
		{
			return parent.confirmFires();
		}
		
		return( true );
	}
	
	public boolean handleLeft()
	{
		if( null != parent )
		{
			return parent.handleLeft();
		}
		
		return( false );
	}
	
	public boolean handleRight()
	{
		if( null != parent )
		{
			return parent.handleRight();
		}

		return( false );
	}
	
	public boolean handleUp()
	{
		if( null != parent )
		{
			return parent.handleUp();
		}

		return( false );
	}

	public boolean handleDown()
	{
		if( null != parent )
		{
			return parent.handleDown();
		}

		return( false );
	}
	
	public boolean handleChars( char[] chars )
	{
		if( null != parent )
		{
			return( parent.handleChars( chars ) );
		}
		
		return( false );
	}
	
	private boolean hasShortcut()
	{
		if( shortcutKey != -1 )
		{		
			return( handleKey( shortcutKey ) );
		}
		
		return( false );
	}
	
	/**
	 * Synchronizes on getSelf() so subclasses may supply another lock. Each pushed clip state is
	 * popped in reverse order, and the parent is painted last, over this screen, in its own layout
	 * rectangle.
	 */
	public final void paint( CanvasPainter painter )
	{
		synchronized( getSelf() )
		{
			beforePaint();
			
			paintFrame( painter );
			
			painter.pushTranslatedClip( boundsX, boundsY, 0, 0, boundsWidth, boundsHeight );
			
			paintContent( painter );
			
			if( hasScrollBar )
			{
				scrollBar = scrollBar != null ? scrollBar : new ScrollBarPainter();
				
				// The scroll bar track is the rightmost 11 pixels of bounds, running from
				// contentTop down over the content height.
				painter.pushTranslatedClip( boundsWidth - 11, contentTop, 0, 0, 11, boundsHeight - contentTop - contentBottomPad );
				
				scrollBar.onDraw( painter, 11, boundsHeight - contentTop - contentBottomPad, scrollTotal, scrollOrigin, scrollExtent );
				
				painter.popState();
				
				// Overlay drawing is then clipped to leave out the scroll bar column.
				painter.pushClip( 0, 0, getContentWidth(), boundsHeight );
			}
			
			painter.setColor( Palette.BACKGROUND );
			
			paintOverlay( painter );

			if( hasScrollBar )
			{
				painter.popState();
			}

			painter.popState();

			if( null != parent )
			{
				painter.pushTranslatedClip( parent.layoutX, parent.layoutY, 0, 0, parent.layoutWidth, parent.layoutHeight );
				
				parent.paint( painter );
				
				painter.popState();
			}
		}
	}
	
	public void paintContent( CanvasPainter painter )
	{
	}
	
	public void beforePaint()
	{
	}
	
	public void computeBounds()
	{
		final int[] bounds = computeLayout( layoutWidth, layoutHeight );
		
		boundsX 	 = bounds[ 0 ];
		boundsY 	 = bounds[ 1 ];
		boundsWidth  = bounds[ 2 ];
		boundsHeight = bounds[ 3 ];
	}
	
	/**
	 * Style 1 worked through with cornerRadius 5 and font height 12 on a 100 by 80 layout: radius
	 * = 100/35 = 2, offsetX 2, offsetY 17, extents 10 and 24, giving {5, 17, 90, 56}. A radius of
	 * 0 still insets by 1.
	 */
	public int[] computeLayout( int layoutWidth, int layoutHeight )
	{
		switch( style )
		{
			case 1:
			{
				final int radius = ( ( cornerRadius * 2 * 10 ) / 35 );
				
				final int offsetX = radius != 0 ? radius : 1;

				final int offsetY = offsetX + 1 + ( TEXT_FONT_HEIGHT + 2 );
				
				final int extentX = offsetX * 2 + 5 + 1;
				final int extentY = offsetX * 2 + 1 + ( TEXT_FONT_HEIGHT + 2 ) + 3 + 2;
				
				return( new int[] { offsetX + 3, offsetY, layoutWidth - extentX, layoutHeight - extentY } );
			}
			
			case 2:
			{
				// Style 2 keeps a title strip of the font height plus 2 pixels at the top.
				return( new int[] { 0, TEXT_FONT_HEIGHT + 2, layoutWidth, layoutHeight - ( TEXT_FONT_HEIGHT + 2 ) } );
			}
			
			case 3:
			{
				// Style 3 reserves the bottom 4 pixels, where paintFrame draws the bevel.
				return( new int[] { 0, 0, layoutWidth, layoutHeight - 4 } );
			}
		}
		
		return( new int[] { 0, 0, layoutWidth, layoutHeight } );
	}
	
	public final void paintFrame( CanvasPainter g )
	{
		switch( style )
		{
			// The translations in this case sum to zero, (1,1) + (2,H+2) + (-3,-H-3), so the
			// painter ends where it started. Changing one of them means changing the last one too.
			case 1:
			{
				final int width  = layoutWidth;
				final int height = layoutHeight;

				g.setColor( Palette.SKY_BLUE );
				
				g.drawRoundRect( 0, 0, width - 1, height - 1, cornerRadius * 2, cornerRadius * 2 - 0 );
				g.fillRoundRect( 0, 0, width - 1, height - 1, cornerRadius * 2 - 0, cornerRadius * 2 - 0 );
				
				g.translate( 1, 1 );
				
				int frameWidth  = width  - 2;
				int frameHeight = height - 2;
				
				if( 1 == frameStyle )
				{
					g.setColor( Palette.ORANGE );

					g.drawRoundRect( 0, 0, frameWidth - 1, frameHeight - 1, cornerRadius * 2, cornerRadius * 2 );
					g.fillRoundRect( 0, 0, frameWidth - 1, frameHeight - 1, cornerRadius * 2, cornerRadius * 2 );
					
					TextRenderer.drawGradientArc( g, Palette.LIGHT_ORANGE, Palette.ORANGE, 0, 0, frameWidth - 1, TEXT_FONT_HEIGHT + 2 - 1, cornerRadius - 1, 0 );
					
					g.translate( 0, 1 );
					
					drawText( g, Palette.WHITE );
					
					g.translate( 0, -1 );
				}
				
				// Moves past the border and the title strip to the inner background panel, which
				// is 4 pixels narrower and the title height plus 6 shorter.
				g.translate( 1 + 1, TEXT_FONT_HEIGHT + 2 );
				
				frameWidth 	 = frameWidth - 4;
				frameHeight  = frameHeight - TEXT_FONT_HEIGHT - 2 - 2 - 2;
				
				if( null != background )
				{
					g.setColor( background );
					g.drawRoundRect( 0, 0, frameWidth - 1, frameHeight - 1, cornerRadius * 2, cornerRadius * 2 - 0 );
					g.fillRoundRect( 0, 0, frameWidth - 1, frameHeight - 1, cornerRadius * 2, cornerRadius * 2 - 0 );
				}
				
				g.translate( -3, -1 - TEXT_FONT_HEIGHT - 2 );
				
				break;
			}
			
			case 2:
			{
				if( drawBackground )
				{
					if( null != background )
					{
						g.setColor( background );
						
						g.drawRect( 0, 0, layoutWidth - 1, layoutHeight - 1 );
						g.fillRect( 0, 0, layoutWidth - 1, layoutHeight - 1 );
					}
				}
				
				g.translate( 0, 1 );
				
				drawText( g, Palette.BACKGROUND );
				
				g.translate( 0, -1 );
				
				break;
			}
			
			case 3:
			{
				if( drawBackground )
				{
					if( null != background )
					{
						g.setColor( background );
						
						g.drawRect( 0, 0, layoutWidth - 1, layoutHeight - 1 );
						g.fillRect( 0, 0, layoutWidth - 1, layoutHeight - 1 );
					}
				}

				TextRenderer.drawGradientBevel( g, Palette.TITLE_TEXT, Palette.SUBTLE_TEXT, 0, layoutHeight - 5, layoutWidth - 1, 4, 0, 0 );
				
				break;
			}
			
			default:
			{
				if( drawBackground )
				{
					if( null != background )
					{
						g.setColor( background );
						
						g.drawRect( 0, 0, layoutWidth - 1, layoutHeight - 1 );
						g.fillRect( 0, 0, layoutWidth - 1, layoutHeight - 1 );
					}
				}
				
				break;
			}
		}
	}
	
	private void drawText( CanvasPainter g, RgbColor color )
	{
		if( StringUtils.isEmpty( text ) )
		{
			return;
		}
		
		final int availableWidth = style == 1 ? layoutWidth	- 2 : layoutWidth;		
		
		g.setColor( color );
		
		g.setFont( TEXT_FONT );
		
		final int height = TEXT_FONT_HEIGHT;
		
		// One "W" width is kept as a margin before truncating, and the string is centred on the
		// available width.
		final int width = availableWidth - CanvasPainter.getFontStringWidth( TEXT_FONT, "W" );
		
		g.drawString( TextRenderer.truncateToWidth( width, text, TEXT_FONT ), availableWidth / 2, height, 33 );
	}
	
	public void paintOverlay( CanvasPainter painter )
	{
	}
	
	public int getContentHeight()
	{
		return( boundsHeight - contentTop - contentBottomPad );
	}
	
	public int getContentWidth()
	{
		return( boundsWidth - ( hasScrollBar ? 11 : 0 ) );
	}
	
	/**
	 * Example: content height 100 with items of 30 gives sums 30, 60 and 90, then 120 passes 99,
	 * so the last item is dropped. That leaves a total of 90 over 3 items, an average of 30, and
	 * 100 % 30 = 10 divided by 3 gives a step of 3. Because of the wrap, 3 is recorded in history.
	 */
	public void updateScroll()
	{
		final int childCount = getItemCount();

		if( scrollExhausted || childCount == 0 )
		{
			return;
		}
		
		if( null == history )
		{
			history = new int[ 10 ];
		}

		int total = 0;
		int count = 0;
		
		final int clientHeight = getContentHeight();
		
		boolean needsWrap = false;
				
		for( int i = 0; i < childCount; ++i )
		{
			++count;
			
			final int itemHeight = getItemHeight( i );
			
			// A zero height means the items are not measured yet. Nothing changes and a later call
			// retries.
			if( itemHeight == 0 )
			{
				return;
			}

			// An item that fills the content area makes stepping pointless, so the step is fixed
			// at 1 and frozen.
			if( ( itemHeight + 1 ) >= clientHeight )
			{
				scrollExhausted = true;
				scrollStep      = 1;

				return;
			}
			
			total += itemHeight;
			
			// A sum exactly one below the content height stops the loop without a wrap.
			if( ( clientHeight - 1 ) > total )
			{
				continue;
			}
			else if( ( clientHeight - 1 ) < total )
			{
				total -= itemHeight;
				
				--count;
				
				needsWrap = true;
			}
			
			break;
		}
				
		// count is at least 1, since the first item is never dropped: a first item too tall was
		// already caught above. The integer math uses the average visible item height, and a 0
		// result is raised to 1.
		scrollStep = clientHeight % ( total / count ) / 3;
		
		scrollStep = ( scrollStep == 0 ) ? 1 : scrollStep;
		
		if( needsWrap )
		{	
			int i = 0;

			while( i < history.length )
			{
				if( history[i] == 0 )
				{
					break;
				}
				++i;
			}
			
			// once the history is full, settle on the smallest step that recurred more than twice
			if( i == history.length )
			{
				scrollStep      = 1;
				scrollExhausted = true;
				
				// Both loops stop one short of the array end, so the tenth slot is neither a
				// candidate nor counted.
				for( int j = 0; j < history.length - 1; j++ )
				{
					int occurrences = 0;

					for( i = 0; i < history.length - 1; i++ )
					{
						if( history[i] == history[j] )
						{
							occurrences++;
						}
					}
					
					if( occurrences > 2 && ( 1 == scrollStep || history[j] < scrollStep ) )
					{
						scrollStep = history[j]; 
					}
				}
				
				// Discarded so that a later resetScrollState starts a fresh run of ten samples.
				history = null;
			}
			else
			{
				history[i] = scrollStep;
			}
		}
	}
	
	public int getItemCount()
	{
		return( 0 );
	}
	
	public int getItemHeight( int index )
	{
		return( 0 );
	}
	
	public final void handlePointerPress( int x, int y )
	{
		// pass the press up to the parent while it lies inside the parent's area
		
		if( null != parent && x >= parent.layoutX && x <= parent.layoutX + parent.layoutWidth && y >= parent.layoutY && y <= parent.layoutY + parent.layoutHeight )
		{
			parent.handlePointerPress( x - parent.layoutX, y - parent.layoutY );
		}
		else
		{
			x = x - boundsX;
			y = y - boundsY;
			
			// outside of self.
			
			if( x < 0 || x > boundsWidth || y < 0 || y > boundsHeight )
			{
				return;
			}

			// Coordinates are now relative to bounds. In the scroll column, a press above the
			// thumb scrolls up, a press below scrolls down, and a press exactly on it does
			// nothing.
			if( hasScrollBar && x >= ( boundsWidth - 11 ) )
			{
				final int offset = scrollBar.getThumbOffset( boundsHeight - contentTop - contentBottomPad, scrollTotal, scrollOrigin, scrollExtent );

				if( y < ( contentTop + offset ) )
				{
					onScrollChange( true );
				}
				else if( y > ( contentTop + offset ) )
				{
					onScrollChange( false );
				}
			}
			else
			{
				onPointerAt( x, y );
			}
		}
	}
	
	public void onPointerAt( int x, int y )
	{
	}
	
	public void onScrollChange( boolean scrollUp )
	{
	}
	
	/**
	 * True when this screen or any screen up the parent chain is selected.
	 */
	public boolean isOpen()
	{
		if( selected )
		{
			return( true );
		}
		else if( parent != null )
		{
			return( parent.isOpen() );
		}
		
		return( false );
	}
	
	/**
	 * Selecting also activates, but deselecting leaves activated as it was.
	 */
	public void setSelected( boolean value )
	{
		selected = value;
		
		if( selected )
		{
			setActivated( true );
		}
	}
	
	/**
	 * Clears the link in both directions, then releaseChain runs on the former parent and
	 * App.getLock().update() refreshes.
	 */
	public void detach()
	{
		final Screen backup = parent;

		parent = null;

		if( null != backup )
		{
			backup.linkedTarget = null;
			backup.releaseChain( true );
			
			App.getLock().update();
		}
	}
	
	public void activateLinkedTarget()
	{
		if( null != linkedTarget )
		{
			linkedTarget.detach();
		}
	}
	
	public Screen getRoot()
	{
		if( null != parent )
		{
			return parent.getRoot();
		}

		return( this );
	}
	
	public void invalidate()
	{
		if( null != parent )
		{
			parent.invalidate();
		}
	}
	
	public void releaseChain( boolean self )
	{
		if( parent != null )
		{
			parent.releaseChain( self );
		}
	}
	
	public String getLeftLabel()
	{
		return( Messages.getMenuItem( 1084 ) );
	}
	
	public String getRightLabel()
	{
		return( Messages.getMenuItem( 1020 ) );
	}
	
	/**
	 * Only styles with bit 1 or 2 draw a title, so the others report 0.
	 */
	public int getTextWidth()
	{
		if( ( style & 1 ) > 0 || ( style & 2 ) > 0 )
		{
			return( text != null ? CanvasPainter.getFontStringWidth( TEXT_FONT, text ) : 0 );
		}
		
		return( 0 );
	}
	
	public String getTitle()
	{
		return( text );
	}
	
	/**
	 * Nothing happens when the text is unchanged. Non-empty text on style 0 sets bit 2, the title
	 * strip, and empty text on style 2 clears it; styles 1 and 3 are left alone. For example,
	 * style 0 given text becomes style 2, which moves boundsY down by the font height plus 2.
	 */
	public void setText( String value )
	{
		if( null == text && null == value )
		{
			return;
		}
		else
		{
			if( null != text && text.equals( value ) )
			{
				return;
			}
		}

		text = value;
		
		if( !StringUtils.isEmpty( text ) && ( style & 1 ) == 0 && ( style & 3 ) == 0 )
		{
			style |= 2;
		}
		else
		{
			if( StringUtils.isEmpty( text ) && ( style & 1 ) == 0 && ( style & 2 ) > 0 )
			{
				style -= 2;
			}
		}
		
		computeBounds();
		
		updateParentLayout();
	}
}
