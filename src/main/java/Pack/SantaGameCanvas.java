/*
 * Runs a full-screen MIDP game: a logo and a splash timed by a stopwatch, then a menu, an options
 * screen, two picture screens and timed rounds in which the player throws baskets at falling
 * gifts. run() loops and requests a repaint every 30 ms while not paused, and paint() both draws
 * and advances the game: it spawns gifts, ticks the clock, moves the crosshair and ends the round.
 * Pointer and key handlers only change shared fields such as GameState.phase, menuSel, the pressed
 * flags and the movement flags, which the next paint reads. drawDiscs turns basket-gift contacts
 * into catches, nextRound sets each level's target, time and ammo, and the best score is kept as
 * decimal text in a record store.
 */
package Pack;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One object holds all game state in instance fields; paint, the input handlers and run() all read
 * and write these same fields, and GameState.phase picks which screen and which input rules apply.
 */
public final class SantaGameCanvas extends Canvas implements Runnable {
    private MIDlet midlet;
    /**
     * Stays null if opening the store fails in the constructor; readBest and saveScore then
     * swallow the resulting exceptions, so the best score simply reads as the cached storedBest.
     */
    private RecordStore recordStore = null;
    private int width, height;
    private boolean specialHit = false;
    /**
     * Counts gift spawns made while speedUp is set; it climbs from 0 to 10, and the spawn after
     * that clears speedUp, so one speed-up covers eleven spawns at speed 4.
     */
    private int speedUpCount = 0;
    /**
     * Counts play frames; every thirtieth one spawns a gift, so a gift appears about every 30
     * repaint cycles.
     */
    private int frameCounter;
    /**
     * Catches in the current round; compared with targetScore at round end and read by nextRound
     * before it is zeroed there.
     */
    private int caught = 0;
    /**
     * Chest catches in the current round; each one is also counted in caught, so a chest is worth
     * 100 plus 400 at round end.
     */
    private int bonusCatches = 0;
    private int popUpCount;
    /**
     * Throws left; a throw decrements it only while it is 0 or more, so it stops at -1, which ends
     * the round. Starting from 20, the 21st throw takes it from 0 to -1.
     */
    private int ammo = 20;
    /**
     * Catches needed to clear the current level, set by nextRound from the level table.
     */
    private int targetScore;
    /**
     * Highest score seen this session, kept only in memory; storedBest is the value read back from
     * the record store.
     */
    private int bestScore;
    private int score;
    /**
     * Starts at 1, but resetState and newGame set it to 0 so that nextRound's increment makes the
     * first round level 1.
     */
    private int level = 1;
    /**
     * Seconds left in the round; dropped by 1 (or by 5 after a time gift) every 30 play frames, so
     * it can go below zero.
     */
    private int timeLeft;
    /**
     * Frame of the throwing hand: a throw sets it to 0 and each play frame advances it until it
     * rests on 2.
     */
    private int handFrame;
    /**
     * Highlighted entry: 1 to 3 on the main menu (play, options, exit) and on the options screen
     * (sound, tutorial, help); 0 means none is highlighted.
     */
    private int menuSel = 0;
    /**
     * Set to 1 while the back button is held down so paint shows its pressed image; cleared on
     * release.
     */
    private int backPressed = 0;
    private int pausePressed;
    /**
     * Frames since the last throw; a throw needs more than 10, so throws are at least 11 frames
     * apart, and it is reset to 0 by each throw and by nextRound.
     */
    private int throwCooldown = 0;
    /**
     * Last value parsed from the record store; kept as is when the store is empty or unreadable,
     * so readBest returns the previous value.
     */
    private int storedBest = 0;
    /**
     * Frame count within the current game second; one second passes each time it reaches 30.
     */
    private int secondTick;
    /**
     * While set, new gifts launch at speed 4 instead of 3; set by a speed-up catch and cleared by
     * the spawn counter.
     */
    private boolean speedUp = false;
    /**
     * 0 means sound on and 1 sound off; the options screen toggles it, and playMusic and updateSfx
     * check it.
     */
    private int soundOff;
    /**
     * Target point of the most recent throw, copied from the touch point or from the crosshair
     * centre.
     */
    private float throwX, throwY;
    /**
     * Set to 1 so the result screen's button is drawn in its selected image; cleared when the
     * pointer is released.
     */
    private int resultPressed;
    private Random random = new Random();
    /**
     * Shared pool of 20 discs; thrown baskets and falling gifts both live here, and a disc parked
     * below the screen is free for reuse.
     */
    private Disc[] discs;
    private Image background;
    private Image logo;
    private Image fontStrip;
    /**
     * Eleven glyph images cut from the font strip; index 0 to 9 are digits and index 10 is the
     * cell drawn for ':'.
     */
    private Image[] digits;
    private Image basket;
    private Image[] spentFrames;
    private Image[] timeGiftFrames;
    private Image[] giftFrames;
    private Image[] coinFrames;
    private Image[] chestFrames;
    private Image[] resultFrames;
    private Image[] handFrames;
    private Image splash;
    private Image[] playFrames;
    private Image[] optionsFrames;
    private Image[] exitFrames;
    private Image menuBg;
    private Image menuBox;
    private Image bestScoreImage, bestScoreImage2;
    private Image tutorialBg;
    private Image popup100;
    private Image popup500;
    private Image speedUpImage;
    private Image secondsImage;
    private Image[] soundFrames;
    private Image[] tutorialFrames;
    private Image[] helpFrames;
    private Image[] backFrames;
    private Image panel;
    private Image aboutBg;
    private Image nextUnselected, nextSelected;
    private Image retryUnselected, retrySelected;
    private Image menuUnselected, menuSelected;
    private Image resumeUnselected, resumeSelected;
    private Image pauseUnselected, pauseSelected;
    /**
     * When 1, touch throws and key movement or throws are ignored; a press on the pause or back
     * buttons sets it, and a release in play, an unpause by key, a return to the menu or nextRound
     * clears it.
     */
    private int inputLocked;
    public static Image[] basketFrames;
    private Image crosshair;
    /**
     * Crosshair centre in screen pixels; nextRound puts it in the screen centre and each play
     * frame moves it 10 px while a direction flag is set.
     */
    private int crossX, crossY;
    /**
     * At most one is true at a time: keyPressed sets one and clears the rest, and keyReleased or a
     * throw clears them all.
     */
    private boolean movingLeft, movingRight, movingUp, movingDown;
    /**
     * Started in the constructor; its elapsed seconds drive the logo and splash sequence in paint.
     */
    private Stopwatch stopwatch = new Stopwatch();
    /**
     * Copies the stopwatch's elapsed seconds until a paint reads 8; from then on it stays 8 and
     * the phase switch draws the screens.
     */
    private int splashState;
    /**
     * When 1, run() stops requesting repaints and stops both players, so code that changes the
     * screen while paused calls repaint() itself.
     */
    public int isPaused = 0;
    private int startIndex;
    public Player shootSound;
    public Player bgMusic;
    /**
     * Set by a chest catch; the plain-gift test in drawDiscs checks it on one side of its
     * condition only.
     */
    private boolean bonusPending = false;
    /**
     * When set, the next one-second tick takes 5 from timeLeft instead of 1 and then clears it.
     */
    private boolean fastDrain = false;

