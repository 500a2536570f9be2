/*
 * Checks the pack and text loaders on the packs the build makes: loadPack keeps the path until
 * finishLoad clears it, loadTexts closes its pack itself, and the byte readers decode
 * little-endian signed values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The pack and text loading the screens rest on (GameCanvas), on the packs the build makes. */
public class PackTest {
   @Test
   public void entriesComeAtTheirExactLengthAndThePathIsKept() {
      String path = "/9";
      GameCanvas.loadPack(path);
      assertSame(path, GameCanvas.currentPath);
      short[] map = (short[]) GameCanvas.readShorts(2);
      // Entry 2 read as shorts has half its byte count, so nothing is padded or cut off.
      assertEquals(GameCanvas.readResource(2).length / 2, map.length);
      assertEquals(-1, map[' ']);
      assertEquals(map['A'], map['a']);
      GameCanvas.finishLoad();
      assertNull(GameCanvas.currentPath);
   }

   @Test
   public void textsLoadFromPackEightAndUnknownIdsAreEmpty() throws Exception {
      GameCanvas.textEncoding = "UTF-8";
      GameCanvas.loadTexts("/8", 0);
      assertNull("the text pack is closed again", GameCanvas.currentPath);
      assertEquals("Music", GameCanvas.getText(14));
      assertEquals("Sound", GameCanvas.getText(15));
      assertTrue(GameCanvas.getText(43).contains("%s0"));
      // An id past the loaded texts yields the empty string.
      assertEquals("", GameCanvas.getText(100000));
      assertEquals("a-b-c", GameCanvas.replaceAll("a#b#c", "#", "-"));
   }

   @Test
   public void shortsAreLittleEndianAndSigned() {
      // Low byte first: 0x34, 0x12 gives 0x1234; 0xFE, 0xFF gives 0xFFFE, which is -2 as a signed
      // short.
      assertEquals(0x1234, GameCanvas.readShort(new byte[] {0x34, 0x12}, 0));
      assertEquals(-2, GameCanvas.readShort(new byte[] {(byte) 0xFE, (byte) 0xFF}, 0));
      assertEquals(-1, GameCanvas.readByte(new byte[] {(byte) 0xFF}, 0));
   }

   @Test(expected = RuntimeException.class)
   public void aMissingPackFails() {
      GameCanvas.loadPack("/9999");
   }
}
