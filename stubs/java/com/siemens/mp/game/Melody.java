/*
 * Stand-in for the Siemens phones' built-in game API (com.siemens.mp.game). Playing a melody is
 * the phone's hardware: this only prints what the phone would do.
 */
package com.siemens.mp.game;

public class Melody {

    private final int bpm;
    private final int noteCount;

    Melody(int bpm, int noteCount) {
        this.bpm = bpm;
        this.noteCount = noteCount;
    }

    public void play() {
        System.out.println("Melody: the phone plays " + noteCount + " notes at " + bpm + " bpm");
    }

    public static void stop() {
        System.out.println("Melody: the phone stops the melody");
    }
}