    public SantaGameCanvas(SantaGiftPick midlet) {
        this.midlet = midlet;
        // Full-screen mode is set before the size is read so width and height hold the full-screen
        // area that every layout formula uses.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        startIndex = 0;
        try {
            // The true argument creates the store if it does not yet exist; any failure leaves
            // recordStore null.
            recordStore = RecordStore.openRecordStore("Santa Gift Pick", true);
        } catch (Exception ex) {
        }
        // Timing starts here, so the logo shows for the first five seconds after construction
        // whatever the first paint's moment.
        stopwatch.start();
        // A single try covers every image and both players, so a failing resource stops loading at
        // that point and the constructor still goes on to resetState.
        try {
            logo = Image.createImage("/logo.jpg");
            background = Image.createImage("/gamexback.jpg");
            splash = Image.createImage("/splash.jpg");
            basket = Image.createImage("/tokri.png");
            menuBox = Image.createImage("/menubox.png");
            basketFrames = new Image[5];
            for (int i = 0; i <= 4; i++) {
                basketFrames[i] = Image.createImage("/tokri" + i + ".png");
            }

            giftFrames = new Image[7];
            giftFrames[0] = Image.createImage("/c0.png");
            giftFrames[1] = Image.createImage("/c1.png");
            giftFrames[2] = Image.createImage("/c2.png");
            giftFrames[3] = Image.createImage("/c3.png");
            giftFrames[4] = Image.createImage("/c4.png");
            giftFrames[5] = Image.createImage("/c5.png");
            giftFrames[6] = Image.createImage("/c6.png");
            spentFrames = new Image[4];
            spentFrames[0] = Image.createImage("/np0.png");
            spentFrames[1] = Image.createImage("/np1.png");
            spentFrames[2] = Image.createImage("/np2.png");
            spentFrames[3] = Image.createImage("/np3.png");
            timeGiftFrames = new Image[4];
            timeGiftFrames[0] = Image.createImage("/pg0.png");
            timeGiftFrames[1] = Image.createImage("/pg1.png");
            timeGiftFrames[2] = Image.createImage("/pg2.png");
            timeGiftFrames[3] = Image.createImage("/pg3.png");
            coinFrames = new Image[7];
            coinFrames[0] = Image.createImage("/bc0.png");
            coinFrames[1] = Image.createImage("/bc1.png");
            coinFrames[2] = Image.createImage("/bc2.png");
            coinFrames[3] = Image.createImage("/bc3.png");
            coinFrames[4] = Image.createImage("/bc4.png");
            coinFrames[5] = Image.createImage("/bc5.png");
            coinFrames[6] = Image.createImage("/bc6.png");
            chestFrames = new Image[7];
            chestFrames[0] = Image.createImage("/ch0.png");
            chestFrames[1] = Image.createImage("/ch1.png");
            chestFrames[2] = Image.createImage("/ch2.png");
            chestFrames[3] = Image.createImage("/ch3.png");
            chestFrames[4] = Image.createImage("/ch4.png");
            chestFrames[5] = Image.createImage("/ch5.png");
            chestFrames[6] = Image.createImage("/ch6.png");
            resultFrames = new Image[3];
            resultFrames[0] = Image.createImage("/a05.png");
            resultFrames[1] = Image.createImage("/a06.png");
            resultFrames[2] = Image.createImage("/a07.png");
            handFrames = new Image[3];
            handFrames[0] = Image.createImage("/h0.png");
            handFrames[1] = Image.createImage("/h1.png");
            handFrames[2] = Image.createImage("/h2.png");
            playFrames = new Image[2];
            playFrames[0] = Image.createImage("/playde.png");
            playFrames[1] = Image.createImage("/playse.png");
            optionsFrames = new Image[2];
            optionsFrames[0] = Image.createImage("/optionsde.png");
            optionsFrames[1] = Image.createImage("/optionsse.png");
            exitFrames = new Image[2];
            exitFrames[0] = Image.createImage("/exitde.png");
            exitFrames[1] = Image.createImage("/exitse.png");
            menuBg = Image.createImage("/menu.jpg");
            tutorialBg = Image.createImage("/tutorial.jpg");
            popup100 = Image.createImage("/pl100.png");
            popup500 = Image.createImage("/pl500.png");
            speedUpImage = Image.createImage("/speedup.png");
            secondsImage = Image.createImage("/sec5.png");
            bestScoreImage = Image.createImage("/bestscore.png");
            bestScoreImage2 = Image.createImage("/bestscore.png");
            soundFrames = new Image[4];
            soundFrames[0] = Image.createImage("/soundoff.png");
            soundFrames[1] = Image.createImage("/soundon.png");
            soundFrames[2] = Image.createImage("/soundonoffse.png");
            soundFrames[3] = Image.createImage("/soundononse.png");
            tutorialFrames = new Image[2];
            tutorialFrames[0] = Image.createImage("/tutorialde.png");
            tutorialFrames[1] = Image.createImage("/tutorialse.png");
            helpFrames = new Image[2];
            helpFrames[0] = Image.createImage("/helpde.png");
            helpFrames[1] = Image.createImage("/helpse.png");
            backFrames = new Image[2];
            backFrames[0] = Image.createImage("/backde.png");
            backFrames[1] = Image.createImage("/bakcse.png");
            crosshair = Image.createImage("/target.png");
            panel = Image.createImage("/panle.png");
            aboutBg = Image.createImage("/aboutus.jpg");
            nextUnselected = Image.createImage("/nextde.png");
            nextSelected = Image.createImage("/nextse.png");
            retryUnselected = Image.createImage("/retryde.png");
            retrySelected = Image.createImage("/retryse.png");
            fontStrip = Image.createImage("/fontstrip.png");
            menuUnselected = Image.createImage("/menude.png");
            menuSelected = Image.createImage("/menuse.png");
            resumeUnselected = Image.createImage("/resumde.png");
            resumeSelected = Image.createImage("/resumse.png");
            pauseUnselected = Image.createImage("/pausede.png");
            pauseSelected = Image.createImage("/pausese.png");
            // The strip holds eleven equal cells side by side; for a 110 px wide strip each cell
            // is 10 px and cell i starts at x = 10 * i, with any remainder pixels at the right
            // dropped by integer division.
            int digitWidth = fontStrip.getWidth() / 11;
            int digitHeight = fontStrip.getHeight();
            digits = new Image[11];
            for (int i = 0; i < 11; i++) {
                digits[i] = Image.createImage(fontStrip, i * digitWidth, 0, digitWidth, digitHeight, Sprite.TRANS_NONE);
            }
            // The main menu first appears with Play highlighted.
            menuSel = 1;
            // Both players are created here but not started; playMusic starts the music and
            // updateSfx builds a fresh shot player for each throw.
            bgMusic = Manager.createPlayer(getClass().getResourceAsStream("/bg.mid"), "audio/midi");
            shootSound = Manager.createPlayer(getClass().getResourceAsStream("/sshoot.wav"), "audio/x-wav");
        } catch (Exception e) {
        }
        // Builds the disc pool and sets phase 0, which matches no screen; the splash sequence then
        // moves the game to the menu.
        resetState();
    }

    /**
     * Rebuilds all 20 discs from the screen size and sets start values for the clock, ammo, level
     * and phase; nextRound overwrites the clock and ammo before play starts.
     */
    private void resetState() {
        discs = new Disc[20];
        for (int i = 0; i < discs.length; i++) {
            discs[i] = new Disc(width, height);
        }
        secondTick = 0;
        timeLeft = 40;
        ammo = 20;
        level = 0;
        GameState.phase = 0;
    }

