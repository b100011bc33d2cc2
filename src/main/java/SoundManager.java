/*
 * Plays short Nokia tone sequences through one shared Sound object, created on first use and
 * re-initialised for each later sound. A request arriving while a sound plays replaces it only
 * with strictly higher priority; otherwise it is dropped. Every public method passes priority 1,
 * so none interrupts another. The static enabled flag silences all requests.
 */
import com.nokia.mid.sound.Sound;

class SoundManager
{
    public static SoundManager instance;
    public static boolean enabled = true;
    private volatile boolean busy = false;
    /**
     * Priority of the sound last started. It is reset to 0 after any failure, so later requests
     * are not blocked.
     */
    private volatile int currentPriority = 0;
    private static Sound sound = null;

    private static byte[][] soundData = {
        {2, 74, 58, 64, 4, 0, 27, 28, -125, 53, 73, 42, -111, -95, 42, 17, -95, 42, 17, -95, 42,
         17, -95, 42, 0, 0},
        {2, 74, 58, 64, 4, 0, 11, 32, -126, -44, 73, 56, -128, 0},
        {2, 74, 58, 64, 4, 0, 23, 28, -126, 52, 45, 68, -111, -95, 90, 40, -75, 22, 70, -128, 0}
    };


    private static byte[][] customSoundData;

    private SoundManager()
    {
    }

    /**
     * Character plays through the static instance field, so this must run first, as the MIDlet
     * constructor does.
     */
    public static SoundManager getInstance()
    {
        if (instance == null)
        {
            instance = new SoundManager();
        }

        return instance;
    }

    private final void playSound(int nr, int type, int times, int priority)
    {
        if (!enabled)
        {
            return;
        }

        try
        {
            if (sound != null && sound.getState() == Sound.SOUND_PLAYING)
            {
                if (priority > currentPriority)
                {
                    sound.stop();
                    sound.release();
                    sound.init(type == Sound.FORMAT_WAV ? customSoundData[nr] : soundData[nr], type);
                    sound.play(times);

                    currentPriority = priority;
                }
            }
            else
            {
                // First playback builds the Sound. Later ones stop, release and re-init it with
                // the new data, both at gain 125.
                if (sound == null)
                {
                    sound = new Sound(type == Sound.FORMAT_WAV ? customSoundData[nr] : soundData[nr], type);
                    sound.setGain(125);
                }
                else
                {
                    sound.stop();
                    sound.release();
                    sound.init(type == Sound.FORMAT_WAV ? customSoundData[nr] : soundData[nr], type);
                    sound.setGain(125);
                }

                sound.play(times);

                currentPriority = priority;
            }
        }
        catch (Exception e)
        {
            currentPriority = 0;
        }
    }

    public final void playIntro()
    {
        playSound(0, Sound.FORMAT_TONE, 1, 1);
    }

    public final void playBump()
    {
        playSound(1, Sound.FORMAT_TONE, 1, 1);
    }

    public final void playWarning()
    {
        playSound(2, Sound.FORMAT_TONE, 1, 1);
    }
    
    /**
     * Shares tone entry 2 with playWarning.
     */
    public final void playCollision()
    {
        playSound(2, Sound.FORMAT_TONE, 1, 1);
    }
}
