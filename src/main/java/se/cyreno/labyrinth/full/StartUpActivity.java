/*
 * Gives MainScreenActivity the full edition's level loader and resources, creating each on first
 * request and keeping it in Labyrinth's static fields for reuse.
 */
package se.cyreno.labyrinth.full;

import labyrinth.AbstractResources;
import labyrinth.Labyrinth;
import labyrinth.screen.level.AbstractLevelLoader;
import labyrinth.screen.main.MainScreenActivity;

public class StartUpActivity extends MainScreenActivity {

	@Override
	public AbstractLevelLoader getLevelLoader() {
		if (Labyrinth.levelLoader == null) {
			Labyrinth.levelLoader = new LevelLoader();
		}
		return Labyrinth.levelLoader;
	}

	@Override
	public AbstractResources getRes() {
		if (Labyrinth.res == null) {
			Labyrinth.res = new Res();
		}
		return Labyrinth.res;
	}

}
