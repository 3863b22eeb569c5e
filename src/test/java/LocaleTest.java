/*
 * Builds a sr.ini in a temporary folder from the bundled English file, followed by a line "de" and
 * then every line again with "DE " inserted after its first five characters. It then starts the
 * game under the de and fr locales and checks which menu labels appear.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 14: sr.ini lines under a line that begins the device locale are used; with no match, the
 * first block.
 */
public class LocaleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void start(String language, String classPath, String menu) {
        // Locale.setDefault changes the default for the whole JVM and is not restored here.
        Locale.setDefault(new Locale(language));
        Phone phone = new Phone("memory", "phone/device.xml", classPath);
        phone.toMenu();
        phone.menu(menu);
    }

    @Test
    public void stringsFollowTheDeviceLocale() throws IOException {
        String english = new String(Files.readAllBytes(new File("src/main/resources/sr.ini").toPath()),
                                    StandardCharsets.ISO_8859_1);
        StringBuffer file = new StringBuffer(english).append("de\r\n");
        for (String line : english.split("\r\n")) {
            file.append(line, 0, 5).append("DE ").append(line.substring(5)).append("\r\n");
        }
        Files.write(folder.newFile("sr.ini").toPath(),
                    file.toString().getBytes(StandardCharsets.ISO_8859_1));
        // The temporary folder comes first, so its sr.ini is found before the one in
        // target/classes.
        String classPath = folder.getRoot() + File.pathSeparator + "target/classes";
        start("de", classPath, "DE Start|DE About|DE High scores|DE Options|DE Quit|");
        start("fr", classPath, "Start|About|High scores|Options|Quit|");
    }
}
