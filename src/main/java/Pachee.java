import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; it owns the game thread and the single Assets canvas shared by all lifecycle
 * callbacks.
 */
public class Pachee extends MIDlet implements Runnable
{
    private static Assets canvas = null;
    
    private static Display display = null;
    
    
    protected void startApp()
    {
	    if ( display == null ) {
		    display = Display.getDisplay( this );
	    }

	    // The canvas and game thread are created only on the first start; a resume after pause
	    // only shows the existing canvas again, so one loop thread runs at a time.
	    if ( canvas == null ) {
    	    canvas = new Assets( this );
    	  
            showCanvas();
    	    
    	    new Thread( this ).start();
	    } else {
		    showCanvas();
	    }
    }
    
    
    /** Shows the game screen ( canvas ). */
    private static void showCanvas()
    {
        display.setCurrent( ( Canvas ) canvas );
    }
    
    
    protected void destroyApp( boolean u )
    {
        // onExit runs only when LocaleStrings.strings is non-null.
        if ( LocaleStrings.strings != null )
        {
            canvas.saveSettings();
        }
	    
        // reset queues a stop, and update is called straight after so the stop reaches the player
        // before the MIDlet is destroyed.
        SoundLib.reset();
        SoundLib.update();
      
        notifyDestroyed();
    }
    
    
    protected void pauseApp()
    {
        notifyPaused();
    }
    
    
    /**
     * Game loop: each pass while the canvas is shown takes at least 50 ms, so at most about 20
     * frames per second. It exits when AppCanvas.platformRequested is set or when anything is
     * thrown.
     */
    public void run()
    {
	    long drawTime = System.currentTimeMillis();
	    
	    try
	    {
		    do
		    {
                if ( ( (Displayable) canvas ).isShown() )
                {
                    Thread.yield();

                    AppCanvas.frameTime = System.currentTimeMillis() - drawTime;
                    drawTime = System.currentTimeMillis();

                    // the canvas was hidden since the last frame
                    if ( AppCanvas.initialized )
                    {
                        // The first frame after a resume gets a frame time of 1 instead of the
                        // whole time the canvas was hidden.
                        AppCanvas.frameTime = 1;
                        canvas.runGc();

                        AppCanvas.initialized = false;
                    }

                    if ( AppCanvas.graphics == null )
                    {
                        // ready is true only while doFrame and updateFrame run.
                        AppCanvas.ready = true;
                        ( (AppCanvas)canvas ).doFrame();
                        ( (AppCanvas)canvas ).updateFrame();
                        AppCanvas.ready = false;
                    }

                    ( (Canvas)canvas ).repaint();
                    ( (Canvas)canvas ).serviceRepaints();

                    SoundLib.update();

                    while( System.currentTimeMillis() - drawTime < 50 ) Thread.yield();

                    // An error stored by another part of the canvas is rethrown here, so it ends
                    // the loop through the same catch path.
                    if ( AppCanvas.lastError != null )
                        throw new GameException( AppCanvas.lastError.getMessage() );
                }
                else
                {
                    Thread.yield();

                    if ( !AppCanvas.initialized )
                    {
                        // runGcPaused runs once per hide; initialized marks that it ran and makes
                        // the next shown frame take the resume path.
                        AppCanvas.runGcPaused();

                        AppCanvas.initialized = true;
                    }

                    SoundLib.update();
                }
		    } while ( !AppCanvas.platformRequested );

		    destroyApp( false );
	    } catch ( Throwable e )
	    {
		    // The error screen is set through callSerially so it is shown from the UI thread, not
		    // from the game thread.
		    final Display tmpDsp = Display.getDisplay( this );
		    tmpDsp.callSerially( new ErrorDisplayTask( this, tmpDsp ) );
		    
		    e.printStackTrace();

		    SoundLib.reset();
		    SoundLib.update();
	    }
    }
}
