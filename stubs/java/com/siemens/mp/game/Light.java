/*
 * Stand-in for the Siemens phones' built-in game API (com.siemens.mp.game). The backlight is the
 * phone's hardware: this only prints what the phone would do.
 */
package com.siemens.mp.game;

public class Light {

    public static void setLightOn() {
        System.out.println("Light: the phone turns the backlight on");
    }

    public static void setLightOff() {
        System.out.println("Light: the phone turns the backlight off");
    }
}
