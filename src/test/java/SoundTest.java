import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 12: music and effects play through MMAPI (the silent WAVs of pack /6 on the test's silent audio device) when they
 * are on, and none plays when they are off; a volume level set is the one kept for the players.
 */
public class SoundTest {
   static void flag(String name, boolean on) throws Exception {
      java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, Boolean.valueOf(on));
   }

   @Test
   public void musicAndEffectsPlayWhenOnAndNoneWhenOff() throws Exception {
      MidletRunner.toStageMap(); // sound prompt answered yes: the stage map starts its music (id 7)
      MidletRunner.frames(5);
      assertTrue("music started", SilentMixer.started > 0);
      assertEquals(7, SoundManager.playerSoundIds[0]);

      flag("musicEnabled", false);
      flag("soundEffectsEnabled", false);
      GameScreen.stopAllChannels();
      SoundManager.stopPlayer(0);
      MidletRunner.frames(5);
      assertEquals(0, SilentMixer.running);
      int before = SilentMixer.started;
      GameScreen.playSound(7); // music
      GameScreen.playSound(29); // an effect (a button click)
      MidletRunner.frames(5);
      assertEquals("nothing plays when off", before, SilentMixer.started);

      flag("soundEffectsEnabled", true); // effects (ids 9 and up) on, music still off
      GameScreen.playSound(7);
      MidletRunner.frames(5);
      assertEquals("music stays off", before, SilentMixer.started);
      GameScreen.playSound(29);
      MidletRunner.frames(5);
      assertEquals("the effect plays", before + 1, SilentMixer.started);
      assertEquals(29, SoundManager.playerSoundIds[0]);

      SoundManager.applyVolume(50);
      java.lang.reflect.Field volume = SoundManager.class.getDeclaredField("volumePercent");
      volume.setAccessible(true);
      assertEquals("the volume level set is kept", 50, volume.getInt(null));
   }
}
