/*
 * Drives one race from the title menu to its results, checking the tones, laps, final screen and
 * score, then cancels the name form and checks the score kept locally. Both tests share one static
 * Phone, and name-ascending order runs t1 first, so t2 starts where t1 ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 4, a race driven to its results, then job 6, keeping its score in the local table.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    static final Phone phone = Phone.atMenu();

    @Test
    public void t1RaceToTheResults() {
        phone.choose("Start");
        phone.driveRace();
        // Counts the lines the Sound class printed during the race.
        assertEquals(3, Collections.frequency(Phone.printed, "Sound: the phone plays 500 Hz for 100 ms"));
        assertEquals(1, Collections.frequency(Phone.printed, "Sound: the phone plays 1000 Hz for 200 ms"));
        byte[] laps = (byte[])Phone.get(phone.canvas, "carLapIndex");
        byte[] passes = (byte[])Phone.get(phone.canvas, "carPassCount");
        assertEquals(4, laps[0]);
        int lapping = 0;
        for (int i = 1; i < 4; ++i) {
            lapping += laps[i] > 0 && passes[i] > 26 ? 1 : 0;
        }
        assertTrue("AI cars drove the checkpoints", lapping >= 2);
        int rank = (Integer)Phone.get(phone.canvas, "rank");
        long seconds = ((Long)Phone.get(phone.canvas, "scoreClock")
                - (Long)Phone.get(phone.canvas, "startClock")) / 1000;
        int pickups = (Byte)Phone.get(phone.canvas, "pickupCount");
        assertEquals((byte)0x3F, Phone.get(phone.canvas, "screenState"));
        // Example: rank 2, 61 s and 3 pickups give 4000 + (180 - 61) * 20 + 3 * 50 = 6530, and
        // past 180 s the time part is 0.
        int rankBonus = new int[] {6000, 4000, 2000, 500}[rank - 1];
        // The Integer is widened to long so that both sides are long, matching the long that
        // Math.max returns.
        assertEquals(rankBonus + Math.max(0, 180 - seconds) * 20 + pickups * 50,
                     (long)(Integer)Phone.get(phone.canvas, "score"));
    }

    @Test
    public void t2KeepTheScore() {
        int score = (Integer)Phone.get(phone.canvas, "score");
        phone.key(Phone.FIRE);
        phone.nameForm("Racer", "racer@example.org", "cancelCommand");
        Phone.waitFor(() -> Phone.get(phone.canvas, "hiscoreThread") != null, "the high scores");
        assertEquals(score, Phone.get(phone.midlet, "bestScore"));
        // matches() must cover the whole saved table, so the table holds exactly this one entry.
        assertTrue(phone.savedTable().matches("\\S* " + score + " "));
    }
}
