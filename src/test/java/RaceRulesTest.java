/*
 * Tests RaceCanvas's race steps on one canvas, from a game started once. initRace runs before each
 * test, so every test begins with a fresh race. The tests write straight into the canvas's own
 * arrays, which ints and bytes return, and then call single step methods such as steerCar,
 * applyThrust, updateCar, collideCars, updateAi and updateRankSprite by hand. No race thread is
 * needed for this. Car 0 is the player's car and cars 1 to 3 are driven by the AI.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The race rules of RaceCanvas that job 4 rests on, on a race set up by initRace and stepped by
 * hand.
 */
public class RaceRulesTest {

    static final Object race = new Phone("memory").canvas;

    @Before
    public void newRace() {
        // Resets cars, track cells and counters, so changes made by one test do not reach the
        // next.
        Phone.call(race, "initRace");
    }

    static int[] ints(String name) {
        // The array returned is the field's own, so writing to it changes the race.
        return (int[])Phone.get(race, name);
    }

    static byte[] bytes(String name) {
        return (byte[])Phone.get(race, name);
    }

    /**
     * Puts car i with its centre in the middle of tile (x, y), moving at (vx, vy).
     */
    static void place(int i, int x, int y, int vx, int vy) {
        // With 256 units to a tile, tile 17 gives 17 * 256 - 256 = 4096.
        ints("carX")[i] = x * 256 - 256;
        ints("carY")[i] = y * 256 - 256;
        ints("carVx")[i] = vx;
        ints("carVy")[i] = vy;
        // The speed is set from the velocity so the two agree, as they would after a real step.
        ints("carSpeed")[i] = (Integer)Phone.call(race, "approxMagnitude", vx, vy);
    }

    @Test
    public void headingsFromVelocities() {
        assertEquals(5, Phone.call(race, "approxMagnitude", 3, -4));
        // The magnitude is approximate: (-10, 10) gives 13, where the exact value is about 14.1.
        assertEquals(13, Phone.call(race, "approxMagnitude", -10, 10));
        int[][] velocities = {{100, 0}, {0, -100}, {-100, 0}, {0, 100}, {70, -70}, {-70, 70}};
        // About 256 units make a full turn, and a negative vy points up on screen. Right is 254,
        // up is 63, left is 128, down is 192, and the diagonals are 34 and 163.
        int[] headings = {254, 63, 128, 192, 34, 163};
        for (int i = 0; i < velocities.length; ++i) {
            int vx = velocities[i][0];
            int vy = velocities[i][1];
            assertEquals(vx + "," + vy, headings[i], Phone.call(race, "computeHeading", vx, vy,
                    Phone.call(race, "approxMagnitude", vx, vy)));
        }
        // A zero magnitude gives heading 0.
        assertEquals(0, Phone.call(race, "computeHeading", 5, 5, 0));
    }

    @Test
    public void steeringTurnsBySpeedAndFlipsInReverse() {
        int[] heading = ints("carHeading");
        int[] speed = ints("carSpeed");
        int[] turns = new int[4];
        speed[1] = 60;
        Phone.call(race, "steerCar", 1, -1, false);
        turns[0] = heading[1];
        speed[1] = 120;
        // At speed 120, steering -1 adds 5 (73 to 78). The next call, steering +1 with the flag
        // true, takes 7 off (78 to 71).
        Phone.call(race, "steerCar", 1, -1, false);
        turns[1] = heading[1];
        Phone.call(race, "steerCar", 1, 1, true);
        turns[2] = heading[1];
        ((boolean[])Phone.get(race, "carReversing"))[1] = true;
        // In reverse, steering -1 takes 5 off (71 to 66) instead of adding.
        Phone.call(race, "steerCar", 1, -1, false);
        turns[3] = heading[1];
        assertEquals("[73, 78, 71, 66]", java.util.Arrays.toString(turns));
        ((boolean[])Phone.get(race, "carCollided"))[1] = true;
        // A collided car is not turned (it stays at 66), and neither is a car at speed 0 (it stays
        // at 63).
        Phone.call(race, "steerCar", 1, -1, false);
        speed[2] = 0;
        Phone.call(race, "steerCar", 2, -1, false);
        assertEquals(66, heading[1]);
        assertEquals(63, heading[2]);
    }

