/*
 * Tests the rules of play by calling Level.update with a step in milliseconds and a key bitmask,
 * on a new Level of the first level for each test. The game started once for the class only keeps
 * the emulated platform running, and it waits in the menu. Enemy pools are private statics read by
 * reflection, and each is reported as the tiles of its visible members, so spawn placement can be
 * compared as strings.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under play, worked on a Level of the first level while the running game waits in the
 * menu. Positions are in tiles, as getTileX gives them.
 */
public class RulesTest
{
	Level level;
	Character player;
	
	@BeforeClass
	public static void start()
	{
		Phone.startToMenu();
	}
	
	@Before
	public void firstLevel()
	{
		// Character.player is read after start, and the tests move it and set its health directly.
		level = new Level();
		level.start(0);
		player = Character.player;
		Level.score = 0;
		// No wave is due unless a test calls one.
		Level.enemySpawnTimer = 100000;
		Level.bossSpawnTimer = 100000;
	}
	
	static Character[] pool(String pool)
	{
		// The pool name must match a private static Character[] field of Level.
		return (Character[]) Phone.get(Level.class, null, pool);
	}
	
	static String visible(String pool)
	{
		StringBuilder s = new StringBuilder();
		for (Character enemy : pool(pool))
		{
			if (enemy.visible)
			{
				s.append(enemy.getTileX()).append(' ');
			}
		}
		// The result is empty when no member is visible, which some tests assert.
		return s.toString().trim();
	}
	
	/** One 1 ms step, with the wave at the given pattern index due. */
	void wave(int index)
	{
		// spawnIndex is set one below the wanted entry so the update's step lands on it. A zero
		// timer makes that wave due on this very update.
		Level.spawnIndex = index - 1;
		Level.enemySpawnTimer = 0;
		level.update(1, 0);
	}
	
	@Test
	public void wavesTakeOnlyHiddenSlots()
	{
		// With the player at tile 0, entry 2 puts three enemies ahead at -160, -200 and -240,
		// which here means towards negative x.
		wave(2);
		assertEquals("three ahead, 40 apart", "-160 -200 -240", visible("enemies"));
		wave(9);
		// Entry 9 asks for four enemies, but only three slots are hidden, so three are added and
		// the first three stay.
		assertEquals("four are due but three slots are free", "-160 -200 -240 -160 -200 -240", visible("enemies"));
		
		for (Character enemy : pool("enemies"))
		{
			enemy.visible = false;
		}
		// From tile -500, entry 0 puts one enemy 160 ahead at -660. Entry 1 then adds two ahead at
		// -660 and -700 and two behind at -340 and -300.
		player.posX = -500 << 4;
		wave(10);
		assertEquals("the index wraps to the first entry", 0, Level.spawnIndex);
		assertEquals("one ahead and none behind", "-660", visible("enemies"));
		wave(1);
		assertEquals("two ahead and two behind", "-660 -660 -700 -340 -300", visible("enemies"));
	}
	
	@Test
	public void sideWaveSendsABossAndTheStar()
	{
		// A due boss timer alone spawns nothing while the player is short of tile -872.
		Level.bossSpawnTimer = 0;
		level.update(1, 0);
		assertEquals("no boss before tile -872", "", visible("bosses"));
		
		// At tile -900 a boss appears at -1060, the star starts moving, and the boss timer rearms
		// at 20000.
		player.posX = -900 << 4;
		level.update(1, 0);
		assertEquals("-1060", visible("bosses"));
		assertEquals(Boolean.TRUE, Phone.get(Level.class, null, "starMoving"));
		assertEquals(20000, Level.bossSpawnTimer);
		
		// The star flies at the player: ducking lets it pass, standing it hurts.
		Phone.set(Level.class, null, "starX", (-908 << 4) - 40);
		// With mask 0x2 held, a 40 ms step lets the star pass and health stays at 64. With mask
		// 0x1, the same step costs 20 health (64 to 44), puts the player in state 6, and stops the
		// star.
		level.update(0, 0x2);
		level.update(40, 0);
		assertEquals(64, player.health);
		level.update(0, 0x1);
		level.update(40, 0);
		assertEquals(44, player.health);
		assertEquals("hit", 6, player.state);
		assertEquals(Boolean.FALSE, Phone.get(Level.class, null, "starMoving"));
	}
	
