/*
 * Races once to the name form, with the JVM's HTTP proxy settings pointed at a local ScoreServer
 * so that the game's score requests reach it. Five ordered tests then run on that same phone:
 * rejected input, a successful submit, a refused submit, no answer, and a cancel while sending.
 * Tests that change the proxy restore it in finally, so later tests reach the server again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 8 and 7 on the name form after a race, with the score server stand-in on this machine,
 * then the submit's error paths.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubmitTest {

    static HttpServer server;
    static Phone phone;

    @BeforeClass
    public static void raceToTheNameForm() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        server = ScoreServer.start(0);
        proxy(server.getAddress().getPort());
        phone = Phone.atMenu();
        phone.choose("Start");
        phone.driveRace();
        phone.key(Phone.FIRE);
    }

    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Checks the alert's message, then dismisses it.
     */
    static void assertAlert(String message) {
        Phone.waitFor(() -> phone.current() instanceof Alert, "the alert");
        assertEquals(message, ((Alert)phone.current()).getString());
        // Sends the dismiss command as if the user pressed it, so the next step does not start on
        // the alert.
        phone.display().commandAction(Alert.DISMISS_COMMAND, phone.current());
    }

    /**
     * Name entry as the race thread runs it once 5 is pressed on the results.
     */
    static Thread nameEntry() {
        // Runs enterNameAndSubmit off the test thread so the test can fill in the form it shows,
        // and callers join the returned thread.
        Thread entry = new Thread(() -> Phone.call(phone.midlet, "enterNameAndSubmit"));
        entry.start();
        return entry;
    }

    @Test
    public void t1CheckTheName() {
        phone.nameForm("a1b", "racer@example.org", "submitCommand");
        assertAlert("Nickname (3 letters or more) and e-mail are needed.");
        phone.nameForm("Racer", "racer.example.org", "submitCommand");
        assertAlert("Nickname (3 letters or more) and e-mail are needed.");
        assertEquals(0, Phone.get(phone.midlet, "submitStatus"));
    }

    @Test
    public void t2SubmitTakesTheServersTable() {
        int score = (Integer)Phone.get(phone.canvas, "score");
        // Adds a local entry with score 1 that the server's table must replace, so afterwards the
        // saved table holds only Racer.
        Phone.call(phone.midlet, "insertHighscore", 1, "Local");
        phone.nameForm("Racer", "racer@example.org", "submitCommand");
        Phone.waitFor(() -> Phone.get(phone.canvas, "hiscoreThread") != null, "the high scores");
        assertEquals(score, Phone.get(phone.midlet, "score"));
        assertEquals("Racer " + score + " ", phone.savedTable());
    }

    @Test
    public void t3RefusedSubmitShowsTheServersMessage() throws InterruptedException {
        byte[] saved = Phone.savedRecord();
        int[] crcTable = (int[])Phone.get(phone.midlet, "crcTable");
        int[] real = crcTable.clone();
        // The midlet's own array is zeroed in place, so the checksum it sends no longer matches
        // the CRC-32 the server computes, and the server answers with 0;Wrong checksum.
        Arrays.fill(crcTable, 0);
        Thread entry = nameEntry();
        phone.nameForm("Racer", "racer@example.org", "submitCommand");
        // Waits at most 10 s for the submit thread, and the table is restored afterwards so later
        // tests send valid checksums.
        entry.join(10000);
        System.arraycopy(real, 0, crcTable, 0, real.length);
        assertAlert("Wrong checksum");
        assertNotNull(Phone.get(phone.canvas, "titleThread"));
        // The stored record must be byte for byte what it was before the refused submit.
        assertArrayEquals(saved, Phone.savedRecord());
    }

    @Test
    public void t4NoAnswerShowsSendingFailed() throws IOException, InterruptedException {
        // Binding and then closing a loopback socket gives a port with no listener, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        proxy(closed.getLocalPort());
        try {
            Thread entry = nameEntry();
            phone.nameForm("Racer", "racer@example.org", "submitCommand");
            entry.join(10000);
            assertAlert("Sending the score failed.");
        } finally {
            proxy(server.getAddress().getPort());
        }
    }

    @Test
    public void t5CancelWhileSendingReturnsWithoutAlert() throws IOException, InterruptedException {
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxy(slow.getLocalPort());
            Thread entry = nameEntry();
            phone.nameForm("Racer", "racer@example.org", "submitCommand");
            // The request is accepted but not answered until the cancel command on the Info form
            // has been sent. The late answer is then written and the socket closed.
            try (Socket request = slow.accept()) {
                Phone.waitFor(() -> phone.current() instanceof Form
                        && "Info".equals(((Form)phone.current()).getTitle()), "the sending form");
                phone.display().commandAction((Command)Phone.get(phone.midlet, "infoCommand"),
                                              phone.current());
                request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n7;Racer;7".getBytes());
            }
            entry.join(10000);
            phone.menu("Start|About|High scores|Options|Quit|");
            // The pause gives any late alert time to appear, since it would replace the canvas.
            Phone.pause(500);
            assertEquals(phone.canvas, phone.current());
        } finally {
            proxy(server.getAddress().getPort());
        }
    }
}
