package unnamed;

public class Palette
{
	// === Core palette ===
	public static final Bitmap WHITE = new Bitmap(255, 255, 255);
	/**
	 * Role colors below alias these instances rather than copying them, so a role shares identity
	 * with its base color.
	 */
	public static final Bitmap BLACK = new Bitmap(0, 0, 0);

	public static final Bitmap ORANGE = new Bitmap(255, 102, 0);
	public static final Bitmap LIGHT_ORANGE = new Bitmap(255, 150, 80);
	public static final Bitmap BRIGHT_ORANGE = new Bitmap(255, 117, 26);

	public static final Bitmap DARK_SLATE = new Bitmap(33, 60, 69);
	public static final Bitmap STEEL_BLUE = new Bitmap(120, 173, 190);
	public static final Bitmap SILVER = new Bitmap(197, 204, 206);
	public static final Bitmap PALE_BLUE = new Bitmap(209, 227, 233);
	public static final Bitmap MEDIUM_BLUE = new Bitmap(130, 180, 196);
	public static final Bitmap BLUE = new Bitmap(0, 0, 255);
	public static final Bitmap LAVENDER = new Bitmap(143, 143, 255);
	public static final Bitmap NAVY = new Bitmap(2, 48, 99);
	public static final Bitmap SKY_BLUE = new Bitmap(152, 204, 255);
	public static final Bitmap DEEP_BLUE = new Bitmap(0, 102, 204);
	
	public static final Bitmap LIGHT_GRAY = new Bitmap(230, 230, 230);
	public static final Bitmap GRAY = new Bitmap(175, 175, 175);
	public static final Bitmap MID_GRAY = new Bitmap(120, 120, 120);
	public static final Bitmap DARK_GRAY = new Bitmap(96, 96, 96);
	public static final Bitmap CHARCOAL = new Bitmap(60, 60, 60);
	public static final Bitmap DARKER_GRAY = new Bitmap(45, 45, 45);
	public static final Bitmap NEAR_BLACK = new Bitmap(24, 24, 24);
	
	public static final Bitmap GREEN = new Bitmap(0, 255, 0);
	public static final Bitmap LIGHT_GREEN = new Bitmap(100, 255, 100);

	// === UI role colors ===
	public static final Bitmap DEFAULT_BORDER = DARK_SLATE;

	public static final Bitmap BACKGROUND = WHITE;
	/**
	 * Foreground follows the default border, so both resolve to DARK_SLATE.
	 */
	public static final Bitmap FOREGROUND = DEFAULT_BORDER;

	public static final Bitmap BORDER = BLACK;
	public static final Bitmap PANEL_BACKGROUND = BACKGROUND;
	public static final Bitmap HIGHLIGHT = MEDIUM_BLUE;
	/**
	 * Highlight text and highlight share MEDIUM_BLUE, so highlighted text has no contrast against
	 * its highlight.
	 */
	public static final Bitmap HIGHLIGHT_TEXT = MEDIUM_BLUE;
	
	/**
	 * Face, text and border are all WHITE, so button text only shows against whatever is drawn
	 * behind it.
	 */
	public static final Bitmap BUTTON_FACE = WHITE;
	public static final Bitmap BUTTON_TEXT = WHITE;
	public static final Bitmap BUTTON_BORDER = WHITE;
	
	public static final Bitmap LINK = WHITE;
	public static final Bitmap LINK_HOVER = WHITE;
	
	public static final Bitmap TAB_FACE = WHITE;

	public static final Bitmap DISABLED_TEXT = CHARCOAL;
	public static final Bitmap DISABLED_BORDER = DARKER_GRAY;

	public static final Bitmap SCROLL_TRACK = GRAY;
	public static final Bitmap SCROLL_THUMB = DARK_GRAY;

	public static final Bitmap FOCUS_RING = BLUE;
	public static final Bitmap SELECTION = LAVENDER;

	/**
	 * Message roles map to blues and a gray rather than red or yellow; check the mapping before
	 * relying on the names.
	 */
	public static final Bitmap ERROR_TEXT = SKY_BLUE;
	// the active scroll arrows fade from ERROR_BACKGROUND to ERROR_TEXT, the panel arrows from ERROR_TEXT to NORMAL_TEXT
	public static final Bitmap ERROR_BACKGROUND = PALE_BLUE;
	public static final Bitmap NORMAL_TEXT = STEEL_BLUE;
	public static final Bitmap WARNING_TEXT = DEEP_BLUE;
	public static final Bitmap INFO_TEXT = GRAY;
	public static final Bitmap HEADER_TEXT = MID_GRAY;

	public static final Bitmap TOOLTIP_FACE = SKY_BLUE;
	public static final Bitmap TOOLTIP_TEXT = LIGHT_ORANGE;

	/**
	 * The shadow role resolves to ORANGE, the same as the title text.
	 */
	public static final Bitmap SHADOW = ORANGE;
	public static final Bitmap HOVER_FACE = SKY_BLUE;
	public static final Bitmap PRESSED_FACE = LIGHT_ORANGE;
	public static final Bitmap TITLE_TEXT = ORANGE;

	public static final Bitmap SUBTLE_TEXT = DARK_SLATE;
	public static final Bitmap SUBTLE_BORDER = SILVER;
}
