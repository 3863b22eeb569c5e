/*
 * Stand-in for the Siemens phones' built-in game API (com.siemens.mp.game), written from the
 * game's calls: collects notes into a Melody.
 */
package com.siemens.mp.game;

public class MelodyComposer {

    /**
     * The range this stand-in accepts: notes 0..59 (five octaves), lengths 0..7.
     */
    static final int MAX_NOTE = 59;
    static final int MAX_LENGTH = 7;

    private int bpm;
    private int noteCount;

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    public void appendNote(int note, int length) {
        if (note < 0 || note > MAX_NOTE || length < 0 || length > MAX_LENGTH) {
            throw new IllegalArgumentException("note " + note + ", length " + length);
        }
        ++noteCount;
    }

    public Melody getMelody() {
        return new Melody(bpm, noteCount);
    }
}