    @Test
    public void thrustStopsAtTopSpeedAndReversesWhenBrakingPastZero() {
        // At heading 0 thrust acts only on carVx.
        ints("carHeading")[1] = 0;
        place(1, 17, 7, 0, 0);
        int[] thrusts = {10, -20, -5, -5, 20};
        // Braking by 20 from 10 goes past zero to -10 and sets reversing. Further braking stops at
        // -15, and thrust 20 gives 5 forward again.
        String[] after = {"10 false", "-10 true", "-15 true", "-15 true", "5 false"};
        for (int i = 0; i < thrusts.length; ++i) {
            Phone.call(race, "applyThrust", 1, thrusts[i]);
            assertEquals("thrust " + thrusts[i], after[i], ints("carVx")[1] + " "
                    + ((boolean[])Phone.get(race, "carReversing"))[1]);
        }
        place(1, 17, 7, 130, 0);
        Phone.call(race, "applyThrust", 1, 5);
        // A car already at 130 gains nothing from thrust 5.
        assertEquals(130, ints("carVx")[1]);
    }

    @Test
    public void wallsBounceTheCarBack() {
        place(1, 17, 5, 0, -40);
        Phone.call(race, "updateCar", 1);
        assertEquals(36, ints("carVy")[1]);
        // The car moving up at -40 ends 90 units below its start of 4 * 256, with vy turned to 36.
        assertEquals(4 * 256 + 40 + 50, ints("carY")[1]);
        assertTrue(((boolean[])Phone.get(race, "carCollided"))[1]);
        assertTrue(((boolean[])Phone.get(race, "carReversing"))[1]);
    }

    static void putPickup(int at, int firstTile) {
        // Track rows are 65 cells wide, so at + 65 is the cell below at.
        byte[] cells = bytes("trackCells");
        cells[at] = (byte)firstTile;
        cells[at + 1] = (byte)(firstTile + 1);
        cells[at + 65] = (byte)(firstTile + 2);
        cells[at + 66] = (byte)(firstTile + 3);
    }

    @Test
    public void pickupsAddPointsOrAPowerUpThatClearBoostUndoes() {
        // Row 7, column 18, next to the tile (17, 7) the cars are placed on.
        int at = 7 * 65 + 18;
        putPickup(at, 84);
        place(0, 17, 7, 0, 0);
        Phone.call(race, "updateCar", 0);
        assertEquals((byte)1, Phone.get(race, "pickupCount"));
        byte[] cells = bytes("trackCells");
        // Once taken, all four cells of the pickup become 78.
        assertEquals("78 78 78 78", cells[at] + " " + cells[at + 1] + " " + cells[at + 65] + " " + cells[at + 66]);
        putPickup(at, 84);
        place(1, 17, 7, 0, 0);
        Phone.call(race, "updateCar", 1);
        assertEquals("an AI car's pickup pays the player nothing", (byte)1, Phone.get(race, "pickupCount"));

        int maxSpeed = ints("carMaxSpeed")[3];
        int weight = ints("carWeight")[3];
        int boost = bytes("carBoost")[3];
        boolean[] seen = new boolean[4];
        // The power-up is chosen at random, so up to 60 tries are made until all three have been
        // seen.
        for (int i = 0; i < 60 && !(seen[1] && seen[2] && seen[3]); ++i) {
            putPickup(at, 80);
            place(3, 17, 7, 0, 0);
            Phone.call(race, "updateCar", 3);
            int powerUp = bytes("carPowerup")[3];
            seen[powerUp] = true;
            // Power-up 1 raises max speed by half (100 would become 150), power-up 2 doubles
            // weight and power-up 3 doubles boost. clearBoost then restores all three values.
            assertEquals(powerUp == 1 ? maxSpeed * 3 / 2 : maxSpeed, ints("carMaxSpeed")[3]);
            assertEquals(powerUp == 2 ? weight * 2 : weight, ints("carWeight")[3]);
            assertEquals(powerUp == 3 ? boost * 2 : boost, bytes("carBoost")[3]);
            Phone.call(race, "clearBoost", 3);
            assertEquals(maxSpeed + " " + weight + " " + boost, ints("carMaxSpeed")[3] + " "
                    + ints("carWeight")[3] + " " + bytes("carBoost")[3]);
        }
        assertTrue("all three power-ups", seen[1] && seen[2] && seen[3]);
        // Power-up pickups by car 3 leave pickupCount at 1.
        assertEquals((byte)1, Phone.get(race, "pickupCount"));
    }

