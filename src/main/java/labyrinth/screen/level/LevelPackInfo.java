/*
 * Holds one pack's id, display name, author, level count, progress and zip name. Only the current
 * level and the completed count can change after construction, and GameInfo changes them while a
 * game runs.
 */
package labyrinth.screen.level;

/**
 * One level pack as the list shows it. dir is the name of the pack's zip file in app storage.
 */
public class LevelPackInfo {
	private String id;
	private String name;
	private String author;
	private int numLevels;
	/**
	 * Count of finished levels. It reads 2 once both levels of a two-level pack are done.
	 */
	private int numCompleted;
	/**
	 * 0-based index of the level a game starts on.
	 */
	private int currentLevel;
	private String dir;

	public LevelPackInfo(String id, String name, String author, int numLevels, int numCompleted, int currentLevel, String dir) {
		this.id = id;
		this.name = name;
		this.author = author;
		this.numLevels = numLevels;
		this.numCompleted = numCompleted;
		this.currentLevel = currentLevel;
		this.dir = dir;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public int getNumLevels() {
		return numLevels;
	}

	public int getNumCompleted() {
		return numCompleted;
	}

	public int getCurrentLevel() {
		return currentLevel;
	}

	public String getDir() {
		return dir;
	}

	public void setCurrentLevel(int currentLevel) {
		this.currentLevel = currentLevel;
	}

	public void setNumCompleted(int numCompleted) {
		this.numCompleted = numCompleted;
	}
}
