/*
 * Runs the MIDlet's lifecycle and screen flow, moving from the splash screen to the menu and then
 * into a GameCanvas. It also stores settings, a saved game and a high-score table in RMS record
 * stores. Each store holds one record: it is rewritten by deleting the store, recreating it and
 * adding the serialized bytes, and it is read back field by field in the order it was written. The
 * static instance set in the constructor lets other classes reach the game, its settings and
 * setDisplay. High scores are two parallel arrays that are reloaded from storage before each use
 * and saved after each change.
 */
package beldalio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import menu.MenuCanvas;
import menu.SplashScreen;

public class BeldaLio
    extends MIDlet
{
    /**
     * Set by the constructor so that getInstance and the static setDisplay can reach the running
     * MIDlet; it is null until the MIDlet has been constructed.
     */
    private static BeldaLio instance;
    /**
     * Null until newGame or continueGame creates it, and null again after showGameOver; most
     * lifecycle methods check for null before using it.
     */
    private GameCanvas gameCanvas;

    /**
     * Created lazily by showMenu; startGame and continueGame call it without a null check, so they
     * rely on the menu having been shown first.
     */
    SoundPlayer soundManager;

    /**
     * The screen that startApp brings back after a pause; each of the show and start methods below
     * updates it.
     */
    private Displayable currentScreen;

    private boolean vibrationEnabled;
    private boolean soundEnabled = true;
    private boolean crashToneEnabled;

    /**
     * Keypad digits for the four controls. These defaults apply until loadSettings reads stored
     * values, and each setter tells an existing GameCanvas to reload its key codes.
     */
    int leftKeyDigit = 4;
    int rightKeyDigit = 6;
    int goKeyDigit = 2;
    int stopKeyDigit = 8;

    private SplashScreen splashScreen;
    private MenuCanvas menuCanvas;

    /**
     * Parallel arrays in which entry i of each belongs to the same player; both are null until
     * loaded from storage or first filled by addHighScore.
     */
    private long[] highScores;
    private String[] highScoreNames;

    /**
     * Result of the last finished game, stored by showGameOver for getScoreText and addHighScore.
     */
    private long score;

    /**
     * The traffic option: 0 light, 1 normal, 2 heavy.
     */
    public static byte trafficLevel;

    /**
     * Settings are loaded before anything is shown, so the stored sound and key choices are in the
     * fields from the start; at this point neither the sound player nor a game canvas exists, so
     * the setters only store values.
     */
    public BeldaLio()
    {
        instance = this;

        loadSettings();

        showSplashScreen();
    }

    public final static BeldaLio getInstance()
    {
        return instance;
    }

    /**
     * Called on first start and after every resume; it restores whichever screen was current and
     * resumes a game canvas only when its state is 4.
     */
    public final void startApp()
    throws MIDletStateChangeException
    {
        setDisplay(currentScreen);

        if (gameCanvas != null)
        {
            if (gameCanvas.state == 4)
            {
                gameCanvas.resumeGame();
            }
        }
    }

    /**
     * Only the game is paused; currentScreen is left as it is so startApp can show it again.
     */
    public final void pauseApp()
    {
        if (gameCanvas != null)
        {
            gameCanvas.pauseGame();
        }
    }

    /**
     * A game canvas found in state 3 after stopping has its saved game deleted, so a later
     * continueGame finds nothing to continue; then the menu and all sound are stopped.
     */
    public final void destroyApp(boolean conditional)
    throws MIDletStateChangeException
    {
        if (gameCanvas != null)
        {
            gameCanvas.stopGame();
            if (gameCanvas.state == 3)
            {
                try
                {
                    RecordStore.deleteRecordStore("gameState");

                }
                catch (Throwable e)
                {
                }
            }
        }

        if (menuCanvas != null)
        {
            menuCanvas.stop();
        }

       if (soundManager != null) soundManager.stopAll();
    }

    /**
     * The game is saved before destroyApp runs, so when the canvas is in state 3 the save written
     * here is removed again by destroyApp.
     */
    public final void exitGame()
    {
        try
        {
            saveGame();
            destroyApp(true);

            notifyDestroyed();
        }
        catch (MIDletStateChangeException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes one record: the stage index as a byte, the total time as a long and the stage score
     * as an int, which is the layout loadGame expects. Returns false when there is no canvas or on
     * any exception.
     */
    private final boolean saveGame()
    {
        if (gameCanvas == null) return false;

        RecordStore store = null;
        boolean success = true;

        try
        {
            // first erase old records
            try
            {
                // Deleting first guarantees a fresh, empty store, so only the single record
                // written below ever exists; a missing store is not treated as an error.
                RecordStore.deleteRecordStore("gameState");
            }
            catch (RecordStoreNotFoundException rsnfe)
            {
            }

            store = RecordStore.openRecordStore("gameState", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(baos);

            ds.writeByte(gameCanvas.stage.stageIndex);
            ds.writeLong(gameCanvas.stage.totalTime);

            System.out.println("saved = " + gameCanvas.stage.stageScore);
            ds.writeInt(gameCanvas.stage.stageScore);

            ds.flush();
            byte[] page = baos.toByteArray();

            try
            {
                // A newly created store has no record 1 yet, so setRecord throws and addRecord
                // creates the record, which receives ID 1 as the first record in the store.
                store.setRecord(1, page, 0, page.length);
            }
            catch (InvalidRecordIDException e)
            {
                store.addRecord(page, 0, page.length);
            }

            ds.close();
            baos.close();

            success = true;

        }
        catch (Exception e)
        {
            success = false;

        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }

        return success;
    }

    /**
     * Opening without the create flag throws when the store does not exist, so reaching the
     * assignment means a saved game is present.
     */
    public final boolean hasSavedGame()
    {
        RecordStore store = null;
        boolean ok = false;

        try
        {
            store = RecordStore.openRecordStore("gameState", false);

            ok = store != null;
        }
        catch (RecordStoreException rse)
        {
            ok = false;

        }
        finally
        {
            try
            {
                if (null != store)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }

        return ok;
    }

    /**
     * Reads the fields in the order saveGame wrote them, straight into the current canvas's stage.
     * It needs gameCanvas to be non-null; otherwise the resulting exception is caught and false is
     * returned.
     */
    public final boolean loadGame()
    {
        RecordStore store = null;
        boolean ok = true;

        try
        {
            store = RecordStore.openRecordStore("gameState", false);

            if (store == null)
            {
                ok = false;

            }
            else
            {
                ByteArrayInputStream bais
                    = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream ds = new DataInputStream(bais);

                gameCanvas.stage.stageIndex = ds.readByte();
                gameCanvas.stage.totalTime = ds.readLong();

                gameCanvas.stage.stageScore = ds.readInt();

                ds.close();
                bais.close();
            }
        }
        catch (Exception e)
        {
            ok = false;
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }

        return ok;
    }

    public final GameCanvas getGame()
    {
        return gameCanvas;
    }

    /*
     * Start a new game from scratch.
     */

    public final void newGame()
    {

        // An existing canvas is reused; restartRace resets it, and the stage index is forced back
        // to the first stage before the game starts.
        if (gameCanvas == null)
        {
            gameCanvas = new GameCanvas(getInstance());
        }

        if (menuCanvas != null)
        {
            menuCanvas.stop();
        }

        gameCanvas.restartRace();
        gameCanvas.stage.stageIndex = 0;

        gameCanvas.startGame();
        // Hands off to startGame, which shows the canvas and restarts the music; startGame calls
        // back into newGame only when no canvas exists or its state is 6.
        startGame();
    }

    /*
     * (re-)start the game.
     */

    public final void startGame()
    {
        if (gameCanvas == null || gameCanvas.state == 6)
        {
            newGame();
        }

        gameCanvas.resumeGame();
        // Recorded as current so that a pause and resume return to the game rather than to the
        // menu.
        currentScreen = gameCanvas;
        setDisplay(gameCanvas);

        // Stopping and then resuming restarts the main track for play; this needs soundManager,
        // which only showMenu creates.
        soundManager.stopMain();
        soundManager.resumeMain();
    }

    /**
     * Does nothing when no saved game exists. Otherwise the canvas is reset with restartRace
     * before loadGame runs, so the stored stage index, time and score overwrite the reset values
     * instead of being cleared by them.
     */
    public final void continueGame()
    {
        if (hasSavedGame())
        {
            if (gameCanvas == null)
            {
                gameCanvas = new GameCanvas(getInstance());
            }

            if (menuCanvas != null)
            {
                menuCanvas.stop();
            }

            gameCanvas.restartRace();

            loadGame();
            gameCanvas.startGame();

            currentScreen = gameCanvas;
            setDisplay(gameCanvas);

            soundManager.stopMain();
            soundManager.resumeMain();
        }
    }

    /*
     * Show the splash screen.
     */

    public final void showSplashScreen()
    {
        // Reuses an existing splash screen; a new one starts its own loading thread from its
        // constructor.
        if (splashScreen == null)
        {
            splashScreen = new SplashScreen();
        }

        currentScreen = splashScreen;
        setDisplay(splashScreen);
    }

    public final void showMenu(byte mode)
    {
        // Dropping the splash screen reference lets its images be collected once the menu has
        // appeared.
        splashScreen = null;

        if (soundManager == null)
        {
            soundManager = new SoundPlayer(this);
        }

        if (menuCanvas == null)
        {
            menuCanvas = new MenuCanvas();
        }

        currentScreen = menuCanvas;

        // The first argument tells the menu whether a game in state 4 is waiting and could be
        // resumed; mode is passed through, with 0 coming from the splash screen and 5 from
        // showGameOver.
        menuCanvas.start((gameCanvas != null && gameCanvas.state == 4), mode);
        setDisplay(currentScreen);

        soundManager.pauseMain();
        soundManager.playMain();
    }

    /**
     * Static so that screens can switch the display without holding the MIDlet; any exception from
     * the display is ignored, leaving the previous screen shown.
     */
    public final static void setDisplay(Displayable d)
    {
        try
        {
            Display.getDisplay(getInstance()).setCurrent(d);
        }
        catch (Exception e)
        {
        }
    }

    // saves the game settings to RS

    public final boolean saveSettings()
    {

        // The record holds three booleans (sound, crash tone, vibration) followed by the left,
        // right, go and stop key digits as ints, and loadSettings reads the same sequence.
        // Deleting and recreating the store and handling record 1 work as in saveGame.
        boolean success = true;
        RecordStore store = null;

        try
        {
            // first erase old records
            try
            {
                RecordStore.deleteRecordStore("Settings");
            }
            catch (RecordStoreNotFoundException rsnfe)
            {
            }

            store = RecordStore.openRecordStore("Settings", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(baos);

            ds.writeBoolean(this.soundEnabled);
            ds.writeBoolean(this.crashToneEnabled);

            ds.writeBoolean(this.isVibrationEnabled());

            ds.writeInt(leftKeyDigit);
            ds.writeInt(rightKeyDigit);
            ds.writeInt(goKeyDigit);
            ds.writeInt(stopKeyDigit);

            ds.flush();
            byte[] page = baos.toByteArray();

            try
            {
                store.setRecord(1, page, 0, page.length);
            }
            catch (InvalidRecordIDException e)
            {
                store.addRecord(page, 0, page.length);
            }

            ds.close();
            baos.close();

            success = true;

        }
        catch (IOException e)
        {
            success = false;

        }
        catch (RecordStoreException e)
        {
            success = false;
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException e)
            {
            }
            catch (RecordStoreException e)
            {
            }
        }

        return success;
    }


    // saves the high scores to RS

    public final boolean saveHighScores()
    {

        // With no scores in memory there is nothing to write, and the existing store is left
        // unchanged.
        if (this.highScores == null)
        {
            return false;
        }

        boolean success = true;
        RecordStore store = null;

        try
        {
            // first erase old records
            try
            {
                RecordStore.deleteRecordStore("high_scores");
            }
            catch (RecordStoreNotFoundException rsnfe)
            {
            }

            store = RecordStore.openRecordStore("high_scores", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(baos);

            // The count is written first so that loadHighScores can size its array before reading
            // the longs; with 3 scores the record is 4 + 3 × 8 = 28 bytes.
            ds.writeInt(this.highScores.length);

            for (int i = 0; i < this.highScores.length; i++)
            {
                ds.writeLong(this.highScores[i]);
            }

            ds.flush();
            byte[] page = baos.toByteArray();

            try
            {
                store.setRecord(1, page, 0, page.length);
            }
            catch (InvalidRecordIDException e)
            {
                store.addRecord(page, 0, page.length);
            }

            ds.close();
            baos.close();

            success = true;

        }
        catch (IOException e)
        {
            success = false;

        }
        catch (RecordStoreException e)
        {
            success = false;
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException e)
            {
            }
            catch (RecordStoreException e)
            {
            }
        }

        return success;
    }


    // saves the high score names to RS

    public final boolean saveHighScoreNames()
    {

        if (this.highScoreNames == null)
        {
            return false;
        }

        boolean success = true;
        RecordStore store = null;

        try
        {
            // first erase old records
            try
            {
                RecordStore.deleteRecordStore("high_scores_names");
            }
            catch (RecordStoreNotFoundException rsnfe)
            {
            }

            store = RecordStore.openRecordStore("high_scores_names", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(baos);

            ds.writeInt(this.highScoreNames.length);

            for (int i = 0; i < this.highScoreNames.length; i++)
            {
                // Null names are written as empty strings because writeUTF cannot take null; every
                // slot is written, so the number of strings always matches the stored count.
                if (this.highScoreNames[i] != null)
                {
                    ds.writeUTF(this.highScoreNames[i]);

                }
                else
                {
                    ds.writeUTF("");
                }
            }

            ds.flush();
            byte[] page = baos.toByteArray();

            try
            {
                store.setRecord(1, page, 0, page.length);
            }
            catch (InvalidRecordIDException e)
            {
                store.addRecord(page, 0, page.length);
            }

            ds.close();
            baos.close();

            success = true;

        }
        catch (IOException e)
        {
            success = false;

        }
        catch (RecordStoreException e)
        {
            success = false;
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException e)
            {
            }
            catch (RecordStoreException e)
            {
            }
        }

        return success;
    }


    // loads the game settings from RS

    public final boolean loadSettings()
    {
        RecordStore store = null;
        boolean ok = true;

        try
        {
            // When the store is missing the open throws, which leaves every field at its default
            // (sound on, keys 4, 6, 2 and 8) and returns false.
            store = RecordStore.openRecordStore("Settings", false);

            if (store == null)
            {
                ok = false;

            }
            else
            {
                ByteArrayInputStream bais
                    = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream ds = new DataInputStream(bais);

                // set the settings for the game
                setSoundEnabled(ds.readBoolean());
                // The read order must match saveSettings exactly, because the stream has no field
                // markers.
                setCrashToneEnabled(ds.readBoolean());

                setVibrationEnabled(ds.readBoolean());
                setLeftKeyDigit(ds.readInt());
                setRightKeyDigit(ds.readInt());
                setGoKeyDigit(ds.readInt());
                setStopKeyDigit(ds.readInt());

                ds.close();
                bais.close();
            }
        }
        catch (Exception e)
        {
            ok = false;
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }

        return ok;
    }

    public final boolean loadHighScores()
    {
        RecordStore store = null;
        boolean ok = true;

        try
        {
            // highScores is replaced by an array sized from the stored count. If a read fails
            // after that assignment, the partly filled new array stays in place and false is
            // returned.
            store = RecordStore.openRecordStore("high_scores", false);

            if (store == null)
            {
                ok = false;

            }
            else
            {
                ByteArrayInputStream bais
                    = new ByteArrayInputStream(store.getRecord(1));

                DataInputStream ds = new DataInputStream(bais);

                // read the scores
                highScores = new long[ds.readInt()];

                for (int i = 0; i < highScores.length; i++)
                {
                    this.highScores[i] = ds.readLong();
                }

                ds.close();
                bais.close();
            }
        }
        catch (Exception e)
        {
            ok = false;
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }

        return ok;
    }


    public final boolean loadHighScoreNames()
    {
        RecordStore store = null;
        boolean ok = true;

        try
        {
            // The name array is sized from its own stored count, but the loop runs for
            // highScores.length, so it relies on loadHighScores having run and on both stores
            // holding the same count; any exception returns false.
            store = RecordStore.openRecordStore("high_scores_names", false);

            if (store == null)
            {
                ok = false;

            }
            else
            {
                ByteArrayInputStream bais
                    = new ByteArrayInputStream(store.getRecord(1));

                DataInputStream ds = new DataInputStream(bais);

                // set the names for the game
                highScoreNames = new String[ds.readInt()];

                for (int i = 0; i < highScores.length; i++)
                {
                    this.highScoreNames[i] = ds.readUTF();
                }

                ds.close();
                bais.close();
            }
        }
        catch (Exception e)
        {
            ok = false;
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }

        return ok;
    }


    public final boolean isVibrationEnabled()
    {

        return vibrationEnabled;
    }

    public final void setVibrationEnabled(boolean vibrationEnabled)
    {

        this.vibrationEnabled = vibrationEnabled;
    }


    public final boolean isSoundEnabled()
    {

        return soundEnabled;
    }

    /**
     * When the player exists, the main music starts or stops at once. During loadSettings from the
     * constructor it does not exist yet, so only the flag is set.
     */
    public final void setSoundEnabled(boolean soundEnabled)
    {

        this.soundEnabled = soundEnabled;

        if (soundManager != null) {
            if (soundEnabled) {
                soundManager.playMain();

            } else {
                soundManager.stopMain();
            }
        }
    }

    public final boolean isCrashToneEnabled()
    {
        return crashToneEnabled;
    }

    public final void setCrashToneEnabled(boolean crashToneEnabled)
    {
        this.crashToneEnabled = crashToneEnabled;
    }

    /**
     * Changing any key digit makes an existing canvas rebuild its key codes, so the new binding
     * works without a restart.
     */
    public final void setLeftKeyDigit(int digit)
    {
        this.leftKeyDigit = digit;

        if (gameCanvas != null)
        {
            gameCanvas.loadKeyCodes();
        }
    }

    public final void setRightKeyDigit(int digit)
    {
        this.rightKeyDigit = digit;

        if (gameCanvas != null)
        {
            gameCanvas.loadKeyCodes();
        }
    }

    public final void setGoKeyDigit(int digit)
    {
        this.goKeyDigit = digit;

        if (gameCanvas != null)
        {
            gameCanvas.loadKeyCodes();
        }
    }

    public final void setStopKeyDigit(int digit)
    {
        this.stopKeyDigit = digit;

        if (gameCanvas != null)
        {
            gameCanvas.loadKeyCodes();
        }
    }

    /**
     * Returns the character code of a digit from 0 to 9, for example 7 gives '7' (55); any other
     * value gives '0'.
     */
    public final static int digitChar(int digit)
    {

        switch (digit)
        {
            case 0:
                return '0';

            case 1:
                return '1';

            case 2:
                return '2';

            case 3:
                return '3';

            case 4:
                return '4';

            case 5:
                return '5';

            case 6:
                return '6';

            case 7:
                return '7';

            case 8:
                return '8';

            case 9:
                return '9';
        }

        return '0';
    }

    /**
     * Dropping the canvas makes the next startGame or newGame build a fresh one and makes showMenu
     * report that no game can be resumed; mode 5 is passed to the menu.
     */
    public final void showGameOver(long score)
    {
        gameCanvas = null;
        this.score = score;

        showMenu((byte) 5);
    }

    public final String getScoreText()
    {

        return "" + score;
    }

    /**
     * Reloads both tables, merges the last score under the given name and saves both. Lower values
     * rank first: the table is kept in ascending order and holds at most 10 entries, so a score
     * larger than every entry of a full table is not kept. A name already in the table keeps a
     * single entry, which is replaced only when the new score is not higher than the old one.
     */
    public final void addHighScore(String name)
    {
        this.loadHighScores();
        this.loadHighScoreNames();

        // The first score ever recorded starts both tables with one entry.
        if (this.highScores == null || this.highScores.length == 0)
        {
            // simple case

            this.highScores = new long[]{score};
            this.highScoreNames = new String[]{name};

        }
        else
        {
            // check if user has aleady high score in list; replace
            // that if new score is not higher than old one

            boolean newName = true;
            int i = 0;

            // After the loop, i is the index of the name's entry when it is found; matching is
            // exact and case-sensitive.
            for (; i < highScoreNames.length; i++)
            {
                if (name.equals(highScoreNames[i]))
                {
                    newName = false;
                    break;
                }
            }

            if (!newName)
            {
                if (score <= highScores[i])
                {
                    // smb. made new high score

                    long[] t_score = new long[highScores.length];
                    // Every entry except the old one is copied into arrays of the old length,
                    // which leaves the last slot free for the new score.
                    String[] t_name = new String[highScores.length];
                    int pos = 0;

                    for (int idx = 0; idx < highScores.length; idx++)
                    {
                        if (idx != i)
                        {
                            t_score[pos] = highScores[idx];
                            t_name[pos++] = highScoreNames[idx];
                        }
                    }

                    // find out the position of a new score
                    for (i = 0; i < t_score.length; i++)
                    {
                        // Stops at the first entry the new score does not exceed, which keeps the
                        // order ascending; for example, {100, 300, free} with score 200 stops at i
                        // = 1.
                        if (score <= t_score[i])
                        {
                            break;
                        }
                    }

                    // place the score
                    if (i == t_score.length)
                    {
                        // When no entry is larger, the score goes into the last slot, the one
                        // freed by removing the old entry.
                        i--;
                    }

                    // Entries from i onward move one place right into the free last slot, and then
                    // the score and name are written at i.
                    for (int idx = t_score.length - 1; idx > i; idx--)
                    {
                        t_score[idx] = t_score[idx - 1];
                        t_name[idx] = t_name[idx - 1];
                    }

                    t_score[i] = score;
                    t_name[i] = name;

                    highScores = t_score;
                    highScoreNames = t_name;
                }
                else
                {
                    // smb. failed to make new high score; but already has one

                    return;
                }

                // smb. has no high score

            }
            else
            {
                // find out the position of a new score
                for (i = 0; i < highScores.length && score > highScores[i] && i < 10;
                     i++)
                {
                }

                // place the score
                long[] t_score
                    = new long[(highScores.length + 1) < 10 ? (highScores.length + 1) : 10];

                // Worked example: scores {100, 300} with score 200 give i = 1, so t_score becomes
                // {100, 200, 300}. With a full table of 10 and a score above all of them, i stops
                // at 10, the score is not written and the table stays as it was.
                for (int idx = 0; idx < i && idx < highScores.length && idx < 10;
                     idx++)
                {
                    t_score[idx] = highScores[idx];
                }

                if (i < 10)
                {
                    t_score[i] = score;
                }

                // Entries from i onward move one place down; in a full table the largest old entry
                // falls off because copying stops at index 9.
                for (int idx = i + 1; idx < t_score.length && idx < 10; idx++)
                {
                    t_score[idx] = highScores[idx - 1];
                }

                highScores = t_score;

                // assign name

                String[] t_name
                    = new String[highScores.length < 10 ? highScores.length : 10];

                // Names are placed at the same index i so they stay aligned with their scores;
                // t_name is sized from the new score array.
                for (int idx = 0; idx < i && idx < highScoreNames.length && idx < 10;
                     idx++)
                {
                    t_name[idx] = highScoreNames[idx];
                }

                if (i < 10)
                {
                    t_name[i] = name;
                }

                for (int idx = i + 1; idx < t_name.length && idx < 10; idx++)
                {
                    t_name[idx] = highScoreNames[idx - 1];
                }

                highScoreNames = t_name;
            }
        }

        // Both stores are rewritten after every accepted score; the early return above skips
        // saving when the table is unchanged.
        this.saveHighScores();
        this.saveHighScoreNames();
    }

    /**
     * Reloads the tables and formats each entry as rank, name and score, for example "1. abc :
     * 120"; returns an empty array when either table could not be loaded.
     */
    public final String[] getHighScoreLines()
    {
        this.loadHighScores();
        this.loadHighScoreNames();

        if (highScores == null || highScoreNames == null)
        {
            return new String[0];
        }

        String[] ret = new String[highScores.length];

        for (int i = 0; i < highScores.length; i++)
        {
            ret[i] = (i + 1) + ". " + highScoreNames[i] + " : "
                     + highScores[i];
        }

        return ret;
    }

    /**
     * Stores the chosen option and shortens the shared spawn interval by level × 500 from its
     * current value: level 2 takes off 1000, and level 0 leaves it unchanged.
     */
    public final static void setTrafficLevel(byte level)
    {

        trafficLevel = level;
        PlayField.spawnIntervalMs -= (level * 500);
    }
}
