package labyrinth.game;

import android.graphics.Rect;

import javax.microedition.khronos.opengles.GL11;

public interface LabyrinthRenderer {
    /**
     * Returns the screen area that must be repainted for the next frame.
     */
    Rect invalidate(Level lvl);

    /**
     * data is cast to the type the implementation draws on.
     */
    void drawFrame(Object data);

    void sizeChanged(GL11 gl, int width, int height);

    void surfaceCreated(GL11 gl);

    void closeDown();

    /**
     * Schedule that the renderer performs a full screen draw during the next
     * frame.
     */
    void scheduleFullRedraw();

    /**
     * Setup the level that the renderer must now focus on.
     * 
     * @param pLevel
     *            Level loader object
     */
    void setLevel(Level pLevel);

}