    /**
     * Draws the screen for the current moment and, during play, also advances the game by one
     * frame: spawning, collisions, the clock, the crosshair and the end-of-round check all happen
     * inside this call.
     */
    protected final void paint(Graphics g) {
        if (splashState != 8) splashState = stopwatch.elapsedSeconds();
        // Seconds 0 to 4 show the logo centred on white.
        if (splashState >= 0 && splashState < 5) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        // Seconds 5 to 7 show the splash; at second 7 the phase is set to the menu so it is ready
        // when the value reaches 8.
        if (splashState >= 5 && splashState < 8) {
            g.drawImage(splash, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            if (splashState == 7) GameState.phase = 1;
        } else if (splashState == 8) {
            // Clearing to black first means a screen image smaller than the canvas does not leave
            // parts of the previous frame.
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            switch (GameState.phase) {
                case 1: { // main menu
                    // Stopping here on every menu frame silences music left running from a round
                    // that was left with the back button.
                    stopMusic();
                    g.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Button positions are fractions of the screen; on a 240 x 320 screen x is 88
                    // and the play, options and exit buttons sit at y 91, 128 and 168. The pointer
                    // handlers use the same formulas, so hit boxes match what is drawn.
                    g.drawImage(playFrames[0], (int) (width / 2.7f), (int) (height / 3.5f), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(optionsFrames[0], (int) (width / 2.7f), (int) (height / 2.5f), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(exitFrames[0], (int) (width / 2.7f), (int) (height / 1.9f), Graphics.TOP | Graphics.LEFT);
                    // The selected image is drawn over the normal one at the same spot, so only
                    // the highlighted button changes.
                    switch (menuSel) {
                        case 1:
                            g.drawImage(playFrames[1], (int) (width / 2.7f), (int) (height / 3.5f), Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            g.drawImage(optionsFrames[1], (int) (width / 2.7f), (int) (height / 2.5f), Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            g.drawImage(exitFrames[1], (int) (width / 2.7f), (int) (height / 1.9f), Graphics.TOP | Graphics.LEFT);
                            break;
                    }
                    break;
                }
                case 2: // playing
                case 3: // round failed
                case 6: { // round finished
                    // All three phases share the background; during play it is drawn again after
                    // spawning, and in phases 3 and 6 the result box is drawn on top.
                    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Only phase 2 advances the game; the result phases just draw a static box.
                    if (GameState.phase == 2) {
                        // Called each play frame; playMusic does nothing while the music is
                        // already started, so this restarts it only when it has stopped.
                        playMusic();
                        frameCounter++;
                        if (frameCounter % 30 == 0) {
                            // Java's % keeps the sign of the dividend, so the abs gives 0 up to
                            // width/2 - 1; on a 240 px wide screen x ranges from 160 to 279.
                            int x = (width * 2) / 3 + Math.abs((random.nextInt() % (width / 2)));
                            // Math.abs leaves Integer.MIN_VALUE negative, but its remainder by 8
                            // is 0, so even that value picks type 1.
                            int temp = Math.abs(random.nextInt());
                            // Remainders 0 to 3 each come up one time in eight, so about half of
                            // all spawns are special types and half are plain gifts.
                            int type = 0;
                            // 1: speed-up, 2: chest bonus, 3: loses a catch, 4: time drain, 0: plain gift
                            if (temp % 8 == 0) {
                                type = 1;
                            } else if (temp % 8 == 1) {
                                type = 2;
                            } else if (temp % 8 == 2) {
                                type = 3;
                            } else if (temp % 8 == 3) {
                                type = 4;
                            } else
                                type = 0;
                            // Takes the first disc that has fallen below the screen, or disc 0
                            // when none has.
                            int i = findFreeDisc();
                            // Gifts start 71 px above the top with a radius of a quarter of the
                            // gift image height. Gifts pass false to reset and launch where thrown
                            // baskets pass true; drawDiscs draws gift frames only for discs whose
                            // visible field is false and scores only pairs with exactly one
                            // visible disc.
                            discs[i].reset(x + 5, -71, giftFrames[0].getHeight() / 4, 0, 0, giftFrames[0], false, type);
                            // The counter is checked before this spawn's launch, so the spawn that
                            // clears speedUp still launches at speed 4.
                            if (speedUp) {
                                if (speedUpCount < 10) speedUpCount++;
                                else {
                                    speedUpCount = 0;
                                    speedUp = false;
                                }
                                // Chests and other types launch alike here; both branches pass
                                // speed 4.
                                if (type == 2) discs[i].launch(4, false, x, -60);
                                else discs[i].launch(4, false, x, -60);
                            } else {
                                discs[i].launch(3, false, x, -60);
                            }
                        }

                        // Paint everything
                        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                        // Discs are drawn after the background so they appear over it; drawDiscs
                        // also scores catches, so caught and score can change in this call before
                        // the end-of-round check below.
                        drawDiscs(g);

                        // Counts up every play frame; a throw can happen once it passes 10.
                        throwCooldown++;
                        if (handFrame < 2) handFrame++;
                        else handFrame = 2;
                        // The hand sits at the right edge with its bottom 5 px below height/2 +
                        // height/12, the same height at which thrown baskets start, so a basket
                        // appears to leave the hand; on a 320 px tall screen that line is y = 186.
                        g.drawImage(handFrames[handFrame], width - handFrames[handFrame].getWidth(), ((height / 2) + (height / 12)) - handFrames[0].getHeight() + (5), Graphics.TOP | Graphics.LEFT);

                        // Thirty play frames make one game second; at a 30 ms sleep plus drawing
                        // time, that is about one real second.
                        secondTick++;
                        if (secondTick == 30) {
                            // With timeLeft at 20 and fastDrain set, this tick leaves 15 and
                            // clears the flag.
                            if (fastDrain) {
                                timeLeft -= 5;
                                fastDrain = false;
                            } else timeLeft--;
                            secondTick = 0;
                        }

                        // timeLeft is tested with <= because a 5-second drain can jump past 0;
                        // ammo reaches -1 only through the throw that follows the last counted
                        // one.
                        if ((timeLeft <= 0) || (ammo == -1)) {
                            // Score is 100 per catch plus 400 per chest catch in this round.
                            if (caught != 0) {
                                score += (caught * 100) + (bonusCatches * 400);
                                resultPressed = 1;

                                // The store is replaced only when this round beats the stored
                                // value: the whole store is deleted and the score is written as
                                // decimal text.
                                if (score > readBest()) {
                                    deleteRecords();
                                    saveScore("" + score);
                                }
                                System.out.println("--------------------------IN this.score#-----------" + score);
                            }
                            // bestScore is updated even when nothing was caught; score is then
                            // unchanged from its value at round start.
                            if (score > bestScore) {
                                bestScore = score;
                                System.out.println("BestScore  =" + score + "  read res  =" + readBest());
                            }
                            // Phase 6 is set first and then replaced by phase 3 if the target was
                            // missed; since the phase leaves 2, this block runs once per round.
                            GameState.phase = 6;
                            if (caught < targetScore) {
                                GameState.phase = 3;
                            }
                        }

                        g.drawImage(panel, 0, 0, Graphics.TOP | Graphics.LEFT);
                        // Shows catches and target as, for example, "12:15", with ':' drawn from
                        // the eleventh font cell.
                        drawDigits(g, "" + caught + ":" + targetScore, panel.getWidth() / 6, 13);
                        drawDigits(g, "" + (ammo), panel.getWidth() / 2 + panel.getWidth() / 11, 13);
                        drawDigits(g, "" + (timeLeft), (panel.getWidth() * 3) / 4 + panel.getWidth() / 11 + 5, 13);
                        drawDigits(g, "" + level, panel.getWidth() / 5 + 19, (panel.getHeight() / 2 + 12));

                        // Each move is tested before the 10 px step, so the centre can end up to
                        // 10 px past the half-crosshair margin; with a 20 px wide crosshair and
                        // crossX 12, the check passes and crossX becomes 2.
                        if (movingLeft && crossX >= crosshair.getWidth() / 2) {
                            crossX -= 10;
                        }
                        if (movingRight && crossX <= getWidth() - crosshair.getWidth() / 2) {
                            crossX += 10;
                        }
                        if (movingUp && crossY >= crosshair.getHeight() / 2) {
                            crossY -= 10;
                        }
                        if (movingDown && crossY <= getHeight() - crosshair.getHeight() / 2) {
                            crossY += 10;
                        }
                        // The image is offset by half its size so crossX and crossY mark its
                        // centre, the point a key throw aims at.
                        g.drawImage(crosshair, (crossX - crosshair.getWidth() / 2), (crossY - crosshair.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
                        // The bottom-left button shows pause during play and resume while paused,
                        // in its selected image while the pointer is held on it.
                        if (pausePressed == 1) {
                            if (isPaused == 0) g.drawImage(pauseSelected, 0, getHeight() - pauseUnselected.getHeight(), Graphics.TOP | Graphics.LEFT);
                            else g.drawImage(resumeSelected, 0, getHeight() - pauseUnselected.getHeight(), Graphics.TOP | Graphics.LEFT);
                        } else {
                            if (isPaused == 0) g.drawImage(pauseUnselected, 0, getHeight() - pauseUnselected.getHeight(), Graphics.TOP | Graphics.LEFT);
                            else g.drawImage(resumeUnselected, 0, getHeight() - pauseUnselected.getHeight(), Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        // The result box is centred on screen, and the result title is placed a
                        // quarter of its own height below the box top.
                        g.drawImage(menuBox, (width - menuBox.getWidth()) / 2, (height / 2) - menuBox.getHeight() / 2, 0);
                        int y = (height / 2) - menuBox.getHeight() / 2;
                        y += resultFrames[2].getHeight() / 4;
                        // Clearing level 10 shows a button back to the menu, missing the target
                        // shows retry, and any other cleared level shows next; all three sit at
                        // the same spot, height/2 + 50, that the pointer handlers test.
                        if (caught >= targetScore && level == 10) {
                            stopMusic();
                            g.drawImage(resultFrames[2], (width / 2) - resultFrames[2].getWidth() / 2, y, 0);
                            if (resultPressed == 1) g.drawImage(menuSelected, (width / 2), (height / 2) + 50, Graphics.HCENTER | Graphics.VCENTER);
                            else g.drawImage(menuUnselected, (width / 2), (height / 2) + 50, Graphics.VCENTER | Graphics.HCENTER);
                        } else if (caught < targetScore) {
                            stopMusic();
                            g.drawImage(resultFrames[1], (width / 2) - resultFrames[1].getWidth() / 2, y, 0);
                            if (resultPressed == 1) g.drawImage(retrySelected, (width / 2), (height / 2) + 50, Graphics.HCENTER | Graphics.VCENTER);
                            else g.drawImage(retryUnselected, (width / 2), (height / 2) + 50, Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            stopMusic();
                            g.drawImage(resultFrames[0], (width / 2) - resultFrames[0].getWidth() / 2, y, 0);
                            if (resultPressed == 1) g.drawImage(nextSelected, (width / 2), (height / 2) + 50, Graphics.HCENTER | Graphics.VCENTER);
                            else g.drawImage(nextUnselected, (width / 2), (height / 2) + 50, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        // The score is centred by assuming each character is a tenth of the strip
                        // wide; with a 110 px strip, "2000" spans 44 px and on a 240 px screen
                        // starts at x = 98.
                        String scoreText = "" + score;

                        drawDigits(g, scoreText, (width - ((fontStrip.getWidth() / 10) * scoreText.length())) / 2, y + resultFrames[2].getHeight() / 2 + 70);
                    }
                    // The back button at the bottom right is drawn for play and both result
                    // phases.
                    if (backPressed == 1) g.drawImage(backFrames[1], width - backFrames[0].getWidth(), height - backFrames[0].getHeight(), Graphics.TOP | Graphics.LEFT);
                    else g.drawImage(backFrames[0], width - backFrames[0].getWidth(), height - backFrames[0].getHeight(), Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 4: { // options
                    System.out.println("----------Tokari--5-------------");
                    // cx is the left edge of the centred menu box; the sound button and the
                    // best-score label sit at offsets from it.
                    int cx = (width - menuBox.getWidth()) / 2;
                    g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(menuBox, (width - menuBox.getWidth()) / 2, height / 6, 0);
                    cx += 5;
                    g.drawImage(bestScoreImage, cx + 22, (height / 2) / 2 - 5, 0);

                    // Two numbers are drawn side by side: the session best from memory and, to its
                    // left, the value read back from the record store.
                    drawDigits(g, "" + bestScore, cx + fontStrip.getHeight() + 165, (int) (height / 3.2f) - 5);
                    // readBest reads every record in the store on each repaint of this screen.
                    drawDigits(g, "" + readBest(), cx + fontStrip.getHeight() + 15, (int) (height / 3.2f) - 5);
                    // The sound button's image shows both the current setting (soundOff) and
                    // whether it is highlighted (menuSel 1), picking one of four images.
                    if (menuSel == 1) {
                        if (soundOff == 0) g.drawImage(soundFrames[3], cx + 70, (int) (height / 2.5f), 0);
                        if (soundOff == 1) g.drawImage(soundFrames[2], cx + 70, (int) (height / 2.5f), 0);
                    } else {
                        if (soundOff == 1) g.drawImage(soundFrames[0], cx + 70, (int) (height / 2.5f), 0);
                        else if (soundOff == 0) g.drawImage(soundFrames[1], cx + 70, (int) (height / 2.5f), 0);
                    }
                    // The tutorial button leads to phase 5 and the help button to phase 7.
                    if (menuSel == 2) g.drawImage(tutorialFrames[1], width / 5, height / 2 + 30, 0);
                    else g.drawImage(tutorialFrames[0], width / 5, height / 2 + 30, 0);
                    if (menuSel == 3) g.drawImage(helpFrames[1], (width / 2) + 10, height / 2 + 30, 0);
                    else g.drawImage(helpFrames[0], (width / 2) + 10, height / 2 + 30, 0);
                    if (backPressed == 1) g.drawImage(backFrames[1], width - backFrames[0].getWidth(), height - backFrames[0].getHeight(), Graphics.TOP | Graphics.LEFT);
                    else g.drawImage(backFrames[0], width - backFrames[0].getWidth(), height - backFrames[0].getHeight(), Graphics.TOP | Graphics.LEFT);

                    break;
                }
                // Phase 5 shows the about image centred over the menu background; it is reached
                // from the tutorial button.
                case 5: { // about us
                    g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(aboutBg, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

                    if (backPressed == 1) g.drawImage(backFrames[1], width - backFrames[0].getWidth(), height - backFrames[0].getHeight(), Graphics.TOP | Graphics.LEFT);
                    else g.drawImage(backFrames[0], width - backFrames[0].getWidth(), height - backFrames[0].getHeight(), Graphics.TOP | Graphics.LEFT);
                    break;
                }
                // Phase 7 shows the tutorial image centred over the menu background; it is reached
                // from the help button.
                case 7: { // help
                    g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(tutorialBg, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

                    if (backPressed == 1) g.drawImage(backFrames[1], width - backFrames[0].getWidth(), height - backFrames[0].getHeight(), Graphics.TOP | Graphics.LEFT);
                    else g.drawImage(backFrames[0], width - backFrames[0].getWidth(), height - backFrames[0].getHeight(), Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }
        }
    }

    /**
     * A press mostly just highlights the touched button; the action follows on release. The one
     * exception is a throw, which fires on the press itself.
     */
    public final void pointerPressed(int vx, int vy) {
        switch (GameState.phase) {

            case 1: {
                // Cleared first so a press outside every button removes the keyboard highlight.
                menuSel = 0;
                // nearCenter accepts points up to 5 px outside each edge of the button.
                if (nearCenter((int) (width / 2.7f), (int) (height / 3.5f), playFrames[0].getWidth(), playFrames[0].getHeight(), vx, vy, 5)) { // play
                    menuSel = 1;
                }
                // The options box is sized from the play image, placed at the same position used
                // to draw the options button.
                if (nearCenter((int) (width / 2.7f), (int) (height / 2.5f), playFrames[0].getWidth(), playFrames[0].getHeight(), vx, vy, 5)) { // options
                    menuSel = 2;
                }
                if (nearCenter((int) (width / 2.7f), (int) (height / 1.9f), exitFrames[0].getWidth(), exitFrames[0].getHeight(), vx, vy, 5)) {
                    menuSel = 3;
                }

                break;
            }
            case 2:
            case 3:
            case 6: {
                System.out.println("-----------------Handle_Game-------------------");
                menuSel = 0;
                // While paused only the resume button reacts, and inputLocked stays 1 so no throw
                // can fire.
                if (isPaused == 1) {
                    inputLocked = 1;
                    if (inRect(vx, vy, 0, getHeight() - resumeSelected.getHeight(), resumeSelected.getWidth(), resumeSelected.getHeight())) {
                        inputLocked = 1;
                        pausePressed = 1;
                        // isPaused is 1 here, and run() does not repaint while paused, so this
                        // call is what shows the pressed image.
                        if (isPaused == 1) {
                            repaint();
                        }
                    }
                } else {
                    // The pause button takes priority over the back button and over throwing.
                    if (inRect(vx, vy, 0, getHeight() - resumeSelected.getHeight(), resumeSelected.getWidth(), resumeSelected.getHeight())) {
                        inputLocked = 1;
                        pausePressed = 1;
                        if (isPaused == 1) {
                            repaint();
                        }
                    } else {
                        // The back button's box is widened by 10 px and then by nearCenter's 5 px
                        // margin.
                        if (nearCenter(width - backFrames[0].getWidth(), height - backFrames[0].getHeight(),
                                backFrames[0].getWidth() + 10, backFrames[0].getHeight(),
                                vx, vy, 5)) {
                            // Locking input here keeps this press from also counting as a throw;
                            // release clears the lock.
                            inputLocked = 1;
                            backPressed = 1;
                        } else {
                            if (GameState.phase == 2) {
                                if (isPaused == 0) {

                                    // inputLocked is cleared on release in phase 2, so a press
                                    // that hit a button cannot turn into a throw until the finger
                                    // lifts.
                                    if (inputLocked == 0) {
                                        // Touch throws cancel any key-driven movement so the
                                        // crosshair stays at the touched point.
                                        movingLeft = false;
                                        movingRight = false;
                                        movingUp = false;
                                        movingDown = false;
                                        if (throwCooldown > 10) {
                                            throwCooldown = 0;
                                            handFrame = 0;

                                            // A sound failure is ignored so the throw still goes
                                            // ahead.
                                            try {
                                                updateSfx();
                                            } catch (Exception e) {
                                            }

                                            int i = findFreeDisc();
                                            // The basket starts 20 px beyond the right edge at
                                            // height/2 + height/12, next to the hand, with a
                                            // radius of a quarter of its image height.
                                            discs[i].reset(width + 20, ((height / 2) + (height / 12)), basket.getHeight() / 4, 0, 0, basket, false, 0);
                                            System.out.println("----------Tokari--1-------------");
                                            // The crosshair jumps to the touch point, so the next
                                            // key movement starts from there.
                                            crossX = vx;
                                            throwX = vx;
                                            crossY = vy;
                                            throwY = vy;
                                            // The throw flies to the touch point itself, as the
                                            // key throw flies to the crosshair's centre.
                                            discs[i].launch(15, true, throwX, throwY);
                                            // From 0 this gives -1, and the next play frame ends
                                            // the round.
                                            if (ammo >= 0) ammo--;
                                        }
                                    }
                                }
                            } else {
                                // The result button's box is centred at (width/2, height/2 + 50),
                                // the same point paint draws it at, using the next image's size
                                // for all three buttons.
                                if (inRect(vx, vy, width / 2 - (nextUnselected.getWidth() / 2), height / 2 + 50 - (nextUnselected.getHeight() / 2),
                                        nextUnselected.getWidth(), nextUnselected.getHeight())) { // next
                                    resultPressed = 1;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 4: {
                menuSel = 0;
                System.out.println("----------Tokari--2-------------");
                int cx = (width - menuBox.getWidth()) / 2;
                cx += 5;
                if (nearCenter(cx + 25, (int) (height / 2.5f),
                        soundFrames[0].getWidth(), soundFrames[0].getHeight(),
                        vx, vy, 5)) {
                    menuSel = 1;
                }

                if (nearCenter(width / 5, height / 2 + 30,
                        tutorialFrames[0].getWidth(), tutorialFrames[0].getHeight(),
                        vx, vy, 5)) {
                    menuSel = 2;
                }
                if (nearCenter((width / 2) + 10, height / 2 + 30,
                        helpFrames[0].getWidth(), helpFrames[0].getHeight(),
                        vx, vy, 5)) {
                    menuSel = 3;
                }
                if (nearCenter(width - backFrames[0].getWidth(), height - backFrames[0].getHeight(),
                        backFrames[0].getWidth() + 10, backFrames[0].getHeight(),
                        vx, vy, 5)) {
                    backPressed = 1;
                }
                break;
            }
            case 5:
                this.backPressed = 0;
                if (nearCenter(width - backFrames[0].getWidth(), height - backFrames[0].getHeight(),
                        backFrames[0].getWidth() + 10, backFrames[0].getHeight(),
                        vx, vy, 5)) {
                    backPressed = 1;
                }
                break;
            case 7:
                this.backPressed = 0;
                if (nearCenter(width - backFrames[0].getWidth(), height - backFrames[0].getHeight(),
                        backFrames[0].getWidth() + 10, backFrames[0].getHeight(),
                        vx, vy, 5)) {
                    backPressed = 1;
                }
                break;
        }

    }

    /**
     * Carries out the action of the button under the release point; each phase re-tests the same
     * boxes the press used.
     */
    public final void pointerReleased(int vx, int vy) {
        switch (GameState.phase) {
            case 1: {
                menuSel = 0;
                if (nearCenter((int) (width / 2.7f), (int) (height / 3.5f), playFrames[0].getWidth(), playFrames[0].getHeight(), vx, vy, 5)) { // play
                    menuSel = 0;
                    // newGame already sets phase 2 through nextRound; the assignment after it just
                    // repeats that.
                    newGame();
                    GameState.phase = 2;
                }
                if (nearCenter((int) (width / 2.7f), (int) (height / 2.5f), playFrames[0].getWidth(), playFrames[0].getHeight(), vx, vy, 5)) { // options
                    GameState.phase = 4;
                    menuSel = 0;
                }
                if (nearCenter((int) (width / 2.7f), (int) (height / 1.9f), exitFrames[0].getWidth(), exitFrames[0].getHeight(), vx, vy, 5)) {
                    menuSel = 0;
                    // The MIDlet ends at once; no save or cleanup runs here.
                    midlet.notifyDestroyed();
                }
                break;
            }
            case 2:
            case 3:
            case 6:
                System.out.println("-----------------Handle_Game2-------------------");
                // Every release clears the pressed images, whether or not it lands on a button.
                this.pausePressed = 0;
                this.backPressed = 0;
                this.resultPressed = 0;
                // A release on the pause button toggles pause; it is checked before the back
                // button, so that release keeps input locked.
                if ((inRect(vx, vy, 0, getHeight() - resumeSelected.getHeight(), resumeSelected.getWidth(), resumeSelected.getHeight()))) {
                    inputLocked = 1;
                    pausePressed = 0;
                    if (isPaused == 0) {
                        isPaused = 1;
                        // run() stops repainting once paused, so this repaint is what draws the
                        // resume button.
                        repaint();
                    } else {
                        isPaused = 0;
                    }
                }
                // Back leaves the round for the menu; unpausing first lets run() repaint again and
                // clearing inputLocked lets the next round take input.
                if (nearCenter(width - backFrames[0].getWidth(), height - backFrames[0].getHeight(),
                        backFrames[0].getWidth() + 10, backFrames[0].getHeight(),
                        vx, vy, 5)) {
                    if (isPaused != 0) {
                        isPaused = 0;
                        repaint();
                    }
                    menuSel = 1;
                    inputLocked = 0;
                    this.backPressed = 0;
                    GameState.phase = 1;
                } else if (GameState.phase == 2) {
                    inputLocked = 0;
                } else {
                    if (inRect(vx, vy, width / 2 - (nextUnselected.getWidth() / 2), height / 2 + 50 - (nextUnselected.getHeight() / 2),
                            nextUnselected.getWidth(), nextUnselected.getHeight())) { // next
                        // After clearing level 10 the button returns to the menu; break leaves the
                        // switch, so nextRound is skipped.
                        if (caught >= targetScore && level == 10) {
                            backPressed = 0;
                            GameState.phase = 1;
                            break;
                        }
                        resultPressed = 0;
                        // nextRound reads caught before zeroing it, so this either advances the
                        // level or repeats a failed one.
                        nextRound();
                    }
                }

                break;

            case 4: {
                menuSel = 0;
                System.out.println("----------Tokari--3-------------");
                int cx = (width - menuBox.getWidth()) / 2;
                menuSel = 0;
                this.backPressed = 0;
                cx += 5;

                if (nearCenter(cx + 25, (int) (height / 2.5f),
                        soundFrames[0].getWidth(), soundFrames[0].getHeight(),
                        vx, vy, 5)) {
                    menuSel = 0;
                    if (soundOff == 0) soundOff = 1;
                    else soundOff = 0;
                    GameState.enabled = !GameState.enabled;
                }

                if (nearCenter(width / 5, height / 2 + 30,
                        tutorialFrames[0].getWidth(), tutorialFrames[0].getHeight(),
                        vx, vy, 5)) {
                    menuSel = 0;
                    GameState.phase = 5;
                }
                if (nearCenter((width / 2) + 10, height / 2 + 30,
                        helpFrames[0].getWidth(), helpFrames[0].getHeight(),
                        vx, vy, 5)) {
                    menuSel = 0;
                    GameState.phase = 7;
                }
                if (nearCenter(width - backFrames[0].getWidth(), height - backFrames[0].getHeight(),
                        backFrames[0].getWidth() + 10, backFrames[0].getHeight(),
                        vx, vy, 5)) {
                    backPressed = 0;
                    GameState.phase = 1;
                }

                break;
            }
            case 5:
                backPressed = 0;
                if (nearCenter(width - backFrames[0].getWidth(), height - backFrames[0].getHeight(),
                        backFrames[0].getWidth() + 10, backFrames[0].getHeight(),
                        vx, vy, 5)) {
                    backPressed = 0;
                    GameState.phase = 4;
                }
                break;
            case 7:
                backPressed = 0;
                if (nearCenter(width - backFrames[0].getWidth(), height - backFrames[0].getHeight(),
                        backFrames[0].getWidth() + 10, backFrames[0].getHeight(),
                        vx, vy, 5)) {
                    backPressed = 0;
                    GameState.phase = 4;
                }
                break;
        }
    }

    protected final void keyPressed(int key) {
        // Game actions let any device's arrow and select keys drive the menus and crosshair, while
        // the raw codes -6 and -7 are tested separately.
        int gameAction = getGameAction(key);
        switch (GameState.phase) {
            case 1: {
                switch (gameAction) {
                    case UP:
                        // UP from the first entry wraps to the third, and DOWN from the third
                        // wraps to the first.
                        if (menuSel != 1) menuSel--;
                        else menuSel = 3;
                        break;
                    case DOWN:
                        if (menuSel == 3) menuSel = 1;
                        else menuSel++;
                        break;
                    case FIRE:

                        // The three tests run in order on the same menuSel: the options branch
                        // sets menuSel to 1 after the play test has already run, so it does not
                        // also start a game.
                        if (menuSel == 1) {
                            menuSel = 0;
                            newGame();
                            GameState.phase = 2;
                        }
                        if (menuSel == 2) {
                            menuSel = 1;
                            GameState.phase = 4;
                        }
                        if (menuSel == 3) {
                            midlet.notifyDestroyed();
                        }
                        break;
                    default:
                        break;
                }

                if (key == -7) { // soft key: exit
                    midlet.notifyDestroyed();
                }
                break;
            }
            case 2: {
                // While input is locked, arrows and fire are ignored, but the soft keys below
                // still work.
                if (inputLocked == 0) {
                    switch (gameAction) {
                        // Each direction key replaces any earlier one, so the crosshair moves
                        // along one axis at a time.
                        case UP:
                            movingLeft = false;
                            movingRight = false;
                            movingUp = true;
                            movingDown = false;
                            break;
                        case LEFT:
                            movingLeft = true;
                            movingRight = false;
                            movingUp = false;
                            movingDown = false;
                            break;
                        case RIGHT:
                            movingLeft = false;
                            movingRight = true;
                            movingUp = false;
                            movingDown = false;
                            break;
                        case DOWN:
                            movingLeft = false;
                            movingRight = false;
                            movingUp = false;
                            movingDown = true;
                            break;
                        case FIRE:
                            // Same throw as a touch throw, aimed at the crosshair's centre instead
                            // of a touch point.
                            if (throwCooldown > 10) {
                                throwCooldown = 0;
                                handFrame = 0;
                                movingLeft = false;
                                movingRight = false;
                                movingUp = false;
                                movingDown = false;

                                try {
                                    updateSfx();
                                } catch (MediaException e) {
                                    e.printStackTrace();
                                }
                                // The basket starts just off the right edge beside the hand, as in
                                // the touch path.
                                int i = findFreeDisc();
                                discs[i].reset(width + 20, ((height / 2) + (height / 12)), basket.getHeight() / 4, 0, 0, basket, false, 0);
                                System.out.println("----------Tokari--4-------------" + i);
                                throwX = crossX;
                                throwY = crossY;
                                discs[i].launch(15, true, throwX, throwY);
                                if (ammo >= 0) ammo--;
                            }
                            break;
                    }
                }
                // Leaving for the menu resets the game first; newGame sets phase 2 through
                // nextRound, and the line after it replaces that with the menu.
                if (key == -7) { // soft key: back to menu
                    if (isPaused != 0) {
                        isPaused = 0;
                        repaint();
                    }
                    menuSel = 1;
                    newGame();
                    GameState.phase = 1;
                }
                // Pausing also locks input so the arrows and fire do nothing until resume.
                if (key == -6) { // soft key: pause / resume
                    if (isPaused == 0) {
                        isPaused = 1;
                        inputLocked = 1;
                        // The paused frame must be requested here because run() stops repainting
                        // once isPaused is 1.
                        repaint();
                    } else {
                        isPaused = 0;
                        inputLocked = 0;
                    }

                }

                break;
            }
            case 3:
                switch (gameAction) {

                    // Fire retries the failed round; caught is still below target, so nextRound
                    // repeats the level.
                    case FIRE:
                        resultPressed = 0;
                        score = 0;
                        nextRound();

                        break;
                    default:
                        break;
                }

                if (key == -7) { // soft key: back to menu
                    menuSel = 1;
                    this.backPressed = 0;
                    GameState.phase = 1;
                }
                break;
            // The options screen is a small grid: sound on top (1), tutorial (2) and help (3)
            // below. UP goes to sound, DOWN from sound goes to tutorial, and LEFT or RIGHT switch
            // between tutorial and help, wrapping.
            case 4: {
                switch (gameAction) {
                    case UP:
                        if ((menuSel == 2) || (menuSel == 3)) menuSel = 1;
                        break;
                    case LEFT:
                        if (menuSel != 1) {
                            // From help (3) LEFT goes to tutorial (2); from tutorial LEFT wraps to
                            // help.
                            if (menuSel != 2) menuSel--;
                            else menuSel = 3;
                        }
                        break;
                    case RIGHT:
                        if (menuSel != 1) {
                            if (menuSel != 3) menuSel++;
                            else menuSel = 2;
                        }
                        break;
                    case DOWN:
                        if (menuSel == 1) menuSel = 2;
                        break;
                    case FIRE:
                        switch (menuSel) {
                            case 1:
                                // The key path flips soundOff only, while the touch path also
                                // flips GameState.enabled.
                                if (soundOff == 0) soundOff = 1;
                                else soundOff = 0;
                                break;
                            case 2:
                                GameState.phase = 5;
                                break;
                            case 3:
                                GameState.phase = 7;
                                break;
                            default:
                                break;

                        }
                        break;
                }
                if (key == -7) { // soft key: back to menu
                    this.backPressed = 0;
                    menuSel = 1;
                    GameState.phase = 1;

                }
                break;

            }

            case 5:
                switch (gameAction) {

                    // Fire on the about screen returns to options with sound highlighted.
                    case FIRE:
                        GameState.phase = 4;
                        menuSel = 1;
                        break;
                    default:
                        break;
                }

                if (key == -7) { // soft key: back to options
                    this.backPressed = 0;
                    menuSel = 1;
                    GameState.phase = 4;

                }
                break;
            case 6:
                switch (gameAction) {
                    case FIRE:
                        // After the last level, fire returns to the menu; otherwise it starts the
                        // next level through nextRound.
                        if (caught >= targetScore && level == 10) {
                            menuSel = 1;
                            this.backPressed = 0;
                            GameState.phase = 1;
                            break;
                        }
                        resultPressed = 0;
                        nextRound();
                        break;
                    default:
                        break;
                }
                if (key == -7) { // soft key: back to menu
                    menuSel = 1;
                    this.backPressed = 0;
                    GameState.phase = 1;
                }
                break;
            case 7:
                switch (gameAction) {

                    case FIRE:
                        GameState.phase = 4;
                        menuSel = 1;
                        break;
                    default:
                        break;
                }

                if (key == -7) { // soft key: back to options
                    this.backPressed = 0;
                    menuSel = 1;
                    GameState.phase = 4;

                }
                break;
        }

    }


    /**
     * Releasing any direction key stops all crosshair movement; only phase 2 uses this.
     */
    public final void keyReleased(int key) {
        int gameAction = getGameAction(key);
        switch (GameState.phase) {
            case 2:
                switch (gameAction) {
                    case UP:
                        movingLeft = false;
                        movingRight = false;
                        movingUp = false;
                        movingDown = false;
                        break;
                    case LEFT:
                        movingLeft = false;
                        movingRight = false;
                        movingUp = false;
                        movingDown = false;
                        break;
                    case RIGHT:
                        movingLeft = false;
                        movingRight = false;
                        movingUp = false;
                        movingDown = false;
                        break;
                    case DOWN:
                        movingLeft = false;
                        movingRight = false;
                        movingUp = false;
                        movingDown = false;
                        break;
                }
                break;
        }
    }

    /**
     * Draws a string with the font strip, one cell per character at the cell width; characters
     * other than '0' to ':' are not drawn but still take up a cell, so "-5" draws the 5 one cell
     * to the right.
     */
    private void drawDigits(Graphics graphics, String number, int x, int y) {
        for (int i = 0; i < number.length(); i++) {
            int digitChar = number.charAt(i);
            int digit = digitChar - '0'; // characters '0' to ':' map to the eleven cells of the font strip
            if (digit >= 0 && digit < 11) {
                // The position comes from the character index, so each character occupies exactly
                // one cell width whether drawn or not.
                graphics.drawImage(digits[digit], x + (i * digits[0].getWidth()),
                        y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // A disc that has fallen below the screen is free for reuse.
    private int findFreeDisc() {
        // Linear scan of the pool; a disc counts as free only once its centre is below the bottom
        // edge.
        for (int i = 0; i < discs.length; i++) {
            if (discs[i].position.y > height) {
                return i;
            }
        }
        // When no disc has fallen below the screen, disc 0 is reused, even if it is still in
        // flight.
        return 0;
    }

    /**
     * Parks the disc at twice the screen size, below the bottom edge, so findFreeDisc sees it as
     * free; its image is kept.
     */
    private void resetDisc(int i) {
        discs[i].reset(width * 2, height * 2, 0, 0, 0, discs[i].image, false, 0);
    }

    /**
     * Runs two passes over the pool each play frame: the first draws each disc and parks landed
     * ones, the second finds baskets at their aim point and turns their contacts with gifts into
     * catches and effects.
     */
    private void drawDiscs(Graphics graphics) {
        if (discs.length > 0) {
            for (int i = 0; i < discs.length; i++) {
                // Each disc draws itself first; discs whose visible field is false also get the
                // gift frame drawn over them here.
                discs[i].draw(graphics);
                if (discs[i].visible == false) {
                    // Gift frames use ageTicks modulo the plain gift frame count, 7. Coins and
                    // chests also have 7 frames, so they stay in range.
                    if (discs[i].giftType == 0) graphics.drawImage(giftFrames[discs[i].ageTicks % giftFrames.length], (int) discs[i].position.x - giftFrames[0].getWidth() / 2, (int) discs[i].position.y - giftFrames[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    if (discs[i].giftType == 1) graphics.drawImage(coinFrames[discs[i].ageTicks % giftFrames.length], (int) discs[i].position.x - giftFrames[0].getWidth() / 2, (int) discs[i].position.y - giftFrames[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    if (discs[i].giftType == 2) graphics.drawImage(chestFrames[discs[i].ageTicks % giftFrames.length], (int) discs[i].position.x - chestFrames[0].getWidth() / 2, (int) discs[i].position.y - chestFrames[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    // Spent and time gifts animate with spinFrame over their four frames, while
                    // the other types use ageTicks.
                    if (discs[i].giftType == 3) graphics.drawImage(spentFrames[discs[i].spinFrame % spentFrames.length], (int) discs[i].position.x - spentFrames[0].getWidth() / 2, (int) discs[i].position.y - spentFrames[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    if (discs[i].giftType == 4) graphics.drawImage(timeGiftFrames[discs[i].spinFrame % timeGiftFrames.length], (int) discs[i].position.x - timeGiftFrames[0].getWidth() / 2, (int) discs[i].position.y - timeGiftFrames[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                }
                // A disc marked landed is parked at once, so it is free for the next spawn or
                // throw.
                if (discs[i].landed == true) {
                    resetDisc(i);
                }
            }
        }
        if (discs.length > 0) {
            for (int i = 0; i < discs.length; i++) {
                if (discs.length == 1 && circlesOverlap((float) discs[i].position.x, (float) discs[i].position.y, discs[i].radius, discs[i].aimX, discs[i].aimY, discs[i].radius) && discs[i].visible) {
                    discs[i].velocity.x = 0;
                    discs[i].velocity.y = 0;
                    discs[i].bounces++;
                    if (discs[i].bounces == 5) discs[i].landed = true;
                }

                // Only a thrown basket (visible) against a falling gift counts as a catch.
                for (int j = i + 1; j < discs.length; j++) {
                    // True only when exactly one of the pair is visible: i visible and j not gives
                    // true, both visible or both not gives false.
                    if ((!discs[j].visible || !discs[i].visible) && (discs[j].visible || discs[i].visible)) {
                        // Tests disc i's position against its own aim point with twice its radius,
                        // so with radius 10 a basket counts as arrived within 20 px of its target.
                        // It is stopped there and marked landed on the second such frame, so it
                        // stays for about two frames.
                        if (circlesOverlap((float) discs[i].position.x, (float) discs[i].position.y, discs[i].radius, discs[i].aimX, discs[i].aimY, discs[i].radius) && discs[i].visible) {
                            discs[i].velocity.x = 0;
                            discs[i].velocity.y = 0;
                            discs[i].bounces++;
                            if (discs[i].bounces == 2) discs[i].landed = true;

                            // Effects apply only when bounceOff reports contact, tested in this
                            // order: spent gift, chest, speed-up, then plain or time gift.
                            if (discs[i].bounceOff(discs[j])) {
                                // Hitting a spent gift takes back one catch, or zeroes the score
                                // when nothing has been caught yet.
                                if (discs[j].giftType == 3 || discs[i].giftType == 3) {
                                    if (caught == 0) {
                                        caught = 0;
                                        score = 0;
                                    } else if (caught > 0) {
                                        caught--;
                                        discs[j].giftType = 0;
                                    }
                                } else if (discs[j].giftType == 2 || discs[i].giftType == 2) {
                                    // A chest counts as a catch and a bonus catch, worth 100 + 400
                                    // = 500 at round end, which the popup shows.
                                    graphics.drawImage(popup500, (int) discs[i].position.x - chestFrames[0].getWidth() / 2, (int) discs[i].position.y - chestFrames[0].getHeight() / 2 - 25, Graphics.TOP | Graphics.LEFT);
                                    specialHit = true;
                                    bonusPending = true;
                                    bonusCatches++;
                                    caught++;
                                    System.out.println("--------------------------IN Type#-----------" + specialHit);
                                } else if (discs[j].giftType == 1 || discs[i].giftType == 1) {
                                    graphics.drawImage(speedUpImage, (int) (discs[i].position.x - giftFrames[0].getWidth() / 2), (int) (discs[i].position.y - giftFrames[0].getHeight() / 2 - 25), Graphics.TOP | Graphics.LEFT);
                                    // A speed-up makes the next eleven spawns fall faster, and the
                                    // gift is retyped to 3.
                                    speedUp = true;
                                    System.out.println("----------------type 1----------------------");
                                    discs[j].giftType = 3;
                                } else if (discs[j].giftType == 0 || discs[i].giftType == 0 && !bonusPending) {
                                    if (discs[j].giftType == 4 || discs[i].giftType == 4) {
                                        graphics.drawImage(secondsImage, (int) (discs[i].position.x - timeGiftFrames[0].getWidth() / 2), (int) (discs[i].position.y - timeGiftFrames[0].getHeight() / 2 - 25), Graphics.TOP | Graphics.LEFT);
                                        // A time gift is not a catch; it makes the next second
                                        // tick take 5 seconds off, and the gift is retyped to 3.
                                        fastDrain = true;
                                        discs[j].giftType = 3;
                                        System.out.println("--------------IN TYPE 4 AAAAAAAAAAAAA------------------");
                                    } else {
                                        graphics.drawImage(logo, (int) discs[i].position.x - giftFrames[0].getWidth() / 2, (int) discs[i].position.y - giftFrames[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                                        discs[j].giftType = 3;
                                        // A plain catch adds one to caught and retypes the gift to
                                        // 3.
                                        caught++;
                                    }
                                }

                                try {
                                    // After any contact the background music is restarted if it
                                    // had stopped.
                                    playMusic();
                                } catch (Exception e) {
                                }
                            }
                        }

                        // Same test with the roles swapped, so a basket stored at the higher index
                        // is also checked; here disc i is the one retyped.
                        if (circlesOverlap((float) discs[j].position.x, (float) discs[j].position.y, discs[j].radius, discs[j].aimX, discs[j].aimY, discs[j].radius) && discs[j].visible) {
                            discs[j].velocity.x = 0;
                            discs[j].velocity.y = 0;
                            discs[j].bounces++;
                            if (discs[j].bounces == 2) discs[j].landed = true;
                            if (discs[j].bounceOff(discs[i])) {
                                if (discs[j].giftType == 3 || discs[i].giftType == 3) {
                                    if (caught == 0) {
                                        caught = 0;
                                    } else if (caught > 0) {
                                        caught--;
                                        discs[i].giftType = 0;
                                    }
                                } else if (discs[j].giftType == 2 || discs[i].giftType == 2) {
                                    graphics.drawImage(popup500, (int) discs[i].position.x - giftFrames[0].getWidth() / 2, (int) discs[i].position.y - giftFrames[0].getHeight() / 2 - 25, Graphics.TOP | Graphics.LEFT);
                                    specialHit = true;
                                    bonusCatches++;
                                    caught++;
                                    bonusPending = true;
                                    discs[i].giftType = 0;
                                    System.out.println("--------------------------IN Type#---AAAAAAAA--------" + specialHit);
                                } else if (discs[j].giftType == 1 || discs[i].giftType == 1) {
                                    graphics.drawImage(speedUpImage, (int) (discs[i].position.x - giftFrames[0].getWidth() / 2), (int) (discs[i].position.y - giftFrames[0].getHeight() / 2 - 25), Graphics.TOP | Graphics.LEFT);
                                    speedUp = true;
                                    System.out.println("--------------type1-----------------------");
                                    discs[i].giftType = 3;
                                } else if (discs[j].giftType == 0 || discs[i].giftType == 0 && !bonusPending) {
                                    if (discs[j].giftType == 4 || discs[i].giftType == 4) {
                                        graphics.drawImage(secondsImage, (int) (discs[i].position.x - timeGiftFrames[0].getWidth() / 2), (int) (discs[i].position.y - timeGiftFrames[0].getHeight() / 2 - 25), Graphics.TOP | Graphics.LEFT);
                                        fastDrain = true;
                                        discs[i].giftType = 3;
                                        System.out.println("--------------IN TYPE 4 AAAAAAAAAAAAA------------------");
                                    } else {
                                        System.out.println("-------------In PopUpcount--------------" + popUpCount);
                                        graphics.drawImage(popup100, (int) discs[i].position.x - giftFrames[0].getWidth() / 2, (int) discs[i].position.y - giftFrames[0].getHeight() / 2 - 25, Graphics.TOP | Graphics.LEFT);
                                        // popUpCount counts plain catches that show the 100-point
                                        // popup.
                                        popUpCount++;
                                        discs[i].giftType = 3;
                                        caught++;
                                    }
                                }

                                try {
                                    playMusic();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a fresh game: level 0 so that nextRound's increment gives level 1, and score and the
     * speed-up counter cleared.
     */
    private void newGame() {
        score = 0;
        level = 0;
        speedUpCount = 0;

        nextRound();
    }

    /**
     * Prepares a round: centres the crosshair, parks every disc, picks the level, loads that
     * level's target, time and ammo, then zeroes the round counters. caught must be tested before
     * it is zeroed at the end, or every round would count as failed.
     */
    private void nextRound() {
        crossX = getWidth() / 2;
        crossY = getHeight() / 2;
        for (int i = 0; i < discs.length; i++) {
            resetDisc(i);
        }
        GameState.phase = 2;

        secondTick = 0;

        level++;
        // A failed round (or running past the last level) repeats the level.
        if ((caught < targetScore && level != 1) || level > 10) {
            score = 0;
            level--;
        }
        // Each level raises the target; for example level 5 needs 28 catches in 70 seconds with 35
        // throws.
        if (level == 1) {
            targetScore = 10;
            timeLeft = 60;
            ammo = 20;
        } else if (level == 2) {
            targetScore = 15;
            timeLeft = 55;
            ammo = 25;
        } else if (level == 3) {
            targetScore = 20;
            timeLeft = 60;
            ammo = 30;
        } else if (level == 4) {
            targetScore = 25;
            timeLeft = 65;
            ammo = 35;
        } else if (level == 5) {
            targetScore = 28;
            timeLeft = 70;
            ammo = 35;
        } else if (level == 6) {
            targetScore = 30;
            timeLeft = 75;
            ammo = 36;
        } else if (level == 7) {
            targetScore = 32;
            timeLeft = 80;
            ammo = 36;
        } else if (level == 8) {
            targetScore = 35;
            timeLeft = 85;
            ammo = 40;
        } else if (level == 9) {
            targetScore = 40;
            timeLeft = 90;
            ammo = 45;
        } else if (level == 10) {
            targetScore = 45;
            timeLeft = 95;
            ammo = 50;
        }

        // Zeroing here means the result screen's score is always the score of one round.
        score = 0;
        caught = 0;
        bonusCatches = 0;
        throwCooldown = 0;
        // Unlocks input so a lock left by a button press does not carry into the new round.
        inputLocked = 0;
    }

    /**
     * Edges are excluded: with x 0 and w 50, vx 0 and vx 50 miss while 1 to 49 hit.
     */
    private static boolean inRect(int vx, int vy, int x, int y, int w, int h) {
        return (vx > x && vx < x + w && vy > y && vy < y + h);
    }

    /**
     * Tests distance from the box centre against half its size plus 5; with x 88 and w 64 the
     * centre is 120, so vx from 83 to 157 is accepted.
     */
    private static boolean nearCenter(int x, int y, int w, int h, float vx, float vy, int tb) {
        if (Math.abs(vx - (x + w / 2)) <= w / 2 + 5 && Math.abs(vy - (y + h / 2)) <= h / 2 + 5) {
            return true;
        }
        return false;
    }

    /**
     * Overlap is strict, so circles that just touch do not count: dx 3 and dy 4 give distance 5,
     * which is not less than radii summing to 5.
     */
    private static boolean circlesOverlap(float x1, float y1, float r1, float x2, float y2, float r2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        if (distance < r1 + r2) {
            return true;
        } else {
            return false;
        }
    }

    // The last record in the store holds the best score.
    private int readBest() {

        try {
            // The buffer starts at 5 bytes and grows to fit any larger record.
            byte rawData[] = new byte[5];
            for (int i = 1; i <= recordStore.getNumRecords(); i++) {
                if (recordStore.getRecordSize(i) > rawData.length) {
                    rawData = new byte[recordStore.getRecordSize(i)];
                }
                int size = recordStore.getRecord(i, rawData, 0);
                // Records hold decimal text as written by saveScore.
                storedBest = Integer.parseInt(new String(rawData, 0, size));
            }
        } catch (Exception e) {
        }
        return storedBest;
    }

    /**
     * Removes the whole named store rather than single records; any exception is ignored.
     */
    private static void deleteRecords() {
        // listRecordStores returns null when this MIDlet owns no stores, so deletion is skipped
        // then.
        if (RecordStore.listRecordStores() != null) {
            try {
                RecordStore.deleteRecordStore("Santa Gift Pick");
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Appends the text's bytes as a new record; a failure, including a null store, is ignored.
     */
    private void saveScore(String data) {
        byte[] rawData = data.getBytes();
        try {
            recordStore.addRecord(rawData, 0, rawData.length);
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the background music when sound is on; a failure, including a null player, is
     * swallowed.
     */
    private void playMusic() {
        try {
            if (soundOff == 0) {
                if (bgMusic != null) {
                    // A prefetched player is rebuilt before starting again.
                    if (bgMusic.getState() == Player.PREFETCHED) {
                        bgMusic.deallocate();
                        bgMusic = Manager.createPlayer(getClass().getResourceAsStream("/bg.mid"), "audio/midi");
                    }
                }
                // Called every play frame; this check makes the call do nothing while the music is
                // already playing.
                if (bgMusic.getState() != Player.STARTED)
                    bgMusic.start();

            }

        } catch (Exception e) {
        }
    }

    /**
     * Stops the music; an exception from a null or closed player is ignored.
     */
    private void stopMusic() {
        try {
            bgMusic.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Plays the throw sound when sound is on, building a new player each time; when sound is off
     * it stops the current player.
     */
    private void updateSfx() throws MediaException {
        if (soundOff == 0) {
            // The host closes a WAV player once it has played, so each throw opens the sound anew.
            try {
                shootSound = Manager.createPlayer(getClass().getResourceAsStream("/sshoot.wav"), "audio/x-wav");
            } catch (IOException e) {
            }
            // Player.start() realizes and prefetches the new player as needed before playback
            // begins.
            shootSound.start();
        }
        if (soundOff == 1) shootSound.stop();
    }


    /**
     * Frame loop: while not paused it sleeps 30 ms and requests a repaint; while paused it stops
     * both players on each pass. Any exception ends the loop, and with it all repaints.
     */
    public final void run() {
        try {
            while (true) {
                if (isPaused == 0) {
                    Thread.sleep(30);
                    repaint();
                } else {
                    bgMusic.stop();
                    shootSound.stop();
                }
            }
        } catch (Exception e) {
        }
    }


}
