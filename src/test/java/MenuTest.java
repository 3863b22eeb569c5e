/*
 * Plays one game from its title menu through menu moves, a paused race, the high-score list,
 * options, the about form and quitting. The tests run in name order, t1 to t6, and each one starts
 * from the menu the previous test left. After t2 the first entry is Back to race. Keys go through
 * Phone.key, and results are read from canvas fields, the back buffer and the emulator's log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 3, 5, 9, 10, 12 and 13 on one running game, from the title menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static final Phone phone = Phone.atMenu();

    @Test
    public void t1MenuKeysMoveWrapAndSelect() {
        assertEquals("Start", phone.label());
        // Starting from Start, the keys 50, 52, -3 and -1 move up, while -2, 54, 56 and -4 move
        // down. The first 50 wraps from Start to Quit, and -2 wraps back to Start.
        int[] keys = {50, -2, 54, 56, -4, 52, -3, -1};
        String[] selected = {"Quit", "Start", "About", "High scores", "Options", "High scores",
                             "About", "Start"};
        for (int i = 0; i < keys.length; ++i) {
            phone.key(keys[i]);
            assertEquals("key " + keys[i], selected[i], phone.label());
        }
        phone.choose("Options");
        phone.menu("Music on|Sound on|Light on|Back|");
        // END leaves the options menu for the title menu.
        phone.key(Phone.END);
        phone.menu("Start|About|High scores|Options|Quit|");
    }

    @Test
    public void t2PauseAndGoOn() {
        phone.choose("Start");
        Phone.waitFor(() -> (Boolean)Phone.get(phone.canvas, "raceStarted"), "the start");
        phone.display().keyPressed(50);
        Phone.pause(1000);
        phone.display().keyReleased(50);
        long startTime = (Long)Phone.get(phone.canvas, "startTime");
        // END pauses the race; the menu then offers Back to race, and raceThread is null.
        phone.key(Phone.END);
        phone.menu("Back to race|About|High scores|Options|Quit|");
        assertNull(Phone.get(phone.canvas, "raceThread"));
        int y = ((int[])Phone.get(phone.canvas, "carY"))[0];
        assertNotEquals("the car left the grid", 6560, y);
        Phone.pause(300);
        // After 300 ms the car's Y is unchanged, so no race step ran while paused.
        assertEquals("nothing moves while paused", y, ((int[])Phone.get(phone.canvas, "carY"))[0]);
        phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.get(phone.canvas, "raceThread") != null, "the race");
        // The same startTime after resuming means the race clock keeps its first origin.
        assertEquals(startTime, Phone.get(phone.canvas, "startTime"));
        assertTrue((Boolean)Phone.get(phone.canvas, "raceStarted"));
        phone.key(Phone.END);
        phone.menu("Back to race|About|High scores|Options|Quit|");
    }

    /**
     * The highest row of the high score list's text seen over a second; a frame caught half
     * drawn only shows it lower. 99 when no text is seen.
     */
    static int listTop() {
        // 99 is above any row of the 22-row window, so it means that no text was found.
        int top = 99;
        Image screen = (Image)Phone.get(phone.canvas, "backBuffer");
        int[] pixels = new int[77 * 22];
        for (int frame = 0; frame < 20; ++frame) {
            screen.getRGB(pixels, 0, 77, 12, 38, 77, 22);
            // Scanning stops once the row reaches the current top, because lower rows cannot raise
            // it. A non-white pixel found in row 5, for example, makes top 5.
            for (int i = 0; i < pixels.length && i / 77 < top; ++i) {
                if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
                    top = i / 77;
                }
            }
            Phone.pause(50);
        }
        return top;
    }

    @Test
    public void t3HighScoresShowTheTableAndScroll() {
        phone.choose("High scores");
        Phone.waitFor(() -> Phone.get(phone.canvas, "hiscoreThread") != null, "the high scores");
        // Measured once, then again after 2.5 s; with an empty table the two tops must match.
        int top = listTop();
        Phone.pause(2500);
        assertTrue("the message shows", top < 99);
        assertEquals("with no entries the message stands still", top, listTop());
        phone.key(Phone.FIRE);
        phone.menu("Back to race|About|High scores|Options|Quit|");
        // Two entries added straight into the table make the list long enough to scroll.
        Phone.call(phone.midlet, "insertHighscore", 3000, "Ann");
        Phone.call(phone.midlet, "insertHighscore", 5000, "Bob");
        phone.choose("High scores");
        Phone.waitFor(() -> Phone.get(phone.canvas, "hiscoreThread") != null, "the high scores");
        top = listTop();
        Phone.pause(2500);
        assertTrue("the table scrolls up", listTop() < top);
        // Key -6 also leaves the list.
        phone.key(-6);
        phone.menu("Back to race|About|High scores|Options|Quit|");
    }

    /**
     * Asks the canvas for a melody, a tone and a vibration, and returns how many of each reached
     * the phone stand-in.
     */
    static String playEach() {
        String[] kinds = {"Melody: the phone plays", "Sound:", "Vibrator:"};
        int[] counts = new int[3];
        // Only lines logged after this index are counted, so earlier output from the shared log is
        // ignored.
        int seen = Phone.printed.size();
        Phone.call(phone.canvas, "playMelodyAt", 0);
        Phone.call(phone.canvas, "playTone", 500, 100);
        Phone.call(phone.canvas, "vibrate", 30);
        for (Object line : Phone.printed.subList(seen, Phone.printed.size()).toArray()) {
            for (int i = 0; i < kinds.length; ++i) {
                counts[i] += ((String)line).startsWith(kinds[i]) ? 1 : 0;
            }
        }
        return Arrays.toString(counts);
    }

    @Test
    public void t4OptionsToggleWhatTheyDrive() {
        phone.choose("Options");
        phone.menu("Music on|Sound on|Light on|Back|");
        // FIRE toggles the selected option and 56 moves down, so this turns Music, Sound and Light
        // off in turn.
        phone.key(Phone.FIRE);
        phone.key(56);
        phone.key(Phone.FIRE);
        phone.key(56);
        phone.key(Phone.FIRE);
        phone.menu("Music off|Sound off|Light off|Back|");
        assertEquals("Light: the phone turns the backlight off", Phone.printed.lastElement());
        // With all three off, no melody, tone or vibration reaches the log.
        assertEquals("[0, 0, 0]", playEach());
        phone.choose("Music off");
        phone.choose("Sound off");
        phone.choose("Light off");
        phone.menu("Music on|Sound on|Light on|Back|");
        assertEquals("Light: the phone turns the backlight on", Phone.printed.lastElement());
        // Turned back on, each request logs exactly one line of its kind.
        assertEquals("[1, 1, 1]", playEach());
        phone.choose("Back");
        phone.menu("Back to race|About|High scores|Options|Quit|");
    }

    @Test
    public void t5AboutFormAndBack() {
        phone.choose("About");
        Phone.waitFor(() -> phone.current() instanceof Form, "the about form");
        Form about = (Form)phone.current();
        assertEquals("About", about.getTitle());
        assertEquals("Car Race", ((StringItem)about.get(0)).getText());
        assertEquals("Race three cars over four laps.\n2 gas, 8 brake, 4 and 6 steer, 1 3 7 9 both.",
                     ((StringItem)about.get(1)).getText());
        Vector commands = (Vector)Phone.call(about, "getCommands");
        // The form carries one command, and firing it returns to the menu.
        assertEquals(1, commands.size());
        phone.display().commandAction((Command)commands.elementAt(0), about);
        phone.menu("Back to race|About|High scores|Options|Quit|");
    }

    @Test
    public void t6QuitSavesTheSettingsAndEnds() {
        // The settings are emptied before Quit, so any value found later must come from what
        // quitting saved.
        Phone.set(phone.midlet, "settings", new Hashtable());
        phone.choose("Quit");
        // The emulator's current MIDlet changing shows that the game ended.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, "the end");
        Phone.set(phone.midlet, "settings", new Hashtable());
        // loadHighscores reads the stored settings back into the emptied table; t4 left all three
        // options on.
        Phone.call(phone.midlet, "loadHighscores");
        assertEquals("111", Phone.call(phone.midlet, "getSetting", "cfg"));
    }
}
