/*
 * Checks the game's high-score, storage, resource, text and encoding rules by calling its methods
 * and fields through Phone's reflection helpers, on one MIDlet started with an in-memory record
 * store. Table tests reset the table, insert entries and read it back with Phone.table. Storage
 * tests write record store DataHS2002 and read it back through the game's own loadHighscores. The
 * static helpers readRecordBytes, readLine and nextRandom are called on the game's Class, so no
 * instance is passed. Every test shares the one game, so tests put back the fields they change,
 * such as cachedData and playerName.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.CRC32;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

/**
 * The rules of SnakeMidlet that the jobs rest on: the high score table and its record, the
 * resource archive, sr.ini lines and the submit's encodings.
 */
public class GameRulesTest {

    /**
     * Static, so the emulator starts once when the class loads and every test works on the same
     * MIDlet and the same in-memory store.
     */
    static final Phone phone = new Phone("memory");
    static final Object game = phone.midlet;

    @Test
    public void highscoreTableKeepsTheBestFiveInOrder() {
        Phone.call(game, "resetHighscores");
        String[] names = {"a", "b", "c", "d", "e"};
        int[] scores = {50, 40, 40, 70, 10};
        for (int i = 0; i < names.length; ++i) {
            assertEquals(true, Phone.call(game, "insertHighscore", scores[i], names[i]));
        }
        assertEquals("d 70 a 50 b 40 c 40 e 10 ", phone.table());
        // 60 lands between 70 and 50 and pushes e 10 off the end, so the table stays at five
        // entries.
        assertEquals(true, Phone.call(game, "insertHighscore", 60, "f"));
        assertEquals("d 70 f 60 a 50 b 40 c 40 ", phone.table());
        // A score equal to the lowest entry (c 40) is refused and leaves the full table unchanged.
        assertEquals(false, Phone.call(game, "insertHighscore", 40, "g"));
        assertEquals("d 70 f 60 a 50 b 40 c 40 ", phone.table());

        Phone.set(game, "bestScore", 100);
        Phone.set(game, "highscorePending", true);
        // Only a score strictly above bestScore counts: 100 returns false and leaves
        // highscorePending set, while 101 returns true and clears it.
        assertEquals(false, Phone.call(game, "updateBestScore", 100));
        assertEquals(true, Phone.get(game, "highscorePending"));
        assertEquals(true, Phone.call(game, "updateBestScore", 101));
        assertEquals(false, Phone.get(game, "highscorePending"));
    }

