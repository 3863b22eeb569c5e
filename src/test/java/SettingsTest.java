/*
 * Starts the game with a file-backed record store, changes the options, and stores an e-mail, a
 * high score and a best score. It then quits, starts a second phone, and checks that each of these
 * values is read back.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 11: with the record store kept in a file, the options, the e-mail, the table and the best
 * score come back on the next start.
 */
public class SettingsTest {

    static void delete(File file) {
        // listFiles returns null for a plain or missing file, which the loop condition handles,
        // and children are deleted first so each directory is empty by the time it is deleted.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; ++i) {
            delete(children[i]);
        }
        file.delete();
    }

    @Test
    public void settingsSurviveARestart() {
        // Removing the emulator's folder makes the first start begin without any stored settings.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Phone first = new Phone("file");
        first.toMenu();
        first.choose("Options");
        first.menu("Music on|Sound on|Light on|Back|");
        first.choose("Music on");
        first.choose("Light on");
        // The labels show the current state, so after the two choices music and light read off
        // while sound stays on.
        first.menu("Music off|Sound on|Light off|Back|");
        first.choose("Back");
        first.menu("Start|About|High scores|Options|Quit|");
        // What keeping a score leaves behind, as the name form does it.
        Phone.call(first.midlet, "putSetting", "email", "me@example.org", false);
        Phone.call(first.midlet, "insertHighscore", 4200, "Racer");
        Phone.call(first.midlet, "updateBestScore", 4200);
        first.key(Phone.END);
        // Waits until the first MIDlet is no longer current before the second phone starts.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != first.midlet, "the end");

        Phone second = new Phone("file");
        second.toMenu();
        second.choose("Options");
        second.menu("Music off|Sound on|Light off|Back|");
        assertEquals(false, Phone.get(second.midlet, "musicEnabled"));
        assertEquals(true, Phone.get(second.midlet, "soundEnabled"));
        assertEquals(false, Phone.get(second.midlet, "lightEnabled"));
        assertEquals("me@example.org", Phone.call(second.midlet, "getEmail"));
        assertEquals("Racer", ((String[])Phone.get(second.midlet, "entryNames"))[0]);
        assertEquals(4200, ((int[])Phone.get(second.midlet, "entryScores"))[0]);
        assertEquals(4200, Phone.get(second.midlet, "bestScore"));
    }
}
