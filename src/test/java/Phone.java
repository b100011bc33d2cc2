import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless phone, in this JVM, and works it as a player would:
 * key codes go in through the phone's display, and the game's own fields are read to see where it
 * stands.
 */
class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	
	static final long FRAME = 75;
	
	/** Frames the phone has drawn. */
	static volatile int drawn;
	
	/** What the game printed since start, the stand-in speaker's lines among it. */
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	
	static void start(String... args)
	{
		System.setOut(new PrintStream(printed, true));
		String[] all = new String[args.length + 3];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "--appclassloader";
		all[args.length + 1] = "system";
		all[args.length + 2] = "PNMidlet";
		Headless.main(all);
		EmulatorContext context = (EmulatorContext) get(Common.class, MIDletBridge.getMicroEmulator(), "emulatorContext");
		context.getDisplayComponent().addDisplayRepaintListener(image -> drawn++);
	}
	
	/** Starts the game and waits for the menu, which follows the logo. */
	static void startToMenu(String... args)
	{
		start(args);
		waitFor("the menu", () -> screen() == 1);
	}
	
	static MIDletAccess midlet()
	{
		return MIDletBridge.getMIDletAccess();
	}
	
	/** Presses and releases a key. */
	static void tap(int keyCode)
	{
		DisplayAccess display = midlet().getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}
	
	/** Taps a key, then lets the game run a few frames. */
	static void press(int keyCode)
	{
		tap(keyCode);
		frames(3);
	}
	
	static void press(char digit)
	{
		press(Canvas.KEY_NUM0 + digit - '0');
	}
	
	/** Waits until the game has drawn n more frames. */
	static void frames(int n)
	{
		int end = drawn + n;
		waitFor(n + " frames", () -> drawn >= end);
	}
	
	interface Condition
	{
		boolean holds() throws Exception;
	}
	
	static void waitFor(String what, Condition condition)
	{
		long end = System.currentTimeMillis() + 20000;
		try
		{
			while (!condition.holds())
			{
				if (System.currentTimeMillis() > end)
				{
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	static int screen()
	{
		return ((Number) get(MainCanvas.class, null, "screenState")).intValue();
	}
	
	static int counter()
	{
		return ((Number) get(MainCanvas.class, null, "stateCounter")).intValue();
	}
	
	/** Reads a field, private or not; owner is null for a static one. */
	static Object get(Class<?> type, Object owner, String name)
	{
		try
		{
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	static void set(Class<?> type, Object owner, String name, Object value)
	{
		try
		{
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/** The stand-in speaker's lines, one per sound played. */
	static String sounds()
	{
		StringBuilder s = new StringBuilder();
		for (String line : printed.toString().split("\n"))
		{
			if (line.startsWith("Sound: "))
			{
				s.append(line).append('\n');
			}
		}
		return s.toString();
	}
}
