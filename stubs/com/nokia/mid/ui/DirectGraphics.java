/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: mirrored images and
 * translucent polygons, drawn with MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 1;
	
	private Graphics g;
	
	DirectGraphics(Graphics g)
	{
		this.g = g;
	}
	
	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		if ((manipulation & FLIP_HORIZONTAL) != 0)
		{
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
		}
		else
		{
			g.drawImage(img, x, y, anchor);
		}
	}
	
	// Fills the polygon with an ARGB colour: every pixel of the clip whose centre lies inside it
	// (even-odd rule) is blended in through drawRGB.
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		
		if (w <= 0 || h <= 0)
		{
			return;
		}
		
		int[] rgb = new int[w * h];
		
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				// Pixel centres in doubled coordinates keep the test in integers.
				int px = 2 * (cx + x) + 1;
				int py = 2 * (cy + y) + 1;
				boolean inside = false;
				
				for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
				{
					int xi = 2 * xPoints[xOffset + i], yi = 2 * yPoints[yOffset + i];
					int xj = 2 * xPoints[xOffset + j], yj = 2 * yPoints[yOffset + j];
					
					if ((yi > py) != (yj > py) && (px - xi) * (long) (yj - yi) < (long) (xj - xi) * (py - yi) == (yj > yi))
					{
						inside = !inside;
					}
				}
				
				if (inside)
				{
					rgb[y * w + x] = argbColor;
				}
			}
		}
		
		g.drawRGB(rgb, 0, w, cx, cy, w, h, true);
	}
}
