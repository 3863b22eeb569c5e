/*
 * Stand-in for the Siemens phones' built-in game API (com.siemens.mp.game). The speaker is the
 * phone's hardware: this only prints what the phone would do.
 */
package com.siemens.mp.game;

public class Sound {

    public static void playTone(int frequency, int milliseconds) {
        System.out.println("Sound: the phone plays " + frequency + " Hz for " + milliseconds + " ms");
    }
}
