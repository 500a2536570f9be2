import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 5: stage 0 played well (MidletRunner.playWell: jumping on every enemy) scores all its goals (rings >= 140, 190,
 * 230): the results (state 15) show "stage clear", rings, kills, score and time, save the three stars (levelSolved bits
 * 0-2, record byte 2) and unlock the next stage on the stage map.
 */
public class ResultsTest {
   @Test
   public void stageZeroPlayedWellEarnsThreeSavedStarsAndUnlocksStageTwo() throws Exception {
      MidletRunner.toStageMap();
      assertTrue(MidletRunner.startStage(0));
      assertTrue("played to the goal", MidletRunner.playWell(60000));
      assertTrue("results", MidletRunner.waitState(15, 10000));
      MidletRunner.frames(5);
      int rings = Sprite.player.params[5] + Sprite.player.params[6];
      assertTrue(rings + " rings", rings >= 230);
      assertEquals("not hurt", 0, Sprite.player.params[14]);
      assertEquals("the seven enemies of each of four segments defeated", 28, Sprite.player.params[8]);

      int[] solved = (int[]) MidletRunner.field("levelSolved");
      assertEquals("all three goals scored", 7, solved[0] & 7);
      short[][][] pages = (short[][][]) MidletRunner.field("pageCells");
      assertEquals("title: stage clear (text 58)", 58, pages[11][5][12]);
      String[] labels = (String[]) MidletRunner.field("labels");
      assertEquals("rings shown", "" + rings, labels[-80 + 99]);
      assertEquals("kills shown", "" + Sprite.player.params[8], labels[-78 + 99]);
      assertTrue("score shown", labels[-81 + 99].startsWith("" + (Sprite.player.params[21] >> 8) * 92 / 2000));
      assertTrue("time shown", labels[-82 + 99].indexOf(':') > 0);

      String[] stores = RecordStore.listRecordStores();
      assertEquals(1, stores.length);
      assertEquals("stars saved", 7, GameCanvas.loadRecord(stores[0])[2] & 7);

      MidletRunner.key(MidletRunner.FIRE); // the first key ends the goal rows' reveal, the second goes on
      MidletRunner.key(MidletRunner.FIRE);
      assertTrue("back to the stage map", MidletRunner.waitState(6, 20000));
      MidletRunner.frames(5);
      assertEquals("stage 1 shows cleared", 2, pages[0][1][6]);
      assertEquals("stage 2 is open", 3, pages[0][2][6]);
      assertEquals("stage 3 stays locked", 6, pages[0][3][6]);
   }
}
