/*
 * Models the player and the enemy figures of a side-scrolling game. Each instance holds a position
 * in sixteenths of a pixel, a state that selects an animation row, and its health and lives. The
 * static factories load one horizontal sprite strip for each kind of figure and compute the start
 * column of every frame. update is called each tick with the elapsed time and a key bit mask: it
 * advances the animation, runs either key handling or the enemy routine, and moves walking
 * figures. draw then clips out the current frame and mirrors it when needed. Enemies read and
 * damage the static player, so createPlayer must run before any enemy updates.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Character
{
	// common character data
	int posX;
	int posY;
	
	int imageHeight;
	
	/**
	 * Selects the row of animations. 1 walks, player states 2 to 4 strike enemies, 5 blocks
	 * collideWithPlayer damage, 6 is set when hit and 7 when health drops below zero. update
	 * returns finished rows to 0.
	 */
	int state;
	/**
	 * Position inside animations[state]. It advances at most once per call, when animTimer passes
	 * 200, and wraps to 0.
	 */
	int frameIndex;	
	/**
	 * Action states an enemy cycles through when close to the player. It is read only on
	 * characters that are not player controlled.
	 */
	private byte[] aiSequence;
	int aiIndex;
	/**
	 * Last attack state used. Each new attack steps it through 2, 3, 4 and back to 2, so the first
	 * attack after construction is 3.
	 */
	int variant;
	
	boolean isPlayerControlled;
	
	private static final byte[] enemyAiSequence = {2, 0, 2, 0, 0, 2, 2, 0};
	private static final byte[] playerAiSequence = {2, 3, 4}; 
	
	public boolean visible = true;	
	
	public int lives;
	int health;
	
	/**
	 * Health this character loses per hit from the player, not the damage it deals. Enemies always
	 * deal 20.
	 */
	int hitDamage = 20;
	
	//current animation frame
	int currentFrame;
	long animTimer;
	
	//image
	Image image;	
	/**
	 * frameWidths, frameOffsets and frameDrawOffsets are indexed by currentFrame. They hold the
	 * visible width, the pixel offset from posX to the frame's anchor, and the frame's start
	 * column in the strip.
	 */
	private byte[] frameWidths;
	private byte[] frameOffsets;
	private int[] frameDrawOffsets;
	private byte[][] animations;
	
	//current mirror flag
	boolean facingRight;	
	
	//player and characters meta data
	private static final byte[][] frameWidthTable = {
		{26, 26, 16, 32, 16, 32, 30, 34, 17, 26, 33, 46, 23, 26, 0},
		{18, 19, 19, 33, 16, 31, 23, 37, 26, 21, 0},
		{17, 17, 16, 30, 16, 31, 20, 39, 25, 25, 0},
		{19, 25, 28, 33, 29, 31, 26, 51, 27, 38, 0},		
		{18, 20, 18, 28, 17, 31, 33, 40, 26, 28, 0},
		{24, 26, 25, 31, 26, 32, 35, 55, 35, 32, 0},
		{22, 27, 24, 30, 24, 32, 21, 48, 35, 28, 0}
	};
	private static final byte[][] frameOffsetTable = {
		{16, 15, 10, 16, 8, 18, 18, 28, 11, 16, 20, 28, 13, 17, 0},
		{12, 12, 10, 15, 9, 17, 11, 24, 14, 10, 0},
		{10, 10, 9, 15, 9, 15, 11, 25, 14, 14, 0},
		{12, 15, 18, 17, 18, 18, 15, 35, 15, 20, 0},
		{12, 12, 10, 12, 10, 18, 20, 30, 15, 15, 0},
		{14, 16, 13, 17, 15, 20, 20, 40, 20, 15, 0},
		{12, 15, 18, 16, 17, 18, 11, 33, 19, 13, 0}
	};
	
	//player animation table
	private static final byte[][] mainAnimations = new byte[][]
   	{
   	  new byte[]{0, 1},
   	  new byte[]{2, 3, 4, 5},
   	  new byte[]{6, 7, 8, 1},
   	  new byte[]{9, 10, 1},
   	  new byte[]{9, 11, 1},
   	  new byte[]{13, 13, 13, 13, 13, 13},
   	  new byte[]{12, 12},
   	  new byte[]{12, 14, 12, 14, 12, 14},
   	};
	
	//common characters animations
	private static final byte[][] blackAnimations = new byte[][]
	{
		new byte[]{0, 1},
	  	new byte[]{2, 3, 4, 5},
	  	new byte[]{1, 6, 7, 8},
	  	new byte[]{1, 6, 7, 8},
	  	new byte[]{1, 6, 7, 8},
	  	new byte[]{0, 1},
	  	new byte[]{8, 8, 8},
	  	new byte[]{8, 8, 8, 8, 8, 10},   	  
	};
	
	//boss animations
	private static final byte[][] bossAnimations = new byte[][]
	{
		new byte[]{0, 1},
	  	new byte[]{2, 3, 4, 5},
	  	new byte[]{1, 6, 7, 8},
	  	new byte[]{1, 6, 7, 8},
	  	new byte[]{1, 6, 7, 8},
	  	new byte[]{0, 1},
	  	new byte[]{9, 9},
	  	new byte[]{9, 9, 9, 9, 9, 10},
	};	
	
	//reference to player
	public static Character player;		
	
	/**
	 * Start column of each frame in a strip, the running sum of the widths before it. For the main
	 * strip this gives 0, 26, 52, 68 and so on.
	 */
	private static int[] mainFrameStarts;
	private static int[] blackFrameStarts;
	private static int[] bossFrameStarts;
	
	private static Image mainImage;
	private static Image blackImage;
	private static Image bossImage;
	
	private static String[] characterImages = {
		"main/biker.png",
		"main/ghost.png",
		"main/butch.png",
		"main/bald.png",
		"main/prince.png"				
	};
	
	/**
	 * Starts idle, facing right, with 5 lives and 64 health. The image must be non-null because
	 * its height is read here.
	 */
	public Character(int x, int y, Image image, byte[] frameWidths, byte[] frameOffsets, int[] frameDrawOffsets, byte[][] animations)
	{		
		posX = x;
		posY = y;
		facingRight = true;	
		state = 0;
		frameIndex = 0;
		
		lives = 5;
		health = 64;
		
		currentFrame = 0;
		animTimer = 0;
		
		this.image = image;
		this.imageHeight = image.getHeight();
		this.frameWidths = frameWidths;
		this.frameOffsets = frameOffsets;
		this.frameDrawOffsets = frameDrawOffsets;
		this.animations = animations;
		
		this.isPlayerControlled = false;
		this.variant = 2;
		this.aiIndex = 0;
		
		this.visible = true;
	}
	
	//reset common values
	public final void reset()
	{
		state = 0;
		frameIndex = 0;		
		
		lives = 5;
		health = 64;	
		
		currentFrame = 0;
		animTimer = 0;
	}
	
	public final int getLives()
	{
		return lives;
	}
	
	public final int getHealth()
	{
		return health;
	}
	
	/**
	 * Whole-pixel x, since posX carries four fraction bits; draw uses the same shift.
	 */
	public final int getTileX()
	{
		return posX >> 4;
	}

	/**
	 * Maps the key mask to a new state, but never while dying. A direction matching facingRight
	 * walks. The opposite direction flips facing and either goes idle (from idle or walking) or
	 * starts the next attack variant (from any other state). Mask 0xa002 enters state 5 and 0x201
	 * leaves it.
	 */
	private final void updateState(int keys)
	{
		//player controlled movement (keys is a bit mask of pressed keys)
		if (state <= 6)
		{
			if ((keys & 0x804) != 0)
			{
				if (facingRight)
				{
					if (state != 1)
					{
						frameIndex = 0;
					}
					
					state = 1;
				}
				else
				{
					facingRight = true;
					frameIndex = 0;
					
					if (state <= 1)
					{
						state = 0;
					}
					else
					{
						if (++variant > 4)
						{
							variant = 2;
						}
						
						state = variant;
					}
				}
			}
			else if ((keys & 0x2008) != 0)
			{
				if (facingRight)
				{
					facingRight = false;
					frameIndex = 0;
					
					if (state <= 1)
					{
						state = 0;
					}
					else
					{
						if (++variant > 4)
						{
							variant = 2;
						}				
						
						state = variant;
					}
				}
				else
				{
					if (state != 1)
					{
						frameIndex = 0;
					}
					
					state = 1;
				}
			}
			else if ((keys & 0xa002) != 0)
			{
				state = 5;
				frameIndex = 0;
			}
			else if ((keys & 0x201) != 0)
			{
				if (state == 5)
				{
					state = 0;
					frameIndex = 0;
				}
			}
		}
		
		if (state <= 6)
		{
			// Checked after the direction block, so an attack key pressed together with a
			// direction overrides the walk or turn chosen above.
			if ((keys & 0x1080) != 0)
			{
				if (++variant > 4)
				{
					variant = 2;
				}				
				
				state = variant;
				frameIndex = 0;
			}
		}
		
		//stop walking  before left/right edge
		if (state == 1)
		{
			// On even levels, walking with facingRight false stops once getTileX is positive. On
			// odd levels, walking with facingRight true stops once it is negative. Since false
			// moves posX up and true moves it down, each rule blocks one direction past x 0.
			if (((!facingRight && getTileX() > 0) && (Level.levelIndex % 2 == 0)) || (facingRight && getTileX() < 0 && Level.levelIndex % 2 != 0))
			{
				state = 0;
				frameIndex = 0;
			}
		}
	}
	
	/**
	 * Converts whole pixels back to the fixed-point posX and uses the same posY 768, screen y 48,
	 * as the factories.
	 */
	public final void respawnAt(int tileX)
	{
		visible = true;
		posX = tileX << 4;
		posY = 768;
	}
	
	/**
	 * Hits the static player when starX lies within 8 pixels of this posX, unless this character
	 * is in state 5. A difference of 100 gives 6 and hits; 160 gives 10 and misses; -130 floors to
	 * -9 and misses.
	 */
	public boolean collideWithPlayer(int starX)
	{
		int dx = (starX - posX) >> 4;
		
		if ((dx >= -8) && (dx <= 8))
		{
			if (state != 5)
			{
				player.frameIndex = 0;
				player.state = 6;
				player.health -= 20;
				
				if (player.health < 0)
				{
					player.state = 7;	
				}
			
				SoundManager.instance.playBump();
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Within 10 pixels of bottleX the player's health is set back to 64, the amount the
	 * constructor gives.
	 */
	public boolean refillHealth(int bottleX)
	{
		int dx = (bottleX - posX) >> 4;
		
		if ((dx >= -10) && (dx <= 10))
		{						
			player.health = 64;
			SoundManager.instance.playCollision();
		
			return true;
		}
		
		return false;
	}

	/**
	 * Runs the animation clock, then control, then walking and the frame lookup, in that order. A
	 * finished row must drop to state 0 before control picks the next state.
	 */
	public final void update(long elapsed, int keys)
	{		
		//if the character is not visible there is nothing to update
		if (!visible)
		{
			return;
		}
		
		//update animation frame		
		animTimer += elapsed;
		
		// Advances at most one frame per call. With animTimer 180 and elapsed 50, the sum 230
		// leaves 30 and advances once. An elapsed of 450 still advances only once.
		if (animTimer > 200)
		{
			animTimer %= 200;
						
			// Runs only on ticks that advance a frame, and never for the player.
			if ((state == 7) && (this != player))
			{
				//simulate a fall down		
				posY += elapsed;
			}
			
			if (++frameIndex >= animations[state].length)
			{
				frameIndex = 0;
				
				//check if we are died
				if (state == 7)
				{
					// A finished dying row costs a life. An enemy is parked 8800 units, 550
					// pixels, past the player and hidden. The player calls Level.restart and
					// returns to posX 0, facing right on even levels.
					lives--;
					health = 64;
					state = 0;
					
					if (this != player)
					{
						//put the model aside
						posX = player.posX + 8800;
						visible = false;
					}
					else
					{
						Level.restart();

						posX = 0;
						facingRight = Level.levelIndex % 2 == 0;
					}
				}
				
				// Every finished row except walking returns to idle, including the hit row 6.
				if (state != 1)
				{
					state = 0;
				}
			}
		}
		
		//update position		
		if (isPlayerControlled)
		{
			updateState(keys);
		}
		else
		{
			// dx ends as the absolute pixel distance. facingRight is set when the player is at or
			// below this posX, because walking with facingRight reduces posX.
			int dx = (player.posX - posX) >> 4;
			
			//set flip flag
			if (dx > 0)
			{
				facingRight = false;
			}
			else
			{
				facingRight = true;
				dx = -dx;
			}
			
			//if the player is dying, the character is running away
			if (player.state == 7)
			{
				facingRight = !facingRight;
			
				if (state != 1)
				{
					frameIndex = 0;
					state = 1;
				}
			}
			
			//close to the player: next action from the ai sequence
			if ((state <= 1) && (player.state != 7))
			{
				// Within 24 pixels an idle or walking enemy takes the next aiSequence entry.
				// aiIndex is pre-incremented, so a fresh enemy starts at entry 1. An entry of 0
				// lasts one tick, since state 0 passes this test again at once.
				if (dx < 24)
				{
					frameIndex = 0;
					
					if (++aiIndex >= aiSequence.length)
					{
						aiIndex = 0;
					}
					
					state = aiSequence[aiIndex];
				}
				else
				{
					//start walking towards the player
					if (state != 1)
					{
						frameIndex = 0;
						state = 1;
					}
				}
			}
			
			//is the player near us?
			if (dx < 30)
			{	
				//player has hit us - fall back
				if ((player.facingRight != facingRight) && (player.state >= 2) && (player.state <= 4) && (state < 6))
				{
					frameIndex = 0;
					state = 6;
					
					//knock back
					if (facingRight)
					{
						// Knock back is 128 units, 8 pixels, away from the player.
						posX += 128;
					}
					else
					{
						posX -= 128;
					}
					
					//decrease health
					health -= hitDamage;
					
					// With 64 health and hitDamage 20, the fourth hit kills: 44, 24, 4, -16. A
					// hitDamage of 120 kills on the first hit.
					if (health < 0)
					{
						//die (will be removed on next animation end)
						state = 7;
						
						//add score
						Level.score += (Level.levelIndex + 1) << 2;
						
						// Every kill scores 4 times (levelIndex + 1), plus 16 times that when
						// hitDamage is under 50. On level index 0 that is 4 for a createBlack
						// enemy and 20 for the boss.
						if (hitDamage < 50)
						{
							Level.score += (Level.levelIndex + 1) << 4;
						}
					}
					
					SoundManager.instance.playBump();
				}
				
				//our attack hits the player
				if ((player.state < 6) && (state == 2) && (frameIndex == 1))
				{
					player.frameIndex = 0;
					player.state = 6;
					player.health -= 20;
					
					if (player.health < 0)
					{
						player.state = 7;	
					}
					
					SoundManager.instance.playBump();
				}
			}
		}
		
		//player or character moving
		if (state == 1)
		{
			// Speed is half of elapsed in posX units. An elapsed of 40 moves 20 units, 1.25
			// pixels, toward lower posX when facingRight.
			if (facingRight)
			{
				posX -= (elapsed >> 1);
			}
			else
			{
				posX += (elapsed >> 1);
			}
		}
		
		//update current frame
		currentFrame = animations[state][frameIndex];
	}
	
	/**
	 * Places the frame at screen x (posX >> 4) + 64, shifted by the scrollX that GameScreen.render
	 * last computed.
	 */
	public final void draw(Graphics g)
	{
		//if the character is not visible there is nothing to draw
		if (!visible)
		{
			return;
		}
		
		int x, y;		
		
		//screen position
		x = (posX >> 4) + GameScreen.scrollX + 64;
		
		// Frames anchored between -50 and 178 may still overlap the 128-pixel screen, so only
		// anchors outside that range are skipped.
		if ((x < -50) || (x > 178))
		{
			return;
		}
		
		//check leaving from left/right screen edge (only for player)
		if (this == player)
		{
			// The player leaving the band from 32 to 96 ends the level through Level.setCompleted
			// and is not drawn that frame.
			if ((x < 32) || (x > 96))
			{
				Level.setCompleted();
								
				return;
			}			
		}
		
		y = (posY >> 4);
		
		//draw character atthe calculated position		
		if (facingRight)
		{
			// The clip shows one frame width, and the strip is shifted left by that frame's start
			// column. Zero-width entries, the last of each table, are skipped.
			x -= frameOffsets[currentFrame];
			
			if ((x < 128) && (x + frameWidths[currentFrame] >= 0) && (frameWidths[currentFrame] > 0))
			{
				g.setClip(x, y, frameWidths[currentFrame], imageHeight);
				
				g.drawImage(image, x - frameDrawOffsets[currentFrame], y, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			// The flipped strip is anchored by its right edge at x + width + start - 1, which puts
			// the reversed frame at x. The clip is one pixel narrower, matching that shift.
			x += frameOffsets[currentFrame] - frameWidths[currentFrame];

			if ((x < 128) && (x + frameWidths[currentFrame] >= 0) && (frameWidths[currentFrame] > 0))
			{
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				
				g.setClip(x, y, frameWidths[currentFrame] - 1, imageHeight);
				dg.drawImage(image, x + frameWidths[currentFrame] + frameDrawOffsets[currentFrame]  - 1 , y, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
			}
		}
		
		// Restores the full 128 by 128 clip for later drawing.
		g.setClip(0, 0, 128, 128);
	}
	
	/**
	 * Loads the main strip and its frame starts once, then reuses the static player. A repeat call
	 * repositions it and clears its state but keeps lives and health; reset restores those.
	 */
	static public Character createPlayer(int tileX, boolean right)
	{		
		if (mainImage == null)
		{
			mainImage = MainCanvas.loadImage("main/mainchar.png");
			mainFrameStarts = new int[frameWidthTable[0].length];
		
			mainFrameStarts[0] = 0;
			
			for (int i = 1; i < mainFrameStarts.length; i++)
			{				
				mainFrameStarts[i] = mainFrameStarts[i - 1] + frameWidthTable[0][i - 1];
			}
		}
		
		if (player == null)
		{		
			player = new Character(tileX << 4, 768, mainImage, frameWidthTable[0], frameOffsetTable[0], mainFrameStarts, mainAnimations);
			player.aiSequence = playerAiSequence;
			player.isPlayerControlled = true;
		}
		else
		{
			player.posX = tileX << 4;
			player.posY = 768;
			player.state = 0;
			player.frameIndex = 0;
		}
		
		player.facingRight = right;
		
		return player;
	}
	
	/**
	 * Each call makes a new enemy that shares the cached strip. It starts hidden and stays inert
	 * until respawnAt makes it visible.
	 */
	static public Character createBlack(int tileX)
	{
		if (blackImage == null)
		{
			blackImage = MainCanvas.loadImage("main/black.png");
			blackFrameStarts = new int[frameWidthTable[1].length];
		
			blackFrameStarts[0] = 0;
		
			for (int i = 1; i < blackFrameStarts.length; i++)
			{
				blackFrameStarts[i] = blackFrameStarts[i - 1] + frameWidthTable[1][i - 1];
			}		
		}
		
		Character black = new Character(tileX << 4, 768, blackImage, frameWidthTable[1], frameOffsetTable[1], blackFrameStarts, blackAnimations);
		black.aiSequence = enemyAiSequence;
		black.hitDamage = 120;
		black.visible = false;
		
		return black;
	}
	
	/**
	 * Image and table rows levelIndex + 2 are fixed by the level index at the first call after
	 * releaseImages, and later calls reuse them. The tables cover level indices 0 to 4.
	 */
	static public Character createBoss(int tileX)
	{	
		if (bossImage == null)
		{
			bossImage = MainCanvas.loadImage(characterImages[Level.levelIndex]);
			bossFrameStarts = new int[frameWidthTable[Level.levelIndex + 2].length];
		
			bossFrameStarts[0] = 0;
		
			for (int i = 1; i < bossFrameStarts.length; i++)
			{
				bossFrameStarts[i] = bossFrameStarts[i - 1] + frameWidthTable[Level.levelIndex + 2][i - 1];
			}		
		}
		
		Character boss = new Character(tileX << 4, 768, bossImage, frameWidthTable[Level.levelIndex + 2], frameOffsetTable[Level.levelIndex + 2], bossFrameStarts, bossAnimations);
		boss.aiSequence = enemyAiSequence;
		boss.hitDamage = 20;
		boss.visible = false;
		
		return boss;
	}
	
	/**
	 * Clearing player as well means the next createPlayer builds a new one with full lives and
	 * health.
	 */
	static public void releaseImages()
	{
		mainImage = null;
		blackImage = null;
		bossImage = null;
		player = null;
		
		mainFrameStarts = null;
		blackFrameStarts = null;
		bossFrameStarts = null;
	}
}
