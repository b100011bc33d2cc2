/*
 * Works the main menu, the help, credits, high score and level select screens, the sound toggle,
 * and pausing and resuming the MIDlet, all on one game started once for the class. Each test must
 * return to screen 1 with counter 0, as @Before asserts, or it breaks the tests after it. Sounds
 * are counted from the lines the Sound class prints.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu and the screens it opens, in one running game that each test leaves in the menu.
 */
public class MenuTest
{
	/**
	 * Part of the printed line for the tone that each menu move plays. warnings counts how often
	 * it appears.
	 */
	static final String WARNING = "tone of 21 bytes";
	
	@BeforeClass
	public static void start()
	{
		Phone.startToMenu();
	}
	
	@Before
	public void atFirstItem()
	{
		assertEquals(1, Phone.screen());
		assertEquals(0, Phone.counter());
	}
	
	static int warnings()
	{
		// With limit -1, split keeps trailing empty pieces, so n matches give n + 1 pieces. For
		// example, two tones give 3 pieces, hence the - 1.
		return Phone.sounds().split(WARNING, -1).length - 1;
	}
	
	@Test
	public void browseWrapsAroundWithASound()
	{
		int before = warnings();
		Phone.press(Phone.LEFT);
		assertEquals("left from the first item wraps to EXIT", 4, Phone.counter());
		assertEquals(before + 1, warnings());
		Phone.press('6');
		assertEquals(0, Phone.counter());
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press('4');
		assertEquals(1, Phone.counter());
		// Each of the five moves played the tone, including both wraps.
		assertEquals(before + 5, warnings());
		// LEFT brings the counter from 1 back to 0 for the next test.
		Phone.press(Phone.LEFT);
	}
	
	@Test
	public void helpScrollsTenLinesWithinItsText()
	{
		// Two RIGHTs reach item 2, which CENTRE opens as help on screen 2.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.CENTRE);
		assertEquals(2, Phone.screen());
		String[] lines = (String[]) Phone.get(MainCanvas.class, PNMidlet.game, "helpLines");
		assertEquals("MENU", lines[0]);
		Phone.press(Phone.DOWN);
		// Each DOWN scrolls ten lines, and the last step is clamped. For example, with 25 lines
		// the counter goes 10, 20, then 23 (length - 2), and UP goes 13, 3, then clamps at 0.
		assertEquals(10, Phone.counter());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals("the last two lines stay on screen", lines.length - 2, Phone.counter());
		Phone.press(Phone.UP);
		assertEquals(lines.length - 12, Phone.counter());
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(0, Phone.counter());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.screen());
	}
	
	@Test
	public void creditsShowTheAboutText()
	{
		Phone.press(Phone.RIGHT);
		// Key 5 chooses item 1 just as CENTRE does, opening the credits on screen 3.
		Phone.press('5');
		assertEquals(3, Phone.screen());
		String[] lines = (String[]) Phone.get(MainCanvas.class, PNMidlet.game, "aboutLines");
		assertEquals("CREDITS", lines[0]);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.screen());
	}
	
	@Test
	public void highscoreScreenAndBack()
	{
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		// Two LEFTs from item 0 wrap to item 3. LEFT_SOFT also chooses it, opening the high score
		// screen, 8.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(8, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.screen());
	}
	
	@Test
	public void keyZeroTogglesSoundOnAnyScreen()
	{
		// Key 0 flips SoundManager.enabled. The second press, on level select, shows it works
		// there and turns sound back on before the test ends.
		Phone.press('0');
		assertFalse(SoundManager.enabled);
		int before = warnings();
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.LEFT);
		assertEquals("no sound while it is off", before, warnings());
		Phone.press(Phone.CENTRE);
		Phone.press('0');
		assertEquals("on the level select screen", 4, Phone.screen());
		assertTrue(SoundManager.enabled);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT);
		assertEquals(before + 1, warnings());
		Phone.press(Phone.LEFT);
	}
	
	@Test
	public void pauseStopsDrawingAndStartShowsTheCanvas() throws Exception
	{
		Phone.midlet().pauseApp();
		// Sleeping two frames lets any frame already under way finish before blinkTimer is
		// sampled.
		Thread.sleep(2 * Phone.FRAME);
		int blink = (Integer) Phone.get(MainCanvas.class, PNMidlet.game, "blinkTimer");
		Thread.sleep(5 * Phone.FRAME);
		assertEquals("no frame is drawn while paused", blink, Phone.get(MainCanvas.class, PNMidlet.game, "blinkTimer"));
		Phone.midlet().startApp();
		Phone.frames(5);
		// Once drawing resumes, blinkTimer is expected to be below the paused value.
		assertTrue((Integer) Phone.get(MainCanvas.class, PNMidlet.game, "blinkTimer") < blink);
		// startApp must also make the game canvas the current Displayable.
		assertSame(PNMidlet.game, Display.getDisplay(PNMidlet.instance).getCurrent());
	}
}
