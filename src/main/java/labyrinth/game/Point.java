package labyrinth.game;

/**
 * A point on the 320 x 480 board; y grows upward.
 */
public class Point {
	public float x;
	public float y;
}
