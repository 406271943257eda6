/*
 * Abstract full-screen MIDP canvas that keeps the app's shared drawing, sizing and loading-bar
 * state in static fields. Subclasses supply game setup, per-frame work, rendering, size checks and
 * error handling. The constructor stores the MIDlet and itself, hands key and pointer events to
 * KeyInput, sets up strings and sound, reads the info URL and then calls initGame. paint draws
 * either the progress bar or the subclass's render, exposing the Graphics in the static graphics
 * field only during that call. sizeChanged only queues a size; paint applies it, and a size that
 * acceptsSize rejects switches to a splash and makes doFrame skip processFrame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class AppCanvas extends Canvas {

	protected static final int PROGRESS_BAR_X = 10;

	public static int bgColor = 0x666666;
	public static int fgColor = 0xffffff;
	
	/**
	 * Set only while paint is drawing and cleared afterwards, and paint returns at once while it
	 * is set; drawProgress and drawSplash read it, so they work only when called from paint.
	 */
	public static Graphics graphics;

	public static String infoUrl;
	private static String moreUrl;
	private static String moreLabel = null;
	protected static MenuItem moreItem = null;

	/**
	 * While true, paint neither draws nor applies a pending size unless a progress bar is showing.
	 */
	public static boolean updating = false;
	
	public static long frameTime = 1;
	
	public static MIDlet midlet;
	/**
	 * The canvas most recently constructed; the static progress methods repaint through it, so a
	 * constructor must have run before they are called.
	 */
	private static AppCanvas instance = null;
	
	public static boolean hidden = false;
	public static Throwable lastError = null;
	
	public static boolean platformRequested = false;
	
	public static BitmapFont loadingLabel;
	
	public static boolean progressShown = false;
	/**
	 * The bar's filled share is progress / total; total starts at 1 and must not be zero.
	 */
	public static int total = 1;
	public static int progress = 0;
	/**
	 * Defaults until paint applies a size that acceptsSize allows; from then on centerX and
	 * centerY are half of these.
	 */
	public static int screenWidth = 240;
	public static int screenHeight = 348;
	public static int centerX = 120;
	public static int centerY = 174;
	
	// fallback when screen size is not accepted
	private static boolean useFallback = false;
	// last size given by OS
	private static int pendingWidth = 0, pendingHeight = 0;
	
	/**
	 * Strings and sound are set up and the info URL is read before initGame runs, so the subclass
	 * hook can rely on them.
	 */
	public AppCanvas(MIDlet midlet, int numMidiTracks, int numAuTracks) {
		AppCanvas.midlet = midlet;
		instance = this;
		setFullScreenMode(true);
		KeyInput.setCanvas( this );
		
		LocaleStrings.init();
		SoundLib.init( midlet, numMidiTracks, numAuTracks );
		
		String url = midlet.getAppProperty( "MIDlet-Info-URL" );
		if ( url != null ) {
			infoUrl = url + "&j=1";
		}
		String affiliate = midlet.getAppProperty( "XozAffiliate" );
		if ( affiliate != null ) {
			infoUrl += "&a=" + affiliate;
		}
		if ( null == midlet.getAppProperty( "XozNoPlatformRequest" ) && null == midlet.getAppProperty( "XozNoPlatformRequestHttp" ) ) {
		}
		
		if ( null == midlet.getAppProperty( "XozNoMobi" ) ) {
		}
		
		initGame();
	}
	
	protected abstract void initGame();
	
	/**
	 * The More item is enabled when the enable property is "true" in any letter case and no FMD
	 * property exists, or when FMD and URL properties both exist and the URL is not GMGL. It reads
	 * LocaleStrings.locale and infoUrl, so it must run after the constructor has set them up, for
	 * example from initGame.
	 */
	protected final void readMoreSettings() {
		// enable more menu
		boolean addMore = ( midlet.getAppProperty( "XozMoreEnable" ) != null 
				&& midlet.getAppProperty( "XozMoreFMD" ) == null 
				&& midlet.getAppProperty( "XozMoreEnable" ).toLowerCase().equals( "true" ) )
				|| ( midlet.getAppProperty( "XozMoreFMD" ) != null && midlet.getAppProperty( "XozMoreURL" ) != null 
				&& !midlet.getAppProperty( "XozMoreURL" ).equals( "GMGL" ) );
		if ( addMore ) {
			// localized overriding label?
			if ( midlet.getAppProperty( "XozMoreLocLabel_" + LocaleStrings.locale ) != null ) {
				moreLabel = midlet.getAppProperty( "XozMoreLocLabel_" + LocaleStrings.locale );
			} else if ( midlet.getAppProperty( "XozMoreLabel" ) != null ) { // general overriding label
				moreLabel = midlet.getAppProperty( "XozMoreLabel" );
			} else { // default label
				moreLabel = LocaleStrings.getString( 56 );
			}
			moreItem = MenuItem.createText( moreLabel );
			if ( midlet.getAppProperty( "XozMoreURL" ) != null ) { // custom URL
				moreUrl = midlet.getAppProperty( "XozMoreURL" );
			} else if ( midlet.getAppProperty( "XozMorePURL" ) != null ) { // custom PURL
				// The PURL property holds the name of another property, and that property's value
				// is used as the URL.
				moreUrl = midlet.getAppProperty( midlet.getAppProperty( "XozMorePURL" ) );
				// fallback to zero PURL param
				if ( moreUrl == null ) {
					moreUrl = infoUrl + "&m=1&purl=0&l=" + LocaleStrings.locale;
				}
			} else {
				moreUrl = infoUrl + "&m=1&l=" + LocaleStrings.locale;
			}
		}
	}
	
	/**
	 * serviceRepaints blocks until paint has run, so the bar appears at once even if the caller
	 * then starts a long blocking load.
	 */
	public static void startProgress( int total ) {
		AppCanvas.total = total;
		progress = 0;
		progressShown = true;
		instance.repaint();
		instance.serviceRepaints();
	}
	
	public static void advanceProgress() {
		++progress;
		instance.repaint();
		instance.serviceRepaints();
	}
	
	/**
	 * Does not repaint; the next regular paint calls render instead of drawing the bar.
	 */
	public static void endProgress() {
		progressShown = false;
	}
	
	public void paint( Graphics g ) {
		if ( graphics != null ) {
			return;
		}
		// A size reported by sizeChanged is applied only here, and only while not updating or while a
		// progress bar is showing.
		if ( !updating || progressShown ) {
			// A pending height of 0 means that no size is waiting.
			if ( pendingHeight != 0  ) {
				// Only the width is checked. A rejected size keeps the previous dimensions and
				// shows the splash until a later size is accepted.
				useFallback = !acceptsSize( pendingWidth );
				if ( !useFallback ) {
					screenHeight = pendingHeight;
					screenWidth = pendingWidth;
					centerX = screenWidth >> 1;
					centerY = screenHeight >> 1;
				}
				pendingHeight = pendingWidth = 0;
			}
			if ( useFallback ) {
				graphics = g;
				drawSplash();
				graphics = null;
				return;
			}
			graphics = g;
			try {
				if ( progressShown ) {
					drawProgress();
				} else {
					render();
				}
			} catch ( Throwable t ) {
				lastError = t;
				t.printStackTrace();
			}
			graphics = null;
		}
	}
	
	protected abstract void render();
	
	protected void drawProgress() {
		graphics.setColor( bgColor );
		graphics.fillRect( 0, 0, screenWidth, screenHeight );
		// The bar height is 1/24 of the screen height, for example 14 pixels on a screen 348
		// pixels high.
		final int h = screenHeight / 24;
		if ( LocaleStrings.isLoaded() && loadingLabel != null ) {
			loadingLabel.drawString(
					graphics
					, LocaleStrings.getString( 53 )
					, centerX
					, centerY - 2
					, Graphics.HCENTER | Graphics.BOTTOM );
		}
		graphics.setColor( fgColor );
		graphics.drawRect( PROGRESS_BAR_X, centerY + 2, screenWidth - PROGRESS_BAR_X * 2, h );
		// Multiplying before dividing keeps integer precision. On a screen 240 pixels wide the
		// inner width is 220, and progress 3 of 10 fills 66 pixels.
		int w = ( screenWidth - PROGRESS_BAR_X * 2 ) * progress / total; 
		graphics.fillRect( PROGRESS_BAR_X, centerY + 2, w, h );
	}
	
	/**
	 * Uses getWidth and getHeight rather than the stored size, because a rejected size is never
	 * stored. The four lines form an L-shaped arrow whose head points up at the right end.
	 */
	protected void drawSplash() {
		graphics.setColor( bgColor );
		graphics.fillRect( 0, 0, getWidth(), getHeight() );
		graphics.setColor( fgColor );
		int w = getWidth() >> 1;
		int h = getHeight() >> 1;
		graphics.drawLine( w - 10, h + 10, w + 10, h + 10 );
		graphics.drawLine( w + 10, h + 10, w + 10, h - 10 );
		graphics.drawLine( w + 10, h - 10, w + 4, h - 4 );
		graphics.drawLine( w + 10, h - 10, w + 16, h - 4 );
	}
	
	public final void updateFrame() {
		onUpdate();
	}
	
	protected abstract void onUpdate();
	
	protected void sizeChanged( int sizeWidth, int sizeHeight ) {
		// store dimensions and apply them on the next paint
		pendingWidth = sizeWidth;
		pendingHeight = sizeHeight;
	}

	/**
	 * Queues the canvas's current size so that the next paint checks it again with acceptsSize.
	 */
	public final void refreshSize() {
		sizeChanged( getWidth(), getHeight() );
	}

	public abstract boolean acceptsSize( int width );
	
	/**
	 * Mutes sound before collecting; onResume unmutes, so the two are used as a pair.
	 */
	public static void onPause() {
		SoundLib.setMuted( true );
		System.gc();
	}
	
	public void onResume() {
		System.gc();
		SoundLib.setMuted( false );
	}
	
	/**
	 * beginBatch and endBatch stay paired on both paths; in fallback mode input is still batched
	 * but processFrame is skipped.
	 */
	public final void doFrame() {
		KeyInput.beginBatch();
		if ( useFallback ) {
			KeyInput.endBatch();
			return;
		}
		processFrame();
		KeyInput.endBatch();
	}

	protected abstract void processFrame();
	
	/**
	 * platformRequest returns true when the MIDlet must exit before the request is served, which
	 * platformRequested records; a request that throws goes to handleError.
	 */
	protected final void openMoreUrl() {
		if ( moreUrl != null ) {
			try {
				if ( midlet.platformRequest( moreUrl ) ) {
					platformRequested = true;
				}
			} catch ( Exception ex ) {
				handleError();
			}
		}
	}
	
	protected void keyPressed( int key ) {
		KeyInput.onKeyPressed( key );
	}
	
	protected void keyReleased( int key ) {
		KeyInput.onKeyReleased( key );
	}
	
	protected void pointerPressed( int x, int y ) {
		KeyInput.press( x, y );
	}
	
	protected void pointerDragged( int x, int y ) {
		KeyInput.drag( x, y );
	}
	
	protected void pointerReleased( int x, int y ) {
		KeyInput.release( x, y );
	}
	
    public static String getProperty( String name ) {
        return midlet.getAppProperty( name );
    }
	
	protected abstract void handleError();
	
	public static void markPlatformRequested() {
		platformRequested = true;
	}
}