    @Test
    public void collidingCarsExchangeSpeedAndArePushedApart() {
        ints("carWeight")[1] = 100;
        place(0, 30, 20, 50, 0);
        place(1, 30, 20, -50, 0);
        ints("carX")[1] += 400;
        place(2, 10, 20, 50, 0);
        place(3, 10, 20, -50, 0);
        ints("carX")[3] += 700;
        Phone.call(race, "collideCars", 0, 1);
        Phone.call(race, "collideCars", 2, 3);
        int[] x = ints("carX");
        int[] vx = ints("carVx");
        // The velocities swap in both pairs, even though car 1's weight is set to 100.
        assertEquals("-50 50 50 -50", vx[0] + " " + vx[1] + " " + vx[2] + " " + vx[3]);
        // The close pair, 400 apart, has its gap widened by 242. The pair 700 apart is not moved.
        assertEquals(400 + 2 * 121, x[1] - x[0]);
        assertEquals(700, x[3] - x[2]);
    }

    @Test
    public void anAiCarFinishesAfterItsLapsAndIsNotSteeredAgain() {
        byte[] checkpoint = bytes("carCheckpoint");
        byte[] lap = bytes("carLapIndex");
        long[] finish = (long[])Phone.get(race, "carFinishTime");
        lap[2] = 3;
        checkpoint[2] = 0;
        place(2, 52, 12, 0, 0);
        Phone.call(race, "updateAi", 2, false);
        // At lap 3, reaching the checkpoint only advances it to 1, with no finish time.
        assertEquals(1, checkpoint[2]);
        assertEquals(0L, finish[2]);
        lap[2] = 4;
        checkpoint[2] = 0;
        // At lap 4 the same checkpoint finishes the race: a finish time is set, max speed drops to
        // 0 and finishedCount becomes 1.
        Phone.call(race, "updateAi", 2, false);
        assertTrue(finish[2] > 0);
        assertEquals(0, ints("carMaxSpeed")[2]);
        assertEquals((byte)1, Phone.get(race, "finishedCount"));
        ints("carSpeed")[2] = 60;
        int heading = ints("carHeading")[2];
        ints("aiTargetHeading")[2] = heading + 100;
        Phone.call(race, "updateAi", 2, false);
        // A finished car keeps its heading even at speed 60 with a target 100 away.
        assertEquals(heading, ints("carHeading")[2]);
    }

    @Test
    public void rankCountsTheAiCarsAheadUntilTheRaceIsOver() {
        byte[] passes = bytes("carPassCount");
        byte[][] counts = {{10, 12, 9, 11}, {10, 12, 20, 11}};
        for (int i = 0; i < counts.length; ++i) {
            System.arraycopy(counts[i], 0, passes, 0, 4);
            Phone.call(race, "updateRankSprite");
            // Rank is 1 plus the number of AI cars with more passes than car 0's 10. The first row
            // has two such cars (12 and 11), giving 3; the second adds car 2's 20, giving 4.
            assertEquals(3 + i, Phone.get(race, "rank"));
        }
        Phone.set(race, "raceOver", true);
        passes[2] = 0;
        Phone.call(race, "updateRankSprite");
        Phone.set(race, "raceOver", false);
        Phone.set(race, "finishedCount", (byte)3);
        Phone.call(race, "updateRankSprite");
        // With finishedCount at 3 the rank is 4, although by pass counts only cars 1 and 3 are now
        // ahead.
        assertEquals(4, Phone.get(race, "rank"));
    }
}
