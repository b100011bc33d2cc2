/*
 * Plays whole games through key presses: opening level select, loading a level, walking, fighting,
 * finishing levels and losing the last life. Every test shares one game started once for the
 * class, so each must end back in the menu with the counter at 0. The @Before check asserts this,
 * then resets the high score table and the score. The helpers are meant to run in order: select
 * opens level select, play continues from it, and walkOffTheEnd needs the player that play loaded.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * From PLAY GAME on, in one running game that each test starts from and leaves in the menu.
 */
public class GameTest
{
	@BeforeClass
	public static void start()
	{
		Phone.startToMenu();
	}
	
	@Before
	public void inTheMenu()
	{
		assertEquals(1, Phone.screen());
		assertEquals(0, Phone.counter());
		// A known table with 0 in last place lets each test predict where a score lands.
		MainCanvas.highScores = new int[] {500, 300, 200, 100, 0};
		Level.score = 0;
	}
	
	/** Opens level select and chooses the level with the right key. */
	static void select(int level)
	{
		Phone.press(Phone.CENTRE);
		assertEquals(4, Phone.screen());
		// Each RIGHT moves the choice up by one from 0, so this works only for a level that is
		// unlocked. For example, select(2) presses RIGHT twice.
		for (int i = 0; i < level; i++)
		{
			Phone.press(Phone.RIGHT);
		}
		assertEquals(level, MainCanvas.level);
	}
	
	/** Continue on level select: loads the level and waits for play. */
	static void play()
	{
		Phone.press(Phone.LEFT_SOFT);
		// The test treats the level as loaded once the state counter reaches 60.
		Phone.waitFor("the level to load", () -> Phone.counter() >= 60);
		assertEquals(MainCanvas.level, Level.levelIndex);
	}
	
	/** Puts the player two tiles before the end of the level and walks on. */
	static void walkOffTheEnd()
	{
		boolean even = Level.levelIndex % 2 == 0;
		// posX holds the tile shifted left by 4, so tile -1030 becomes -16480. Even levels end
		// towards negative x and are walked with 4; odd levels end towards positive x and are
		// walked with 6.
		Character.player.posX = (even ? -1030 : 1030) << 4;
		Phone.press(even ? '4' : '6');
		Phone.waitFor("the level's end", () -> Phone.screen() == 6);
	}
	
	@Test
	public void levelSelectStaysWithinTheUnlockedLevels()
	{
		MainCanvas.maxLevelUnlocked = 1;
		select(0);
		// Key 4 at level 0 stays at 0 because there is no level below.
		Phone.press('4');
		assertEquals(0, MainCanvas.level);
		Phone.press('6');
		// With maxLevelUnlocked 1, key 6 reaches level 1, and RIGHT cannot pass it.
		Phone.press(Phone.RIGHT);
		assertEquals("level 3 is still locked", 1, MainCanvas.level);
		// RIGHT_SOFT backs out to the menu, and the choice falls back to level 0.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.screen());
		assertEquals(0, MainCanvas.level);
		
		select(1);
		play();
		assertNotNull(Character.player);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.screen());
		// Restored to 0 so that later tests in the shared game see only the first level open.
		MainCanvas.maxLevelUnlocked = 0;
	}
	
	@Test
	public void playWalkFightAndLeave()
	{
		select(0);
		play();
		Character player = Character.player;
		int x = player.posX, scroll = GameScreen.scrollX;
		// Key 4 walks left in state 1. GameScreen.scrollX is expected to grow as posX falls.
		Phone.press('4');
		assertEquals("walking", 1, player.state);
		Phone.frames(3);
		assertTrue(player.posX < x);
		assertTrue("the screen scrolls with the player", GameScreen.scrollX > scroll);
		// RIGHT only turns the player, who stays in state 0. Key 8 ducks into state 5, and UP
		// stands the player up.
		Phone.press(Phone.RIGHT);
		assertFalse("turned", player.facingRight);
		assertEquals(0, player.state);
		Phone.press('8');
		assertEquals("ducking", 5, player.state);
		Phone.press(Phone.UP);
		assertEquals(0, player.state);
		Phone.press('4');
		Phone.press(Phone.DOWN);
		
		// The first wave walks up; the player strikes until one of them falls.
		long end = System.currentTimeMillis() + 20000;
		// CENTRE strikes until the first kill scores. The 20 s limit makes a stuck game fail the
		// assert below instead of hanging.
		while (Level.score == 0 && System.currentTimeMillis() < end)
		{
			Phone.press(Phone.CENTRE);
		}
		// On level 0 the score is (0 + 1) * 4 = 4.
		assertEquals("a black enemy gives (level + 1) * 4", 4, Level.score);
		
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.screen());
		// The private game field is read by reflection to show that leaving drops the level.
		assertNull("the level is released", Phone.get(MainCanvas.class, PNMidlet.game, "game"));
	}
	
	@Test
	public void levelCompleteUnlocksTheNextLevel()
	{
		select(0);
		play();
		// Setting the score before the end lets the test see it carry into the next level.
		Level.score = 40;
		walkOffTheEnd();
		// On the level-end screen, CENTRE and LEFT_SOFT both open level select with the next level
		// chosen and unlocked. RIGHT_SOFT returns to the menu but still unlocks.
		Phone.press(Phone.CENTRE);
		assertEquals(4, Phone.screen());
		assertEquals(1, MainCanvas.level);
		assertEquals(1, MainCanvas.maxLevelUnlocked);
		
		play();
		assertEquals("the score carries into the next level", 40, Level.score);
		walkOffTheEnd();
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, MainCanvas.maxLevelUnlocked);
		
		play();
		walkOffTheEnd();
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.screen());
		assertEquals("Back unlocks the next level too", 3, MainCanvas.maxLevelUnlocked);
		MainCanvas.maxLevelUnlocked = 0;
		MainCanvas.level = 0;
	}
	
	@Test
	public void gameCompletedEntersTheScore()
	{
		// Unlocking up to index 4 lets select reach the fifth and last level.
		MainCanvas.maxLevelUnlocked = 4;
		select(4);
		play();
		Level.score = 250;
		walkOffTheEnd();
		Phone.press(Phone.CENTRE);
		assertEquals("no level after the fifth", 6, Phone.screen());
		// 250 goes in between 300 and 200, pushing 100 down and 0 off the end. The score is then
		// reset to 0.
		assertArrayEquals(new int[] {500, 300, 250, 200, 100}, MainCanvas.highScores);
		assertEquals(0, Level.score);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.screen());
		MainCanvas.maxLevelUnlocked = 0;
		MainCanvas.level = 0;
	}
	
	@Test
	public void gameOverWhenTheLivesRunOut()
	{
		select(0);
		play();
		Level.score = 150;
		// The last life, with no health left: the first blow is fatal.
		Character.player.lives = 0;
		Character.player.health = 0;
		// With 0 lives and 0 health, the game reaches screen 5 without any key. The test only
		// waits for it.
		Phone.waitFor("game over", () -> Phone.screen() == 5);
		// Two more frames give the game time to enter 150, which goes in between 200 and 100.
		Phone.frames(2);
		assertArrayEquals(new int[] {500, 300, 200, 150, 100}, MainCanvas.highScores);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.screen());
	}
}
