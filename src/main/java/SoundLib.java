/*
 * Queues music requests and applies them to a single MmapiSoundLib backend: the static request
 * methods only record pending work, and update, called each game frame, performs it in the order
 * stop, volume, one-shot track, looping track. init must run first, or update does nothing and
 * preloadTrack fails silently. A state value decides which requests are queued: one-shot tracks in
 * states 2 and 1, the looping track in states 2 and 0, with state 1 silencing it; nothing is
 * queued while volume is 0.
 */
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public abstract class SoundLib
{   
	private static int maxLevel = -1;
	private static boolean ready = false;
    
	/**
	 * Parallel to fileExtensions; both are indexed by the TYPE_ constants, e.g. 3 gives .wav and
	 * audio/x-wav.
	 */
	protected static final String mimeTypes[] = { "audio/midi", "audio/basic", "audio/mpeg", "audio/x-wav", "audio/amr", "audio/tone", "audio/iMelody", "audio/mmf" };
	protected static final String fileExtensions[] = { ".mid", ".au", ".mp3", ".wav", ".amr", ".ott", ".imy", ".mmf" };
	
	protected final static int TYPE_MIDI = 0;
	protected final static int TYPE_AU = 1;
	protected final static int TYPE_WAV = 3;
    
    protected int currentTrack = -1;
    private int[] trackTypes;
	private static SoundLib player = null;
	
    /**
     * Track to play once at the next update; -1 when none is queued.
     */
    private static int pendingTrack = -1;
    private static int pendingLoopTrack = -1;
    private static boolean stopPending = false, volumePending = true, pendingLoop = false;
    /**
     * savedVolume holds the level from before muting, or -1 while not muted, which getVolume
     * reports so the unmuted level stays visible.
     */
    private static int volume = 0, savedVolume = -1;    
    /**
     * Track the game wants looping, kept even while muted or in state 1 so it can be restarted
     * later.
     */
    private static int requestedTrack = -1;
    
    private static int state = 2;
    
    private static Random random = new Random();
    private static boolean randomMode = false;
    private static int randomTrack = -1, randomLow = -1, randomRange = -1;


	public static void init( MIDlet midlet, int numMidiTracks, int numAuTracks )
	{
		player = new MmapiSoundLib( midlet, numMidiTracks, numAuTracks );
	}
	
	
	protected SoundLib( MIDlet midlet, int numMidiTracks, int numAuTracks, boolean supportMP3, boolean supportAMR )
	{
		maxLevel = 4;
        // Starts at level 2, which update turns into 2*100/3 = 66 percent.
        setVolume( maxLevel / 2 );
		ready = true;
			
		trackTypes = new int[ numMidiTracks + numAuTracks ];
		
		for ( int i = 0; i < numMidiTracks; ++i )
			trackTypes[ i ] = TYPE_MIDI;
		
		for ( int i = numMidiTracks; i < numMidiTracks + numAuTracks; ++i )
			trackTypes[ i ] = TYPE_AU;
	}
    
    
    public static void setState( int s )
    {
        // the looping track is silenced while in state 1
        if ( requestedTrack != -1 ) {
            // Leaving state 1 restarts the requested track; entering it queues a stop.
            if ( state == 1 && s != 1 )
                pendingLoopTrack = requestedTrack;
            else if ( state != 1 && s == 1 )
                stopPending = true;
        }
        
        state = s;
    }
    
    
    public static void preloadTrack( int track )
	{
		try {
			player.loadTrack( track );
		} catch ( Throwable e ) {
		}
	}
    
    
    public static void setPendingTrack( int track ) {
        if ( volume > 0 && ( state == 2 || state == 1 ) ) {
            pendingTrack = track;
        }
    }
	
	
	public static void requestTrack( int track, boolean play )
	{
        if ( track != requestedTrack ) {
            if ( volume > 0 && ( state == 2 || state == 0 ) ) {
                pendingLoopTrack = track;
                pendingLoop = play;
            }

            requestedTrack = track;
        }

        randomMode = false;
	}
    
    
    protected static void onTrackEnded( int track )
    {
        if ( randomMode && track == randomTrack ) {
            int low = randomLow, range = randomRange;

            if ( low == randomLow ) {
                // Picks a different track in the range: with low 5, range 3 and track 6 just
                // ended, nextInt(2) gives 5 or 6, and 6 is bumped to 7.
                randomTrack = low + random.nextInt( range - 1 );

                if ( randomTrack == track )
                    ++randomTrack;
            } else {
                randomTrack = low + random.nextInt( range );
            }

            // requestTrack clears randomMode, so the random settings are restored afterwards to
            // keep the sequence going.
            requestTrack( randomTrack, !ready );
            
            randomLow = low;
            randomRange = range;
            randomMode = true;
        }
    }
    
    
    public static void reset() {
        stopPending = true;
        requestedTrack = -1;
        randomMode = false;
    }

    
	public static int getMaxLevel()
	{
		return maxLevel;
	}
    
    
	public static void setVolume( int volume ) {
        if ( SoundLib.volume == 0 && volume > 0 ) {
            if ( state == 2 || state == 0 )
                pendingLoopTrack = requestedTrack;
        } else if ( SoundLib.volume > 0 && volume == 0 ) {
            stopPending = true;
        }
        
		SoundLib.volume = volume;
        volumePending = true;
	}
    
    
    public static int getVolume()
    {
        if ( savedVolume != -1 ) {
            return savedVolume;
        } else {
            return volume;
        }
    }
	
    
    public static void setMuted( boolean enable )
    {
        if ( enable ) {
            if ( savedVolume == -1 ) {
                savedVolume = volume;
                setVolume( 0 );
            }
        } else {
            if ( savedVolume != -1 ) {
                setVolume( savedVolume );
                savedVolume = -1;
            }
        }
    }
    
    
    public static void update() {
        if ( player != null ) {
            if ( stopPending ) {
                player.stopTrack();
                stopPending = false;
            }
            
            if ( volumePending ) {
                // Converts the level to a percentage, e.g. level 3 with maxLevel 4 gives 3*100/3 =
                // 100.
                player.applyVolume( volume * 100 / ( maxLevel - 1 ) );
                
                volumePending = false;
            }
            
            if ( pendingTrack != -1 ) {
                player.startTrack( pendingTrack, 1 );
                
                pendingTrack = -1;
            }
            
            if ( pendingLoopTrack != -1 ) {
                // A loop count of -1 makes the player repeat without end; otherwise the track
                // plays once.
                player.startTrack( pendingLoopTrack, pendingLoop ? -1 : 1 );
                
                pendingLoopTrack = -1;
            }
        }
    }
	
	
    public abstract void loadTrack( int track ) throws Exception;
    protected abstract void startTrack( int track, int loop );
    protected abstract void stopTrack();
	protected abstract void applyVolume( int percentage );
	
    
    protected final int getTrackType( int track )
    {
        // Every non-MIDI track gets type 3, so loadTrack reads it as a .wav file with audio/x-wav.
        if ( trackTypes[ track ]  == TYPE_MIDI )
            return TYPE_MIDI;
        else
            return TYPE_WAV;
    }

}
