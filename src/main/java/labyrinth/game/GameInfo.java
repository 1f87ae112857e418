package labyrinth.game;

import labyrinth.screen.level.LevelPackInfo;

/**
 * The level pack being played. The level list sets it before a game starts and reads the progress
 * back when the game ends.
 */
public class GameInfo {

	private static LevelPackInfo levelPack;

	public static void setCurrentLevelPack(LevelPackInfo info) {
		levelPack = info;
	}

	public static String getId() {
		return levelPack.getId();
	}

	/**
	 * The pack's zip file name in app storage.
	 */
	public static String getCurrentDir() {
		return levelPack.getDir();
	}

	public static int GetNbrLevelsOnDisk() {
		return levelPack.getNumLevels();
	}

	/**
	 * A game starts on the pack's current level.
	 */
	public static int getStartingLevel() {
		return levelPack.getCurrentLevel();
	}

	public static int getCurrentLevel() {
		return levelPack.getCurrentLevel();
	}

	public static void setCurrentLevel(int level) {
		levelPack.setCurrentLevel(level);
	}

	public static int getNbrLevelsCompleted() {
		return levelPack.getNumCompleted();
	}

	/**
	 * Raises the completed count to nbrCompleted; replaying an earlier level never lowers it.
	 */
	public static void levelCompleted(int nbrCompleted) {
		if (nbrCompleted > levelPack.getNumCompleted()) {
			levelPack.setNumCompleted(nbrCompleted);
		}
	}
}
