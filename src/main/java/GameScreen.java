/*
 * Draws the play screen for a 128 by 128 display: a fixed tiled backdrop, a wall map scrolled with
 * the player, the HUD and, on level index 4, a two-frame waving figure. loadLevel must run first
 * for each level, since it loads every image and the map that render and drawHud read. render
 * computes the static scrollX, which Character.draw also uses, then paints the backdrop and walls.
 * drawHud reads the player's lives and health and the Level score and timer.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
{
	//ui images
	Image hudImage;	
	Image healthImage;
	Image lifeImage;
	Image tileBackground;
	Image wallTiles;
	Image arrowImage;
	Image girlfriendImage;
	
	/**
	 * Horizontal screen shift in pixels, shared with Character.draw and clamped to the range -1000
	 * to 1000.
	 */
	public static int scrollX;
	
	int tileStartX;
	int hudHeight;
	boolean tilesEnabled;
	
	int healthX;
	int healthY;
	int healthWidth;
	int healthHeight;
	
	static Font hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static int hudFontHeight = hudFont.getHeight();
	
	/**
	 * Wall map of 7 rows by 76 columns. 0 is empty; any other value v selects column v - 1 of
	 * wallTiles.
	 */
	private byte[][] mapData;
	
	public final void drawTileBackground(Graphics g)
	{	
		// 6 rows of 8 tile indices, each tile 16 pixels square, filling 128 by 96 pixels below the
		// HUD.
		byte[][] tiles = {
			{2, 1, 2, 1, 1, 2, 1, 2},
			{1, 2, 1, 1, 2, 1, 2, 1},
			{3, 4, 5, 6, 7, 8, 3, 4},
			{9, 10, 11, 12, 13, 14, 9, 10},
			{15, 16, 17, 18, 19, 20, 15, 16},
			{0, 0, 0, 0, 0, 0, 0, 0}
		};
		
		//skip hud
		int dy = hudImage.getHeight();
		
		for (int y = 0; y < tiles.length; y++)
		{
			int dx = tileStartX;
			
			for (int x = 0; x < tiles[0].length; x++)
			{
				g.setClip(dx, dy, 16, 16);
				// Shifting the strip left by 16 times the index puts that tile under the clip.
				g.drawImage(tileBackground, dx - 16 * tiles[y][x], dy, Graphics.TOP | Graphics.LEFT);
				dx += 16;
			}
			
			dy += 16;
		}
		
		g.setClip(0, 0, 128, 128);
	}

	public final void drawWalls(Graphics g)
	{
		// needX is the map pixel shown at screen x 0. On even levels it counts from the map's far
		// end, offset by 76 × 16 − 128 = 1088.
		int needX = -scrollX + ((Level.levelIndex & 1 )== 0 ? ((mapData[0].length * 16) - 128) : 0);
			
		int startX = needX >> 4;
		
		if (startX < 0) startX = 0;
		
		// The part of the first column that lies left of the screen. needX 1108 gives startX 69
		// and startDX -4. A negative needX clamps startX to 0 and pushes the map right.
		int startDX = (startX << 4) - needX;
		
		//skip hud
		int dy = hudImage.getHeight();
		
		for (int y = 0; y < mapData.length; y++)
		{
			int dx = startDX;
			
			// Stops at the map's last column or the screen's right edge.
			for (int x = startX; (x < mapData[0].length) && (dx < 128); x++)
			{			
				if (mapData[y][x] > 0)
				{
					g.setClip(dx, dy, 16, 16);
					g.drawImage(wallTiles, (dx - 16 * (mapData[y][x] - 1)), dy, Graphics.TOP | Graphics.LEFT);
				}
				
				dx += 16;
			}
			
			dy += 16;
		}
		
		g.setClip(0, 0, 128, 128);
	}
	
	public final void drawHud(Graphics g)
	{
		//draw hud
		for (int x = 0; x < 16; x++)
		{
			// Sixteen copies 8 pixels apart span the width at the top and, bottom-anchored, at y
			// 128.
			g.drawImage(hudImage, x << 3, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(hudImage, x << 3, 128, Graphics.BOTTOM | Graphics.LEFT);
		}
		
		//draw lives
		for (int x = 0; x < Character.player.getLives(); x++)
		{
			// Icons run right from x 88, one icon width plus 1 pixel apart.
			g.drawImage(lifeImage, 88 + x * (lifeImage.getWidth() + 1), 126, Graphics.BOTTOM | Graphics.LEFT);
		}
		
		//draw health
		g.setClip(healthX, healthY, healthWidth, healthHeight);	
		
		// healthImage holds five stacked bands and health>>4 chooses one. Example: health 64 gives
		// 4 and hy 0 (top band); health 20 gives 1 and hy 3 bands.
		int hy = healthHeight * (4 - (Character.player.getHealth() >> 4));		
		g.drawImage(healthImage, healthX, healthY - hy, Graphics.TOP | Graphics.LEFT);
		
		g.setClip(0, 0, 128, 128);
	
		//draw score
		g.setFont(hudFont);
		g.setColor(0xD6AA5A);		
		
		// Pads with zeros and keeps the last six characters: score 1234 becomes 001234. Longer
		// scores lose their leading digits.
		String sScore = "000000" + String.valueOf(Level.score);
		g.drawString("score:" + sScore.substring(sScore.length() - 6), 1, 2, Graphics.TOP | Graphics.LEFT);
		
		//draw time
		int time = Level.timeLeft > 0 ? (Level.timeLeft / 1000) : 0;
		
		// timeLeft 125000 gives 125 seconds, shown as 02:05. A negative timeLeft shows 00:00.
		int min = time / 60;
		int sec = time - min * 60;
		
		String sMin = "0" + String.valueOf(min);
		String sSec = "0" + String.valueOf(sec);
		
		g.drawString(sMin.substring(sMin.length() - 2) + ":" + sSec.substring(sSec.length() - 2), 80, 2, Graphics.TOP | Graphics.LEFT);
		
		//draw level
		g.drawString(String.valueOf(Level.levelIndex + 1), 127, 2, Graphics.TOP | Graphics.RIGHT);
		
		//draw bottom
		String sHiScore = "000000" + String.valueOf(Level.bestScore);
		g.drawString("hi:" + sHiScore.substring(sHiScore.length() - 6), 2, 126, Graphics.BOTTOM | Graphics.LEFT);
		
		//after 100 seconds a blinking arrow shows the direction to go
		if ((Level.timeLeft > 100 * 1000) && ((Level.timeLeft >> 10) & 1) != 0)
		{
			if ((Level.levelIndex & 1) == 0)
			{
				DirectUtils.getDirectGraphics(g).drawImage(arrowImage, 64, 20, Graphics.TOP | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
			}
			else
			{
				g.drawImage(arrowImage, 64, 20, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}	
	
	/**
	 * The ±16 offset keeps the player at screen x 48 on odd levels and 80 on even ones, as
	 * Character.draw computes it.
	 */
	public final void render(Graphics g)
	{		
		//calculate scrolling
		scrollX = -(Character.player.posX >> 4);
		
		if ((Level.levelIndex & 1) != 0)
		{
			scrollX -= 16;
		}
		else
		{
			scrollX += 16;
		}
		
		//limit scrolling
		if (scrollX >= 1000)
		{
			scrollX = 1000;
		}
		else if (scrollX <= -1000)
		{
			scrollX = -1000;
		}
		
		//draw level background (level without special background)
		if (tilesEnabled)
		{
			drawTileBackground(g);
		}
		else
		{
			g.setClip(0, 0, 128, 128);
		}
		
		//draw walls depending on position and level
		drawWalls(g);		
		
		//draw girl friend
		if (Level.levelIndex == 4)
		{
			// Placed 1000 pixels left of the scroll origin, and drawn only while that x exceeds
			// -66.
			int girlfriendX = -1000 + scrollX;
			
			if (girlfriendX > -66)
			{
				//wave girlfriend
				if ((Level.timeLeft / 1000) % 2 == 0)
				{
					g.setClip(girlfriendX, 0, 26, 128);
					g.drawImage(girlfriendImage, girlfriendX, 60, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.setClip(girlfriendX, 0, 27, 128);
					g.drawImage(girlfriendImage, girlfriendX - 26, 60, Graphics.TOP | Graphics.LEFT);
				}
							
				g.setClip(0, 0, 128, 128);
			}
		}
	}
	
	public final void releaseImages()
	{	
		hudImage = null;
		healthImage = null;
		lifeImage = null;
		tileBackground = null;
		wallTiles = null;
		arrowImage = null;
		girlfriendImage = null;
		
		// Row references are cleared before the array, then System.gc requests a collection.
		if (mapData != null)
		{
			for (int i = 0; i < mapData.length; i++)
			{
				mapData[i] = null;
			}
			
			mapData = null;
		}
		
		System.gc();
	}
	
	public final void loadLevel()
	{
		//clean memory from previous level
		releaseImages();
		
		// Only level indices 0 to 3 get the tiled backdrop; other levels only reset the clip.
		tilesEnabled = Level.levelIndex < 4;
				
		//load common ui images
		hudImage = MainCanvas.loadImage("ui/hud.png");
		healthImage = MainCanvas.loadImage("ui/lifes.png");
		lifeImage = MainCanvas.loadImage("ui/live.png");
		arrowImage = MainCanvas.loadImage("ui/arrow.png");
		tileBackground = MainCanvas.loadImage("ui/tile_bg_32.png");
			
		tileStartX = 0;
		hudHeight = hudImage.getHeight();
		
		//load tile set depending on level
		wallTiles = MainCanvas.loadImage("ui/tile_wall_" + Level.levelIndex + ".png");
		
		//allocate map data buffer if needed (only once for all levels) 
		if (mapData == null)
		{
			// releaseImages at the top of this method has set mapData to null, so a new 7 × 76
			// buffer is made on every load.
			mapData = new byte[7][];			
			
			for (int i = 0; i < mapData.length; i++)
			{
				mapData[i] = new byte[76];
			}
		}
		
		//read current level map file to buffer
		readMap(mapData, Level.levelIndex);

		//load girlfriend (lev5)
		if (Level.levelIndex == 4)
		{
			girlfriendImage = MainCanvas.loadImage("main/girlfriend.png");
		}		
		
		//lives/health position
		healthX = 128 - healthImage.getWidth() - 2;
		healthY = hudImage.getHeight() + 2;
		healthWidth = healthImage.getWidth();
		// The health image holds five equal bands, and drawHud shows one of them.
		healthHeight = healthImage.getHeight() / 5;		
		
		//reset scrolling
		scrollX = 0;
	}
	
	private void readMap(byte[][] buffer, int num)
	{
		try
		{
			// Reads /mapN.dat row by row, 7 × 76 bytes. An IOException, including one from a short
			// file, is swallowed and leaves the unread bytes zero.
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/map" + num + ".dat"));
			
			for (int i = 0; i < buffer.length; i++)
			{
				is.readFully(buffer[i]);
			}
			
			is.close();
			is = null;			
			
			System.gc();
		}
		catch (IOException e)
		{
		}
	}
}
