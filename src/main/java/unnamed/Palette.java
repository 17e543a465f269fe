/*
 * Holds the shared RgbColor constants: first a base set of named RGB triples, then role names that
 * alias those base instances. Roles create no new objects, so several roles share one instance;
 * for example BACKGROUND, PANEL_BACKGROUND, BUTTON_FACE and LINK are all the same object as WHITE.
 * Drawing code such as LayoutBox refers to these fields directly.
 */
package unnamed;

public class Palette
{
	// === Core palette ===
	public static final RgbColor WHITE = new RgbColor(255, 255, 255);
	public static final RgbColor BLACK = new RgbColor(0, 0, 0);

	/**
	 * Orange family, from (255, 102, 0) up to the lighter (255, 150, 80).
	 */
	public static final RgbColor ORANGE = new RgbColor(255, 102, 0);
	public static final RgbColor LIGHT_ORANGE = new RgbColor(255, 150, 80);
	public static final RgbColor BRIGHT_ORANGE = new RgbColor(255, 117, 26);

	/**
	 * Blue and slate family, from the dark (33, 60, 69) to pure blue (0, 0, 255).
	 */
	public static final RgbColor DARK_SLATE = new RgbColor(33, 60, 69);
	public static final RgbColor STEEL_BLUE = new RgbColor(120, 173, 190);
	public static final RgbColor SILVER = new RgbColor(197, 204, 206);
	public static final RgbColor PALE_BLUE = new RgbColor(209, 227, 233);
	public static final RgbColor MEDIUM_BLUE = new RgbColor(130, 180, 196);
	public static final RgbColor BLUE = new RgbColor(0, 0, 255);
	public static final RgbColor LAVENDER = new RgbColor(143, 143, 255);
	public static final RgbColor NAVY = new RgbColor(2, 48, 99);
	public static final RgbColor SKY_BLUE = new RgbColor(152, 204, 255);
	public static final RgbColor DEEP_BLUE = new RgbColor(0, 102, 204);
	
	/**
	 * Grays run from light (230) down to near black (24), with equal channels in each.
	 */
	public static final RgbColor LIGHT_GRAY = new RgbColor(230, 230, 230);
	public static final RgbColor GRAY = new RgbColor(175, 175, 175);
	public static final RgbColor MID_GRAY = new RgbColor(120, 120, 120);
	public static final RgbColor DARK_GRAY = new RgbColor(96, 96, 96);
	public static final RgbColor CHARCOAL = new RgbColor(60, 60, 60);
	public static final RgbColor DARKER_GRAY = new RgbColor(45, 45, 45);
	public static final RgbColor NEAR_BLACK = new RgbColor(24, 24, 24);
	
	public static final RgbColor GREEN = new RgbColor(0, 255, 0);
	public static final RgbColor LIGHT_GREEN = new RgbColor(100, 255, 100);

	// === UI role colors ===
	public static final RgbColor DEFAULT_BORDER = DARK_SLATE;

	public static final RgbColor BACKGROUND = WHITE;
	/**
	 * FOREGROUND resolves through DEFAULT_BORDER to DARK_SLATE, (33, 60, 69).
	 */
	public static final RgbColor FOREGROUND = DEFAULT_BORDER;

	public static final RgbColor BORDER = BLACK;
	public static final RgbColor PANEL_BACKGROUND = BACKGROUND;
	public static final RgbColor HIGHLIGHT = MEDIUM_BLUE;
	public static final RgbColor HIGHLIGHT_TEXT = MEDIUM_BLUE;
	
	/**
	 * BUTTON_FACE through TAB_FACE all alias WHITE.
	 */
	public static final RgbColor BUTTON_FACE = WHITE;
	public static final RgbColor BUTTON_TEXT = WHITE;
	public static final RgbColor BUTTON_BORDER = WHITE;
	
	public static final RgbColor LINK = WHITE;
	public static final RgbColor LINK_HOVER = WHITE;
	
	public static final RgbColor TAB_FACE = WHITE;

	/**
	 * The disabled colors are dark grays, (60, 60, 60) for text and (45, 45, 45) for border.
	 */
	public static final RgbColor DISABLED_TEXT = CHARCOAL;
	public static final RgbColor DISABLED_BORDER = DARKER_GRAY;

	public static final RgbColor SCROLL_TRACK = GRAY;
	public static final RgbColor SCROLL_THUMB = DARK_GRAY;

	public static final RgbColor FOCUS_RING = BLUE;
	public static final RgbColor SELECTION = LAVENDER;

	/**
	 * ERROR_TEXT resolves to SKY_BLUE (152, 204, 255), the same instance as TOOLTIP_FACE,
	 * HOVER_FACE and the selection fill in LayoutBox.
	 */
	public static final RgbColor ERROR_TEXT = SKY_BLUE;
	// the active scroll arrows fade from ERROR_BACKGROUND to ERROR_TEXT, the panel arrows from ERROR_TEXT to NORMAL_TEXT
	public static final RgbColor ERROR_BACKGROUND = PALE_BLUE;
	public static final RgbColor NORMAL_TEXT = STEEL_BLUE;
	public static final RgbColor WARNING_TEXT = DEEP_BLUE;
	public static final RgbColor INFO_TEXT = GRAY;
	public static final RgbColor HEADER_TEXT = MID_GRAY;

	public static final RgbColor TOOLTIP_FACE = SKY_BLUE;
	public static final RgbColor TOOLTIP_TEXT = LIGHT_ORANGE;

	/**
	 * SHADOW and TITLE_TEXT alias ORANGE, while PRESSED_FACE and TOOLTIP_TEXT alias LIGHT_ORANGE.
	 */
	public static final RgbColor SHADOW = ORANGE;
	public static final RgbColor HOVER_FACE = SKY_BLUE;
	public static final RgbColor PRESSED_FACE = LIGHT_ORANGE;
	public static final RgbColor TITLE_TEXT = ORANGE;

	/**
	 * SUBTLE_TEXT shares the DARK_SLATE instance with DEFAULT_BORDER and FOREGROUND.
	 */
	public static final RgbColor SUBTLE_TEXT = DARK_SLATE;
	public static final RgbColor SUBTLE_BORDER = SILVER;
}
