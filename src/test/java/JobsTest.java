/*
 * One test a job: each starts the MIDlet in MicroEmulator headless and checks what the user or
 * the phone sees after pressing the phone's keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class JobsTest {

    /**
     * A fresh folder for each test; only the stored-language test points user.home at it, so its
     * file-backed record store starts empty.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();


    @After
    public void stopMidlet() {
        // Phone.stop does nothing once the MIDlet has ended, so tests that exit on their own are
        // also covered.
        Phone.stop();
    }


    /**
     * Height in pixels of the highlighted row, counting both of its edge lines, so top 40 and
     * bottom 59 give 20; a highlighted row must be on screen.
     */
    private static int rowHeight() {
        int[] row = Phone.highlight();
        return row[ 1 ] - row[ 0 ] + 1;
    }


    private static void startOnList( String... options ) {
        Phone.start( options );
        // The highlight colour shows up in the middle column only after the list has been painted,
        // so this waits for the first paint.
        Phone.waitFor( "the language list", () -> Phone.highlightTop() >= 0 );
    }


    @Test
    public void startShowsCanvasFullScreenAndRunLoopPaintsIt() {
        Phone.start();
        Display display = Display.getDisplay( Phone.midlet );
        Phone.waitFor( "the canvas to be shown", () -> display.getCurrent() instanceof Canvas );
        Displayable current = display.getCurrent();
        // The canvas is full screen when its size equals the emulator's whole display image.
        assertEquals( Phone.screen().getHeight(), current.getHeight() );
        assertEquals( Phone.screen().getWidth(), current.getWidth() );
        Phone.waitFor( "the run loop to paint the list", () -> Phone.highlightTop() >= 0 );
    }


    @Test
    public void firstLaunchShowsListWithFirstRowHighlighted() {
        startOnList();
        int[] row = Phone.highlight();
        int middle = Phone.screen().getWidth() / 2;
        // the list border lies just above the first row
        assertEquals( 0, Phone.pixel( middle, row[ 0 ] - 2 ) );
        int[] frame = Phone.frame();
        // Index of the first pixel of the highlight's middle line; the division comes first, so
        // rows 40 to 59 give 49 times the width.
        int rowMiddle = ( row[ 0 ] + row[ 1 ] ) / 2 * Phone.screen().getWidth();
        boolean named = false;
        // A 31-pixel strip around the centre counts as named if any pixel in it differs from the
        // highlight colour, meaning text was drawn there.
        for ( int x = middle - 15; x <= middle + 15; x++ ) {
            named |= frame[ rowMiddle + x ] != Phone.HIGHLIGHT;
        }
        assertTrue( "the highlighted row shows its language name", named );
        assertTrue( "title bar", Phone.shows( Phone.ORANGE, 0, row[ 0 ] - 2 ) );
        int bottom = Phone.screen().getHeight() - 1;
        assertTrue( "soft key bar", Phone.shows( Phone.ORANGE, bottom, bottom ) );
    }


    @Test
    public void downAndUpMoveTheHighlightWrapAndScroll() {
        startOnList();
        int first = Phone.highlightTop();
        // The second row is assumed to sit directly below the first and to have the same height.
        int second = first + rowHeight();
        Phone.press( Phone.DOWN, "the second row", () -> Phone.highlightTop() == second );
        Phone.press( Phone.UP, "the first row", () -> Phone.highlightTop() == first );
        // Up from the first row wraps to the eleventh, which the scrolled window shows last.
        Phone.press( Phone.UP, "the last row", () -> Phone.highlightTop() > second
                && Phone.pixel( Phone.screen().getWidth() / 2, Phone.highlight()[ 1 ] + 2 ) == 0 );
        Phone.press( Phone.DOWN, "the first row again", () -> Phone.highlightTop() == first );
    }


    @Test
    public void fireStoresHighlightedIndexAndOpensSplash() throws Exception {
        startOnList();
        int second = Phone.highlightTop() + rowHeight();
        Phone.press( Phone.DOWN, "the second row", () -> Phone.highlightTop() == second );
        Phone.press( Phone.FIRE, "the splash", Phone::splash );
        // The stored value is the zero-based index, so the second row stores 1.
        assertEquals( 1, Phone.storedLanguage() );
        int height = Phone.screen().getHeight();
        // The label must show above the middle and the URL below it; the bottom 20 lines are left
        // out of the check.
        Phone.waitFor( "the label and the URL", () -> Phone.splash()
                && Phone.shows( Phone.WHITE, 0, height / 2 )
                && Phone.shows( Phone.WHITE, height / 2, height - 20 ) );
    }


    @Test
    public void exitOnListEndsMidlet() {
        startOnList();
        Phone.press( Phone.SOFT_RIGHT, "the MIDlet to end", Phone::ended );
    }


    @Test
    public void backOnSplashReturnsToListWithSameRow() throws Exception {
        startOnList();
        int second = Phone.highlightTop() + rowHeight();
        int third = second + rowHeight();
        Phone.press( Phone.DOWN, "the second row", () -> Phone.highlightTop() == second );
        Phone.press( Phone.DOWN, "the third row", () -> Phone.highlightTop() == third );
        Phone.press( Phone.SOFT_LEFT, "the splash", Phone::splash );
        // Soft left on the list opens the splash like fire does, and two presses of down store
        // index 2.
        assertEquals( 2, Phone.storedLanguage() );
        Phone.press( Phone.SOFT_LEFT, "the list on the third row", () -> Phone.highlightTop() == third );
    }


    @Test
    public void splashOpensChosenUrlAfterFiveSecondsAndEnds() {
        startOnList();
        for ( int i = 1; i <= 3; i++ ) {
            int row = Phone.highlightTop() + rowHeight();
            Phone.press( Phone.DOWN, "row " + i, () -> Phone.highlightTop() == row );
        }
        // Timing starts before the key press, so the measured delay can only be longer than the
        // splash's real wait, never shorter.
        long chosen = System.currentTimeMillis();
        Phone.press( Phone.SOFT_LEFT, "the splash", Phone::splash );
        // Index 3 must produce the "fr" query; the emulator reports the platform request as a
        // message.
        Phone.waitFor( "the URL request", () -> Phone.messages.toString().contains( "?lang=fr" ) );
        assertTrue( System.currentTimeMillis() - chosen >= 5000 );
        Phone.waitFor( "the MIDlet to end", Phone::ended );
    }


    @Test
    public void storedLanguageSkipsListOnNextLaunch() throws Exception {
        // File-based record stores go under user.home, so both launches share the same store in
        // the temporary folder.
        System.setProperty( "user.home", home.getRoot().getPath() );
        startOnList( "--rms", "file" );
        int second = Phone.highlightTop() + rowHeight();
        Phone.press( Phone.DOWN, "the second row", () -> Phone.highlightTop() == second );
        Phone.press( Phone.FIRE, "the splash", Phone::splash );
        Phone.stop();

        // Without a key, only the splash leads on to the stored language's URL.
        Phone.start( "--rms", "file" );
        // Index 1 stored by the first launch must lead to the "en" query without any list being
        // shown.
        Phone.waitFor( "the URL request", () -> Phone.messages.toString().contains( "?lang=en" ) );
    }
}
