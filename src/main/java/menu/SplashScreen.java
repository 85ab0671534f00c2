/*
 * Startup screen that shows a logo for three seconds, then a splash picture with a progress bar.
 * Meanwhile a background thread loads the game's texts, images, sprites, tiles, backgrounds and
 * fonts. The thread starts in the constructor and sets the flags that paint reads. When it
 * finishes it releases its images and opens the menu, even if a loading step failed.
 */
package menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import beldalio.BitmapFont;
import beldalio.GameData;
import beldalio.BeldaLio;

public final class SplashScreen
extends Canvas
implements Runnable {

    private Image  logoImage;
    private Image  splashImage;

    // loading bar
    private Font   font;
    private int    progressWidth = 0;
    /**
     * True only while the loading steps run; paint draws the bar and its label only then, and font
     * is non-null throughout that time.
     */
    private boolean    loading;

    // logo flag
    private boolean showLogo = true;

    /** Creates a new instance of SplashScreen */
    public SplashScreen() {
        loadImages();
        (new Thread(this)).start();
    }

    private final void loadImages() {

        // load the images

        logoImage = GameData.loadImage("/logo.png");
        splashImage = GameData.loadImage("/splash.png");

        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                            Font.SIZE_SMALL);
    }

    public final void paint(Graphics g) {

        int x, y;

        // show logo & bail out
        if (showLogo) {
            // The logo is drawn without clearing the screen first.
            if (logoImage != null) {
                x = (this.getWidth() - logoImage.getWidth()) / 2;
                y = (this.getHeight() - logoImage.getHeight()) / 2;
                g.drawImage(logoImage, x, y, Graphics.LEFT|Graphics.TOP);
            }

            return;

          // all done? show splash screen
        } else {
            g.setColor(0x000000);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());

            if (splashImage != null) {
                x = (this.getWidth() - splashImage.getWidth()) / 2;
                y = (this.getHeight() - splashImage.getHeight()) / 2;
                g.drawImage(splashImage, x, y, Graphics.LEFT|Graphics.TOP);
            }

            // progress bar
            if (loading) {
                g.setColor(0x11cfff);
                // The filled part grows with progressWidth, and the outline is drawn over it at
                // full width, 20 pixels narrower than the screen.
                g.fillRect(10, getHeight() - 9 - font.getHeight(),
                           progressWidth, 4 + font.getHeight());

                g.setColor(0xffffff);
                g.setFont(font);
                g.drawString(GameData.strings[29],
                             15, getHeight() - 7 - font.getHeight(),
                             Graphics.LEFT|Graphics.TOP);

                g.setColor(0x000000);
                g.drawRect(10, getHeight() - 9 - font.getHeight(),
                           this.getWidth() - 20, 4 + font.getHeight());
            }
        }
    }

    /**
     * Counts the 50 ms waits between the logo and the start of loading; 25 of them make about 1.25
     * seconds.
     */
    int progressTicks;

    public final void run() {

        // show logo on startup
        repaint();
        // Forces the logo to paint before the thread sleeps.
        serviceRepaints();
        try {
            Thread.sleep(3000);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
        showLogo = false;

        // wait 25 ticks of 50 ms before loading
        while(progressTicks < 25) {
            try {
                Thread.sleep(50);
                progressTicks++;
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }

        // initialize the game
        try {
            // Each step moves the bar first and then loads; setProgress sleeps 50 ms so the bar
            // can repaint between the blocking calls.
            loading = true;

            progressWidth = 0;
            setProgress(10);
            serviceRepaints();

            setProgress(10);
            GameData.loadTexts();

            setProgress(30);
            GameData.loadImages();

            setProgress(40);
            GameData.loadSprites();

            setProgress(50);
            GameData.loadTiles();

            setProgress(60);
            GameData.loadBackgrounds();

            setProgress(70);
            GameData.setScreenSize(this.getWidth(), this.getHeight() );

            setProgress(80);
            GameData.initGraphics();

            setProgress(90);
            BitmapFont.loadFonts();

            setProgress(100);
            loading = false;
            repaint();

            // keep the finished screen visible for a moment
            Thread.sleep(500);

        } catch(InterruptedException e) {
            e.printStackTrace();

        } catch(Throwable t) {
            // Any failure is only printed; the thread still frees its images and opens the menu.
            t.printStackTrace();
        }

        // get rid of unused elements
        logoImage = null;
        splashImage = null;
        font = null;

        // clear the memory
        System.gc();

        // start the menu screen
        BeldaLio.getInstance().showMenu((byte) 0);
    }

    private final void setProgress(int progress)
    throws InterruptedException {
        // Converts a percentage to a bar width in pixels: on a 176-pixel-wide screen, 30 gives
        // (176 − 20) × 30 / 100 = 46.
        progressWidth = (this.getWidth() - 20) * progress / 100;

        repaint();
        Thread.sleep(50);
    }

}