    /**
     * Empties the store and adds this one record, so the next load can see no other record.
     */
    static void storeOnly(byte[] record) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("DataHS2002", true);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            store.deleteRecord(records.nextRecordId());
        }
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    @Test
    public void loadHighscoresRejectsAWrongLengthOrAForeignName() throws RecordStoreException {
        Phone.set(game, "playerName", "Me");
        Phone.call(game, "resetHighscores");
        Phone.call(game, "insertHighscore", 1234, "Me");
        Phone.call(game, "saveHighscores");
        byte[] saved = Phone.savedRecord();
        assertEquals("Me 1234 ", phone.savedTable());

        // One extra byte is enough to make the loader reject the record; savedTable zeroes
        // entryCount first, so an empty string means nothing was loaded.
        storeOnly(Arrays.copyOf(saved, saved.length + 1));
        assertEquals("", phone.savedTable());

        storeOnly(saved);
        Phone.set(game, "playerName", "Other");
        assertEquals("", phone.savedTable());
        // Set back to null because the game is shared with the tests that follow.
        Phone.set(game, "playerName", null);
    }

    @Test
    public void saveHighscoresLeavesOnlyTheNewRecord() throws RecordStoreException {
        Phone.call(game, "resetHighscores");
        Phone.call(game, "insertHighscore", 100, "Old");
        Phone.call(game, "saveHighscores");
        byte[] old = Phone.savedRecord();
        RecordStore store = RecordStore.openRecordStore("DataHS2002", false);
        // A second copy of the old record, so the store holds two before the next save.
        store.addRecord(old, 0, old.length);
        store.closeRecordStore();
        Phone.set(game, "saveFailed", false);
        Phone.call(game, "insertHighscore", 200, "New");
        Phone.call(game, "saveHighscores");
        assertEquals(false, Phone.get(game, "saveFailed"));
        store = RecordStore.openRecordStore("DataHS2002", false);
        // One record left shows that saveHighscores removes every earlier record, not only one.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertEquals("New 200 Old 100 ", phone.savedTable());
    }

    @Test
    public void readRecordBytesFromTheCachedArchiveAndFromTheStream() {
        Class<?> type = game.getClass();
        Object cache = Phone.get(type, "cachedData");
        assertNotNull(cache);
        byte[][] records = new byte[3][];
        int[] ids = {8, 35, 64};
        // Pass 0 reads through the cached archive; pass 1 runs with cachedData null, so it reads
        // from the stream and must match what pass 0 returned.
        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < ids.length; ++i) {
                byte[] record = (byte[])Phone.call(type, "readRecordBytes", ids[i]);
                assertArrayEquals(pass == 0 ? record : records[i], record);
                records[i] = record;
            }
            // An id with no record gives null on both paths.
            assertNull(Phone.call(type, "readRecordBytes", 99));
            Phone.set(type, "cachedData", null);
        }
        Phone.set(type, "cachedData", cache);
        assertEquals(40, records[0].length);
        assertEquals(90, records[1].length);
        byte[] sine = records[2];
        assertEquals(256, sine.length);
        assertEquals(0, sine[0]);
        // Index 32 is an eighth of the 256 entries, and 127 times sin 45 degrees is about 89.8, so
        // the table holds 90 there.
        assertEquals(90, sine[32]);
        assertEquals(127, sine[64]);
        assertEquals(-127, sine[192]);
    }

    @Test
    public void readLineEndsAtCrDropsLfAndJoinsThePrefixByte() throws IOException {
        InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(
                new byte[] {1, 'A', 'b', 0, 'c', 13, 10, 'd', 13}), "ISO-8859-1");
        Class<?> type = game.getClass();
        // Byte 1 joins the next byte 'A' (0x41) into U+0141. The byte 0 before 'c' leaves a plain
        // 'c'. CR ends the line.
        assertEquals("\u0141bc", Phone.call(type, "readLine", reader));
        // The LF left after the first CR is dropped at the start of this read.
        assertEquals("d", Phone.call(type, "readLine", reader));
        // At the end of the stream readLine gives an empty string, not null.
        assertEquals("", Phone.call(type, "readLine", reader));
    }

    @Test
    public void submitEncodings() {
        // Letters and digits stay as they are, while ü and each of _ @ - / becomes %XX with
        // upper-case hex, for example ü as %FC.
        assertEquals("J%FCrgen%5F1%40x%2Dy%2Fz", Phone.call(game, "escapeForUrl", "J\u00fcrgen_1@x-y/z"));
        // Wrapping null in an array makes call pass a single null argument rather than a null
        // argument array.
        assertEquals("n/a", Phone.call(game, "escapeForUrl", new Object[] {null}));
        // Empty fields are kept, including the one after the last ';', which String.split would
        // drop.
        assertEquals(Arrays.asList("a", "", "b", ""), Phone.call(game, "splitSemicolon", "a;;b;"));
        for (int value : new int[] {3, -2, 0x12345678 ^ 0xA1BF021}) {
            // The four bytes are big-endian. Encoding 32 bits without padding gives six
            // characters, including for the negative value -2.
            byte[] bytes = {(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value};
            assertEquals(Base64.getEncoder().withoutPadding().encodeToString(bytes),
                         Phone.call(game, "encodeIntBase64", value));
        }
        CRC32 crc = new CRC32();
        crc.update("169603313".getBytes());
        // CRC32 is unsigned, so the int cast lets values above 2^31 compare as the negative int
        // the game returns.
        assertEquals((int)crc.getValue(), Phone.call(game, "crc32", "169603313"));
    }

    @Test
    public void nextRandomStaysInRange() {
        boolean[] seen = new boolean[7];
        // 2000 draws put about 286 into each of the 7 buckets, so every value should turn up.
        for (int i = 0; i < 2000; ++i) {
            int value = (Integer)Phone.call(game.getClass(), "nextRandom", 7);
            assertTrue(value >= 0 && value < 7);
            seen[value] = true;
        }
        assertFalse(Arrays.toString(seen).contains("false"));
        // A bound of 0 gives 0.
        assertEquals(0, Phone.call(game.getClass(), "nextRandom", 0));
    }
}
