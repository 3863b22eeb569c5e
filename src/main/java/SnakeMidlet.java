/*
 * Runs a race game: it loads localized strings from /sr.ini, reads entries by id from the packed
 * archive /res.raw, keeps high scores and settings in one XOR-masked record store record, and
 * submits scores over HTTP with a CRC-checked Base64 payload. The constructor builds the CRC
 * table. startApp calls startup, which loads strings, high scores and the archive, builds the
 * forms and menu, and shows the splash screen. startApp then builds the game and option command
 * arrays. Commands from every screen go through commandAction and then handleCommand, which call
 * navigateTo to switch what the shared RaceCanvas shows. The score entry flow runs on a separate
 * thread and polls submitStatus, which commandAction sets on the UI side.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Three threads of control meet here: LCDUI callbacks (commandAction), the worker thread started
 * for a race (run), and whichever thread calls enterNameAndSubmit and waits for commandAction to
 * set submitStatus.
 */
public class SnakeMidlet extends MIDlet implements Runnable, CommandListener {

    /**
     * Maps each 6-bit value 0..63 to one character for encodeIntBase64; index 16 is 'Q'.
     */
    static final String BASE64_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * Each value p sets bit 31 - p of the CRC polynomial built in initCrcTable.
     */
    static final byte[] crcBitPositions = {0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26};
    /**
     * Parallel to escapeSequences: the character at index i here is written as escapeSequences[i]
     * by escapeForUrl, so both must keep the same 11 entries in the same order.
     */
    static final String specialChars = "ÄäÖöÜüß@_-/";
    static final String[] escapeSequences = {
        "%C4", "%E4", "%D6", "%F6", "%DC", "%FC", "%DF", "%40", "%5F", "%2D", "%2F"
    };
    /**
     * Archive state shared by the static readers: owner and path are kept so openRecordStream can
     * reopen the resource when nothing is cached.
     */
    static Object resourceOwner;
    static String resourcePath;
    /**
     * Side result of openRecordStream: the byte size of the entry it last found, which
     * readRecordBytes uses to size its buffer.
     */
    static int dataSize;
    /**
     * The whole archive without its 4-byte length prefix, because readResourceBytes already
     * consumed that prefix.
     */
    static byte[] cachedData;
    /**
     * Read as pairs of unsigned bytes (entry id, record id) whenever recordStore is non-null.
     */
    static byte[] recordIndex;
    static RecordStore recordStore;
    /**
     * When true, loadResourceFile keeps the archive in memory so that lookups never reopen the
     * resource stream.
     */
    static boolean useCache = true;
    /**
     * Seeded from the clock at class load; each nextRandom call advances it.
     */
    static long randomSeed = System.currentTimeMillis();

    /**
     * Screen ids for showScreen and navigateTo. Only navigateTo handles SCREEN_OPTIONS, and only
     * showScreen handles splash, about and version.
     */
    public static final int SCREEN_SPLASH = 0;
    public static final int SCREEN_MENU = 1;
    public static final int SCREEN_RACE = 2;
    public static final int SCREEN_ABOUT = 3;
    public static final int SCREEN_HIGHSCORES = 4;
    public static final int SCREEN_VERSION = 5;
    public static final int SCREEN_OPTIONS = 6;

    /**
     * filterNickname keeps only these characters, so digits and spaces are dropped: "Bob 99!"
     * becomes "Bob".
     */
    static final String ALLOWED_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.@_-";

    /**
     * Message left for the caller when a submit does not succeed: the server text after "0;", or
     * "x" when the user cancelled. takePendingResult reads it and clears it.
     */
    private String pendingResult;
    private Command infoCommand;
    /**
     * Set on the UI thread by handleInfoCommand while fetchUrl is still blocking. submitHighscore
     * checks it once the response arrives and throws the response away if it is set.
     */
    private boolean infoCancelled;
    /**
     * The three toggles are saved together as the "cfg" setting in destroyApp and restored in
     * startup.
     */
    public boolean musicEnabled = true;
    public boolean soundEnabled = true;
    public boolean lightEnabled = true;
    Form aboutForm;
    Form versionForm;

