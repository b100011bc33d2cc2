/*
 * Checks that choosing EXIT from the menu writes the high scores and the unlocked level to
 * file-backed record stores, and that a second start of the phone reads them back.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitSavesScoresAndLevelForTheNextStart() throws Exception
	{
		// The phone keeps its record stores in files under user.home.
		File home = Files.createTempDirectory("phone").toFile();
		// A fresh temporary user.home means the stores start empty, so only what this run saved
		// can come back.
		System.setProperty("user.home", home.getPath());
		Phone.startToMenu("--rms", "file");
		int[] earned = {900, 700, 500, 300, 100};
		System.arraycopy(earned, 0, MainCanvas.highScores, 0, 5);
		MainCanvas.maxLevelUnlocked = 3;
		
		// LEFT from the first item wraps to EXIT and CENTRE chooses it. The test uses tap rather
		// than press because no frames follow once the MIDlet is destroyed.
		Phone.press(Phone.LEFT);
		Phone.tap(Phone.CENTRE);
		Phone.waitFor("the MIDlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof PNMidlet));
		assertEquals(-1, Phone.screen());
		
		// Both fields are cleared first, so the asserts below pass only if the second start loaded
		// the saved values.
		MainCanvas.highScores = new int[5];
		MainCanvas.maxLevelUnlocked = 0;
		Phone.startToMenu("--rms", "file");
		assertArrayEquals(earned, MainCanvas.highScores);
		assertEquals(3, MainCanvas.maxLevelUnlocked);
		assertEquals("the HUD's high score", 900, Level.bestScore);
	}
}
