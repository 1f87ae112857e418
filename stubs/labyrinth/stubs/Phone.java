/*
 * STAND-IN for the phone's hardware, on Robolectric's host: an accelerometer that delivers tilt
 * events, the five raw sounds made known to Robolectric's media player (without that
 * MediaPlayer.create returns null) and an ANDROID_ID for the device id of custom levels.
 */
package labyrinth.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import se.cyreno.labyrinth.full.R;

public final class Phone {

	public static final String ANDROID_ID = "5a3c9e1f2b7d4680";

	private static Sensor accelerometer;

	private Phone() {
	}

	/** Installs the hardware; call before the first screen starts. */
	public static void install() {
		Context context = RuntimeEnvironment.getApplication();
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager()).addSensor(accelerometer);

		int[] sounds = { R.raw.hole_sounds, R.raw.ping_sounds, R.raw.wall_sound_light,
				R.raw.wall_sound_medium, R.raw.wall_sounds_hard };
		for (int id : sounds) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
					+ context.getPackageName() + "/" + id), new ShadowMediaPlayer.MediaInfo(120, 0));
		}
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
	}

	/** One accelerometer reading, in m/s^2 along the phone's x and y axes. */
	public static void tilt(float x, float y) {
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, y, 9.81f })
				.setTimestamp(System.nanoTime()).build());
	}

	private static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}
}
