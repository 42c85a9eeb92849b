/*
 * Entry MIDlet: on first start it builds the game canvas, shows it and runs it on its own thread;
 * pausing and destroying stop the canvas sounds.
 */
package Pack;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SantaGiftPick extends MIDlet {

    private SantaGameCanvas canvas;
    public boolean gamestart = false; //flag, To ensure the game starts only once and to avoid multiple thread creation	

    public void startApp() {

        if (gamestart == false) {
            canvas = new SantaGameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            Thread thread = new Thread(canvas);
            thread.start();
            gamestart = true;
        }

    }

    public void pauseApp() {
        // The game is flagged paused and its audio stopped only in phase 2.
        if (GameState.phase == 2) {
            try {
                // The inner catch lets isPaused still be set when stopping a player throws.
                try {
                    canvas.bgMusic.stop();
                    canvas.shootSound.stop();

                } catch (Exception e) {
                }
                canvas.isPaused = 1;
            } catch (Exception e1) {
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        try {
            canvas.bgMusic.stop();
            canvas.shootSound.stop();
        } catch (Exception e1) {
        }
    }
}
