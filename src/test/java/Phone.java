import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Runs SnakeMidlet in MicroEmulator without a window, as the phone runs it: the game's classes
 * come from the emulator's MIDlet class loader, so they are reached by reflection.
 */
class Phone {

    static final int END = -12;
    static final int FIRE = 53;

    /**
     * What the game and the stand-ins printed, as MicroEmulator logs it.
     */
    static final Vector<String> printed = new Vector<>();

    static {
        Logger.addAppender(event -> printed.add(event.getMessage()));
    }

    final MIDlet midlet;
    final Object canvas;

    /**
     * Starts the game on the 101x80 phone stand-in, or on the given device; Headless.main returns
     * once startApp has run.
     */
    Phone(String rms, String device, String classPath) {
        Headless.main(new String[] {
            "--device", device, "--rms", rms, "--appclasspath", classPath, "SnakeMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = get(midlet, "menuCanvas");
    }

    Phone(String rms) {
        this(rms, "phone/device.xml", "target/classes");
    }

    /**
     * A game started with the record store in memory, on its title menu.
     */
    static Phone atMenu() {
        Phone phone = new Phone("memory");
        phone.toMenu();
        return phone;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /**
     * Presses and releases a key, and gives the canvas time to answer.
     */
    void key(int keyCode) {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        pause(150);
    }

    void command(String field) {
        Command command = (Command)get(midlet, field);
        display().commandAction(command, current());
    }

    /**
     * Skips the splash and opens the title menu with its entries shown.
     */
    void toMenu() {
        waitFor(() -> get(canvas, "splashThread") != null, "the splash");
        key(48);
        waitFor(() -> get(canvas, "titleThread") != null, "the title");
        key(48);
    }

    /**
     * Moves the title menu's selection to the entry with this label and selects it.
     */
    void choose(String label) {
        for (int i = 0; !label().equals(label); ++i) {
            if (i > 10) {
                throw new AssertionError("no menu entry " + label);
            }
            key(56);
        }
        key(FIRE);
    }

    /**
     * Waits for the title menu with these entries (labels each followed by '|').
     */
    void menu(String labels) {
        waitFor(() -> {
            StringBuffer shown = new StringBuffer();
            for (Command command : (Command[])get(canvas, "pendingCommands")) {
                shown.append(command.getLabel()).append('|');
            }
            return get(canvas, "titleThread") != null && shown.toString().equals(labels)
                    && current() == canvas;
        }, labels);
    }

    /**
     * The label of the selected menu entry.
     */
    String label() {
        Command[] commands = (Command[])get(canvas, "pendingCommands");
        return commands[(Integer)get(canvas, "selectedIndex")].getLabel();
    }

    /**
     * Drives the player's car to the end of the race with keys 1, 2 and 3, steering toward each
     * checkpoint as the AI drivers do, and waits for the results' total.
     */
    void driveRace() {
        waitFor(() -> (Boolean)get(canvas, "raceStarted"), "the start");
        int checkpoint = 0;
        int held = 0;
        long end = System.currentTimeMillis() + 150000;
        while (!(Boolean)get(canvas, "raceOver")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the race did not end");
            }
            byte[][] points = (byte[][])get(canvas, "checkpointPoints");
            int x = ((int[])get(canvas, "carX"))[0];
            int y = ((int[])get(canvas, "carY"))[0];
            if (x >> 11 == points[checkpoint][0] >> 3 && y >> 11 == points[checkpoint][1] >> 3) {
                checkpoint = (checkpoint + 1) % points.length;
            }
            int dx = (points[checkpoint][0] << 3) - (x >> 5);
            int dy = (points[checkpoint][1] << 3) - (y >> 5);
            int target = (Integer)call(canvas, "computeHeading", dx, dy,
                    call(canvas, "approxMagnitude", dx, dy));
            int diff = target - ((int[])get(canvas, "carHeading"))[0];
            int key = Math.abs(diff) < 127 ? (diff > 5 ? 49 : diff < -5 ? 51 : 50)
                    : (diff > 0 ? 51 : 49);
            if (key != held) {
                display().keyReleased(held);
                display().keyPressed(key);
                held = key;
            }
            pause(20);
        }
        display().keyReleased(held);
        waitFor(() -> ((Byte)get(canvas, "screenState") & 0x20) > 0, "the total");
        // The frame after the one that reveals the total computes the score.
        pause(300);
    }

    /**
     * Fills the name form and gives it the command held in the MIDlet's field of that name.
     */
    void nameForm(String nickname, String email, String commandField) {
        waitFor(() -> current() == get(midlet, "nameForm"), "the name form");
        ((TextField)get(midlet, "nicknameField")).setString(nickname);
        ((TextField)get(midlet, "emailField")).setString(email);
        command(commandField);
    }

    /**
     * The high score table in memory, as "name score " pairs.
     */
    String table() {
        StringBuffer table = new StringBuffer();
        for (int i = 0; i < (Integer)get(midlet, "entryCount"); ++i) {
            table.append(((String[])get(midlet, "entryNames"))[i]).append(' ')
                 .append(((int[])get(midlet, "entryScores"))[i]).append(' ');
        }
        return table.toString();
    }

    /**
     * The table read back from the record store by the game's own loader.
     */
    String savedTable() {
        set(midlet, "entryCount", 0);
        call(midlet, "loadHighscores");
        return table();
    }

    /**
     * The game's record, as saveHighscores last wrote it.
     */
    static byte[] savedRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("DataHS2002", false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            byte[] record = records.nextRecord();
            store.closeRecordStore();
            return record;
        } catch (RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> type = target instanceof Class ? (Class<?>)target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Calls the method of this name and argument count on an object, or a static one on a class.
     */
    static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>)target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
