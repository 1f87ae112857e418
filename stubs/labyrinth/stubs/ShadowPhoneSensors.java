/*
 * STAND-IN for the phone's sensor service, on Robolectric's host (whose own sensor manager
 * answers the old bit-mask SensorManager.getSensors() with no sensors). getSensors() answers from
 * the sensors the phone has, as installed by Phone: its accelerometer gives SENSOR_ACCELEROMETER
 * (the only one of the old sensors that the phone has or the app asks for).
 * Registered for every run in robolectric.properties.
 */
package labyrinth.stubs;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensorManager;

@Implements(SensorManager.class)
public class ShadowPhoneSensors extends ShadowSensorManager {

	@Implementation
	@SuppressWarnings("deprecation")
	protected int getSensors() {
		return getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty() ? 0 : SensorManager.SENSOR_ACCELEROMETER;
	}
}
