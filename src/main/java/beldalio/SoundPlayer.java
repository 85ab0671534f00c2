/*
 * Plays two looping MIDI tracks, a crash tone and vibration, each gated by the game's settings.
 * The constructor prepares both players at volume 40. Later calls only start or stop them, and
 * they catch and print any error. resumeMain differs from playMain by also staying silent while
 * the crash tone setting is on.
 */
package beldalio;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    // Optional volume controls (may be null depending on device/player implementation)
    private VolumeControl mainVolume;
    private VolumeControl subVolume;

    Player mainPlayer;
    Player subPlayer;
    
    BeldaLio game;
 
    public SoundPlayer(BeldaLio game)
    {
        // Store reference to MIDlet to read the sound settings
        this.game = game;
        
        try
        {
            // setLoopCount(-1) loops the track without end. Realizing and prefetching here leaves
            // start with only playback to begin.
            this.mainPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/ms.mid"), "audio/midi");
            mainPlayer.setLoopCount(-1);
            mainPlayer.realize();
            mainPlayer.prefetch();
            try
            {
                this.mainVolume = (VolumeControl) ((Controllable) this.mainPlayer)
                .getControl("javax.microedition.media.control.VolumeControl");
                if (this.mainVolume != null) this.mainVolume.setLevel(40);
            }
            catch (Throwable t) { }
            // Both players share one outer try, so a failure while setting up the main player
            // skips the sub player too and leaves it null. Later calls on a null player fail
            // inside their own catch blocks and only print.
            this.subPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/bs.mid"), "audio/midi");
             subPlayer.setLoopCount(-1);
             subPlayer.realize();
             subPlayer.prefetch();
             try
             {
                 this.subVolume = (VolumeControl)((Controllable)this.subPlayer)
                 .getControl("javax.microedition.media.control.VolumeControl");
                 if (this.subVolume != null) this.subVolume.setLevel(40);
             }
             catch (Throwable t) {}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Plays the main track only when sound is on and the crash tone setting is off.
     */
    public final void resumeMain()
    {
        // Check whether main sound is enabled
        if (this.game.isSoundEnabled() 
        && !this.game.isCrashToneEnabled())
        {
            this.playMain();
        }
    }

    public final void pauseMain() { stopMain(); }
    
    /**
     * The volume is reset to 40 before every start.
     */
    public final void playMain()
    {
        // Check whether sound is enabled
        try
        {
            if (!this.game.isSoundEnabled()) return;
            try
            {
                if (this.mainVolume != null) this.mainVolume.setLevel(40);
                 mainPlayer.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void stopMain()
    {
        try
        {
            try
            {
                mainPlayer.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void playSub()
    {
        // Check whether sound is enabled
        try
        {
            if (!this.game.isSoundEnabled()) return;
            try
            {
                if (this.subVolume != null) this.subVolume.setLevel(40);
                 this.subPlayer.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void stopSub()
    {
        try
        {
            try
            {
                this.subPlayer.stop();
            }
            catch (MediaException e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Gated only by the vibration setting; any failure from the display is swallowed.
     */
    public final void vibrate(GameCanvas gc)
    {
        
        if (!this.game.isVibrationEnabled()) return;
        try {
            // Vibrate for 200ms
            try { Display.getDisplay(this.game).vibrate(200); } catch (Exception e) { }
        } catch (Throwable t) { }
    }

    public final void playTone()
    {
        // Check whether the crash tone is enabled
        if (!this.game.isCrashToneEnabled()) return;
        try
        {
            // Plays MIDI note 90 for 200 ms at volume 100, only when the crash tone is enabled.
            Manager.playTone(90, 200, 100);
        }
        catch (MediaException e) { }
    }

    /**
     * Stops the main player first; if that throws, the sub player is not stopped in this call.
     */
    public final void stopAll()
    {
        try
        {
            try
            {
                this.mainPlayer.stop();
                this.subPlayer.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
