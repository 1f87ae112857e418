package labyrinth.game;

/**
 * What App records when a level is completed: its 0-based number and its times in seconds.
 */
public class CompletedLevelInfo {
	public int iLevelNbr;
	public float maxTime;
	public float completedTime;
}