	@Test
	public void bottleRefillsHealthOnce()
	{
		// At tile -740 one update refills health from 4 to 64 and hides the bottle, so a second
		// update there gives nothing.
		player.posX = -740 << 4;
		player.health = 4;
		level.update(1, 0);
		assertEquals(64, player.health);
		assertEquals(Boolean.FALSE, Phone.get(Level.class, null, "bottleVisible"));
		player.health = 4;
		level.update(1, 0);
		assertEquals(4, player.health);
	}
	
	@Test
	public void blowsKnockBackAndKill()
	{
		Character black = pool("enemies")[0];
		Character boss = pool("bosses")[0];
		black.respawnAt(-20);
		boss.respawnAt(-24);
		
		// Mask 0x1000 strikes both enemies. The black one dies (state 7) and moves to -28. The
		// boss is hit (state 6), drops from 64 to 44 health and moves to -32. The score gains (0 +
		// 1) * 4.
		level.update(1, 0x1000);
		assertEquals("a black enemy dies at one blow", 7, black.state);
		assertEquals("knocked back 8 px", -28, black.getTileX());
		assertEquals(6, boss.state);
		assertEquals(44, boss.health);
		assertEquals(-32, boss.getTileX());
		assertEquals(4, Level.score);
		
		// A boss falls at the fourth blow, for (level + 1) * 20.
		boss.health = 4;
		boss.state = 0;
		boss.posX = -24 << 4;
		player.state = 0;
		level.update(1, 0x1000);
		assertEquals(7, boss.state);
		assertEquals(24, Level.score);
		
		// A dying enemy drops out after its six frames and leaves its slot free.
		for (int i = 0; i < 6; i++)
		{
			// Six 201 ms steps play out the dying frames, after which the slot is hidden and its
			// lives read 4 again.
			level.update(201, 0);
		}
		assertFalse(black.visible);
		assertEquals(4, black.lives);
	}
	
	@Test
	public void deathCostsALifeAndRestarts()
	{
		pool("enemies")[0].respawnAt(-300);
		player.posX = -100 << 4;
		player.health = 0;
		// collideWithPlayer with health already 0 starts the dying state.
		player.collideWithPlayer(player.posX);
		assertEquals("dying", 7, player.state);
		for (int i = 0; i < 6; i++)
		{
			level.update(201, 0);
		}
		// After the dying frames the test expects 4 lives, full health, the player at 0, no
		// enemies, the timer at 150000, and outcome -1 while play goes on.
		assertEquals(4, player.lives);
		assertEquals(64, player.health);
		assertEquals("back at the start", 0, player.posX);
		assertEquals("the enemies are gone", "", visible("enemies"));
		assertEquals(150000, Level.timeLeft);
		assertEquals(-1, level.getOutcome());
		
		// Dying again with 0 lives sends lives below zero, which sets outcome 1.
		player.lives = 0;
		player.health = 0;
		player.collideWithPlayer(player.posX);
		for (int i = 0; i < 6; i++)
		{
			level.update(201, 0);
		}
		assertEquals("game over below zero lives", 1, level.getOutcome());
	}
	
	@Test
	public void highScoreTieAndZeroDoNotDisplace()
	{
		MainCanvas.highScores = new int[] {500, 300, 200, 100, 0};
		// 300 ties second place and goes in below it, pushing 100 down and 0 out. bestScore is the
		// top entry, 500.
		Level.score = 300;
		level.reset();
		assertArrayEquals(new int[] {500, 300, 300, 200, 100}, MainCanvas.highScores);
		assertEquals(500, Level.bestScore);
		MainCanvas.highScores = new int[] {500, 300, 200, 100, 0};
		// The second reset, with no new score, leaves the table as it was.
		level.reset();
		assertArrayEquals(new int[] {500, 300, 200, 100, 0}, MainCanvas.highScores);
	}
}
