/*
 * One test a job: each starts the MIDlet in MicroEmulator headless and checks what the user or
 * the phone sees after pressing the phone's keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class JobsTest {

    @After
    public void stopMidlet() {
        Phone.stop();
    }


    @Test
    public void startShowsCanvasFullScreenAndRunLoopPaintsIt() {
        Phone.start();
        Displayable current = Display.getDisplay( Phone.midlet ).getCurrent();
        assertTrue( current instanceof Canvas );
        assertEquals( Phone.screen().getHeight(), current.getHeight() );
        assertEquals( Phone.screen().getWidth(), current.getWidth() );
        Phone.waitFor( "the run loop to paint the list", () -> Phone.highlightTop() >= 0 );
    }
}
