import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static int       worldX;
	private static int       worldY;
	private static short[]   tileData;
	private static short[]   tileFlags;
	private static short[]   tileLinks;
	private static int       viewX;
	private static int       viewY;
	private static int       viewMode;
	private static int       tickCount;
	private static int       mapColumns;
	private static int       mapRows;
	private static int       mapLayers;
	private static int       mapOffset = 0;
	private static int[]     colorPalette3 = { 1579319, 1966636, 1054222, 4857090 };
	private static int       loadStep;
	private static int[]     objectIds = new int[ 50 ];
	private static int[]     clipRect = new int[ 4 ];
	private static int[]     viewRect = new int[ 4 ];
	private static int       selectedItem = -1;
	private static int       hoverItem = -1;
	private static boolean   isLoading = false;
	private static boolean   hidden = false;
	private static int       menuCursor = 0;
	private static int[]     recordTimes = null;
	private static int       spawnX;
	private static int       spawnY;
	private static int       spawnType;
	private static int       progressValue;
	private static int       bonusCount = 0;
	private static int       lifeCount = 0;
	private static int       coinCount = 0;
	private static int       targetIndex = -1;
	private static int       lastKey = -1;
	private static int       memoryLimit = 1224;
	private static int       maxRetries = 4;
	private static boolean   highlightOn = false;
	private static Image     splashImage;
	private static byte[]    configData;
	private static boolean[] slotUsed;
	private static short[][] levelTables;
	private static long[]    timers;
	private static int[]     tweenDurations;
	private static int[]     tweenElapsed;
	private static int[]     spriteWidths;
	private static int[]     spriteHeights;
	private static int[]     frameIndices;
	private static int[]     delays;
	private static boolean[] enabledFlags2;
	private static boolean[] channelLoaded;
	private static boolean[] tweenStoppedFlags;
	private static int[]     tweenStartValues;
	private static int[]     brightnessLevels;
	private static int[]     accelerations;
	private static int       actionPending = -1;
	private static boolean   leftPressed = false;
	private static int       margin = 2;
	private static String    appTitle;
	private static int       frameCounter = 0;
	private static boolean   isSuspended = false;
	private static boolean   needsRedraw = false;
	private static boolean   fireRequested = false;
	private static boolean   backRequested = false;
	private static char[]    titleText = null;
	private static boolean   canScroll = true;
	private static long      lastFrameTime2 = 0L;
	private static int       lastSlot = -1;
	private static byte[]    functionBytes;
	private static Image     backBuffer2;
	private static boolean   clearFirst;
	private static String[]  appPropertyKeys;
	private static boolean   canDismiss;
	private static boolean   isFinished;
	private static boolean   abortRequested;
	private static ByteArrayOutputStream byteBuffer;
	private static int       activeSlot2;
	private static byte[]    bytecode;
	private static int       bytecodeLength;
	private static Player    musicPlayer;
	private static Random[]  randoms;
	private static int       textBaseDelay;                  // base display time of a text page
	private static int       textWordDelay;                  // additional display time per word
	private static char[]    ellipsisChars;
	private static short[]   charSpacing;
	private static int[]     fontColors;
	private static char[]    numberChars;
	private static int[]     defaultColorRuns;
	private static GameScreen instance;
	private static GameMidlet midlet;
	private static Display   display;
	private static volatile Thread gameThread;
	private static volatile int gameState;
	private static int       previousState;
	private static int       requestedState;
	private static boolean   exitRequested;
	private static volatile boolean frameReady;
	private static volatile int flags;
	private static volatile long hideTime;
	private static volatile long showTime;
	private static long      lastSlowFrame;
	private static int       frameMillis;
	private static long      frameStart;
	private static int       screenWidth;
	private static int       screenHeight;
	private static Graphics  graphics;
	private static boolean   loading;
	private static int       overlayX;
	private static int       leftX;
	private static volatile int commandResult;
	private static volatile int currentAction;

	private static void setFontColor( int font, int color ) {
		fontColors[ font ] = color;
	}

	private static int getStringWidth( int font, String text ) {
		char[] chars = text.toCharArray();
		return getCharsWidth( 1, chars, 0, chars.length );
	}

	/**
	 * Draws a number right-aligned in the given number of digits (-1 = as many as needed).
	 */
	private static void drawNumber( int font, int value, int digits, int x, int y, boolean padded, boolean signed ) {
		boolean negative;
		if ( negative = value < 0 ) {
			value = -value;
		}
		if ( digits == -1 ) {
			int rest = value;
			digits = 0;
			do {
				if ( rest < 0 ) {
					break;
				}
				digits++;
			} while ( ( rest /= 10 ) != 0 );
		}
		int length = digits + ( negative ? 1 : 0 );
		if ( numberChars == null || numberChars.length < length ) {
			numberChars = new char[ length ];
		}
		for ( int i = length - 1; i >= 0; i-- ) {
			numberChars[ i ] = '0';
			numberChars[ i ] += value % 10;
			// leading zeros become blanks
			if ( value == 0 && i < length - 1 ) {
				numberChars[ i ] = ' ';
			}
			value /= 10;
		}
		if ( negative ) {
			numberChars[ 0 ] = negative ? '-' : '+';
		}
		drawChars( 0, numberChars, 0, length, x, y );
	}

	/**
	 * Breaks a text into lines and returns its layout.
	 * Layout slots: 0 line count, 1 lines per page, 2 lines on the current page, 3 first line of the page,
	 * 4 next line, 5 page width, 6 total height, 7 page height, 8 highest page, 10 page counter,
	 * 13 font, 14 display time, 15 line spacing, 16 maximal width, from 17 on the lines
	 * as (start << 16) + length, with bit 15 set on cut lines.
	 */
	private static int[] wrapText( char[] text, char endMarker, int maxWidth, int maxHeight, int startLine, int lineSpacing, boolean markup ) {
		setBusyIndicator( 4 );
		int lineLength = text.length;
		int lineCount = 0;
		int widest = 0;
		int[] lines = new int[ 100 ];
		int narrowWidth;
		if ( ( narrowWidth = getCharWidth( 0, 'i', true ) ) <= 0 ) {
			narrowWidth = 2;
		}
		int maxChars = Math.max( maxWidth / narrowWidth, 1 );
		int start = 0;
		int textLength = text.length;
		for ( ; lineLength >= 0 && lineCount < 100; lineCount++ ) {
			int lineWidth = 0;
			int skip = 0;
			lineLength = Math.min( maxChars, textLength - start );
			int fitLength = -1;
			int endIndex = -1;
			int breakIndex = -1;
			int newlineIndex = -1;
			int spaceIndex = -1;
			int cut = 0;
			if ( lineLength <= 0 ) {
				break;
			}
			for ( int i = 0; i < lineLength && endIndex == -1 && newlineIndex == -1; i++ ) {
				if ( lineWidth <= maxWidth ) {
					fitLength = i + 1;
				} else if ( spaceIndex >= 0 ) {
					break;
				}
				char ch;
				if ( ( ch = text[ start + i ] ) == ' ' ) {
					spaceIndex = i;
				} else if ( markup ) {
					if ( newlineIndex == -1 && ch == '\\' ) {
						newlineIndex = i;
					} else if ( breakIndex == -1 && ch == '~' ) {
						breakIndex = i;
					} else if ( breakIndex == -1 && ch == '_' ) {
						breakIndex = i;
					} else if ( endIndex == -1 && i == lineLength - 1 && start + lineLength == text.length ) {
						endIndex = i + 1;
					} else if ( ch == '|' ) {
						// non-breaking space
						text[ start + i ] = ' ';
						ch = ' ';
					}
				}
				lineWidth += getCharWidth( 0, ch, true );
			}
			if ( newlineIndex >= 0 && newlineIndex < lineLength || endIndex >= 0 && endIndex < lineLength || breakIndex >= 0 && breakIndex < lineLength ) {
				if ( newlineIndex >= 0 && newlineIndex < lineLength ) {
					lineLength = newlineIndex;
				}
				if ( endIndex >= 0 && endIndex < lineLength ) {
					lineLength = endIndex;
				}
				if ( breakIndex >= 0 && breakIndex < lineLength ) {
					lineLength = breakIndex;
				}
				skip = 1;
			} else if ( lineWidth > maxWidth && spaceIndex >= 0 ) {
				lineLength = spaceIndex;
				skip = 1;
			}
			// no break fits: cut the line and leave room for the ellipsis
			if ( fitLength < lineLength ) {
				lineLength = fitLength - 3;
				skip = 0;
				cut = 1;
			}
			int width;
			if ( ( width = getCharsWidth( 0, text, start, lineLength ) ) > widest ) {
				widest = width;
			}
			lines[ lineCount ] = ( start << 16 ) + lineLength + ( cut != 0 ? 32768 : 0 );
			start += lineLength + skip;
		}
		int[] layout = new int[ lineCount + 17 ];
		int lineHeight = getFontHeight( 0 ) + lineSpacing;
		int linesPerPage = maxHeight / lineHeight;
		layout[ 0 ] = lineCount;
		layout[ 15 ] = lineSpacing;
		layout[ 1 ] = linesPerPage;
		layout[ 3 ] = -1;
		layout[ 4 ] = 0;
		layout[ 5 ] = widest;
		layout[ 6 ] = lineCount * lineHeight;
		layout[ 16 ] = maxWidth;
		if ( lineCount > 0 ) {
			layout[ 11 ] = linesPerPage * lineHeight / lineCount;
			layout[ 12 ] = linesPerPage * lineHeight % lineCount;
		}
		layout[ 10 ] = -1;
		layout[ 9 ] = 0;
		layout[ 13 ] = 0;
		System.arraycopy( lines, 0, layout, 17, lineCount );
		layout[ 8 ] = 0;
		// find the highest page
		while ( !isLastPage( layout ) ) {
			layoutNextPage( text, layout );
			if ( layout[ 8 ] < layout[ 7 ] ) {
				layout[ 8 ] = layout[ 7 ];
			}
		}
		layoutNextPage( text, layout );
		setBusyIndicator( -1 );
		return layout;
	}

	private static void seekPage( char[] text, int[] layout ) {
		if ( layout[ 3 ] <= 0 ) {
			return;
		}
		int target = layout[ 3 ];
		layout[ 3 ] = -1;
		layout[ 4 ] = 0;
		while ( layout[ 4 ] < target || layout[ 3 ] == -1 ) {
			layoutNextPage( text, layout );
		}
	}

	private static void layoutNextPage( char[] text, int[] layout ) {
		// wrap around after the last page
		if ( isLastPage( layout ) ) {
			layout[ 3 ] = -1;
			layout[ 4 ] = 0;
		}
		int first = layout[ 3 ] = layout[ 4 ];
		int count;
		if ( ( count = layout[ 1 ] ) > layout[ 0 ] - first ) {
			count = layout[ 0 ] - first;
		}
		int lineCount = 0;
		int words = 0;
		layout[ 14 ] = textBaseDelay;
		int width = 0;
		while ( lineCount < count ) {
			int index = first + 17 + lineCount;
			int lineStart = layout[ index ] >>> 16;
			int lineLength = layout[ index ] & 0x7fff;
			int wordStart = lineStart;
			width = layout[ 16 ];
			int lineWidth;
			if ( ( lineWidth = getCharsWidth( layout[ 13 ], text, lineStart, lineLength ) ) > width ) {
				width = lineWidth;
			}
			// count the words longer than three characters
			for ( int i = lineStart; i < lineStart + lineLength; i++ ) {
				char ch;
				if ( ( ch = text[ i ] ) == ' ' ) {
					if ( i - wordStart > 3 ) {
						words++;
					}
					wordStart = i;
				}
			}
			if ( lineStart + lineLength - wordStart > 3 ) {
				words++;
			}
			lineCount++;
			if ( text.length <= lineStart + lineLength ) {
				continue;
			}
			char next;
			if ( ( next = text[ lineStart + lineLength ] ) == '_' ) {
				words = 0;
			}
			if ( next == '~' || next == '_' ) {
				break;
			}
		}
		layout[ 4 ] = first + lineCount;
		layout[ 2 ] = lineCount;
		layout[ 14 ] += words * textWordDelay;
		layout[ 7 ] = lineCount * ( getFontHeight( layout[ 13 ] ) + layout[ 15 ] );
		layout[ 5 ] = width;
		layout[ 10 ]++;
	}

	private static boolean isLastPage( int[] layout ) {
		if ( layout == null ) {
			return true;
		}
		if ( layout[ 4 ] >= layout[ 0 ] ) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the current page of a wrapped text; colorRuns holds pairs of (start << 16) + length and a color.
	 */
	private static void drawWrappedText( int x, int y, int width, int anchor, char[] text, int[] layout, int[] colorRuns ) {
		if ( layout == null ) {
			layout = wrapText( text, '\0', screenWidth, 1000, 0, 2, true );
		}
		int font = layout[ 13 ];
		int savedColor = fontColors[ font ];
		if ( colorRuns == null ) {
			( colorRuns = defaultColorRuns )[ 0 ] = text.length;
			colorRuns[ 1 ] = fontColors[ font ];
		}
		int lineHeight = getFontHeight( font ) + layout[ 15 ];
		int index = 17 + layout[ 3 ];
		int pageWidth = layout[ 5 ];
		switch ( anchor & 0xc ) {
		case 4:
			x -= layout[ 5 ];
			break;
		case 8:
			x -= layout[ 5 ] >> 1;
			break;
		default:
			break;
		}
		switch ( anchor & 0x30 ) {
		case 16:
			y -= layout[ 7 ];
			break;
		case 32:
			y -= layout[ 7 ] >> 1;
			break;
		default:
			break;
		}
		// keep the text on the screen
		if ( ( anchor & 0x40 ) != 0 ) {
			int maxX = screenWidth;
			if ( x < 0 ) {
				x = 0;
			} else if ( x + layout[ 5 ] > maxX ) {
				x = maxX - layout[ 5 ];
			}
			if ( y < 0 ) {
				y = 0;
			}
		}
		int bottom = layout[ 7 ] + y;
		int run = 0;
		int runEnd = ( colorRuns[ 0 ] >>> 16 ) + ( colorRuns[ 0 ] & 0xffff );
		while ( index < layout.length && y + lineHeight <= bottom ) {
			int offset = 0;
			int lineStart = layout[ index ] >>> 16;
			int lineLength = layout[ index ] & 0xffff;
			while ( lineStart > runEnd ) {
				run += 2;
				runEnd = ( colorRuns[ run ] >>> 16 ) + ( colorRuns[ run ] & 0xffff );
			}
			fontColors[ font ] = colorRuns[ run + 1 ];
			boolean cut = false;
			if ( lineLength >>> 15 == 1 ) {
				lineLength &= 0x7fff;
				cut = true;
			}
			int lineWidth = getCharsWidth( font, text, lineStart, lineLength );
			switch ( anchor & 3 ) {
			case 1:
				offset = ( pageWidth - lineWidth ) >> 1;
				break;
			case 2:
				offset = pageWidth - lineWidth;
				break;
			default:
				break;
			}
			if ( offset < 0 ) {
				offset = 0;
			}
			int drawn = 0;
			// draw the parts of the line that lie in earlier color runs
			while ( lineStart + lineLength > runEnd ) {
				int part;
				if ( ( part = runEnd - lineStart ) > 0 ) {
					drawChars( font, text, lineStart, part, x + offset + drawn, y );
					drawn = drawn + getCharsWidth( font, text, lineStart, part ) + (byte) charSpacing[ font ];
					lineStart += part;
					lineLength -= part;
				}
				run += 2;
				runEnd = ( colorRuns[ run ] >>> 16 ) + ( colorRuns[ run ] & 0xffff );
				fontColors[ font ] = colorRuns[ run + 1 ];
			}
			drawChars( font, text, lineStart, lineLength, x + offset + drawn, y );
			if ( cut ) {
				drawChars( font, ellipsisChars, 0, 1, x + offset + lineWidth, y );
			}
			y += lineHeight;
			index++;
			layout[ 4 ] = index - 17;
			char next;
			if ( text.length > lineStart + lineLength && ( ( next = text[ lineStart + lineLength ] ) == '~' || next == '_' ) ) {
				break;
			}
		}
		fontColors[ font ] = savedColor;
	}

	/**
	 * Creates a new GameCanvas object.
	 *
	 * @param m the corresponding MIDlet
	 * @param d the corresponding display
	 */
	public GameScreen( MIDlet m, Display d ) {
		super( false );
		instance = this;

		midlet      = (GameMidlet) m;
		display     = d;
		gameState    = 0;

		handleCommand( 0 );
	}


	public final synchronized void startThread()
	{
		if( gameThread == null ) {
			gameThread = new Thread( this );
			gameThread.start();
		}
		handleCommand( 1 );
	}

	public final void hideNotify()
	{
		// notify the engine about this event
		flags   |= 1;
		hideTime = System.currentTimeMillis();

		handleCommand( 4 );
	}

	public final void showNotify()
	{
		// notify the engine about this event
		flags   |= 2;
		showTime = System.currentTimeMillis();

		handleCommand( 5 );
	}

	public static void stopThread()
	{
		gameThread = null;
		handleCommand( 3 );
		stopSounds();
	}

	// ************************************************************************
	/**
	 * Pauses the program.
	 */
	// ************************************************************************
	private final static boolean handlePause() {

		if ( gameState == 3 ) {
			return false;
		}

		if ( ( flags & 0xd ) == 0 ) {
			return false;
		}

		if ( ( flags & 1 ) != 0 ) {
			int delta = (int) ( frameStart - lastSlowFrame );

			if ( delta > 0 && delta < 3000 ) {
				frameStart = lastSlowFrame;
			}
		}


		setPaused( true );

		final int prevState = gameState;
		gameState = 3;


		// wait while the screen size is unsupported
		while ( ( flags & 8 ) != 0 ) {
			if ( display.getCurrent() == instance ) {
				renderFrame2();
			}
			throttle( 200 );
		}

		// wait until the canvas has been shown again for a while
		if ( ( flags & 1 ) != 0 ) {
			long timeStamp = 0;

			while ( timeStamp == 0
					|| ( timeStamp > System.currentTimeMillis() ) || ( ( flags & 8 ) != 0 ) ) {
				if ( ( flags & 1 ) != 0 ) {
					flags     &= ~1;

					timeStamp  = 0;
				}
				if ( ( flags & 2 ) != 0 ) {
					flags &= ~2;

					// a hide after the last show means waiting for the next show
					if ( hideTime > showTime ) {
						timeStamp = 0;
					} else {
						timeStamp = showTime + 250L;
					}
				}
				// sound stopped, if supported
				if ( musicPlayer != null ) {
					try {
						musicPlayer.stop();
					} catch ( Throwable t ) {
					}
				}

				throttle( 10 );

				if ( ( flags & 8 ) != 0 ) {
					if ( display.getCurrent() == instance ) {
						renderFrame2();
					}
				}

				throttle( 200 );
			}
		}

		// make sure that  all keys missed during pauses don't have any effect
		resetKeys();

		// wait until the shown title has been confirmed
		while ( titleText != null
				&& ( ( currentAction != 9 ) || ( ( flags & 8 ) != 0 ) ) ) {
			if ( display.getCurrent() == instance ) {
				renderFrame2();
			}
			throttle( 50 );
		}


		// now we've really resumed
		flags &= ~( 1 | 2 );


		// reset the current state
		gameState = prevState;

		// make sure that  all keys missed during pause have no effect
		resetKeys();

		setPaused( false );

		frameStart = System.currentTimeMillis();

		return true;
	}


	/// update the size of the viewport
	private final static void updateCanvasSize() {
		// query the new dimension
		final int w = ( ( (Displayable) instance ).getWidth() );
		final int h = ( ( (Displayable) instance ).getHeight() );

		// check if no changes
		if ( ( w == 0 )
				|| ( h == 0 )
				|| ( ( screenWidth == w ) && ( screenHeight == h ) ) ) {

			return;
		}

		// flag a screen size the game cannot use
		if ( !isAtMost( w, h ) ) {
			flags   |= 8;
		} else {
			flags   &= ~8;

		}

		screenWidth  = w;
		screenHeight = h;

	}

	// =============================================================================
	// GAME LOOP
	// =============================================================================

	/**
	 * The start of the thread, which displays the menu and handles its states.
	 */
	public final void run() {
		int tickInterval = 50;

		setFullScreenMode( true );
		// some phones need several tries
		while ( display.getCurrent() != this ) {
			display.setCurrent( this );
			try {
				Thread.sleep( 20L );
			} catch ( Exception e ) {
			}
		}

		setFullScreenMode( true );

		// set the canvas size
		while ( screenWidth == 0 || screenHeight == 0 ) {
			updateCanvasSize();
			try {
				Thread.sleep( 100L );
			} catch ( Exception e ) {
			}
		}

		// set the graphics
		graphics = null;
		graphics = getGraphics();

		renderFrame2();

		runGc();

		// measure the granularity of the system timer
		frameMillis = 0;
		for ( int i = 0; i < 8; i++ ) {
			long tmsStart2 = System.currentTimeMillis();
			long tms2;
			while ( ( tms2 = System.currentTimeMillis() ) == tmsStart2 ) {
				Thread.yield();
			}
			int deltaTime;
			while ( ( deltaTime = (int) ( System.currentTimeMillis() - tms2 ) ) == 0 ) {
				Thread.yield();
			}
			frameMillis += deltaTime;
		}
		// now get the average
		frameMillis >>= 3;

		handleCommand( 7 );

		while ( Thread.currentThread() == gameThread && ( !exitRequested ) ) {
			frameStart = System.currentTimeMillis();

			// reset re-render flag
			frameReady      = false;

			switch ( gameState ) {

			case 0: {
				int slotCount = 5;
				timers       = new long[ slotCount ];
				tweenDurations      = new int[ slotCount ];
				tweenElapsed = new int[ slotCount ];
				spriteWidths         = new int[ slotCount ];
				spriteHeights         = new int[ slotCount ];
				frameIndices   = new int[ slotCount ];
				delays    = new int[ slotCount ];
				enabledFlags2 = new boolean[ slotCount ];
				channelLoaded = new boolean[ slotCount ];
				tweenStoppedFlags = new boolean[ slotCount ];
				tweenStartValues    = new int[ slotCount ];
				brightnessLevels    = new int[ slotCount ];
				accelerations    = new int[ slotCount ];

				loadImages( 1024 );
				loadConfig();

				if ( lastSlot == -1 ) {
					setPhase( 0 );
				} else {
					setPhase( lastSlot );
				}
				loadMenuFonts();

				loadImages( 3 );
				overlayX = screenWidth - backBuffer2.getWidth() - margin;
				leftX    = margin;

				appTitle = ( (MIDlet) midlet ).getAppProperty( appPropertyKeys[ 1 ] );
				if ( appTitle != null ) {
					appTitle = appTitle.trim();
				}

				initTargets();
				setFlag( 18, false, false );

				// reset the current menu
				setWaitTicks( 999, false );

				clearFirst = true;
				loading = true;

				if ( !exitRequested ) {
					appTitle = ( (MIDlet) midlet ).getAppProperty( appPropertyKeys[ 1 ] );
					if ( appTitle != null ) {
						appTitle = appTitle.trim();
					}

					// run the loading sequence
					actionPending = 0;
					runLoadingSequence();
				}

				int randomCount = 2;
				randoms  = new Random[ randomCount ];
				for ( int i = 0; i < randomCount; i++ ) {
					randoms[ i ] = new Random();
				}

				setLoadingState( 100 );
				setProgress( 4 );

				setProgress( 15 );

				loadMenuFonts();

				setProgress( 20 );

				loadResources();

				setProgress( 40 );
				computeViewTiles();

				functionBytes = (byte[]) readArray( openResourceStream( "/functions.bin", -1 ), 1, 1 );

				setProgress( 45 );
				final byte[] scriptBytes  = loadBytes( "/scripts.bin", -1 );

				setProgress( 100 );
				setLoadingState( -1 );

				byte[] scriptCopy = scriptBytes;

				// assign the bytecode
				refreshScript( false, true );
				bytecode = scriptCopy;
				bytecodeLength = scriptCopy.length;

				queueOrSpawn( 0, true, 0, false );
				setFlag( 19, leftPressed, true );

				loading = false;

				if ( gameState == 0 && requestedState <= 0 ) {
					setWaitTicks( 999, false );
				}
				break;
			}
			case 1:
				// temporarily go back to the previous state
				gameState = previousState;
				handlePause();
				break;
			default: {

				int interval = tickInterval;

				if ( !highlightOn && canScroll ) {
					startMessage( false );
				}

				frameCounter++;

				if ( isSuspended ) {
					setPaused2( true );
				}

				if ( needsRedraw ) {
					refreshScript( true, false );
					queueOrSpawn( 22, false, 0, false );
					needsRedraw = false;
				}

				if ( fireRequested ) {
					runIntro();
					fireRequested = false;
				}

				if ( backRequested ) {
					runIntro();
					backRequested = false;
				}

				// show the ranking
				if ( isLoading ) {

					final int savedSlot = activeSlot2;
					final int[] savedIds = new int[ 16 ];
					for ( int i = 0; i < 16; i++ ) {
						activeSlot2 = i;
						savedIds[ i ] = claimCurrentSlot();
					}

					clearSlots();

					recordTimes    = new int[ 4 ];
					for ( int i = 0; i < recordTimes.length; i++ ) {
						recordTimes[ i ] = 0 + i;
					}
					// sort by descending value, equal values by ascending index
					do {
						boolean updated = false;
						for ( int i = 1; i < recordTimes.length; i++ ) {

							final int l1 = getStat( recordTimes[ i - 1 ], 10 );
							final int l2 = getStat( recordTimes[ i ], 10 );
							if ( l1 < l2 ) {
								final int swap = recordTimes[ i ];
								recordTimes[ i ]  = recordTimes[ i - 1 ];
								recordTimes[ i - 1 ] = swap;
								if ( i > 1 ) {
									--i;
								}
								updated = true;
							} else if ( l1 == l2 && recordTimes[ i - 1 ] > recordTimes[ i ] ) {

								final int swap = recordTimes[ i ];
								recordTimes[ i ]  = recordTimes[ i - 1 ];
								recordTimes[ i - 1 ] = swap;
								if ( i > 1 ) {
									--i;
								}
								updated = true;
							}
						}
						if ( !updated ) {
							break;
						}
					} while ( true );

					{
						isLoading      = false;

						resetMenu();

						canDismiss = true;
						resetKeys();
						isFinished      = false;
						abortRequested     = false;

						int timeSlice = 50;

						menuCursor = 0;
						setMessage( getStat( recordTimes[ menuCursor ], 6 )
								, -1, true );
						hidden = true;
						while ( !isFinished ) {

							frameStart  = System.currentTimeMillis();

							frameReady = false;

							pollInput( timeSlice );

							renderFrame2();

							timeSlice = readKeys();

							final int command = commandResult;
							resetKeys();

							switch ( command ) {
							case 2:
								menuCursor++;
								if ( menuCursor > 4 ) {
									menuCursor = 0;
								}
								if ( menuCursor == 4 ) {
									setMessage( 356
											, -1, true );
								} else {
									setMessage( getStat( recordTimes[ menuCursor ], 6 )
											, -1, true );
								}
								break;
							case 4:
								menuCursor--;
								if ( menuCursor < 0 ) {
									menuCursor = 4;
								}
								if ( menuCursor == 4 ) {
									setMessage( 356
											, -1, true );
								} else {
									setMessage( getStat( recordTimes[ menuCursor ], 6 )
											, -1, true );
								}
								break;
							case 9:
							case 10:
							case 11:
								isFinished      = true;
								abortRequested     = false;
								break;
							default:
								break;
							}
						}
						resetKeys();
						hidden = false;
					}
					isLoading      = false;
					canDismiss  = false;
					releaseBuffers();

					// restore all slots
					for ( int i = 0; i < savedIds.length; i++ ) {
						restoreSlotState( savedIds[ i ] );
					}

					activeSlot2 = savedSlot;

				}
				resetState( interval );
				stepState( interval );
				break;
			}
			}

			// all rendering is performed here...
			renderFrame2();

			int sleepTime =  (int) ( 50L - System.currentTimeMillis() + frameStart );

			if ( sleepTime > 0 ) {
				throttle( sleepTime );
			} else {
				throttle( 1 );
			}

			long tms = System.currentTimeMillis();
			tickInterval = advanceTimer( (int) ( tms - frameStart ) );

			updateState();
		}

		if ( actionPending != -1 ) {
			graphics = null;
			graphics = getGraphics();
			runLoadingSequence();
		}

		handleCommand( 8 );

		if ( exitRequested ) {
			midlet.exitRequested();
		}
	}

	private final static void setWaitTicks( final int state, final boolean update ) {
		requestedState = state;
		if ( update ) {
			updateState();
		}
	}
}
