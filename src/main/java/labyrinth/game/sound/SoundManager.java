/*
 * Plays short game sounds through one MediaPlayer per sound, all created once in the constructor.
 * Each play call rewinds its player before starting it, so a sound played again restarts instead
 * of overlapping. Wall hits choose light, medium or hard by impact force and scale volume with it.
 * setSoundEnabled turns every play call into a no-op without releasing the players.
 */
package labyrinth.game.sound;

import android.content.Context;
import android.media.MediaPlayer;

import labyrinth.Labyrinth;

public class SoundManager 
{
	MediaPlayer mpHole, mpPing, mpWallLight, mpWallMedium, mpWallHard, mpSilence;
	boolean soundOn = true;

	public SoundManager(Context context) 
	{
		mpHole = MediaPlayer.create(context, Labyrinth.res.raw_hole_sounds);
		mpPing = MediaPlayer.create(context, Labyrinth.res.raw_ping_sounds);
		mpWallLight = MediaPlayer.create(context, Labyrinth.res.raw_wall_sound_light);
		mpWallMedium = MediaPlayer.create(context, Labyrinth.res.raw_wall_sound_medium);
		mpWallHard = MediaPlayer.create(context, Labyrinth.res.raw_wall_sound_hard);
		
		float ping_vol = 0.15f;	
		mpPing.seekTo(0);
		// The ping is fixed at 15% volume here and never changed again; the wall players get a new
		// volume on each hit.
		mpPing.setVolume(ping_vol, ping_vol);
	}
	
	public void playHole()
	{
		if(soundOn)
		{
			mpHole.seekTo(0);
			mpHole.start();
		}
	}
	
	public void playPing()
	{
		if(soundOn)
		{
			mpPing.seekTo(0);
			mpPing.start();
		}
	}
	
	public void playWall(float force)
	{
		if(soundOn)
		{
			// Volume is force/40, so a force of 8 plays the light sound at 0.2 and a force of 30
			// plays the hard sound at 0.75.
			float vol = force / 40.0f;
			// Bounds are strict, so a force of 5 or less, exactly 10 or exactly 20 matches no band
			// and plays nothing.
			if(force > 5.0f && force < 10)
			{
				mpWallLight.setVolume(vol, vol);
				mpWallLight.seekTo(0);
				mpWallLight.start();
			}
			else if(force > 10 && force < 20)
			{
				mpWallMedium.setVolume(vol, vol);
				mpWallMedium.seekTo(0);
				mpWallMedium.start();
			}
			else if(force > 20)
			{
				mpWallHard.setVolume(vol, vol);
				mpWallHard.seekTo(0);
				mpWallHard.start();
			}
		}
	}
	
	public void setSoundEnabled(boolean enabled)
	{
		soundOn = enabled;
	}
}
