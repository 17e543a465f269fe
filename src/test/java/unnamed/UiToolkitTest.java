package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalsatix.main.DalsaTix;

/** The canvas toolkit: MenuList, ListSelectionView, AlertBox and FormBuilder, painted into an Image. */
public class UiToolkitTest {

    /**
     * The emulator is started once for the class; record stores are emptied before every test so
     * none sees data another test left.
     */
    @BeforeClass
    public static void boot() throws Exception {
        MicroEmuTestSupport.init();
    }

    @Before
    public void fresh() {
        MicroEmuTestSupport.resetRecordStores();
    }

    /** Paints the screen like App does and checks that every pushed painter state was popped. */
    private static void paint(Screen screen) {
        Image img = Image.createImage(176, 208);
        CanvasPainter painter = new CanvasPainter();
        painter.graphics = img.getGraphics();
        screen.paint(painter);
        Graphics g = painter.graphics;
        // A painter that pushes a translation and never pops it leaves the Graphics moved; a
        // non-zero origin here means an unbalanced push.
        assertEquals(0, g.getTranslateX());
        assertEquals(0, g.getTranslateY());
    }

    @Test
    public void menuListMovesSelectionAndHandsTheChoiceOn() {
        final Vector chosen = new Vector();
        Callback cb = new Callback() {
            public void invoke(Object arg) {
                chosen.addElement(arg);
            }
        };
        MenuList list = new MenuList(null, "Menu");
        FormBuilder.addStringItem(list, "heading"); // a plain label is stepped over
        FormBuilder.addStringItemWithAction(list, "first", cb, "a");
        FormBuilder.addStringItemWithAction(list, "second", cb, "b");
        paint(list);

        // The heading is stepped over, so the selection starts on "first"; one DOWN reaches
        // "second".
        list.handleDown(); // DOWN
        list.handleFire(); // FIRE runs the selected row
        assertEquals("b", chosen.lastElement());
        list.handleUp(); // UP
        list.handleUp(); // UP again: the heading is not selectable, so the selection stays
        list.handleFire();
        assertEquals("a", chosen.lastElement());
        // Each FIRE ran the callback once, and the UP that could not move fired nothing.
        assertEquals(2, chosen.size());
        paint(list);

        // paging down a list shorter than the screen leaves it at the top
        list.onScrollChange(false);
        assertEquals(0, list.viewport[1]);

        // a soft-key command reaches the screen's input handler
        final int[] got = { 0 };
        list.setInputHandler(new Selectable() {
            public boolean handleCommand(int key) {
                got[0] = key;
                return true;
            }
            public boolean isSelected() {
                return false;
            }
            public void setSelected(boolean selected) {
            }
        });
        // The command code reaches the handler unchanged, and the handler's true is what
        // handleCommand reports.
        assertTrue(list.handleCommand(1034));
        assertEquals(1034, got[0]);
    }

    @Test
    public void listSelectionViewScrollsAndSelects() {
        ListSelectionView view = new ListSelectionView(null, null); // untitled, as ItemList makes it
        Vector rows = new Vector();
        for (int i = 0; i < 30; i++) {
            rows.addElement(new TextItem("row" + (i < 10 ? "0" : "") + i, Screen.LABEL_FONT, Screen.LABEL_FONT));
        }
        view.setItems(rows);
        // Setting the rows selects the first of them.
        assertEquals("row00", view.getSelectedValue());

        view.handleDown(); // DOWN
        assertEquals("row01", view.getSelectedValue());
        view.handleUp(); // UP
        view.handleUp(); // UP from the first row wraps to the last
        assertEquals("row29", view.getSelectedValue());

        // thirty rows do not fit: the bar shows the window at the end of the list
        paint(view);
        assertTrue(view.hasScrollBar);
        assertTrue(view.scrollOrigin > 0);
        assertEquals(view.scrollTotal, view.scrollOrigin + view.scrollExtent);

        // a tap on the first visible row selects it
        view.onPointerAt(5, view.contentTop + view.padding + 1);
        assertTrue(!"row29".equals(view.getSelectedValue()));
    }

