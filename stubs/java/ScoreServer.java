/*
 * Stand-in for the game's online high score server, which is not part of this project. It
 * answers the GET request of SnakeMidlet.submitHighscore as that code expects: "data" holds two
 * 6-character encodings (encodeIntBase64) of the obfuscated score and of the CRC-32 of that
 * value's decimal text. A wrong checksum gets "0;<message>". Otherwise the score is the
 * obfuscated value XOR 0xA1BF021; each name keeps its best score in memory, and the answer is the
 * sender's score followed by name;score pairs, best first.
 *
 * Usage: java ScoreServer <port>   (listens on 127.0.0.1)
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {

    private final Map<String, Integer> bestScores = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server =
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ScoreServer scores = new ScoreServer();
        server.createContext("/", exchange -> scores.reply(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Score server stand-in on " + server.getAddress());
    }

    private void reply(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = answer(query == null ? "" : query).getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream output = exchange.getResponseBody();
        output.write(body);
        output.close();
    }

    /**
     * Takes the raw query of the game's request and returns the text the game reads.
     */
    synchronized String answer(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        String name = parameters.get("name");
        String data = parameters.get("data");
        if (name == null || data == null || data.length() != 12) {
            return "0;Incomplete request";
        }
        name = URLDecoder.decode(name, "ISO-8859-1");
        int obfuscated;
        int checksum;
        try {
            obfuscated = decode(data.substring(0, 6));
            checksum = decode(data.substring(6));
        } catch (IllegalArgumentException e) {
            return "0;Unreadable score";
        }
        CRC32 crc = new CRC32();
        crc.update(String.valueOf(obfuscated).getBytes("ISO-8859-1"));
        if ((int)crc.getValue() != checksum) {
            return "0;Wrong checksum";
        }
        int score = obfuscated ^ 0xA1BF021;
        Integer best = bestScores.get(name);
        if (best == null || score > best) {
            bestScores.put(name, score);
        }
        List<Map.Entry<String, Integer>> table = new ArrayList<>(bestScores.entrySet());
        table.sort((a, b) -> b.getValue() - a.getValue());
        StringBuilder answer = new StringBuilder().append(score);
        for (Map.Entry<String, Integer> entry : table) {
            answer.append(';').append(entry.getKey()).append(';').append(entry.getValue());
        }
        return answer.toString();
    }

    /**
     * Six characters are the Base64 of four big-endian bytes without the "==" padding.
     */
    private static int decode(String sixChars) {
        return ByteBuffer.wrap(Base64.getDecoder().decode(sixChars + "==")).getInt();
    }
}
