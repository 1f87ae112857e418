/*
 * Reads the accelerometer as a process-wide singleton created by getInstance, whose context is
 * used only on the first call. Each sensor event negates the x and y readings and stores them both
 * as the latest values and into a five-slot ring buffer per axis. The filtered getters return the
 * mean of the five slots, which smooths jitter. pause and resume unregister and register the
 * listener around screens that read it.
 */
package labyrinth.input;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Acc implements SensorEventListener 
{
    final int NBR_FILTER_VALUES = 5;
    private SensorManager sensorManager;
    private float x,y;
    /**
     * Ring buffers of the last five samples per axis; filterPtr is the slot the next sample
     * overwrites.
     */
    float xFilter[] = new float[NBR_FILTER_VALUES];
    float yFilter[] = new float[NBR_FILTER_VALUES];
    int filterPtr;
    
    public Acc()
    {
    	x = 0.0f;
    	y = 0.0f;
    }
    
    public float GetX()
    {
    	return x;
    }
    
    public float GetY()
    {
    	return y;
    }
    
    public float GetXFiltered()
    {
    	float sum = 0;
    	for(int i = 0; i < NBR_FILTER_VALUES; i++)
    	{
    		sum += xFilter[i];
    	}
    	// All five slots are averaged even before five samples have arrived, so zero-filled slots
    	// pull the result toward 0, e.g. two samples of 2.0 give 4.0/5 = 0.8.
    	return ( sum / NBR_FILTER_VALUES);
    }
    
    public float GetYFiltered()
    {
    	float sum = 0;
    	for(int i = 0; i < NBR_FILTER_VALUES; i++)
    	{
    		sum += yFilter[i];
    	}
    	return ( sum / NBR_FILTER_VALUES);
    }
    
	public void Init(Context theContext)
    {
        sensorManager = (SensorManager) theContext.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        // The listener is registered before the buffers are cleared; both use fields that already
        // exist from construction.
        resume();
        
        filterPtr = 0;
        for(int i = 0; i < NBR_FILTER_VALUES; i++)
        {
            xFilter[i] = 0;
            yFilter[i] = 0;
        }
    }
	
	/**
	 * Stops the readings while no screen that reads them is shown; resume starts them again.
	 */
	public void pause()
	{
		sensorManager.unregisterListener(this);
	}

	public void resume()
	{
		// Uses the first accelerometer the system lists and asks for its fastest rate, so the
		// buffer of five covers only the most recent few readings.
		sensorManager.registerListener(this, sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0), SensorManager.SENSOR_DELAY_FASTEST);
	}

	 public static Acc getInstance(Context context)
	    {
	        if (instance == null) 
	        {
	            instance = new Acc();
	            instance.Init(context);            
	        }

	        return instance;
	    }
	 
	    static Acc instance = null;
	

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent se) 
    {
		// Both axes are negated before storing, and every getter returns these negated values.
		x = -se.values[0];
		y = -se.values[1];
        xFilter[filterPtr] = x;
        yFilter[filterPtr] = y;
        filterPtr++;
        if(filterPtr >= NBR_FILTER_VALUES)filterPtr = 0;
	}
}