    @Test
    public void alertBoxWrapsLongTextIntoLines() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 100; i++) {
            text.append("word").append(i).append(' ');
        }
        AlertBox alert = AlertBox.createAlert("Title", text.toString(), -1, -1, null, 4, -1, 0);
        try {
            alert.invalidate(); // App.update lays the alert out this way
            // The wrapped lines are private and are read through reflection to check the wrap
            // itself.
            Field f = AlertBox.class.getDeclaredField("lines");
            f.setAccessible(true);
            String[] lines = (String[]) f.get(alert);
            assertTrue(lines.length > 3);
            assertEquals(lines.length, alert.scrollTotal);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                // A line may keep the space it broke at; trimmed, it must fit the alert's width.
                assertTrue(CanvasPainter.getFontStringWidth(Screen.DEFAULT_FONT, lines[i].trim()) <= alert.boundsWidth);
                joined.append(lines[i].trim()).append(' ');
            }
            // Rejoined with single spaces the lines give back the text, so no word was lost,
            // repeated or cut in two.
            assertEquals(text.toString().trim(), joined.toString().trim());

            // more lines than fit: the scroll bar is on and DOWN moves the text by one line
            assertTrue(alert.hasScrollBar);
            alert.handleDown();
            // Scroll units here are lines, as scrollTotal equals the line count.
            assertEquals(1, alert.scrollOrigin);
            paint(alert);
        } finally {
            // Closed in finally so a failed assertion does not leave this alert open for later
            // tests.
            alert.close(true);
        }
    }

    @Test
    public void formBuilderTextFieldsGiveBackWhatWasTyped() {
        MenuList form = new MenuList(null, "Form");
        Object name = FormBuilder.addTextFieldItem(form, "Name", null, "", 0, 20, true);
        Object pin = FormBuilder.addTextFieldItemWithoutHint(form, "PIN", "12", 2, 4, true);

        // The first field holds the selection from the start, so typing goes into it.
        form.handleChar('J');
        form.handleChar('o');
        assertEquals("Jo", FormBuilder.getItemText(name));

        form.handleDown(); // DOWN to the second field
        form.handleChar('3');
        form.handleChar('4');
        form.handleChar('5'); // past maxLength 4
        // The preset "12" plus "34" fills the four places, so the '5' was refused.
        assertEquals("1234", FormBuilder.getItemText(pin));
        form.goBack(); // the clear key deletes one character
        assertEquals("123", FormBuilder.getItemText(pin));
        // Editing the second field left the first one as it was.
        assertEquals("Jo", FormBuilder.getItemText(name));

        FormBuilder.setItemText(name, "  Ann ");
        // Surrounding spaces don't come back: "  Ann " reads as "Ann".
        assertEquals("Ann", FormBuilder.getItemText(name));
        paint(form);
    }

    /** A row of a fixed height; disabled rows can't be selected. */
    private static SortableValue row(String name, final int height, boolean enabled) {
        SortableValue row = new SortableValue(name) {
            public void paint(CanvasPainter g) {
            }
            public int computeSize() {
                return height;
            }
        };
        row.enabled = enabled;
        return row;
    }

    /**
     * The timeout turns a scroll that never gets past the disabled row into a failure instead of a
     * hang.
     */
    @Test(timeout = 10000)
    public void listSelectionViewScrollsUpOverDisabledRowsAndResetsEmpty() {
        ListSelectionView empty = new ListSelectionView(null, null);
        // Resetting a list with no rows must not fail, and leaves nothing selected.
        empty.reset(); // an empty list that is shown
        assertEquals(null, empty.getSelectedValue());

        // a disabled row as tall as the view lies between two short rows
        ListSelectionView view = new ListSelectionView(null, null);
        // Row "b" alone fills the view, so a scroll up from "c" that stopped at "b" would select
        // nothing; the view has to go on to "a".
        int tall = view.getContentHeight() - view.padding;
        Vector rows = new Vector();
        rows.addElement(row("a", 10, true));
        rows.addElement(row("b", tall, false));
        rows.addElement(row("c", 10, true));
        view.setItems(rows);
        view.selectIndex(2);
        assertEquals("c", view.getSelectedValue());
        view.onScrollChange(true); // scrolling up steps over the disabled row
        assertEquals("a", view.getSelectedValue());
    }

    /** Records where the text and the ellipsis are drawn. */
    private static class CharsRecorder extends CanvasPainter {
        final Vector calls = new Vector();
        CharsRecorder() {
            graphics = Image.createImage(176, 208).getGraphics();
        }
        public void drawChars(char[] data, int offset, int len, int x, int y, int anchor) {
            // Each call is kept as {1 for the three-dot ellipsis, else 0; x}.
            calls.addElement(new int[] { data.length == 3 && data[0] == '.' ? 1 : 0, x });
        }
    }

    /**
     * A width narrower than one letter must still move the wrap forward; the timeout turns a loop
     * that doesn't into a failure.
     */
    @Test(timeout = 10000)
    public void textRendererMeasuresWrappedLinesAndPlacesTheEllipsis() {
        int font = Screen.LABEL_FONT;
        CharsRecorder painter = new CharsRecorder();
        // a line broken at a space is as wide as its text up to the space
        int fits = CanvasPainter.getFontStringWidth(font, "aaaa b");
        // Room for "aaaa b" but not "aaaa bb": the break falls at the space, and the returned
        // width leaves out the space and what follows.
        assertEquals(CanvasPainter.getFontStringWidth(font, "aaaa"),
                TextRenderer.drawWrappedText("aaaa bb", font, painter, fits, 1000, 0, 32));
        // and one broken inside a word as wide as the part drawn
        int five = CanvasPainter.getFontStringWidth(font, "abcde");
        // No space to break at, so the word is cut after five letters and the returned width is
        // that of "abcde".
        assertEquals(five, TextRenderer.drawWrappedText("abcdefgh", font, painter, five, 1000, 0, 32));

        // a width narrower than one letter still gives one letter a line
        assertEquals(3, TextRenderer.countLines("abc".toCharArray(), 0, 1, font));
        assertEquals(3 * CanvasPainter.getFontHeight(font), TextRenderer.measureTextHeight("abc", font, 1, 0));

        // the ellipsis follows the cut text on the last line, centred with it
        int aaaaa = CanvasPainter.getFontStringWidth(font, "aaaaa");
        int dots = CanvasPainter.getFontStringWidth(font, "...");
        // Room on the single line for five a's, the dots and two spare pixels: the text is cut to
        // "aaaaa" and "..." follows it.
        TextRenderer.drawWrappedText("aaaaaaaaaaaaaaaa", font, painter, aaaaa + dots + 2,
                CanvasPainter.getFontHeight(font), 0, 4 | 8);
        // Exactly two draws: the cut text, then the ellipsis.
        assertEquals(2, painter.calls.size());
        int[] text = (int[]) painter.calls.elementAt(0);
        int[] ellipsis = (int[]) painter.calls.elementAt(1);
        assertEquals(1, ellipsis[0]);
        // The two spare pixels, centred, put the text one pixel in.
        assertEquals(1, text[1]);
        // The ellipsis starts right where the five a's end: 1 + width of "aaaaa".
        assertEquals(text[1] + aaaaa, ellipsis[1]);
    }

    @Test
    public void scrollPanelRemovesItems() throws Exception {
        ScrollPanel panel = new ScrollPanel(176, 60, null);
        panel.addItem("one", 36, 46);
        panel.addItem("two", 37, 47);
        panel.addItem("three", 38, 48);
        panel.scrollTo(0);
        panel.removeItem(0); // the selected first item: the next one is selected
        assertEquals(2, panel.getItemCount());
        assertEquals("two", ((MenuRow) panel.items.elementAt(0)).label);
        assertTrue(((MenuRow) panel.items.elementAt(0)).left > 0);

        // removing the last flashing tab stops the animation timer
        panel.activateItem(1, -1);
        Field timer = ScrollPanel.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // The timer is taken before the removal, as removing may clear the field.
        ScheduledJob job = (ScheduledJob) timer.get(panel);
        panel.removeItem(1);
        Field cancelled = ScheduledJob.class.getDeclaredField("cancelled");
        cancelled.setAccessible(true);
        boolean stopped = cancelled.getBoolean(job);
        // Cancelled whether or not the check passes, so a failure leaves no timer running.
        job.cancel();
        assertTrue(stopped);

        // Removing the only item left must leave an empty panel, not fail.
        panel.removeItem(0); // the only item left
        assertEquals(0, panel.getItemCount());
    }

    @Test
    public void checkBoxIconFollowsItsStateAndGroupedBoxesFormOneGroup() {
        MenuList form = new MenuList(null, "Form");
        CheckBox plain = new CheckBox();
        plain.text = "plain";
        form.addItem(plain);
        plain.handleFire(); // a press checks the box: the checked image (11) shows
        assertTrue(plain.checked);
        assertEquals(11, plain.iconIndex);
        plain.handleFire(); // and a second press clears it (image 5)
        assertEquals(5, plain.iconIndex);

        CheckBox a = new CheckBox();
        CheckBox b = new CheckBox();
        a.text = "a";
        b.text = "b";
        a.grouped = true;
        b.grouped = true;
        form.addItem(a);
        form.addItem(b);
        a.setChecked(true);
        b.handleFire(); // checking one grouped box clears the other
        assertTrue(b.checked && !a.checked);
        assertEquals(5, a.iconIndex);
        assertEquals(11, b.iconIndex);
        assertTrue(!plain.checked);
    }

    @Test
    public void screenGivesBackTheTitleStripWhenItsTextIsCleared() {
        Screen screen = new Screen(null, "Title");
        assertEquals(2, screen.style);
        // The title strip takes its height out of the layout, so the bounds are shorter.
        assertTrue(screen.boundsHeight < screen.layoutHeight);
        screen.setText(null);
        assertEquals(0, screen.style);
        // With no title text the bounds get the whole layout height back.
        assertEquals(screen.layoutHeight, screen.boundsHeight);
        screen.setText("Again");
        screen.setText("");
        // An empty string counts as no title, just like null.
        assertEquals(0, screen.style);
    }

    private static boolean cancelled(Object job) throws Exception {
        Field f = ScheduledJob.class.getDeclaredField("cancelled");
        f.setAccessible(true);
        return f.getBoolean(job);
    }

    @Test
    public void alertBoxShowsTabOnlyTextAndStopsEachIndefiniteTimer() throws Exception {
        AlertBox tabbed = AlertBox.createAlert("Title", "\tOK", -1, -1, null, 4, -1, 0);
        try {
            tabbed.invalidate();
            Field f = AlertBox.class.getDeclaredField("lines");
            f.setAccessible(true);
            // The tab stays in the one line instead of being dropped or wrapped away.
            assertArrayEquals(new String[] { "\tOK" }, (String[]) f.get(tabbed));
            paint(tabbed);
        } finally {
            tabbed.close(true);
        }

        // a second indefinite alert over the first: closing both stops both animations
        Field timer = AlertBox.class.getDeclaredField("animTimer");
        timer.setAccessible(true);
        AlertBox first = AlertBox.createAlert("One", "wait", -1, -1, null, 0, -1, -1);
        // animTimer is static, so each alert's timer is read right after it is created, before the
        // next alert replaces it.
        Object firstTimer = timer.get(null);
        AlertBox second = AlertBox.createAlert("Two", "wait", -1, -1, null, 0, -1, -1);
        Object secondTimer = timer.get(null);
        // Closed in reverse order: each close must stop the timer its own alert started, not only
        // the newest one.
        second.close(true);
        first.close(true);
        assertTrue(cancelled(firstTimer));
        assertTrue(cancelled(secondTimer));
    }

    @Test
    public void labelItemIsMeasuredAtTheWidthItIsPaintedAt() throws Exception {
        MicroEmuTestSupport.lendDisplay();
        String text = "a label long enough to wrap over several lines of a narrow row";
        int font = Screen.LABEL_FONT;
        int width = 100;
        LabelItem withImage = new LabelItem(text, font);
        withImage.setImageIndex(56);
        assertTrue(withImage.imageWidth > 0);
        // The text gets the row width less 3 pixels on each side of the image, e.g. a 16-pixel
        // image leaves 100 - 3 - 16 - 3 = 78.
        assertEquals(TextRenderer.measureTextHeight(text, font, width - 3 - withImage.imageWidth - 3, 0), withImage.measureHeight(width));
        LabelItem button = new LabelItem(text, font, new Callback() {
            public void invoke(Object arg) {
            }
        }, null);
        int w = CanvasPainter.getCharWidth(font, 'w');
        // A row with an action keeps the width of a 'w' free and is 4 pixels taller than its text.
        assertEquals(TextRenderer.measureTextHeight(text, font, width - 3 - w, 0) + 4, button.measureHeight(width));
    }

    /** Where the row puts its images and text, as painted into a 176-pixel row. */
    private static String rowDrawing(LayoutBox row) {
        final StringBuffer log = new StringBuffer();
        CanvasPainter painter = new CanvasPainter() {
            public void drawImageAt(int index, int x, int y, int anchor) {
                // Adding the translation logs page positions, so rows that reach the same pixels
                // by different push and pop steps log the same.
                log.append("image ").append(index).append(" at ").append(graphics.getTranslateX() + x).append(',').append(graphics.getTranslateY() + y).append('\n');
            }
            public void drawString(String text, int x, int y, int anchor) {
                log.append(text).append(" at ").append(graphics.getTranslateX() + x).append(',').append(graphics.getTranslateY() + y).append('\n');
            }
        };
        // A fresh image per call, so every paint starts from an untranslated Graphics.
        painter.graphics = Image.createImage(176, 40).getGraphics();
        row.paint(painter);
        return log.toString();
    }

    @Test
    public void textItemRestyledAfterLayoutPaintsLikeOneStyledBefore() throws Exception {
        MicroEmuTestSupport.lendDisplay();
        for (int from = 1; from <= 3; from++) {
            for (int to = 0; to <= 3; to++) {
                TextItem restyled = new TextItem("row", Screen.LABEL_FONT, Screen.LABEL_FONT);
                restyled.onSizeChanged(from);
                restyled.setDepthIfChanged(176);
                // This first paint lays the row out in its old style; the comparison then shows
                // whether the restyle redid that layout.
                rowDrawing(restyled);
                restyled.onSizeChanged(to);
                TextItem styled = new TextItem("row", Screen.LABEL_FONT, Screen.LABEL_FONT);
                styled.onSizeChanged(to);
                styled.setDepthIfChanged(176);
                assertEquals("style " + from + " to " + to, rowDrawing(styled), rowDrawing(restyled));
            }
        }
    }

    private static boolean offersHelp(App app) throws Exception {
        // Displayable keeps its command list to itself; it is read through reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector v = (Vector) commands.invoke(app);
        for (int i = 0; i < v.size(); i++) {
            // labelKey 1033 is the command this check counts as help.
            if (((LocalizedCommand) v.elementAt(i)).labelKey == 1033) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void helpCommandComesBackWhenTheCanvasIsShownAgain() throws Exception {
        MicroEmuTestSupport.lendDisplay();
        Field profile = DeviceProfile.class.getDeclaredField("profileId");
        profile.setAccessible(true);
        profile.setInt(null, 1); // a profile whose pages may offer help
        App app = App.getInstance();
        try {
            Screen page = new Screen(null, "Help") {
                public boolean hasHelp() {
                    return true;
                }
            };
            // both soft keys taken, as MicroEmulator's removeCommand fails on a null command
            page.addPrimaryBinding(1034);
            page.addSecondaryBinding(1035);
            app.setTopElement(page);
            // Each change of display is followed by updateCommands, which recomputes the commands
            // the assertion reads.
            app.updateCommands();
            assertTrue(offersHelp(app));

            DalsaTix.showScreen(new Form("other")); // the canvas loses the display
            app.updateCommands();
            assertTrue(!offersHelp(app));

            DalsaTix.showScreen(app);
            app.updateCommands();
            assertTrue(offersHelp(app));
        } finally {
            // profileId is static, so it is set back for the tests that follow.
            profile.setInt(null, 0);
        }
    }
}
