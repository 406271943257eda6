/*
 * Starts the game: the MIDlet shows one shared Assets canvas and runs a loop thread that ticks the
 * game logic, repaints and flushes sound requests about every 50 ms until
 * AppCanvas.platformRequested is set. While the canvas is hidden the loop pauses the game once and
 * keeps sound updated; any error ends the loop, stops sound and shows an error screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Pachee extends MIDlet implements Runnable
{
    private static Assets canvas = null;
    
    private static Display display = null;
    
    
    protected void startApp()
    {
	    if ( display == null ) {
		    display = Display.getDisplay( this );
	    }

	    // The canvas and loop thread are created only on the first start; later starts after a
	    // pause just show the canvas again.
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
        display.setCurrent( canvas );
    }
    
    
    protected void destroyApp( boolean unconditional )
    {
        // saveSettings runs only when LocaleStrings.strings is non-null.
        if ( LocaleStrings.strings != null )
        {
            canvas.saveSettings();
        }
	    
        // Sound is stopped and flushed here directly, since the game loop no longer calls update
        // once it has ended.
        SoundLib.reset();
        SoundLib.update();
      
        notifyDestroyed();
    }
    
    
    protected void pauseApp()
    {
        notifyPaused();
    }
    
    
    public void run()
    {
	    long drawTime = System.currentTimeMillis();
	    
	    try
	    {
		    do
		    {
                if ( canvas.isShown() )
                {
                    Thread.yield();

                    // Time since the previous frame began; the 50 ms wait at the end of each frame
                    // keeps this at 50 or more while the canvas stays shown.
                    AppCanvas.frameTime = System.currentTimeMillis() - drawTime;
                    drawTime = System.currentTimeMillis();

                    // the canvas was hidden since the last frame
                    if ( AppCanvas.hidden )
                    {
                        // Set to 1 so the time spent hidden is not counted as one very long frame.
                        AppCanvas.frameTime = 1;
                        canvas.onResume();

                        AppCanvas.hidden = false;
                    }

                    // Game logic runs only while AppCanvas.graphics holds no context.
                    if ( AppCanvas.graphics == null )
                    {
                        // updating is true only while doFrame and updateFrame run.
                        AppCanvas.updating = true;
                        canvas.doFrame();
                        canvas.updateFrame();
                        AppCanvas.updating = false;
                    }

                    canvas.repaint();
                    canvas.serviceRepaints();

                    SoundLib.update();

                    while( System.currentTimeMillis() - drawTime < 50 ) Thread.yield();

                    // Errors recorded by the canvas are rethrown here so the handler below reports
                    // them and stops the loop.
                    if ( AppCanvas.lastError != null )
                        throw new GameException( AppCanvas.lastError.getMessage() );
                }
                else
                {
                    Thread.yield();

                    if ( !AppCanvas.hidden )
                    {
                        // onPause runs once per hide; hidden marks that it ran and makes
                        // the next shown frame take the resume path.
                        AppCanvas.onPause();

                        AppCanvas.hidden = true;
                    }

                    SoundLib.update();
                }
		    } while ( !AppCanvas.platformRequested );

		    destroyApp( false );
	    } catch ( Throwable e )
	    {
		    final Display tmpDsp = Display.getDisplay( this );
		    // The error screen is set up through callSerially so it runs on the UI thread.
		    tmpDsp.callSerially( new ErrorDisplayTask( this, tmpDsp ) );
		    
		    e.printStackTrace();

		    SoundLib.reset();
		    SoundLib.update();
	    }
    }
}
