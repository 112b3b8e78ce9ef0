/*
 * Holds the shared text font, image resource paths, key bit flags and the loaded string table.
 * loadStrings parses a length-prefixed binary resource into one UTF-8 byte array per string, and
 * getString decodes one of them on each call. keyToFlag turns raw soft key codes into the same bit
 * flags the canvas ORs into its pressed-key mask, and buildUrl picks a language code by the index
 * the canvas stores.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

public final class TextResources {

    /**
     * One UTF-8 byte array per string, indexed by the ids the canvas passes to getString; null
     * until loadStrings succeeds.
     */
    private static byte[][] strings;

    private static final Font defaultFont = Font.getDefaultFont();

    public final static Font textFont = Font.getFont(
            defaultFont.getFace(), defaultFont.getStyle(),
            Font.SIZE_SMALL );

    /**
     * Slots 0 to 2 hold the splash image for each screen size class and slot 3 the title logo;
     * then come three runs of six throbber frames, starting at 4, 10 and 16 for the small, medium
     * and big classes.
     */
    public final static String imagePaths[] =
    {/* 0 */ "/splash_small.png",
            /* 1 */ "/splash_medium.png",
            /* 2 */ "/splash_big.png",
            /* 3 */ "/logo-title_noAlpha.png",
            /* 4 */ "/throbber-1_small.png",
            /* 5 */ "/throbber-2_small.png",
            /* 6 */ "/throbber-3_small.png",
            /* 7 */ "/throbber-4_small.png",
            /* 8 */ "/throbber-5_small.png",
            /* 9 */ "/throbber-6_small.png",
            /* 10 */ "/throbber-1_medium.png",
            /* 11 */ "/throbber-2_medium.png",
            /* 12 */ "/throbber-3_medium.png",
            /* 13 */ "/throbber-4_medium.png",
            /* 14 */ "/throbber-5_medium.png",
            /* 15 */ "/throbber-6_medium.png",
            /* 16 */ "/throbber-1_big.png",
            /* 17 */ "/throbber-2_big.png",
            /* 18 */ "/throbber-3_big.png",
            /* 19 */ "/throbber-4_big.png",
            /* 20 */ "/throbber-5_big.png",
            /* 21 */ "/throbber-6_big.png" };

    private static String languageCodes[] = { "de", "en", "es", "fr", "id", "it", "nl", "pl",
            "pt", "tr", "ru" };
    /**
     * Each key constant is a distinct bit, so several keys can be held together in one int mask.
     */
    public static int keyLeft = 1;
    public static int keyRight = 2;
    public static int keyUp = 4;
    public static int keyDown = 8;
    public static int keyFire = 16;
    public static int keySoftLeft = 32;
    public static int keySoftRight = 64;


    public static void loadStrings( String file )
    {
        DataInputStream is = new DataInputStream( "a".getClass().getResourceAsStream( file ) );
        byte header[] = new byte[ 2 ];
        try {
            is.readFully( header, 0, 2 );
            // The resource opens with a big-endian 16-bit length of the string data that follows.
            int stringsDataLength = ( ( header[ 0 ] & 0xFF ) << 8 ) | ( header[ 1 ] & 0xFF );
            byte[] data = new byte[ stringsDataLength ];
            is.readFully( data, 0, stringsDataLength );
            is.close();

            int offset = 0;
            // The data itself starts with a big-endian 16-bit string count.
            int n = ( ( data[ offset++ ] & 0xFF ) << 8 ) | ( data[ offset++ ] & 0xFF );
            strings = new byte[ n ][];

            for ( int i = 0; i < n; i++ ) {
                // Lengths 0 to 254 take one byte; 0xFF plus a second byte covers 255 to 510, so FF
                // 10 gives 271.
                int len = data[ offset++ ] & 0xFF;

                // a length byte of 0xFF is followed by a second length byte
                if ( len == 0xFF ) len += ( data[ offset++ ] & 0xFF );

                strings[ i ] = new byte[ len ];
                System.arraycopy( data, offset, strings[ i ], 0, len );

                offset += len;
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            System.out.println( e.toString() );
        }
    }

    public static String getString( int i )
    {
        // Any failure, such as an index outside the table or a table never loaded, falls through
        // to the empty string, so index -1 serves as a blank label.
        try {
            return new String( strings[ i ] , "UTF-8" );
        } catch ( Exception e ) {}
        return "";
    }


    public static int keyToFlag( int keyCode ) {
        switch ( keyCode ) {

            case -203:
            case -22:
            case -20:
            case -11:
            case -7:
            case 22:
                return TextResources.keySoftRight;

            case -202:
            case -21:
            case -10:
            case -8:
            case -6:
            case 21:
                return TextResources.keySoftLeft;
        }
        // Every other code gives 0, so callers can OR the result in unconditionally.
        return 0;
    }


    public static String buildUrl( int languageIndex ) {
        return "http://wap.messenger.example/?lang=" + languageCodes[ languageIndex ];
    }
}
