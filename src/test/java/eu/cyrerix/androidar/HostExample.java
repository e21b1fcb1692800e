/*
 * Runs one scripted session against the singleton plug-in with nothing asserted; the printed
 * output is for reading. It builds a Robolectric device, starts the plug-in with a key and one
 * marker set, enables the standard method and opens camera 0 at 640x480. For 40 frames it feeds a
 * preview with the marker one pixel further down and right each time, plus a rotation vector
 * turning about x. Each frame then calls update, render, NativeRender, updateGyro and updateArbi
 * in that order. Afterwards it prints cameras, resolution, trackables with their poses, the
 * projection, the arbitrary and floor poses, the tracker rate and the build kind, then
 * deinitialises.
 */
package eu.cyrerix.androidar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/**
 * Plays the game engine's part, on Robolectric's device: starts the plug-in, feeds it camera frames
 * that hold a marker, calls it each frame and prints what the engine reads. Run it with
 * mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
	@Test
	public void run() throws Exception
	{
		// The device: one camera and a rotation vector sensor
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensorManager).addSensor(rotationSensor);

		// The engine starts the plug-in on its GL thread
		CyrerixAR ar = CyrerixAR.getInstance();
		ar.Initialise(activity);
		// As in the tests, this key leaves a free build, so render() stays locked each frame until
		// NativeRender() draws the watermark.
		ar.SetApiKey("example key".getBytes(StandardCharsets.UTF_8));
		byte[] marker = { 17, 34, 51, 68, 85, 102, 119, -120 };
		// Six name bytes, one zero separator and eight marker bytes make 15.
		byte[] set = new byte[7 + marker.length];
		// Index 6, after the six bytes of "marker", stays zero as the separator.
		System.arraycopy("marker".getBytes(StandardCharsets.UTF_8), 0, set, 0, 6);
		System.arraycopy(marker, 0, set, 7, marker.length);
		ar.AddTrackableSet(set, set.length);
		ar.EnableTrackingMethod(0); // method id 0 is the standard marker tracker's bit
		ar.SetTrackingEnabled(true);
		ar.startCamera(0, 640, 480);
		Camera camera = (Camera) field(ar, "m_Camera");

		// Each frame: the camera delivers a preview holding the marker, the device turns a little
		for (int i = 0; i < 40; i++)
		{
			byte[] frame = new byte[640 * 480 * 3 / 2];
			// The marker sits at x = 200 + i, y = 100 + i of the grey plane, so by i = 39 it has
			// moved to (239, 139).
			System.arraycopy(marker, 0, frame, (100 + i) * 640 + 200 + i, marker.length);
			shadowOf(camera).invokePreviewCallback(frame);
			// A rotation vector holds the sine and cosine of half the turn, so at i = 39 the
			// values (sin 0.39, 0, 0, cos 0.39) mean a turn of 0.78 rad about x.
			float angle = 0.01f * i;
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationSensor)
					.setValues(new float[] { (float) Math.sin(angle), 0, 0, (float) Math.cos(angle) }).build());
			// About 33 ms per frame paces the loop near 30 frames per second and gives the tracker
			// thread time to work on the frame.
			Thread.sleep(33);

			ar.update();
			ar.render();
			ar.NativeRender();
			ar.updateGyro();
			ar.updateArbi(1.5f);
		}

		System.out.println("cameras: " + ar.GetNumberOfCameras() + ", plug-in version " + ar.GetPluginVersion());
		System.out.println("camera resolution: " + Arrays.toString(ar.getCameraResolution()));
		System.out.println("trackable sets: " + ar.GetNumberOfTrackables() + ", detected: " + ar.GetNumberOfDetectedTrackables());
		// Only detected trackables are listed; the loop condition is read again each pass.
		for (int i = 0; i < ar.GetNumberOfDetectedTrackables(); i++)
		{
			Trackable trackable = (Trackable) ar.GetTrackable(i);
			System.out.println("  trackable " + i + ": position " + vector(trackable.getPosition())
					+ ", orientation " + quaternion(trackable.getOrientation()));
		}
		System.out.println("projection: " + Arrays.toString(ar.GetProjectionMatrix(0.1f, 1000.0f)));
		// These poses have no getter, so they are read by reflection.
		System.out.println("arbitrary pose: " + vector((Vector3) field(ar, "m_ArbiPosition")) + " " + quaternion((Quaternion) field(ar, "m_ArbiOrientation")));
		System.out.println("floor pose: " + vector((Vector3) field(ar, "m_FloorPosition")) + " " + quaternion((Quaternion) field(ar, "m_FloorOrientation")));
		System.out.println("tracker frame rate: " + ar.getTrackerFrameRate());
		System.out.println("free build (watermarked): " + ar.isFree());

		ar.Deinitialise();
	}

	// The engine reads these fields by name
	static Object field(Object owner, String name) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static String vector(Vector3 v)
	{
		return "(" + v.x + ", " + v.y + ", " + v.z + ")";
	}

	static String quaternion(Quaternion q)
	{
		return "(" + q.x + ", " + q.y + ", " + q.z + ", " + q.w + ")";
	}
}
