/*
 * Runs the MIDlet in MicroEmulator headless, as the phone starts it, presses the phone's keys and
 * reads what the emulator's screen shows. Every wait polls with a generous limit.
 */
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.fail;

final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int ORANGE = 0xff6600;
    static final int HIGHLIGHT = 0x0099ff;
    static final int WHITE = 0xffffff;

    static MIDlet midlet;
    /** Texts of the emulator's messages, such as its report of a platformRequest. */
    static final Vector<String> messages = new Vector<String>();

    static {
        Message.addListener( ( level, title, text, thrown ) -> messages.add( text ) );
    }


    static void start( String... options ) {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[ options.length + 1 ];
        System.arraycopy( options, 0, args, 0, options.length );
        args[ options.length ] = System.getProperty( "midlet.class" );
        messages.clear();
        Headless.main( args );
        waitFor( "the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals( args[ options.length ] ) );
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor( "the emulator's screen", () -> screen() != null );
    }


    /** Holds the key until the effect shows, so the run loop sees the press once. */
    static void press( int keyCode, String effect, BooleanSupplier shown ) {
        DisplayAccess keys = MIDletBridge.getMIDletAccess( midlet ).getDisplayAccess();
        keys.keyPressed( keyCode );
        waitFor( effect, shown );
        keys.keyReleased( keyCode );
    }


    /** Brings a MIDlet that still runs back to the list and exits it there. */
    static void stop() {
        if ( ended() ) return;
        if ( highlightTop() < 0 ) press( SOFT_LEFT, "the list", () -> highlightTop() >= 0 );
        press( SOFT_RIGHT, "the MIDlet to end", Phone::ended );
    }


    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }


    static void waitFor( String what, BooleanSupplier condition ) {
        long limit = System.currentTimeMillis() + 20000;
        while ( !condition.getAsBoolean() ) {
            if ( System.currentTimeMillis() > limit ) fail( "timed out waiting for " + what );
            try {
                Thread.sleep( 50 );
            } catch ( InterruptedException e ) {}
        }
    }


    static Image screen() {
        return DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    }


    /** The screen's pixels, read until two reads agree, so that no half-painted frame is seen. */
    static int[] frame() {
        int width = screen().getWidth();
        int height = screen().getHeight();
        int[] last = null;
        while ( true ) {
            int[] rgb = new int[ width * height ];
            screen().getRGB( rgb, 0, width, 0, 0, width, height );
            for ( int i = 0; i < rgb.length; i++ ) rgb[ i ] &= 0xffffff;
            if ( Arrays.equals( rgb, last ) ) return rgb;
            last = rgb;
        }
    }


    static int pixel( int x, int y ) {
        return frame()[ y * screen().getWidth() + x ];
    }


    /** True when some pixel in rows y0 to y1, across the whole width, has the colour. */
    static boolean shows( int color, int y0, int y1 ) {
        int width = screen().getWidth();
        int[] rgb = frame();
        for ( int i = y0 * width; i < ( y1 + 1 ) * width; i++ ) {
            if ( rgb[ i ] == color ) return true;
        }
        return false;
    }


    static boolean splash() {
        return pixel( screen().getWidth() / 2, screen().getHeight() / 2 ) == ORANGE;
    }


    /** Top and bottom row of the highlighted list row in the middle column; null when none. */
    static int[] highlight() {
        int width = screen().getWidth();
        int[] rgb = frame();
        int top = -1;
        int bottom = -1;
        for ( int y = 0; y < rgb.length / width; y++ ) {
            if ( rgb[ y * width + width / 2 ] != HIGHLIGHT ) continue;
            if ( top < 0 ) top = y;
            bottom = y;
        }
        return top < 0 ? null : new int[] { top, bottom };
    }


    static int highlightTop() {
        int[] row = highlight();
        return row == null ? -1 : row[ 0 ];
    }


    static int storedLanguage() throws Exception {
        RecordStore store = RecordStore.openRecordStore( "appData", false );
        try {
            return store.getRecord( 1 )[ 0 ];
        } finally {
            store.closeRecordStore();
        }
    }
}
