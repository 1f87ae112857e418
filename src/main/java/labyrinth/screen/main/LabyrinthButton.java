/*
 * A Button that swaps its background between two drawables as it is pressed and released, and
 * reports each release to a LabyrinthButtonCallback. setDrawables must be called before the first
 * touch, since both resource ids start at 0.
 */
package labyrinth.screen.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class LabyrinthButton extends Button
{
   private int resUpptryckt;
   private int resNedtryckt;
   private LabyrinthButtonCallback lbc;

   public LabyrinthButton(Context context)
   {
      super(context);   
   }

   public LabyrinthButton(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   public LabyrinthButton(Context context, AttributeSet attrs)
   {
      super(context, attrs);      
   }  

   /**
    * Any ACTION_UP fires the callback, even when the finger lifts outside the button; the event
    * still goes on to Button so normal click handling runs.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event) 
   { 
      if (event.getAction() == MotionEvent.ACTION_DOWN)         
         this.setBackgroundDrawable(getResources().getDrawable(resNedtryckt));
      
      if (event.getAction() == MotionEvent.ACTION_UP)
      {        
         this.setBackgroundDrawable(getResources().getDrawable(resUpptryckt));
         
         if (lbc != null)
            lbc.onLButtonClicked(this);
      }

      return super.onTouchEvent(event);        
   }
   
   public void setCallback(LabyrinthButtonCallback lbc)
   {
      this.lbc = lbc;
   }

   /**
    * The first id is shown when released, the second while pressed.
    */
   public void setDrawables(int resUppe, int resNere)
   {
      this.resNedtryckt = resNere;
      this.resUpptryckt = resUppe;
   }
}