    /**
     * The resource must start with a big-endian int length followed by that many bytes. Any
     * failure returns null, including a missing resource, because the null stream makes readInt
     * throw inside the catch-all.
     */
    public static byte[] readResourceBytes(Object owner, String resourcePath) {
        try {
            DataInputStream input =
                    new DataInputStream(owner.getClass().getResourceAsStream(resourcePath));
            int length = input.readInt();
            // Asks for a collection before allocating the possibly large array.
            System.gc();
            byte[] data = new byte[length];
            input.readFully(data);
            input.close();
            return data;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads up to data.length bytes of the entry after its length prefix into the caller's array.
     * Exceptions are ignored, so the array keeps whatever it held before.
     */
    public static void readResourceInto(Object owner, String resourcePath, byte[] data) {
        DataInputStream input =
                new DataInputStream(owner.getClass().getResourceAsStream(resourcePath));
        try {
            int length = input.readInt();
            input.read(data, 0, Math.min(length, data.length));
            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * Releasing first frees the old cache and closes any open store before the new archive is
     * read. With useCache off, only the owner and path are recorded and each lookup reopens the
     * resource.
     */
    public static void loadResourceFile(Object owner, String resourcePath) {
        releaseResources();
        resourceOwner = owner;
        SnakeMidlet.resourcePath = resourcePath;
        if (useCache) {
            cachedData = readResourceBytes(owner, resourcePath);
        }
    }

    public static void releaseResources() {
        cachedData = null;
        recordIndex = null;
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        System.gc();
    }

    /**
     * Archive layout after the length prefix: one unsigned count byte, then count entries of 9
     * bytes each (id byte, int offset, int size), then the data, with every offset measured from
     * the end of the table. Returns a stream placed at the start of the entry and sets dataSize,
     * or returns null when the id is absent or anything fails.
     */
    public static InputStream openRecordStream(int recordId) {
        try {
            DataInputStream input;
            if (cachedData != null) {
                input = new DataInputStream(new ByteArrayInputStream(cachedData));
            } else {
                if (recordStore != null) {
                    int offset;
                    // Walks the index two bytes at a time and compares only the id byte of each
                    // pair.
                    for (offset = 0; (recordIndex[offset] & 0xFF) != recordId && offset < recordIndex.length; offset += 2) {
                        // Empty loop body
                    }
                    if (offset >= recordIndex.length) {
                        return null;
                    }
                    return new DataInputStream(new ByteArrayInputStream(
                                    recordStore.getRecord(recordIndex[offset + 1] & 0xFF)));
                }
                input = new DataInputStream(
                        resourceOwner.getClass().getResourceAsStream(resourcePath));
                // Skips the 4-byte length prefix so that the next read is the count byte, matching
                // the cached layout.
                input.skip(4);
            }
            int count = input.read();
            int index = 0;
            int baseOffset;
            int size;
            int currentId;
            // Reads entries until the id matches or all count entries are consumed. index ends up
            // as the number of entries read.
            do {
                currentId = input.readByte() & 0xFF;
                baseOffset = input.readInt();
                size = input.readInt();
                ++index;
            } while ((index < count) && (recordId != currentId));
            // The loop can stop on the last entry without a match, so the id is checked again
            // here.
            if (recordId != currentId) {
                return null;
            }
            // Skips the unread table entries and then the offset. Example: with count 3, a match
            // on the 2nd entry (index 2) and offset 100, it skips 1*9 + 100 bytes.
            input.skip((count - index) * 9 + baseOffset);
            dataSize = size;
            return input;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a fresh copy of one archive entry's bytes, or null. The record store is tried first,
     * then the in-memory archive parsed by hand, then a stream opened by openRecordStream.
     */
    public static byte[] readRecordBytes(int recordId) {
        try {
            if (recordStore != null) {
                int offset;
                for (offset = 0; (recordIndex[offset] & 0xFF) != recordId && offset < recordIndex.length; offset += 2) {
                    // Empty loop body
                }
                if (offset >= recordIndex.length) {
                    return null;
                }
                return recordStore.getRecord(recordIndex[offset + 1] & 0xFF);
            }
            if (cachedData != null) {
                // Same table walk as openRecordStream, but by hand: filePos starts just past the
                // count byte and moves 9 bytes per entry.
                int count = cachedData[0] & 0xFF;
                int index = 0;
                int filePos = 1;
                int baseOffset;
                int size;
                int currentId;
                do {
                    currentId   = cachedData[filePos] & 0xFF;
                    baseOffset = 0;
                    for (int j = 1; j < 5; ++j) {
                        // Big-endian assembly: byte j=1 goes to bits 31..24 and byte j=4 to bits
                        // 7..0. The size loop below works the same way.
                        baseOffset |= (cachedData[filePos + j] & 0xFF) << (24 - 8 * (j - 1));
                    }
                    size = 0;
                    for (int j = 5; j < 9; ++j) {
                        size |= (cachedData[filePos + j] & 0xFF) << (24 - 8 * (j - 5));
                    }
                    ++index;
                    filePos += 9;
                } while ((index < count) && (recordId != currentId));
                if (recordId != currentId) {
                    return null;
                }
                // filePos is already past the matching entry. Example: count 3, match at index 1,
                // offset 20 gives start = 10 + 2*9 + 20 = 48.
                int start = filePos + ((count - index) * 9 + baseOffset);
                byte[] data = new byte[size];
                System.arraycopy(cachedData, start, data, 0, size);
                return data;
            }
            // Uses the dataSize that openRecordStream sets. A null stream throws here and the
            // catch returns null.
            DataInputStream input = (DataInputStream)openRecordStream(recordId);
            byte[] data = new byte[dataSize];
            input.readFully(data);
            input.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Linear congruential step. Bits 16..31 of the seed give a value 0..65535, which is scaled
     * into 0..maxValue-1. Example: with those bits at 0x8000 and maxValue 10, it returns
     * 32768*10/65536 = 5.
     */
    public static int nextRandom(int maxValue) {
        randomSeed = randomSeed * 1091289595L + 2542161L & ~0L;
        return (int)(((randomSeed >> 16) & 0xFFFFL) * maxValue / 0x10000L);
    }

    /**
     * Reads one line ending at '\r' or end of stream and drops every '\n', so the '\n' after a
     * '\r' is eaten at the start of the next call. A char 0 or 1 acts as a prefix: it becomes bit
     * 8 and the next char supplies the low byte, so 0x01 then 0x41 gives 0x141. An empty line or
     * the end of stream returns "".
     */
    public static String readLine(InputStreamReader reader) throws IOException {
        StringBuffer buffer = new StringBuffer();
        int ch = reader.read();
        while (ch != -1 && ch != '\r') {
            if (ch != '\n') {
                if (ch == 0 || ch == 1) {
                    ch = ((ch & 1) << 8) | reader.read();
                }
                buffer.append((char)ch);
            }
            ch = reader.read();
        }
        return buffer.toString();
    }

    /**
     * Builds the byte-wise lookup table: each entry is i shifted right 8 times, XORing the
     * polynomial whenever the bit shifted out is 1. It must run before crc32, and the constructor
     * does this through resetScreen.
     */
    public void initCrcTable() {
        long polynomial = 0;
        for (int i = 0; i < crcBitPositions.length; ++i) {
            polynomial |= 1L << 31 - crcBitPositions[i];
        }
        for (int i = 0; i < 256; ++i) {
            long crc = i;
            for (int j = 0; j < 8; ++j) {
                crc = (crc & 1) > 0 ? polynomial ^ (crc >> 1) : crc >> 1;
            }
            crcTable[i] = (int)crc;
        }
    }

    /**
     * Starts from all ones and inverts at the end. Only the low 8 bits of each char reach the
     * table index, so the text is treated as one byte per char.
     */
    private int crc32(String input) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < input.length(); ++i) {
            crc = (crc >>> 8) ^ crcTable[(crc ^ input.charAt(i)) & 0xFF];
        }
        return crc ^ 0xFFFFFFFF;
    }

    /**
     * Packs 32 bits into 6 characters: five 6-bit groups taken from bits 31..26 down to 7..2, then
     * bits 1..0 moved to the top of a last group. Example: 1 encodes as "AAAAAQ", since the last
     * index is 1 << 4 = 16.
     */
    String encodeIntBase64(int value) {
        StringBuffer buffer = new StringBuffer();
        int j = 26;
        for (int i = 0; i < 6; ++i) {
            int index;
            if (i < 5) {
                index = (value >> j) & 0x3F;
            } else {
                index = (value << 4) & 0x3F;
            }
            buffer.append(BASE64_ALPHABET.charAt(index));
            j -= 6;
        }
        return buffer.toString();
    }

    /**
     * Always returns at least one element: "" gives [""], "a;;b" gives "a", "", "b",
     * and a trailing ';' adds an empty last element.
     */
    public Vector splitSemicolon(String input) {
        Vector parts = new Vector();
        int previous = 0;
        int next = input.indexOf(';');
        // Each ';' closes the part before it. The text after the last ';' is added after the loop.
        while (next > -1) {
            parts.addElement(input.substring(previous, next));
            previous = next + 1;
            next = input.indexOf(';', previous);
        }
        parts.addElement(input.substring(previous, input.length()));
        return parts;
    }

    /**
     * Returns "n/a" for null. Only the 11 listed characters are percent-escaped, and every other
     * character is copied unchanged. Example: "Jörg" becomes "J%F6rg".
     */
    public String escapeForUrl(String input) {
        if (input == null) {
            return "n/a";
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < input.length(); ++i) {
            char ch = input.charAt(i);
            int index;
            if ((index = specialChars.indexOf(ch)) != -1) {
                buffer.append(escapeSequences[index]);
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Both always return true, so the not-ready branch of checkStartup never runs and
     * createNameBox always adds submitCommand.
     */
    public final boolean isReady() { return true; }
    public boolean allowSubmit() { return true; }
    /**
     * Goes through HttpConnection and not the raw socket path.
     */
    public final boolean submitScore(int score) { return submitHighscore(score, false); }

    /**
     * Returns the response body, with each byte turned into one char and no charset decoding. In
     * socket mode the host is the text between "//" and the next '/', so a URL without a path
     * slash makes substring throw. The HTTP/1.0 request carries the full URL, and println adds the
     * line end that closes the header block.
     */
    private final String fetchUrl(String url, boolean useSocket) throws IOException {
        StringBuffer buffer = new StringBuffer();
        int remaining = -1;
        Connection connection;
        InputStream input;
        if (useSocket) {
            String host = url;
            int schemeEnd = host.indexOf("//");
            if (schemeEnd != -1) {
                host = host.substring(schemeEnd + 2);
            }
            host = host.substring(0, host.indexOf('/'));
            connection = Connector.open("socket://" + host);
            StreamConnection socket = (StreamConnection)connection;
            PrintStream output = new PrintStream(socket.openOutputStream());
            output.println("GET " + url + " HTTP/1.0\r\n");
            output.flush();
            input = socket.openInputStream();
            int lastBytes = 0;
            StringBuffer header = new StringBuffer();
            int ch;
            // Read the response header up to the empty line "\r\n\r\n"
            while ((ch = input.read()) != -1) {
                header.append((char)ch);
                // Holds the last four bytes read, since older bytes shift out of the int. The loop
                // stops when they are CR LF CR LF.
                lastBytes = (lastBytes << 8) | ch;
                if (lastBytes == 0x0D0A0D0A) {
                    break;
                }
            }
            String status = header.toString();
            // The status code must follow the first space of the status line. Otherwise the whole
            // header becomes the exception message.
            if (!status.substring(status.indexOf(' ') + 1).startsWith("200")) {
                throw new IOException(status);
            }
        } else {
            connection = Connector.open(url);
            HttpConnection http = (HttpConnection)connection;
            // getLength gives -1 when the length is unknown, so the body then runs to the end of
            // stream.
            remaining = (int)http.getLength();
            input = http.openInputStream();
        }
        int ch;
        // The counter stops the loop only when it reaches exactly 0. Starting at -1 (socket mode
        // or unknown length), it goes negative, so the body is read until end of stream or a
        // zero byte.
        while (remaining-- != 0 && (ch = input.read()) != -1 && ch != 0) {
            buffer.append((char)ch);
        }
        input.close();
        connection.close();
        return buffer.toString();
    }

    /**
     * Shows a cancellable Info form and blocks on the request. A reply starting with "0;" stores
     * the rest as pendingResult and returns false. Any other reply must be
     * "score;name;score;name;..." and replaces the local table. Any exception returns false and
     * leaves pendingResult as it was.
     */
    public final boolean submitHighscore(int score, boolean useSocket) {
        try {
            infoCancelled = false;
            Form form = new Form("Info");
            form.append(getString(127));
            infoCommand = new Command(getString(9), Command.CANCEL, 0);
            form.addCommand(infoCommand);
            form.setCommandListener(this);
            Display.getDisplay(this).setCurrent(form);
            // The checksum covers the decimal text of the masked value, so "data" is 12
            // characters: 6 for the masked score, then 6 for its CRC.
            int obfuscatedScore = score ^ 0xA1BF021;
            int checksum = crc32("" + obfuscatedScore);
            String response = fetchUrl(
                    "http://www.scores.example:80/static/games/wracer%5Fhighscore.php?name=" +
                    escapeForUrl(getNickname()) + "&" +
                    "email=" + escapeForUrl(getEmail()) + "&" +
                    "platform=" + escapeForUrl(System.getProperty("microedition.platform")) +
                    "_" + System.getProperty("microedition.locale") + "&" +
                    "data=" + encodeIntBase64(obfuscatedScore) + encodeIntBase64(checksum),
                    useSocket);
            System.out.println(response);
            if (!infoCancelled) {
                if (response.startsWith("0;")) {
                    pendingResult = response.substring(2);
                    return false;
                }
                // Element 0 becomes the player's score. The remaining elements are read as (name,
                // score) pairs.
                Vector entries = splitSemicolon(response);
                // The table is cleared before parsing. A malformed number or a name without a
                // score throws after this point, and the method returns false with the table
                // already emptied.
                resetHighscores();
                setScore(Integer.parseInt((String)entries.elementAt(0)));
                for (int i = 1; i < entries.size(); i += 2) {
                    insertHighscore(Integer.parseInt((String)entries.elementAt(i + 1)),
                                    (String)entries.elementAt(i));
                }
                return true;
            } else {
                pendingResult = "x";
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only sets the flag and goes back to the menu. The request keeps running on its own thread
     * until fetchUrl returns.
     */
    public void handleInfoCommand(Command command, Displayable screen) {
        if (command == infoCommand) {
            infoCancelled = true;
            navigateTo(SCREEN_MENU);
        }
    }

    public Command quitCommand;
    Hashtable settings = new Hashtable();
    Hashtable localStrings = new Hashtable();
    Alert alertBox;
    public String playerName;
    public String playerEmail;

    /**
     * Scans /sr.ini for a line that is a prefix of the locale, so "en" matches "en_US". The lines
     * after it are read as entries: a 4-digit id, one separator character, then text where '\'
     * becomes a newline. Loading stops at an empty line or the first line that does not parse. If
     * no header matched, a second pass parses entries from the top of the file. With no locale
     * property, the first pass already parses from the top.
     */
    public void loadLocalizedStrings() {
        String locale = System.getProperty("microedition.locale");
        boolean done = false;
        boolean match = locale == null;
        while (!done) {
            try {
                InputStreamReader reader = new InputStreamReader(new Object().getClass().
                        getResourceAsStream("/sr.ini"));
                String line;
                while ((line = readLine(reader)).length() > 0) {
                    if (!match && locale.startsWith(line)) {
                        match = true;
                    } else if (match) {
                        try {
                            localStrings.put(Integer.valueOf(line.substring(0, 4)),
                                    line.substring(5).replace('\\', '\n'));
                        } catch (Exception e) {
                            break;
                        }
                    }
                }
                reader.close();
                if (!match) {
                    match = true;
                } else {
                    done = true;
                }
            } catch (Exception e) {
                // Any failure, such as a missing /sr.ini making the reader throw, ends loading
                // with whatever strings were already stored.
                break;
            }
        }
    }

    /**
     * Returns null for ids that were not loaded. Callers put these results straight into forms and
     * commands.
     */
    public String getString(int id) { return (String)localStrings.get(new Integer(id)); }

    /**
     * Strings must load first because loadHighscores calls createNameBox, which uses getString.
     * entryNames is only null before the first load, so later startApp calls reload strings and
     * the archive but not the scores.
     */
    public void initialize() {
        loadLocalizedStrings();
        if (entryNames == null) {
            loadHighscores();
        }
        loadResourceFile(this, "/res.raw");
    }

    /**
     * Passing true writes the whole record, including scores, through saveHighscores.
     */
    public void putSetting(String key, String value, boolean immediate) {
        settings.put(key, value);
        if (immediate) {
            saveHighscores();
        }
    }

    public String getSetting(String key) { return (String)settings.get(key); }

    private final String recordStoreName = "DataHS2002";
    /**
     * Kept as raw bytes in the saved record. It is zeroed whenever the stored data is rejected.
     */
    public byte[] secretBlock = new byte[10];
    public Display display;
    public int bestScore;
    public int score;
    public long lastUpdateTime;
    public boolean highscorePending = true;
    int playCount;
    public String nickname;
    public int maxEntries = 5;
    private int checksumSeed = 1231423523;
    private int[] crcTable = new int[256];
    public int entryCount;
    public String[] entryNames;
    public int[] entryScores;
    public Command submitCommand;
    public Command continueCommand;
    public Command cancelCommand;
    private TextBox nameBox;
    private int pendingAction;

    /**
     * Record layout after unmasking: a short total length, then UTF name, email and IMEI, 10
     * secret bytes, an int of seconds, entryCount, bestScore, score, the entries as (UTF, int)
     * pairs, a boolean, a UTF nickname, an int playCount, then a count and UTF key/value settings.
     * When no record exists, or the length, name or email check fails, or parsing throws, the
     * table is reset, secretBlock is zeroed and a new record is saved.
     */
    private final void loadHighscores() {
        int initError = 1;
        RecordStore store = null;
        // Resets nickname and the table before reading, so a failed load leaves them empty.
        createNameBox();
        try {
            store = RecordStore.openRecordStore(recordStoreName, false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.numRecords() > 0) {
                byte[] record;
                // Moves to the last record the enumeration returns. saveHighscores deletes every
                // other record, so normally there is only one.
                for (record = enumeration.nextRecord();
                     enumeration.hasNextElement();
                     record = enumeration.nextRecord()) {}
                xorBuffer(record);
                DataInputStream input   = new DataInputStream(new ByteArrayInputStream(record));
                int length              = input.readShort();
                if (length != record.length) {
                    throw new IOException();
                }
                String storedName       = input.readUTF();
                String storedEmail      = input.readUTF();
                // A stored name or email passes when it is empty or equals the current playerName
                // or playerEmail.
                if (!(storedName.length() > 0 && !storedName.equals(playerName))
                    && !(storedEmail.length() > 0 && !storedEmail.equals(playerEmail))) {
                    String storedImei   = input.readUTF();
                    String currentImei  = System.getProperty("com.siemens.IMEI");
                    // The IMEI check passes when the device reports no IMEI or the stored one
                    // matches. On a mismatch, the rest of the record is still read, and then the
                    // table is reset and secretBlock zeroed.
                    if (currentImei == null) {
                        initError = 0;
                    } else if (storedImei.equals(currentImei)) {
                        initError = 0;
                    }
                    input.readFully(secretBlock);
                    lastUpdateTime      = (long)(input.readInt()) * 1000L;
                    // An entryCount above maxEntries overruns the arrays, and the exception sends
                    // the load into the reset path.
                    entryCount          = input.readInt();
                    bestScore           = input.readInt();
                    score               = input.readInt();
                    for (int i = 0; i < entryCount; ++i) {
                        entryNames[i]   = input.readUTF();
                        entryScores[i]  = input.readInt();
                    }
                    highscorePending    = input.readBoolean();
                    nickname            = input.readUTF();
                    playCount           = input.readInt();
                    length              = input.readInt();
                    for (int i = 0; i < length; ++i) {
                        String key      = input.readUTF();
                        String value    = input.readUTF();
                        settings.put(key, value);
                    }
                } else {
                    throw new IOException();
                }
            } else {
                initError = 1;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException re) {
            }
            initError = 1;
        }
        if (initError != 0) {
            resetHighscores();
            for (int i = 0; i < secretBlock.length; i++) {
                secretBlock[i] = 0;
            }
            saveHighscores();
        }
    }

    /**
     * Serializes every field in the order loadHighscores reads them and masks the bytes. It adds a
     * new record before deleting all the others, so a failure between those steps leaves the old
     * record next to the new one. Any failure sets saveFailed, which checkStartup reports on the
     * next start.
     */
    public void saveHighscores() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(output);
            // A placeholder for the total length, filled in once the size is known.
            stream.writeShort(0);
            stream.writeUTF(playerName != null ? playerName : "");
            stream.writeUTF(playerEmail != null ? playerEmail : "");
            String imei = System.getProperty("com.siemens.IMEI");
            stream.writeUTF(imei != null ? imei : "");
            stream.write(secretBlock);
            stream.writeInt((int)(lastUpdateTime / 1000L));
            stream.writeInt(entryCount);
            stream.writeInt(bestScore);
            stream.writeInt(score);
            for (int i = 0; i < entryCount; ++i) {
                stream.writeUTF(entryNames[i]);
                stream.writeInt(entryScores[i]);
            }
            stream.writeBoolean(highscorePending);
            stream.writeUTF(nickname != null ? nickname : "");
            stream.writeInt(playCount);
            stream.writeInt(settings.size());
            if (!settings.isEmpty()) {
                Enumeration keys   = settings.keys();
                // The key and value lists pair up only because keys() and elements() walk the
                // unchanged Hashtable in the same order.
                Enumeration values = settings.elements();
                while (keys.hasMoreElements()) {
                    stream.writeUTF((String)keys.nextElement());
                    stream.writeUTF((String)values.nextElement());
                }
            }
            byte[] record = output.toByteArray();
            // Big-endian length patch: a 300-byte record gets 0x01 and 0x2C.
            record[0] = (byte)(record.length >> 8);
            record[1] = (byte)(record.length & 0xFF);
            // Masking has to come after the length patch, because the loader unmasks first and
            // then checks the length.
            xorBuffer(record);
            store = RecordStore.openRecordStore(recordStoreName, true);
            int newId = store.addRecord(record, 0, record.length);
            store.closeRecordStore();
            store = RecordStore.openRecordStore(recordStoreName, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            int count = store.getNumRecords();
            for (int i = 0; i < count; ++i) {
                int id = enumeration.nextRecordId();
                if (id != newId) {
                    store.deleteRecord(id);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ce) {
            }
            saveFailed = true;
        }
    }
    boolean saveFailed = false;

    private final String xorKey = "Afgh6Sg";

    /**
     * XORs each byte with the key byte at i mod key length and with the low 8 bits of i. Applying
     * it twice restores the data, so one method both masks and unmasks. Example: byte 9 with the
     * 7-character key uses key byte 2 XOR 9.
     */
    private final void xorBuffer(byte[] data) {
        byte[] keyBytes = xorKey.getBytes();
        for (int i = 0; i < data.length; i++) {
            data[i] ^= keyBytes[i % keyBytes.length] ^ i;
        }
    }

    /**
     * Checks the title image size, then readiness, then an earlier save failure, and uses the
     * first problem found as the message. On error it shows a form with only quitCommand and
     * returns false, so startup stops before building the menu. quitCommand is created in every
     * case because the menus use it later.
     */
    public boolean checkStartup(Canvas gameCanvas) {
        display = Display.getDisplay(this);
        alertBox = new Alert(getString(25), "", null, null);
        alertBox.setTimeout(60000);
        String errorMessage = null;
        if (!hasValidTitle(gameCanvas)) {
            errorMessage = getString(15) + " " + getString(17);
        } else if (!isReady()) {
            if ((errorMessage = takePendingResult()) == null) {
                errorMessage = getString(16) + " " + getString(17);
            }
        } else if (saveFailed) {
            errorMessage = getString(26);
        }
        quitCommand = new Command(getString(9), Command.CANCEL, 10);
        if (errorMessage != null) {
            Form form = new Form(getString(14));
            form.append(errorMessage);
            form.setCommandListener(this);
            form.addCommand(quitCommand);
            display.setCurrent(form);
            return false;
        }
        return true;
    }

    /**
     * The name box accepts up to 12 characters. Creating it also empties the high score table.
     */
    public void createNameBox() {
        nickname  = "";
        nameBox   = new TextBox(getString(18), nickname, 12, TextField.EMAILADDR);
        if (allowSubmit()) {
            submitCommand = new Command(getString(20), Command.OK, 0);
            nameBox.addCommand(submitCommand);
        }
        continueCommand = new Command(getString(21), Command.OK, 0);
        cancelCommand  = new Command(getString(22), Command.BACK, 0);
        nameBox.addCommand(continueCommand);
        nameBox.addCommand(cancelCommand);
        nameBox.setCommandListener(this);
        resetHighscores();
    }

    public String getNickname() { return nickname; }
    public void setScore(int score) { this.score = score; }

    /**
     * Always allocates fresh arrays of maxEntries slots, so older entries cannot come back.
     */
    public void resetHighscores() {
        entryNames   = new String[maxEntries];
        entryScores  = new int[maxEntries];
        entryCount   = 0;
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Only a strictly higher score counts. Equal scores leave bestScore and highscorePending as
     * they are.
     */
    public final boolean updateBestScore(int candidate) {
        if (candidate > bestScore) {
            bestScore = candidate;
            highscorePending = false;
            return true;
        }
        return false;
    }

    /**
     * Stores a code in pendingAction: 1 for submit, 2 for continue, 3 for cancel. A filtered
     * nickname shorter than 3 characters shows an alert and leaves pendingAction unchanged. Any
     * other command goes on to handleInfoCommand.
     */
    public void handleNameCommand(Command command, Displayable screen) {
        if (command == submitCommand || command == continueCommand) {
            nickname = filterNickname(nameBox.getString());
            if (nickname.length() < 3) {
                display.setCurrent(new Alert("Info", getString(23), null, null));
            } else if (command == continueCommand) {
                pendingAction = 2;
            } else {
                pendingAction = 1;
            }
        } else if (command == cancelCommand) {
            pendingAction = 3;
        } else {
            handleInfoCommand(command, screen);
        }
    }

    /**
     * Keeps the table in descending order, and a new score goes after all entries that are greater
     * or equal. Example: inserting 70 into [90,70,50] gives [90,70,70,50]. When the table is full,
     * the last entry is shifted out. A score that places below all 5 entries returns false.
     */
    public boolean insertHighscore(int score, String name) {
        int slot;
        for (slot = 0; slot < entryCount && score <= entryScores[slot]; ++slot) {
            // Empty loop body
        }
        if (slot == maxEntries) {
            return false;
        }
        if (entryCount < maxEntries) {
            ++entryCount;
        }
        // Shifts entries down one slot from the end to make room at the chosen slot. When the
        // table was full, the old last entry is overwritten.
        for (int i = entryCount - 1; i > slot; --i) {
            entryNames[i]  = entryNames[i - 1];
            entryScores[i] = entryScores[i - 1];
        }
        entryScores[slot] = score;
        entryNames[slot]  = name;
        return true;
    }

    public void initChecksum() { initCrcTable(); }

    Image blankImage;
    Image canvasImage;
    ExtendedImage canvasBuffer;
    String email;

    /**
     * Width is rounded down to a multiple of 8 and then 8 is added, so 101 becomes 104 and 96 also
     * becomes 104. The image is created once and reused.
     */
    public Image getBlankImage(Canvas gameCanvas) {
        if (blankImage == null) {
            blankImage = Image.createImage((gameCanvas.getWidth() & ~7) + 8,
                                           gameCanvas.getHeight());
        }
        return blankImage;
    }

    /**
     * Shares canvasImage with buildImage, so every call draws over the same Image and returns that
     * same object.
     */
    public Image loadTitleImage(Canvas gameCanvas, String resourcePath) {
        int width  = (gameCanvas.getWidth() & ~7) + 8;
        int height = gameCanvas.getHeight();
        if (canvasImage == null) {
            canvasImage  = Image.createImage(width, height);
            canvasBuffer = new ExtendedImage(canvasImage);
        }
        if (!drawResourceImage(this, canvasBuffer, resourcePath, width, height)) {
            return null;
        }
        return canvasImage;
    }

    /**
     * Draws archive entry imageId into the shared canvas image, or returns null when the entry
     * cannot be opened.
     */
    public Image buildImage(Canvas gameCanvas, int imageId) {
        int width  = (gameCanvas.getWidth() & ~7) + 8;
        int height = gameCanvas.getHeight();
        if (canvasImage == null) {
            canvasImage  = Image.createImage(width, height);
            canvasBuffer = new ExtendedImage(canvasImage);
        }
        if (!drawFrame(canvasBuffer, imageId, width, height)) {
            return null;
        }
        return canvasImage;
    }

    public void requestReset() { resetRequested = true; }

    public boolean hasValidTitle(Canvas gameCanvas) {
        byte[] titleData = readResourceBytes(this, "/_title.raw");
        // Expects one bit per pixel with every row padded to whole bytes. A 101x80 canvas needs
        // 13*80 = 1040 bytes.
        int expectedSize = ((gameCanvas.getWidth() - 1) / 8 + 1) * gameCanvas.getHeight();
        return titleData.length == expectedSize;
    }

    boolean resetRequested = false;
    boolean resumeAvailable = false;
    public boolean compactMenu = false;
    RaceCanvas gameCanvas;
    Command[] menuCommands;

    public RaceCanvas getGameCanvas() { return gameCanvas; }

    /**
     * Has 7 or 8 slots: start or resume, high scores unless compactMenu, about, the three toggles,
     * version and quit.
     */
    public void buildMenu() {
        menuCommands = new Command[compactMenu ? 7 : 8];
        // Each call makes new toggle commands and stores them in the shared fields that
        // handleCommand compares by identity.
        disableMusicCommand = new Command(getString(3), Command.SCREEN, 3);
        enableMusicCommand  = new Command(getString(4), Command.SCREEN, 2);
        disableSoundCommand = new Command(getString(5), Command.SCREEN, 5);
        enableSoundCommand  = new Command(getString(6), Command.SCREEN, 4);
        disableLightCommand = new Command(getString(7), Command.SCREEN, 7);
        enableLightCommand  = new Command(getString(8), Command.SCREEN, 6);
        int index = 0;
        menuCommands[index++] = resumeAvailable ? resumeCommand : startCommand;
        if (!compactMenu) {
            menuCommands[index++] = highscoresCommand;
        }
        menuCommands[index++] = aboutCommand;
        // musicIndex, soundIndex and lightIndex record the slots of the music, sound and light
        // toggles.
        musicIndex = index;
        menuCommands[index++] = enableMusicCommand;
        soundIndex = index;
        menuCommands[index++] = enableSoundCommand;
        lightIndex = index;
        menuCommands[index++] = enableLightCommand;
        menuCommands[index++] = versionCommand;
        menuCommands[index++] = quitCommand;
        // The canvas shows this menu with the enable variant of each toggle in its slot.
        gameCanvas.setCommands(menuCommands);
    }

    /**
     * Empty hook, called when the canvas becomes current.
     */
    public void onDisplay(Displayable screen) {}

    public void returnToPrevious() {
        navigateTo(previousScreen);
    }

    /**
     * Saves the current screen as previousScreen and stops canvas activity before switching. Ids
     * without a case only update currentScreen.
     */
    public void showScreen(int screen) {
        previousScreen = currentScreen;
        gameCanvas.shutdown();
        currentScreen = screen;
        switch (screen) {
            case SCREEN_SPLASH:
                display.setCurrent(gameCanvas);
                gameCanvas.loadSplash();
                break;
            case SCREEN_MENU:
                display.setCurrent(gameCanvas);
                gameCanvas.startTitle();
                break;
            case SCREEN_RACE:
                gameCanvas.setGameCommand(0, backCommand);
                display.setCurrent(gameCanvas);
                onDisplay(gameCanvas);
                gameCanvas.startRace();
                break;
            case SCREEN_ABOUT:
                display.setCurrent(aboutForm);
                break;
            case SCREEN_HIGHSCORES:
                display.setCurrent(gameCanvas);
                gameCanvas.startHiscoreThread();
                break;
            case SCREEN_VERSION:
                display.setCurrent(versionForm);
                break;
        }
    }

    public Command startCommand;
    public Command backCommand;
    public Command resumeCommand;
    public Command highscoresCommand;
    public Command disableMusicCommand;
    public Command enableMusicCommand;
    public Command disableSoundCommand;
    public Command enableSoundCommand;
    public Command disableLightCommand;
    public Command enableLightCommand;
    public Command aboutCommand;
    public Command okCommand;
    public Command optionsCommand;
    public Command versionCommand;
    public Command returnCommand;
    Thread worker;

    /**
     * Body of the worker thread, which prepares a race off the UI thread. Clearing worker at the
     * end lets the next start or resume command create a new thread.
     */
    public void run() {
        gameCanvas.shutdown();
        gameCanvas.initRace();
        navigateTo(SCREEN_RACE);
        worker = null;
    }

    /**
     * Dispatches by command identity. The option slot shows enableMusicCommand while music is on,
     * and picking it turns music off; the disable commands turn it back on, and sound and light
     * work the same way. handleNameCommand then sees every command, whatever branch ran.
     */
    public void handleCommand(Command command, Displayable screen) {
        if (command == quitCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if (command == startCommand || command == resumeCommand) {
            // The null check means a second start while a race is still being prepared is ignored.
            if (worker == null) {
                worker = new Thread(this);
                worker.start();
            }
        } else if (command == backCommand) {
            navigateTo(SCREEN_RACE);
        } else if (command == okCommand || command == returnCommand) {
            navigateTo(SCREEN_MENU);
        } else if (command == optionsCommand) {
            navigateTo(SCREEN_OPTIONS);
        } else if (command == highscoresCommand) {
            navigateTo(SCREEN_HIGHSCORES);
        } else if (command == versionCommand) {
            navigateTo(SCREEN_VERSION);
        } else if (command == aboutCommand) {
            navigateTo(SCREEN_ABOUT);
        } else if (command == disableMusicCommand) {
            setMusicEnabled(true);
        } else if (command == enableMusicCommand) {
            setMusicEnabled(false);
        } else if (command == disableSoundCommand) {
            setSoundEnabled(true);
        } else if (command == enableSoundCommand) {
            setSoundEnabled(false);
        } else if (command == disableLightCommand) {
            setLightEnabled(true);
        } else if (command == enableLightCommand) {
            setLightEnabled(false);
        }
        handleNameCommand(command, screen);
    }

    /**
     * On a later call (the canvas already exists) it only returns to previousScreen. The first
     * call builds the commands and forms, restores the toggles from "cfg" and shows the splash. If
     * checkStartup fails, it returns with the error form on screen.
     */
    public void startup() {
        initialize();
        if (gameCanvas != null) {
            navigateTo(previousScreen);
        } else {
            gameCanvas = getCanvas();
            if (!checkStartup(gameCanvas)) {
                return;
            }
            startCommand      = new Command(getString(31), Command.SCREEN, 0);
            resumeCommand     = new Command(getString(13), Command.SCREEN, 0);
            backCommand       = new Command(getString(0), Command.SCREEN, 0);
            highscoresCommand = new Command(getString(1), Command.SCREEN, 1);
            aboutCommand      = new Command(getString(2), Command.SCREEN, 8);
            versionCommand    = new Command(getString(10), Command.OK, 9);
            okCommand         = new Command("OK", Command.OK, 0);
            aboutForm         = new Form(getString(2));
            aboutForm.append(getString(200));
            aboutForm.append(getString(33));
            aboutForm.setCommandListener(this);
            aboutForm.addCommand(okCommand);
            versionForm       = new Form(getString(10));
            versionForm.append(aboutText);
            String version = getAppProperty("MIDlet-Version");
            if (version != null) {
                versionForm.append(version);
            }
            versionForm.setCommandListener(this);
            versionForm.addCommand(okCommand);
            buildMenu();
            if (resetRequested) {
                gameCanvas.markFinished();
            }
            onDisplay(gameCanvas);
            // "cfg" holds three '0'/'1' chars for music, sound and light, as written by
            // destroyApp; a shorter value throws.
            String res = getSetting("cfg");
            if (res != null) {
                setMusicEnabled(res.charAt(0) == '1');
                setSoundEnabled(res.charAt(1) == '1');
                setLightEnabled(res.charAt(2) == '1');
            }
            navigateTo(SCREEN_SPLASH);
        }
    }

    /**
     * Stops the canvas and writes the current toggles as "cfg". Because the write is immediate,
     * the whole record is saved as well.
     */
    public void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            gameCanvas.shutdown();
        }
        if (getGameCanvas() != null) {
            getGameCanvas().shutdown();
        }
        display.setCurrent(null);
        putSetting("cfg", (musicEnabled ? "1" : "0") +
                           (soundEnabled ? "1" : "0") +
                           (lightEnabled ? "1" : "0"), true);
    }

    /**
     * Pausing saves the same state as destroying.
     */
    public void pauseApp() { destroyApp(false); }

    /**
     * Returns false when the archive has no entry with that id.
     */
    public static boolean drawFrame(ExtendedImage img, int recordId, int width, int height) {
        InputStream stream = openRecordStream(recordId);
        return drawStreamImage(stream, img, width, height);
    }

    public static boolean drawResourceImage(Object owner, ExtendedImage img,
                                            String path, int width, int height) {
        DataInputStream stream = new DataInputStream(owner.getClass().getResourceAsStream(path));
        try {
            // Skips the 4-byte length prefix so the stream starts at the first pixel row. A
            // missing resource throws here and the method returns false.
            stream.skip(4);
            return drawStreamImage(stream, img, width, height);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads height rows of (width-1)/8+1 bytes each, one bit per pixel, into the image. The result
     * only tells whether a stream was given: a read exception ends the drawing and the method
     * still returns true.
     */
    public static boolean drawStreamImage(InputStream stream, ExtendedImage img,
                                          int width, int height) {
        if (stream == null) {
            return false;
        }
        byte[] lineBuffer = new byte[(width - 1) / 8 + 1];
        try {
            for (int y = 0; y < height; ++y) {
                stream.read(lineBuffer);
                img.setPixels(lineBuffer, 0, y, width, 1);
            }
            stream.close();
        } catch (Exception e) {
        }
        lineBuffer = null;
        return true;
    }

    /**
     * Unlike loadTitleImage, it makes a new image on every call.
     */
    public static ExtendedImage loadExtendedImage(Object owner, String path, int width, int height) {
        ExtendedImage img = new ExtendedImage(Image.createImage(width, height));
        if (drawResourceImage(owner, img, path, width, height)) {
            return img;
        }
        return null;
    }

    public static Image loadImage(Object owner, String path, int width, int height) {
        ExtendedImage img = loadExtendedImage(owner, path, width, height);
        return img != null ? img.getImage() : null;
    }

    /**
     * The entry must hold at least ((width-1)/8+1)*height bytes of packed rows.
     */
    public static Image renderImage(int resourceId, int width, int height) {
        byte[] data = readRecordBytes(resourceId);
        // The source width is rounded up to a multiple of 8 (101 becomes 104) to match the packed
        // row data, then copied into an image of the exact size.
        Image src = Image.createImage(((width - 1) / 8 + 1) * 8, height);
        ExtendedImage extImg = new ExtendedImage(src);
        extImg.setPixels(data, 0, 0, src.getWidth(), height);
        Image result = Image.createImage(width, height);
        result.getGraphics().drawImage(extImg.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        return result;
    }

    /**
     * Each row of noteData is a (note, length) pair passed to appendNote. Any composer exception
     * makes the method return null.
     */
    public static Melody buildMelody(int[][] noteData, int tempo) {
        MelodyComposer composer = new MelodyComposer();
        composer.setBPM(tempo);
        try {
            for (int i = 0; i < noteData.length; ++i) {
                composer.appendNote(noteData[i][0], noteData[i][1]);
            }
            return composer.getMelody();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first two bytes are the tempo, big-endian, so 0x00 0x78 gives 120. Each following pair
     * of unsigned bytes is one note. An odd byte count makes the last read throw, and the method
     * returns null.
     */
    public static Melody parseMelody(byte[] data) {
        MelodyComposer composer = new MelodyComposer();
        int pos = 0;
        int tempo = (data[pos++] << 8) | (data[pos++] & 0xFF);
        composer.setBPM(tempo);
        try {
            while (pos < data.length) {
                composer.appendNote(data[pos++] & 0xFF, data[pos++] & 0xFF);
            }
            return composer.getMelody();
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }
    }

    RaceCanvas menuCanvas;
    Command[] gameCommands;
    Command[] optionCommands;

    /**
     * Builds the CRC table that crc32 needs. The constructor calls it.
     */
    public void resetScreen() { initChecksum(); }
    /**
     * Creates the single canvas on first use. startup stores the same object in gameCanvas, so
     * both fields refer to one RaceCanvas.
     */
    public RaceCanvas getCanvas() { if (menuCanvas == null) menuCanvas = new RaceCanvas(this); return menuCanvas; }
    /**
     * Handles menu, race, high scores and options directly on the canvas and passes every other id
     * to showScreen. These four cases leave currentScreen and previousScreen unchanged.
     */
    public void navigateTo(int screen) {
        RaceCanvas canvas = menuCanvas;
        canvas.shutdown();
        switch (screen) {
            case SCREEN_MENU:
                canvas.playMelodyAt(0);
                canvas.setMenuCommands(gameCommands);
                canvas.startTitle();
                display.setCurrent(canvas);
                break;
            case SCREEN_RACE:
                // During a race the first game command becomes backCommand. enterNameAndSubmit
                // puts startCommand back.
                gameCommands[0] = backCommand;
                display.setCurrent(canvas);
                canvas.startRace();
                break;
            case SCREEN_HIGHSCORES:
                display.setCurrent(canvas);
                canvas.startHiscoreThread();
                break;
            case SCREEN_OPTIONS:
                canvas.setMenuCommands(optionCommands);
                display.setCurrent(canvas);
                canvas.startTitle();
                break;
            default:
                showScreen(screen);
        }
    }

    /**
     * Used for the email field too, so an address keeps only letters, '.', '@', '_' and '-'.
     */
    public String filterNickname(String input) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < input.length(); ++i) {
            char ch = input.charAt(i);
            if (ALLOWED_CHARS.indexOf(ch) != -1) {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Submit requires a filtered nickname of at least 3 characters and a filtered email of at
     * least 3 characters that contains '@'. Otherwise an error alert appears and then the name
     * form returns. Setting submitStatus to 1 (submit) or 2 (cancel) ends the wait in
     * enterNameAndSubmit.
     */
    public void commandAction(Command command, Displayable screen) {
        if (command == submitCommand) {
            nickname = filterNickname(nicknameField.getString());
            email    = filterNickname(emailField.getString());
            if (nickname.length() < 3 || email.length() < 3 || email.indexOf("@") == -1) {
                display.setCurrent(new Alert(getString(14), getString(204), null, AlertType.ERROR), nameForm);
            } else if (command == submitCommand) {
                submitStatus = 1;
            }
        } else if (command == cancelCommand) {
            submitStatus = 2;
        } else if (command == optionsCommand) {
            navigateTo(SCREEN_OPTIONS);
        } else {
            handleCommand(command, screen);
        }
    }

    /**
     * Before startApp builds optionCommands, only the flag changes. That is why startApp calls
     * this again once the array exists.
     */
    public void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
        if (optionCommands != null) {
            optionCommands[0] = enabled ? enableMusicCommand : disableMusicCommand;
            menuCanvas.setMenuCommands(optionCommands);
        }
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (optionCommands != null) {
            optionCommands[1] = enabled ? enableSoundCommand : disableSoundCommand;
            menuCanvas.setMenuCommands(optionCommands);
        }
    }

    /**
     * Switches the canvas light in every case, so menuCanvas must already exist, and updates
     * option slot 2 once the array is built.
     */
    public void setLightEnabled(boolean enabled) {
        lightEnabled = enabled;
        if (enabled) {
            if (optionCommands != null) {
                optionCommands[2] = enableLightCommand;
            }
            menuCanvas.setLight(true);
        } else {
            if (optionCommands != null) {
                optionCommands[2] = disableLightCommand;
            }
            menuCanvas.setLight(false);
        }
        if (optionCommands != null) {
            menuCanvas.setMenuCommands(optionCommands);
        }
    }

    Form nameForm;
    TextField nicknameField;
    TextField emailField;
    /**
     * 0 while waiting for input, 1 after submit, 2 after cancel.
     */
    int submitStatus;

    /**
     * Records the race score, waits for the name form by polling submitStatus every 250 ms,
     * inserts the local entry, and submits if asked. Because it blocks until commandAction runs,
     * it must be called on a thread other than the one that delivers commands.
     */
    public void enterNameAndSubmit() {
        try {
            gameCommands[0] = startCommand;
            int points = menuCanvas.getScore();
            updateBestScore(points);
            submitStatus   = 0;
            nameForm       = new Form(getString(201));
            nicknameField  = new TextField(getString(202), nickname, 12, TextField.ANY);
            nameForm.append(nicknameField);
            emailField     = new TextField(getString(203), email, 80, TextField.EMAILADDR);
            nameForm.append(emailField);
            nameForm.addCommand(submitCommand);
            nameForm.addCommand(cancelCommand);
            nameForm.setCommandListener(this);
            display.setCurrent(nameForm);
            try {
                while (submitStatus == 0) {
                    Thread.sleep(250L);
                }
            } catch (Exception e) {
                return;
            }
            try {
                Thread.sleep(20L);
            } catch (Exception e2) {
            }
            // Clears any earlier message so that only a result from this submit is reported.
            takePendingResult();
            // Inserted whether the user submits or cancels. A successful submit replaces the table
            // with the server's list.
            insertHighscore(points, nickname);
            if (submitStatus == 1) {
                putSetting("email", email, false);
                boolean ok = submitScore(points);
                String result = takePendingResult();
                if (result == null) {
                    if (ok) {
                        highscorePending = true;
                    } else {
                        // A failure without a server message gets a generic text.
                        result = getString(24);
                    }
                }
                if (result != null) {
                    // "x" means the user cancelled, and handleInfoCommand has already gone to the
                    // menu, so no alert is shown. In either case the method returns before saving.
                    if (!result.equals("x")) {
                        navigateTo(SCREEN_MENU);
                        Display.getDisplay(this).setCurrent(
                                new Alert(getString(14), result, null, AlertType.ERROR));
                    }
                    return;
                }
            }
            saveHighscores();
            navigateTo(SCREEN_HIGHSCORES);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read-and-clear, so each message is reported at most once.
     */
    public String takePendingResult() {
        String result = pendingResult;
        pendingResult = null;
        return result;
    }

    public String getEmail() { return email; }

    /**
     * startup has to run first because it creates the start, about, high score and quit commands
     * used below. A missing stored email gets a placeholder default. The final three calls update
     * the option slots to match the restored toggles.
     */
    public void startApp() {
        startup();
        email = getSetting("email");
        if (email == null) {
            email = "name@isp.de";
        }
        optionsCommand    = new Command(getString(11), Command.OK, 0);
        returnCommand     = new Command(getString(12), Command.OK, 0);
        disableMusicCommand = new Command(getString(3), Command.SCREEN, 3);
        enableMusicCommand  = new Command(getString(4), Command.SCREEN, 2);
        disableSoundCommand = new Command(getString(5), Command.SCREEN, 5);
        enableSoundCommand  = new Command(getString(6), Command.SCREEN, 4);
        disableLightCommand = new Command(getString(7), Command.SCREEN, 7);
        enableLightCommand  = new Command(getString(8), Command.SCREEN, 6);
        int index = 0;
        gameCommands = new Command[5];
        gameCommands[index++] = startCommand;
        gameCommands[index++] = aboutCommand;
        gameCommands[index++] = highscoresCommand;
        gameCommands[index++] = optionsCommand;
        gameCommands[index++] = quitCommand;
        index = 0;
        optionCommands = new Command[4];
        optionCommands[index++] = enableMusicCommand;
        optionCommands[index++] = enableSoundCommand;
        optionCommands[index++] = enableLightCommand;
        optionCommands[index++] = returnCommand;
        setMusicEnabled(musicEnabled);
        setSoundEnabled(soundEnabled);
        setLightEnabled(lightEnabled);
    }

    /**
     * The version form shows this text followed by the MIDlet-Version property when it is present.
     */
    public String aboutText = "\n(c) 2002\nExample Games\n\nwww.games.example\n\nVersion: ";

    int currentScreen;
    /**
     * Starts at the menu, so a resume with no recorded screen returns to the menu.
     */
    int previousScreen = SCREEN_MENU;
    int musicIndex;
    int soundIndex;
    int lightIndex;

    /**
     * Builds the CRC table before any submit can call crc32.
     */
    public SnakeMidlet() {
        resetScreen();
    }
}
