import static org.junit.Assert.*;

import org.junit.Test;

/** The exit item: its screen, the more-games screen, then the link and the end of the MIDlet. */
public class ExitTest extends MidletTest {

    @Test
    public void exitScreenBacksOutThenFollowsTheLinkAndEnds() throws Exception {
        toMainMenu();
        // Item 5 is the exit item.
        select(5);
        press(-5);
        assertTrue((Boolean) get("dialogOpen"));
        // Back only closes the screen; the MIDlet keeps running.
        press(-7);
        assertFalse((Boolean) get("dialogOpen"));
        assertFalse(GameCanvas.moreGamesShown);
        assertNotNull(Main.instance);
        // a touch on the exit screen's right button is the right soft key
        select(5);
        press(-5);
        // callSerially runs the touch on the display's event thread, as a real touch would be.
        display.callSerially(() -> canvas.pointerPressed(200, 295));
        await("the touch to act", 2000, () -> !(Boolean) get("dialogOpen"));

        select(5);
        press(-5);
        // The second OK moves on to the more-games screen, and the third ends the MIDlet.
        press(-5);
        assertTrue(GameCanvas.moreGamesShown);
        press(-5);
        await("the MIDlet to end", 5000, () -> Main.instance == null);
    }
}
