/*
 * Stand-in for the Siemens phones' built-in game API (com.siemens.mp.game). The vibrator is the
 * phone's hardware: this only prints what the phone would do.
 */
package com.siemens.mp.game;

public class Vibrator {

    public static void triggerVibrator(int milliseconds) {
        System.out.println("Vibrator: the phone vibrates for " + milliseconds + " ms");
    }
}
