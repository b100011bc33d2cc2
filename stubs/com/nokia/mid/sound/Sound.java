/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is a device,
 * so this one keeps the sound's state and prints one line for each sound played; the playback
 * itself ends at once, so getState never stays at SOUND_PLAYING.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV = 5;
	
	public static final int SOUND_PLAYING = 0;
	private static final int SOUND_STOPPED = 1;
	private static final int SOUND_UNINITIALIZED = 3;
	
	private byte[] data;
	private int type;
	private int gain;
	private int state = SOUND_UNINITIALIZED;
	
	public Sound(byte[] data, int type)
	{
		init(data, type);
	}
	
	public void init(byte[] data, int type)
	{
		this.data = data;
		this.type = type;
		state = SOUND_STOPPED;
	}
	
	public void play(int loop)
	{
		if (state == SOUND_UNINITIALIZED)
		{
			throw new IllegalStateException("sound released");
		}
		
		System.out.println("Sound: " + (type == FORMAT_WAV ? "wav" : "tone") + " of " + data.length + " bytes, gain " + gain + ", " + loop + " time(s)");
		state = SOUND_STOPPED;
	}
	
	public void stop()
	{
		// Playback has already ended when play returns.
	}
	
	public void release()
	{
		data = null;
		state = SOUND_UNINITIALIZED;
	}
	
	public int getState()
	{
		return state;
	}
	
	public void setGain(int gain)
	{
		this.gain = gain;
	}
}
