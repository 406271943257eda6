/*
 * Plays numbered sound resources through the MMAPI: each track index owns one lazily created
 * Player, starting a track first stops the one recorded as current, and end-of-media events are
 * passed back to SoundLib so it can chain tracks.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class MmapiSoundLib extends SoundLib implements PlayerListener
{
    /**
     * Indexed by track number, MIDI tracks first and then the others, matching the type table
     * built in SoundLib.
     */
    private static Player players[] = null;
    

    public MmapiSoundLib( MIDlet midlet, int numMidiTracks, int numAuTracks )
    {
        super( midlet, numMidiTracks, numAuTracks, true, true );
        
        players = new Player[ numMidiTracks + numAuTracks ];
    }
    
	
    public final void startTrack( int track, int loop )
    {
        // Failures while starting are ignored, leaving currentTrack set to the requested index.
        stopTrack();
        
        try {
            currentTrack = track;
            players[ track ].setLoopCount( loop );
            players[ track ].start();
        } catch ( Exception e ) { }
    }
	
    
    public final void stopTrack()
    {
        try {
            if ( currentTrack != -1 ) {
                players[ currentTrack ].stop();
                // Deallocating releases the player's resources; the Player object stays in the
                // array and is reused on the next start.
                players[ currentTrack ].deallocate();
            }
        } catch ( Exception e ) { }
        
        // Cleared even if stopping threw, so the same player is not stopped again on the next
        // call.
        currentTrack = -1;
    }
	
	
	public final void loadTrack( int track ) throws Exception
    {
        if ( players[ track ] == null ) {
            // The track number is the resource name, e.g. MIDI track 3 loads /3.mid as audio/midi;
            // a player that already exists is kept.
            InputStream is = getClass().getResourceAsStream( "/" + track + fileExtensions[ getTrackType( track ) ] );
            players[ track ] = Manager.createPlayer( is, mimeTypes[ getTrackType( track ) ] );
            players[ track ].addPlayerListener( this );
        }
    }
    
    
    protected final void applyVolume( int percentage ) {
        VolumeControl volume;
        
        for ( int i = 0; i < players.length; i++ ) {
            if ( players[ i ] != null ) {
                try {
                    // Players that return no volume control are skipped.
                    if ( ( volume = (VolumeControl) ( (Controllable) players[ i ] ).getControl( "VolumeControl" ) ) != null )
                            volume.setLevel( percentage );
                } catch ( Exception e ) { }
            }
        }
    }
    
    
    public final String toString()
    {
        return "MMAPI_SoundLib";
    }
    
    
    public final void playerUpdate( Player player, String event, Object eventData )
    {
	    // Maps the finished player back to its track index for onTrackEnded; any other event is
	    // ignored.
	    if ( event.equals( PlayerListener.END_OF_MEDIA ) ) {
            for ( int i = 0; i < players.length; i++ ) {
                if ( player == players[ i ] ) {
                    onTrackEnded( i );
                    return;
                }
            }
        }
    }
}
