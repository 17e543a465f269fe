package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas toolkit: MenuList, ListSelectionView, AlertBox and FormBuilder, painted into an Image. */
public class UiToolkitTest {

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

        list.isSelectedChain(); // DOWN
        list.toggleMenu(); // FIRE runs the selected row
        assertEquals("b", chosen.lastElement());
        list.isFocusable(); // UP
        list.isFocusable(); // UP again: the heading is not selectable, so the selection stays
        list.toggleMenu();
        assertEquals("a", chosen.lastElement());
        assertEquals(2, chosen.size());
        paint(list);

        // a soft-key command reaches the screen's input handler
        final int[] got = { 0 };
        list.setInputHandler(new Selectable() {
            public boolean isSelectableAt(int key) {
                got[0] = key;
                return true;
            }
            public boolean isSelected() {
                return false;
            }
            public void setSelected(boolean selected) {
            }
        });
        assertTrue(list.isSelectableAt(1034));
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
        assertEquals("row00", view.getSelectedValue());

        view.isSelectedChain(); // DOWN
        assertEquals("row01", view.getSelectedValue());
        view.isFocusable(); // UP
        view.isFocusable(); // UP from the first row wraps to the last
        assertEquals("row29", view.getSelectedValue());

        // thirty rows do not fit: the bar shows the window at the end of the list
        paint(view);
        assertTrue(view.hasScrollBar);
        assertTrue(view.scrollOrigin > 0);
        assertEquals(view.scrollPosition, view.scrollOrigin + view.scrollExtent);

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
            Field f = AlertBox.class.getDeclaredField("lines");
            f.setAccessible(true);
            String[] lines = (String[]) f.get(alert);
            assertTrue(lines.length > 3);
            assertEquals(lines.length, alert.scrollPosition);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                assertTrue(CanvasPainter.getFontStringWidth(Screen.DEFAULT_FONT, lines[i].trim()) <= alert.boundsWidth);
                joined.append(lines[i].trim()).append(' ');
            }
            assertEquals(text.toString().trim(), joined.toString().trim());

            // more lines than fit: the scroll bar is on and DOWN moves the text by one line
            assertTrue(alert.hasScrollBar);
            alert.isSelectedChain();
            assertEquals(1, alert.scrollOrigin);
            paint(alert);
        } finally {
            alert.close(true);
        }
    }

    @Test
    public void formBuilderTextFieldsGiveBackWhatWasTyped() {
        MenuList form = new MenuList(null, "Form");
        Object name = FormBuilder.addTextFieldItem(form, "Name", null, "", 0, 20, true);
        Object pin = FormBuilder.addTextFieldItemWithoutLabel(form, "PIN", "12", 2, 4, true);

        form.handleChar('J');
        form.handleChar('o');
        assertEquals("Jo", FormBuilder.getItemText(name));

        form.isSelectedChain(); // DOWN to the second field
        form.handleChar('3');
        form.handleChar('4');
        form.handleChar('5'); // past maxLength 4
        assertEquals("1234", FormBuilder.getItemText(pin));
        form.goBack(); // the clear key deletes one character
        assertEquals("123", FormBuilder.getItemText(pin));
        assertEquals("Jo", FormBuilder.getItemText(name));

        FormBuilder.setItemText(name, "  Ann ");
        assertEquals("Ann", FormBuilder.getItemText(name));
        paint(form);
    }
}
