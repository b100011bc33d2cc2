/*
 * Starts the phone and expects the logo screen (0) with no sound, then the menu after at least 10
 * drawn frames, with a single 26-byte tone played.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void logoThenMenuWithIntro()
	{
		Phone.start();
		Phone.waitFor("the logo", () -> Phone.screen() == 0);
		int shown = Phone.drawn;
		assertEquals("", Phone.sounds());
		Phone.waitFor("the menu", () -> Phone.screen() == 1);
		assertTrue("the logo stays about 20 frames", Phone.drawn - shown >= 10);
		assertEquals("Sound: tone of 26 bytes, gain 125, 1 time(s)\n", Phone.sounds());
	}
}
