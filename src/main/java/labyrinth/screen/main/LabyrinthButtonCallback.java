/*
 * Receives release events from a LabyrinthButton, with the button passed in.
 */
package labyrinth.screen.main;

import android.view.View;

public interface LabyrinthButtonCallback
{
   public void onLButtonClicked(View v);
}
