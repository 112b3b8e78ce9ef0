/*
 * Runs the whole application as one full-screen canvas driven by a state machine: the run loop
 * advances state and substate from the pressed-key mask about every 100 ms, and paint draws
 * whatever the current pair calls for. Startup goes to language selection, or straight on when a
 * language index is already stored in the record store. Choosing a language saves it and moves to
 * a splash screen whose throbber animates until, after five seconds, the platform is asked to open
 * that language's URL and the MIDlet ends. All state is static and shared by the key callbacks,
 * paint and the run thread, and dirtyFlags bits tell paint which regions to redraw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable {

    /**
     * state selects the screen and substate the step within it; substate 0 sets up and 5
     * interacts, 10 under state 2 means a stored language was found, and state 99 ends the run
     * loop.
     */
    private static short state = 0;
    private static short substate = 0;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    /**
     * Index into the 11 languages and also the highlighted list row; -1 until read from the record
     * store or set on entering the list.
     */
    private static short languageIndex = -1;
    /**
     * Index for which urlText was last built on the splash screen, so a change of language
     * rebuilds the marquee.
     */
    private static short lastLanguageIndex = 0;
    private static long lastFrameTime = System.currentTimeMillis();
    private static Font menuFont;
    /**
     * Set to 1 when the splash times out; the run loop acts on it after the state switch and
     * resets it.
     */
    private static int launchBrowser = 0;
    private static long splashStartTime = 0;
    /**
     * Screen size class 0, 1 or 2, used directly as the splash image slot; imageOffset is the
     * first of that class's six throbber frames.
     */
    private static int sizeClass = 0;
    private static int imageOffset = 0;
    private static int softLeftText = 0;
    private static int softRightText = 0;
    private static int titleText = 0;
    private static int titleStyle = 0;
    /**
     * Bit mask of TextResources key flags set by the key callbacks and cleared by the run loop
     * after each logic step, so a press is handled in one pass.
     */
    private static int pressedKeys = 0;
    /**
     * The bits keyReleased finds set, kept for the run loop's next logic step, so a key tapped
     * and released within one pass is still handled.
     */
    private static int tappedKeys = 0;
    /**
     * Redraw bits: 1 background, 2 title or heading, 4 soft keys, 16 list; paint resets them all
     * to 0 when it is done.
     */
    private static int dirtyFlags = 0;
    private static int throbberFrame = 0;
    private static int lineHeight = 0;
    private static int listX = 0;
    private static int listY = 0;
    private static int listWidth = 0;
    private static int listHeight = 0;
    private static int textX = 0;
    private static int itemWidth = 0;
    private static int itemX = 0;
    /**
     * visibleRows is how many list rows fit; firstVisibleRow and lastVisibleRow bound the scrolled
     * window, visibleRows rows wide.
     */
    private static int visibleRows = 0;
    private static int lastVisibleRow = 0;
    private static int firstVisibleRow = 0;
    private static MarqueeText urlText;
    private static Image[] images;
    /**
     * One marquee per language row, built only when that row is first highlighted and then kept
     * for later visits.
     */
    private static MarqueeText[] itemTexts = new MarqueeText[ 11 ];


    public MainCanvas() {
        // Strings must be loaded before any getString call, and the layout fields below depend on
        // the font chosen in TextResources.
        TextResources.loadStrings( "/TEXT_EN" );
        setFullScreenMode( true );
        screenWidth = getWidth();
        screenHeight = getHeight();
        menuFont = TextResources.textFont;
        // Two pixels of padding per row; row text is drawn 2 pixels below the row top.
        lineHeight = menuFont.getHeight() + 2;

        // Marks every region dirty so the first paint draws the full screen.
        dirtyFlags = 31;
        state = 2;
        // Reads any stored language; if one was found, substate 10 skips the list and goes
        // straight to the splash.
        syncLanguageRecord( false );
        if ( languageIndex != -1 ) {
            substate = 10;
        } else {
            substate = 0;
        }
        // Index -1 makes getString return an empty string, so no soft key labels or title show
        // yet.
        setSoftKeys( -1, -1 );
        setTitle( -1, 0 );
        // Width thresholds pick the size class and its first throbber frame in imagePaths: a
        // 176-pixel wide screen gives class 1 and frames 10 to 15.
        if ( screenWidth <= 130 ) {
            sizeClass = 0;
            imageOffset = 4;
        } else if ( screenWidth <= 176 ) {
            imageOffset = 10;
            sizeClass = 1;
        } else {
            imageOffset = 16;
            sizeClass = 2;
        }
    }


    public final void paint( Graphics g ) {
        // Regions below narrow the clip before drawing; resetting it here keeps the previous
        // frame's clip from hiding anything.
        g.setClip( 0, 0, screenWidth, screenHeight );
        g.setFont( menuFont );
        // States:
        // 0 initialize
        // 2 displayLanguageSelection
        // 10 showProgressBar
        // 11 displayGoodbye
        // 20 newDisplayThumb
        // 21 displaySplash

        switch ( state ) {
            // State 0 stops the run loop by switching to 99.
            case 0: {
                state = 99;
                break;
            }
            case 2: { // displayLanguageSelection
                // The whole screen is cleared to white only when the background bit is set, so
                // list-only updates leave the rest intact.
                if ( ( dirtyFlags & ( 1 ) ) != 0 ) {
                    dirtyFlags &= ~( 1 );
                    g.setClip( 0, 0, screenWidth, screenHeight );
                    g.setColor( 0xffffff );
                    g.fillRect( 0, 0, screenWidth, screenHeight );
                }

                switch ( substate ) {
                    case 5: // displayList
                        // Heading lines sit on screen rows 2 and 3; the title bit is cleared later
                        // by the title block, not here.
                        if ( ( dirtyFlags & ( 2 ) ) != 0 ) {
                            g.setClip( 0, lineHeight << 1, screenWidth, lineHeight << 1 );
                            g.setColor( 0 );
                            g.drawString( TextResources.getString( 22 ), screenWidth / 2,
                                    lineHeight << 1, Graphics.TOP | Graphics.HCENTER );
                            g.drawString( TextResources.getString( 23 ), screenWidth / 2,
                                    lineHeight * 3, Graphics.TOP | Graphics.HCENTER );
                        }
                        if ( ( dirtyFlags & ( 0x10 ) ) != 0 ) { // paintList
                            dirtyFlags &= ~( 0x10 ); // disableList
                            // clear background
                            g.setClip( listX, listY - 1, listWidth, listHeight + 2 );
                            g.setColor( 0xffffff );
                            g.fillRect( listX, listY - 1, listWidth + 1, listHeight + 2 );
                            // draw border
                            g.setClip( listX, listY - 2, listWidth, listHeight + 8 );
                            g.setColor( 0 );
                            g.drawRect( listX, listY - 2, listWidth - 1, listHeight + 3 );
                            // draw shadow
                            g.setColor( 0xcccccc );
                            g.setClip( listX + listWidth, listY + 3, 3, listHeight + 3 );
                            g.fillRect( listX + listWidth, listY + 3, 3, ( listHeight + 3 ) - 1 );
                            g.setClip( 0, 0, screenWidth, screenHeight );
                            g.fillRect( listX + 3 + 2, listY + listHeight + 3 - 1, listWidth - 2,
                                    3 );
                            int y = listY;
                            // draw items
                            for ( int i = firstVisibleRow; i <= lastVisibleRow; i++ ) {
                                // The selected row is filled and drawn through its MarqueeText so
                                // an overlong name scrolls; the other rows are static.
                                if ( i == languageIndex ) {// highlight row
                                    g.setClip( itemX, y, itemWidth, lineHeight );
                                    g.setColor( 0x99ff );
                                    g.fillRect( itemX, y, itemWidth, lineHeight );
                                    g.setColor( 0xffffff );
                                    if ( itemTexts[ i ] == null ) itemTexts[ i ] =
                                            new MarqueeText( TextResources.getString( i ), textX,
                                                    itemWidth, menuFont );
                                    itemTexts[ i ].draw( g, y + 2 );

                                } else {
                                    g.setColor( 0 );
                                    g.setClip( itemX, y, itemWidth, lineHeight );
                                    // Text too wide for the row is left-aligned 4 pixels in and
                                    // cut by the clip; shorter text is centered on textX.
                                    if ( menuFont.stringWidth( TextResources.getString( i ) ) > itemWidth ) {
                                        g.drawString( TextResources.getString( i ), itemX + 4, y + 2,
                                                Graphics.TOP | Graphics.LEFT );
                                    } else {
                                        g.drawString( TextResources.getString( i ), textX, y + 2,
                                                Graphics.TOP | Graphics.HCENTER );
                                    }
                                }
                                y += lineHeight;
                                // don't render below available space
                                if ( y > listY + listHeight - 1 ) break;
                            } // end for (int i = firstVisibleRow; i <= lastVisibleRow; i++)
                              // draw arrows
                            boolean scrollDown = lastVisibleRow < 10;
                            // The up arrow shows only when the window starts after row 0; the down
                            // arrow above shows while the last visible row is before index 10.
                            boolean scrollUp = firstVisibleRow > 0;
                            // Arrows are 5-pixel triangles centered on arrowX in a 10-pixel column
                            // just right of the list; both spaces are cleared first so an arrow
                            // that no longer applies disappears.
                            final int arrowSize = 5;
                            final int arrowX = listX + listWidth + 4 + 5;
                            g.setColor( 0xffffff );
                            // clear up arrow space
                            g.setClip( listX + listWidth + 4, listY + 2, 10, arrowSize );
                            g.fillRect( listX + listWidth + 4, listY + 2, 10, arrowSize );
                            // clear down arrow space
                            g.setClip( listX + listWidth + 4,
                                    ( listY + listHeight - 2 - arrowSize + 1 ), 10, arrowSize );
                            g.fillRect( listX + listWidth + 4,
                                    listY + listHeight - 2 - arrowSize + 1, 10, arrowSize );

                            g.setColor( 0 );
                            if ( scrollUp ) {
                                final int arrowY = listY + 2;
                                g.setClip( listX + listWidth + 4, arrowY, 10, arrowSize );
                                for ( int i = 0; i < arrowSize; i++ ) {
                                    // Row i spans arrowX - i to arrowX + i, so the triangle widens
                                    // downward into an up arrow.
                                    g.drawLine( arrowX - i, arrowY + i, arrowX + i, arrowY + i );
                                }
                            }
                            // draw down arrow
                            if ( scrollDown ) {
                                final int arrowY = listY + listHeight - 2;
                                g.setClip( listX + listWidth + 4, ( arrowY - arrowSize + 1 ), 10,
                                        arrowSize );
                                // Counting i down draws the widest line highest, giving a triangle
                                // that points down with its tip at arrowY.
                                for ( int i = arrowSize; i >= 0; i-- ) {
                                    g.drawLine( arrowX - i, arrowY - i, arrowX + i, arrowY - i );
                                }
                            }
                        } // paintList
                        break;
                }
                break;
            }
            case 11: { // displayGoodbye

                switch ( substate ) {
                    case 5:
                        try {
                            // DRAW BACKGROUND
                            g.setClip( 0, 0, screenWidth, screenHeight );
                            g.setColor( 0xff6600 );
                            g.fillRect( 0, 0, screenWidth, screenHeight );
                            // draw thumbnail
                            loadImage( sizeClass );
                            if ( images != null && images[ sizeClass ] != null ) {
                                // On the small class the image is centered at y 40; larger classes
                                // center it vertically at half the screen width.
                                if ( sizeClass == 0 ) g.drawImage( images[ sizeClass ],
                                        screenWidth / 2, 40, Graphics.VCENTER | Graphics.HCENTER );
                                else
                                    g.drawImage( images[ sizeClass ], screenWidth / 2,
                                            screenWidth / 2, Graphics.VCENTER | Graphics.HCENTER );
                            }
                        } catch ( Exception e ) {}
                        g.setClip( 0, 0, screenWidth, screenHeight );
                        g.setColor( 0xffffff ); // headline color
                        int i = 0;
                        int y = 8;
                        if ( sizeClass == 0 ) y = 7;

                        // Strings 11 to 14 are placed by counting rows up from the bottom: with
                        // height 220, lineHeight 14 and y 8 they sit at 108, 122, 136 and 150.
                        for ( i = 0; i < 4; i++ ) {

                            g.drawString( TextResources.getString( 11 + i ), screenWidth / 2,
                                    screenHeight - ( y - i ) * lineHeight, Graphics.TOP
                                            | Graphics.HCENTER );
                        }

                        if ( urlText == null )
                        urlText =
                                new MarqueeText( TextResources.buildUrl( languageIndex ),
                                        screenWidth / 2, screenWidth, menuFont );
                        // After the loop i is 4, so the URL lands on the next row, 164 in that
                        // example.
                        urlText.draw( g, screenHeight - ( y - i ) * lineHeight );

                        drawSoftKeys( g );
                        break;
                }

                break;
            }
            case 21: { // displaySplash
                switch ( substate ) {
                    case 0: {
                        try {
                            // DRAW BACKGROUND
                            g.setClip( 0, 0, screenWidth, screenHeight );
                            g.setColor( 0xff6600 );
                            g.fillRect( 0, 0, screenWidth, screenHeight );

                            // draw thumbnail
                            loadImage( sizeClass );
                            // The splash image is anchored at the top center of the screen.
                            if ( images != null && images[ sizeClass ] != null )
                                g.drawImage( images[ sizeClass ], screenWidth / 2, 0, Graphics.TOP
                                        | Graphics.HCENTER );

                            // The throbber frames are normally loaded by beginSplash; all six are
                            // loaded here if the first is missing.
                            if ( images[ imageOffset ] == null ) {
                                for ( int i = imageOffset; i < imageOffset + 6; i++ ) {
                                    images[ i ] = Image.createImage( TextResources.imagePaths[ i ] );
                                }
                            }

                            // Throbber and label are centered as one block: with width 176, a
                            // 16-pixel frame and a 60-pixel label the frame starts at x 50 and the
                            // label at 72, after a 6-pixel gap.
                            int widthSum =
                                    images[ imageOffset ].getWidth()
                                            + menuFont.stringWidth( TextResources.getString( 16 ) );
                            if ( images != null && images[ imageOffset + throbberFrame ] != null )
                                g.drawImage( images[ imageOffset + throbberFrame ],
                                        ( ( screenWidth - widthSum ) / 2 ), 4 + lineHeight,
                                        0 );

                            g.setColor( 0xffffff );
                            g.drawString( TextResources.getString( 16 ),
                                    ( ( screenWidth - widthSum ) / 2 )
                                            + images[ imageOffset ].getWidth() + 6, images[ imageOffset ]
                                            .getHeight()
                                            + lineHeight, Graphics.BOTTOM | Graphics.LEFT );
                        } catch ( Exception e ) {}

                        // Rebuilding the marquee when the language changed keeps the shown URL in
                        // step with the current selection.
                        if ( urlText == null || ( languageIndex != lastLanguageIndex ) )
                            urlText =
                                    new MarqueeText( TextResources.buildUrl( languageIndex ),
                                            screenWidth / 2, screenWidth, menuFont );
                        lastLanguageIndex = languageIndex;
                        urlText.draw( g, screenHeight - ( lineHeight << 1 ) );
                        // The frame advances once per splash paint and wraps after 5, cycling
                        // through the six loaded images.
                        throbberFrame++;
                        if ( throbberFrame > 5 ) throbberFrame = 0;

                        break;
                    }
                }

                break;
            }
        }

        // Style 0 draws the title text centered, style 1 draws it on an orange bar one row high,
        // and style 2 draws the logo in image slot 3 on a bar sized to it, ignoring titleText.
        if ( ( ( dirtyFlags & ( 2 ) ) != 0 ) ) {
            g.setClip( 0, 2, screenWidth, lineHeight );
            String text = TextResources.getString( titleText );
            switch ( titleStyle ) {
                case 0:
                    g.setColor( 0xffffff ); // headline color
                    g.drawString( text, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER );
                    break;
                case 1:
                    g.setColor( 0xff6600 ); // title bar color
                    g.fillRect( 0, 0, screenWidth, lineHeight );
                    g.setColor( 0xffffff ); // headline color
                    g.drawString( text, screenWidth / 2, lineHeight - 2, Graphics.HCENTER );
                    break;
                case 2:
                    try {
                        loadImage( 3 );
                        g.setClip( 0, 0, screenWidth, images[ 3 ].getHeight() + 2 + 1 );
                        g.setColor( 0xff6600 );
                        g.fillRect( 0, 0, screenWidth, images[ 3 ].getHeight() + 2 + 1 );
                        g.drawImage( images[ 3 ], screenWidth / 2, 2, Graphics.TOP
                                | Graphics.HCENTER );
                    } catch ( Exception e ) {}
                    break;
            }
            dirtyFlags &= ~( 2 );
        }

        // draw softkeys only if they have changed
        if ( ( ( dirtyFlags & ( 4 ) ) != 0 ) ) {
            drawSoftKeys( g );
            dirtyFlags &= ~( 4 );
        }
        // Everything the run loop asked for counts as drawn once this paint ends; a region whose
        // bit was off keeps what was drawn before.
        dirtyFlags = 0;
    }



    /**
     * Each pass repaints, then runs one logic step for the current state, clears the key mask and
     * paces itself to at least 100 ms, until state becomes 99.
     */
    public final void run() {
        while ( state != 99 ) {
            // redraw screen
            repaint();
            // serviceRepaints blocks until the pending paint has run, so each logic step starts
            // after the previous frame is drawn.
            serviceRepaints();

            // handle input and game logic
            pressedKeys |= tappedKeys;
            switch ( state ) { // main state
                case 2: // displayLanguageSelection
                    switch ( substate ) {
                        case 0:
                            if ( languageIndex == -1 ) languageIndex = 0;
                            setSoftKeys( 26, 28 );
                            setTitle( 25, 2 );
                            // Rows left after reserving six line heights for title, heading and
                            // soft keys: height 220 and lineHeight 14 give (220 - 84) / 14 = 9
                            // rows.
                            visibleRows = ( screenHeight - lineHeight - lineHeight - lineHeight
                                    * 4 )
                                    / lineHeight;
                            // at most one row per language
                            if ( visibleRows > 11 ) visibleRows = 11;
                            // The window end is set only on first entry; returning from the splash
                            // keeps the scrolled position.
                            if ( lastVisibleRow == 0 ) lastVisibleRow = visibleRows - 1;
                            // The list starts four rows plus 2 pixels down, 58 with lineHeight 14.
                            listY = lineHeight + 3 * lineHeight + 2;
                            listHeight = visibleRows * lineHeight;
                            // The list takes 70% of the width, centered: width 176 gives listWidth
                            // 123, listX 26, itemX 28, itemWidth 119 and textX 87.
                            listWidth = ( screenWidth * 70 ) / 100;
                            listX = ( ( screenWidth - listWidth ) / 2 );
                            itemWidth = ( listWidth ) - 4;
                            itemX = ( listX + 2 );
                            textX = ( listWidth / 2 ) + listX;
                            dirtyFlags |= ( 0x01 | 0x02 | 0x04 | 0x08 | 0x10 );

                            // Moves to the interactive substate 5 for the next pass.
                            substate += 5;
                            break;

                        case 5:
                            if ( ( pressedKeys & TextResources.keyDown ) != 0 ) {
                                languageIndex++;
                                dirtyFlags |= 0x10;

                            }
                            if ( ( pressedKeys & TextResources.keyUp ) != 0 ) {
                                languageIndex--;
                                dirtyFlags |= 0x10;

                            }
                            // wrap around the 11 languages
                            if ( languageIndex >= 11 ) {
                                languageIndex = 0;
                                dirtyFlags |= 0x10;
                            } else if ( languageIndex < 0 ) {
                                languageIndex = 10;
                                dirtyFlags |= 0x10;
                            }
                            // Scrolls just enough to keep the selection visible: with 9 visible
                            // rows, moving down to row 9 shows rows 1 to 9, and wrapping to 0
                            // shows rows 0 to 8 again.
                            if ( languageIndex > lastVisibleRow ) {
                                lastVisibleRow = languageIndex;
                                firstVisibleRow = lastVisibleRow - visibleRows + 1;
                            } else if ( languageIndex < firstVisibleRow ) {
                                firstVisibleRow = languageIndex;
                                lastVisibleRow = firstVisibleRow + visibleRows - 1;
                            }
                            // The right soft key ends the loop, after which run calls destroyApp.
                            if ( ( pressedKeys & TextResources.keySoftRight ) != 0 ) {
                                state = 99; // exit
                                break;
                            }
                            // connect soft key or fire button pressed
                            if ( ( pressedKeys & TextResources.keySoftLeft ) != 0
                                    || ( pressedKeys & TextResources.keyFire ) != 0 ) {
                                syncLanguageRecord( true );
                                // The chosen index is saved first so the next launch skips the
                                // list; state 20 then loads the splash images.
                                state = 20;
                                substate = 0;
                                setSoftKeys( -1, -1 );
                                dirtyFlags |= ( 0x01 | 0x02 | 0x04 | 0x08 | 0x10 );
                            }
                            // The list is redrawn every pass so the highlighted marquee keeps
                            // scrolling.
                            dirtyFlags |= ( 0x10 );
                            break;

                        case 10: // language already stored
                            state = 20;
                            substate = 0;
                            setSoftKeys( -1, -1 );
                            dirtyFlags |= ( 0x01 | 0x02 | 0x04 | 0x08 | 0x10 );
                            break;
                    }
                    break;

                // Loads the size-class image and the logo up front, then moves to the goodbye
                // state with only a right soft key label.
                case 10: // showProgressBar
                    switch ( substate ) {
                        case 0: // init
                            try {
                                loadImage( sizeClass );

                                loadImage( 3 );
                            } catch ( Exception e ) {
                                System.out.println( "CreateImage: " + e.toString() );
                            }
                            setSoftKeys( -1, 28 );

                            state = 11;
                            substate = 0;

                            break;
                    }
                    break;

                case 11: // displayGoodbye
                    switch ( substate ) {
                        case 0:
                            substate += 5;
                            break;
                        case 5:
                            if ( pressedKeys != 0 ) { //any key exits
                                // Ends the MIDlet directly instead of leaving the loop through
                                // state 99.
                                Nimbuzz.instance.notifyDestroyed();
                            }
                            break;
                    }
                    break;
                case 20: // newDisplayThumb
                    beginSplash();
                    break;

                case 21: // displaySplash
                    switch ( substate ) {
                        case 0:
                            // Soft key labels are set every pass, and bit 4 forces them to be
                            // redrawn over the splash background.
                            setSoftKeys( 20, -1 );
                            dirtyFlags |= 4;
                            // Five seconds after beginSplash recorded the start time,
                            // launchBrowser is raised, and substate 1 keeps this branch from
                            // running again.
                            if ( ( ( System.currentTimeMillis() - splashStartTime ) > 5000 ) ) {
                                launchBrowser = 1;
                                substate = 1;
                            }
                            // The left soft key returns to language selection; substate 0
                            // recomputes the layout and keeps the current index.
                            if ( ( pressedKeys & TextResources.keySoftLeft ) != 0 ) {
                                state = 2;
                                substate = 0;
                                dirtyFlags |= ( 0x01 | 0x02 | 0x04 | 0x08 | 0x10 );
                            }
                            break;
                    }
                    break;
            }
            pressedKeys = 0; // pressedKeys processed, they are cleared
            tappedKeys = 0;

            // other updates
            if ( launchBrowser == 1 ) {
                // Reset first so a failing request is not repeated on every pass.
                launchBrowser = 0;
                try {
                    // platformRequest asks the device to open the URL and the MIDlet then ends; if
                    // it throws, a blank Permission form replaces the canvas and the loop keeps
                    // running.
                    Nimbuzz.instance.platformRequest( TextResources.buildUrl( languageIndex ) );
                    Nimbuzz.instance.notifyDestroyed();
                } catch ( Exception e ) { // show a permission notice
                    Display.getDisplay( Nimbuzz.instance ).setCurrent( new Form( "Permission" ) );
                    System.out.println( "Exception loading wap" + e.toString() );
                }
            }
            // A pass that took 30 ms sleeps 70 ms, keeping about 10 passes a second.
            long elapsed = ( System.currentTimeMillis() - lastFrameTime );
            if ( elapsed < 100 ) {
                try {
                    Thread.sleep( 100 - elapsed );
                } catch ( Exception e ) {}
            } else if ( elapsed >= 3000 ) { // long frame gap: force a full redraw
                // hideNotify does nothing and showNotify sets every dirty bit, so the next paint
                // redraws all regions.
                hideNotify();
                showNotify();
            }
            // Taken after the sleep, so the next measurement covers only the following pass's
            // drawing and logic.
            lastFrameTime = System.currentTimeMillis();
        }
        // Reached only once state is 99, set by the right soft key on the list or by state 0 in
        // paint.
        Nimbuzz.instance.destroyApp( true );
    }



    /**
     * Loads the splash image and the six throbber frames for the size class, then starts the
     * five-second splash timer and switches to state 21. A load failure is only logged; paint
     * skips or reloads images that are missing.
     */
    private static void beginSplash() {
        switch ( substate ) {
            case 0:
                try {
                    loadImage( sizeClass );
                    for ( int i = imageOffset; i < imageOffset + 6; i++ ) {
                        images[ i ] = Image.createImage( TextResources.imagePaths[ i ] );
                    }
                } catch ( Exception e ) {
                    System.out.println( "CreateImage: " + e.toString() + " " + sizeClass );
                }
                setSoftKeys( 20, -1 );
                dirtyFlags |= 4;
                throbberFrame = 0;
                splashStartTime = System.currentTimeMillis();
                state = 21;
                substate = 0;
                break;
        }
    }


    /**
     * Stores the title string id and style; paint draws them only while title bit 2 is set.
     */
    private static void setTitle( int titleText, int titleStyle ) {
        MainCanvas.titleStyle = titleStyle;
        MainCanvas.titleText = titleText;

    }


    /**
     * Draws an orange bar on the last row with the left label at the left edge and the right label
     * at the right edge, both bottom-aligned 2 pixels up.
     */
    private static void drawSoftKeys( Graphics g ) {
        int y = screenHeight - lineHeight;
        String l = TextResources.getString( softLeftText );
        String r = TextResources.getString( softRightText );
        g.setClip( 0, y, screenWidth, lineHeight );
        g.setColor( 0xff6600 );
        g.fillRect( 0, y, screenWidth, lineHeight );
        g.setColor( 0xffffff );
        g.drawString( l, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT );
        g.drawString( r, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT );
    }


    /**
     * Stores the soft key string ids; -1 gives an empty label, and they are drawn only when bit 4
     * is set or on the goodbye screen.
     */
    private static void setSoftKeys( int left, int right ) {
        softLeftText = left;
        softRightText = right;
    }


    /**
     * Game actions map to direction and fire bits; the finally block adds the soft key bit from
     * the raw code even if getGameAction throws for a code with no game action, and marks the soft
     * keys dirty.
     */
    public final void keyPressed( int keyCode ) {
        try {
            switch ( getGameAction( keyCode ) ) {
                case Canvas.LEFT:
                    pressedKeys |= TextResources.keyLeft;
                    break;

                case Canvas.RIGHT:
                    pressedKeys |= TextResources.keyRight;
                    break;

                case Canvas.UP:
                    pressedKeys |= TextResources.keyUp;
                    break;

                case Canvas.DOWN:
                    pressedKeys |= TextResources.keyDown;
                    break;

                case Canvas.FIRE:
                    pressedKeys |= TextResources.keyFire;
                    break;

                default:
                    break;
            }
        } catch ( Exception e ) {
        } finally {
            // soft keys are mapped from the raw key code
            pressedKeys |= TextResources.keyToFlag( keyCode );
            dirtyFlags |= 4;
        }
    }


    /**
     * Mirrors keyPressed, clearing the bits that the released key maps to.
     */
    public final void keyReleased( int keyCode ) {
        tappedKeys |= pressedKeys;
        try {
            switch ( getGameAction( keyCode ) ) {
                case Canvas.LEFT:
                    pressedKeys &= ~TextResources.keyLeft;
                    break;

                case Canvas.RIGHT:
                    pressedKeys &= ~TextResources.keyRight;
                    break;

                case Canvas.UP:
                    pressedKeys &= ~TextResources.keyUp;
                    break;

                case Canvas.DOWN:
                    pressedKeys &= ~TextResources.keyDown;
                    break;

                case Canvas.FIRE:
                    pressedKeys &= ~TextResources.keyFire;
                    break;

                default:
                    break;
            }
        } catch ( Exception e ) {
        } finally {
            pressedKeys &= ~TextResources.keyToFlag( keyCode );
            dirtyFlags |= 4;
        }
    }


    public final void keyRepeated( int keyCode ) {}


    public final void hideNotify() {}


    /**
     * Marks every region dirty so the whole screen is redrawn when the canvas is shown again, and
     * when run sees a long gap between passes.
     */
    public final void showNotify() {
        dirtyFlags |= 1 | 2 | 4 | 8 | 16;
    }


    /**
     * Stores the new size and marks every region dirty; the list geometry is recomputed only when
     * state 2 substate 0 runs again.
     */
    public final void sizeChanged( int w, int h ) {
        screenWidth = w;
        screenHeight = h;
        dirtyFlags = 1 | 2 | 4 | 8 | 16;
    }


    /**
     * Keeps the language index as a single byte in record 1 of the store, creating the store if
     * needed. Saving adds the record when the store is empty and overwrites it otherwise; loading
     * leaves languageIndex unchanged, so -1 on first launch, when no record exists. Errors are
     * swallowed in both cases.
     */
    private static void syncLanguageRecord( boolean save ) {
        final String REC = "appData";
        final byte[] data = { (byte) languageIndex };
        if ( save ) {
            try {
                RecordStore store = RecordStore.openRecordStore( REC, true );
                if ( store.getNumRecords() <= 0 ) {
                    store.addRecord( data, 0, data.length );
                } else {
                    store.setRecord( 1, data, 0, data.length );
                }
                store.closeRecordStore();
            } catch ( Throwable e ) {}
        } else {
            try {
                RecordStore store = RecordStore.openRecordStore( REC, true );
                if ( store == null ) return;
                if ( store.getNumRecords() > 0 ) {
                    byte[] record = store.getRecord( 1 );
                    // Masking reads the byte as 0 to 255, matching the 0 to 10 values written.
                    languageIndex = (short) ( record[ 0 ] & 0xff );
                }
                store.closeRecordStore();
            } catch ( Throwable t ) {}
        }
    }


    /**
     * Allocates the 22-slot cache on first use, one slot per imagePaths entry, and loads each slot
     * only once; a failed load leaves the slot null for a later retry, so callers check for null.
     */
    private static void loadImage( int index ) {
        try {
            if ( images == null ) images = new Image[ TextResources.imagePaths.length ];
            if ( images[ index ] == null ) images[ index ] =
                    Image.createImage( TextResources.imagePaths[ index ] );
        } catch ( Exception e ) {
            return;
        }

    }


}
