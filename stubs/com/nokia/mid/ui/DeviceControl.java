package com.nokia.mid.ui;

/**
 * Stand-in for the handset's device control (backlight), which no registry serves and MicroEmulator lacks.
 * It only records the last backlight request; the emulator has no backlight to drive.
 */
public class DeviceControl {
   /** The last requested light number and level. */
   public static int lastLight, lastLevel;

   public static void setLights(int light, int level) {
      lastLight = light;
      lastLevel = level;
   }
}
