/*
 * Tests MenuRenderer's static list and dialog state with only the host's device running: the row
 * indices and negative codes that hitTest returns, scrolling that keeps the highlight visible, and
 * wrapped dialog text that close and restoreDialog bring back. The list is opened at (10, 20) with
 * size 100 by 72, so its bottom edge is at y 92, and rows and arrow strips are probed at fixed
 * pixel points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class MenuRendererTest {

    @BeforeClass
    public static void device() {
        // The host's launcher alone: it sets up the device whose fonts MenuRenderer uses
        Headless.main(new String[] { "--usesystemclassloader" });
        MenuRenderer.init(null);
    }

    @Test
    public void hitTestAnswers() {
        // Before any list is opened, a point inside the later list's area answers -1.
        assertEquals(-1, MenuRenderer.hitTest(50, 50));
        MenuRenderer.openList(2, null, "", 1, 10, 20, 100, 72, null);
        assertEquals(0, MenuRenderer.hitTest(50, 21));
        // y 49 lies below the first row, inside the second one.
        assertEquals(1, MenuRenderer.hitTest(50, 20 + 24 + 5));
        // With two items there is no scrolling, and y 90, just above the bottom edge at 92,
        // answers -4.
        assertEquals(-4, MenuRenderer.hitTest(50, 90));
        assertEquals(-1, MenuRenderer.hitTest(5, 50));
        assertEquals(-1, MenuRenderer.hitTest(50, 92));

        MenuRenderer.openList(10, null, "", 1, 10, 20, 100, 72, null);
        // With ten items, the top strip answers -3 and the bottom strip -2, these being the arrow
        // areas, and row 0 starts below the top strip.
        assertEquals(-3, MenuRenderer.hitTest(50, 25));
        assertEquals(0, MenuRenderer.hitTest(50, 35));
        assertEquals(-2, MenuRenderer.hitTest(50, 85));
        MenuRenderer.close();
        assertEquals(-1, MenuRenderer.hitTest(50, 35));
    }

    @Test
    public void longListKeepsTheHighlightInView() {
        MenuRenderer.openList(10, null, "", 1, 10, 20, 100, 72, null);
        GameState.selectedIndex = 0;
        // Selection 0 is already in view at the top, so scroll returns false.
        assertFalse(MenuRenderer.scroll(0));
        // Two rows fit between the arrows; the highlight stays on the lower one going down
        for (int i = 1; i < 10; i++) {
            GameState.selectedIndex = i;
            // Index 1 still fits in the two visible rows, and from index 2 on each step moves the
            // view by one row, so scroll returns true.
            assertEquals(i > 1, MenuRenderer.scroll(1));
            // y 61 is in the lower visible row, which holds the selection after each step.
            assertEquals(i, MenuRenderer.hitTest(50, 32 + 24 + 5));
        }
        assertFalse(MenuRenderer.scroll(0));
        GameState.selectedIndex = 7;
        // The view shows 8 and 9 after the loop, so stepping up to 7 scrolls, and 7 becomes the
        // upper row at y 35.
        MenuRenderer.scroll(-1);
        assertEquals(7, MenuRenderer.hitTest(50, 35));
    }

    @Test
    public void dialogTextIsWrappedScrolledAndRestored() {
        MenuRenderer.openDialog(null, "t", 1, 0, 0, 60, 40, null);
        MenuRenderer.setText("one two three four five six");
        assertTrue(MenuRenderer.dialogActive);
        // A point inside the dialog's box answers -4.
        assertEquals(-4, MenuRenderer.hitTest(30, 20));
        int lines = 0;
        // This counts how many one-line steps the wrapped text can scroll before it reaches its
        // end.
        while (MenuRenderer.scroll(1)) {
            lines++;
        }
        assertTrue(lines >= 2);
        assertFalse(MenuRenderer.scroll(1));
        assertTrue(MenuRenderer.scroll(-1));

        // close clears dialogActive but keeps the last fields, and restoreDialog and setText use
        // them to rebuild the same dialog.
        MenuRenderer.close();
        assertFalse(MenuRenderer.dialogActive);
        MenuRenderer.restoreDialog(MenuRenderer.lastImage, MenuRenderer.lastTitle, MenuRenderer.lastStyle,
                MenuRenderer.lastX, MenuRenderer.lastY, MenuRenderer.lastWidth, MenuRenderer.lastHeight);
        MenuRenderer.setText(MenuRenderer.lastText);
        assertTrue(MenuRenderer.dialogActive);
        assertEquals("one two three four five six", MenuRenderer.lastText);
        assertEquals(60, MenuRenderer.lastWidth);
        // The restored dialog wraps at the same width of 60, so it scrolls the same number of
        // lines as before.
        for (int i = 0; i < lines; i++) {
            assertTrue(MenuRenderer.scroll(1));
        }
        assertFalse(MenuRenderer.scroll(1));
    }
}
