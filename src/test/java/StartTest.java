/*
 * Checks the start on the expected screen, where the title menu shows five entries on the game
 * canvas itself. Also checks the start on the default emulated device, whose screen size brings up
 * an error form offering only Quit.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * Jobs 1 and 2: the start on the 101x80 phone, and on a screen of the wrong size.
 */
public class StartTest {

    @Test
    public void splashThenTitleMenuWithFiveEntries() {
        Phone phone = new Phone("memory");
        phone.toMenu();
        // visibleCommands can still be null just after toMenu, so the test waits for it before
        // looping.
        Phone.waitFor(() -> Phone.get(phone.canvas, "visibleCommands") != null, "the entries");
        StringBuffer labels = new StringBuffer();
        for (Command command : (Command[])Phone.get(phone.canvas, "visibleCommands")) {
            labels.append(command.getLabel()).append('|');
        }
        assertEquals("Start|About|High scores|Options|Quit|", labels.toString());
        assertEquals(phone.canvas, phone.current());
    }

    @Test
    public void wrongScreenSizeShowsTheErrorFormWithOnlyQuit() {
        Phone phone = new Phone("memory", "org/microemu/device/default/device.xml", "target/classes");
        Phone.waitFor(() -> phone.current() instanceof Form, "the error form");
        Form form = (Form)phone.current();
        assertEquals("Error", form.getTitle());
        assertEquals("This screen has the wrong size. Please quit.",
                     ((StringItem)form.get(0)).getText());
        // getCommands is called by name and returns the form's commands as a Vector.
        Vector commands = (Vector)Phone.call(form, "getCommands");
        assertEquals(1, commands.size());
        assertEquals("Quit", ((Command)commands.elementAt(0)).getLabel());
    }
}
