/*
 * Drives CyrerixAR under Robolectric the way the engine does. setUp builds a device with one
 * camera, the camera feature and a rotation vector sensor, then initialises a fresh plug-in that
 * tearDown deinitialises. Frames are 640x480 NV21 arrays with an eight-byte marker written into
 * the grey plane, and trackable sets are a UTF-8 name, one zero byte and the marker bytes. Private
 * state is read by reflection through field(), and results that appear on the tracker thread are
 * polled with waitFor().
 */
package eu.cyrerix.androidar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/** The plug-in's jobs (shared/JOBS.md), driven the way the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class CyrerixARTest
{
	/**
	 * Registered by trackableSet() and written by frame(); the tests expect a detection at the x,
	 * y where frame() put these bytes.
	 */
	static final byte[] MARKER = { 9, 8, 7, 6, 5, 4, 3, 2 };

	Activity activity;
	SensorManager sensorManager;
	Sensor rotationSensor;
	CyrerixAR ar;

	@Before
	public void setUp()
	{
		// ShadowCamera keeps its camera list across tests, so it is cleared first and the count
		// stays at exactly one.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		// Adding the sensor lets the head tracker find a rotation vector sensor to register with.
		shadowOf(sensorManager).addSensor(rotationSensor);

		ar = new CyrerixAR();
		assertTrue(ar.Initialise(activity));
	}

	@After
	public void tearDown()
	{
		ar.Deinitialise();
	}

	/**
	 * The byte after the name stays zero from the new array and separates name from marker;
	 * "first" with MARKER gives 5 + 1 + 8 = 14 bytes, marker at index 6.
	 */
	static byte[] trackableSet(String name, byte[] marker)
	{
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		byte[] set = new byte[nameBytes.length + 1 + marker.length];
		System.arraycopy(nameBytes, 0, set, 0, nameBytes.length);
		System.arraycopy(marker, 0, set, nameBytes.length + 1, marker.length);
		return set;
	}

	// An NV21 frame of 640x480 with the marker at (x, y) of its grey plane, or none for x < 0
	static byte[] frame(int x, int y)
	{
		// 640 * 480 * 3 / 2 = 460800 bytes: a 307200-byte grey plane, then the chroma; frame(100,
		// 20) writes the marker at offset 20 * 640 + 100 = 12900.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		if (x >= 0)
			System.arraycopy(MARKER, 0, frame, y * 640 + x, MARKER.length);
		return frame;
	}

	static Object field(Object owner, String name) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Polls at most 500 times, 10 ms apart, about five seconds, then asserts once more so a
	 * timeout fails the test.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	CameraPreviewAndRender renderer() throws Exception
	{
		return (CameraPreviewAndRender) field(ar, "m_CameraPreviewAndRender");
	}

	@Test
	public void startListsCamerasAndBuildsTheWatermarkFromItsAsset() throws Exception
	{
		assertEquals(1, ar.GetNumberOfCameras());
		assertTrue(ar.GetPluginVersion() > 0.0f);
		// A nonzero texture handle shows that watermark.png was found and decoded.
		assertNotEquals(0, ((Watermark) field(renderer(), "watermark")).textureHandle);
	}

	@Test
	public void startCameraSetsUpThePreviewFocusAndHeadTracking() throws Exception
	{
		// Camera index 3 does not exist, so nothing starts and the resolution stays 0x0.
		ar.startCamera(3, 1280, 720);
		assertArrayEquals(new int[] { 0, 0 }, ar.getCameraResolution());

		ar.startCamera(0, 640, 480);
		Camera camera = (Camera) field(ar, "m_Camera");
		Camera.Parameters params = camera.getParameters();
		assertArrayEquals(new int[] { 640, 480 }, ar.getCameraResolution());
		// The API gives frame rates in thousandths, so this range is 10 to 30 frames per second.
		assertArrayEquals(new int[] { 10000, 30000 }, getFps(params));
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(sensorManager).hasListener((android.hardware.SensorEventListener) field(ar, "m_HeadTracker"), rotationSensor));

		// The autofocus timer fires at once, then again after each completed focus
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	static int[] getFps(Camera.Parameters params)
	{
		// getPreviewFpsRange fills the minimum, then the maximum.
		int[] range = new int[2];
		params.getPreviewFpsRange(range);
		return range;
	}

	@Test
	public void previewSizeIsExactElseNearestElse640x480() throws Exception
	{
		int[][] cases = {
			// desired width, height, then the chosen size, for sizes 320x240, 640x480, 1024x768, 1920x1080
			{ 1920, 1080, 1920, 1080 }, { 1280, 720, 1024, 768 }, { 800, 600, 1024, 768 },
		};
		// 1280x720 takes 1024x768 over 1920x1080, and 800x600 also takes 1024x768, although
		// 640x480 is nearer, since 640x480 never enters the nearest search.
		for (int[] c : cases)
			assertArrayEquals(new int[] { c[2], c[3] }, pickPreviewSize(c[0], c[1], 320, 240, 640, 480, 1024, 768, 1920, 1080));
		// 640x480 is left out of the nearest search, and taken when nothing else is there
		assertArrayEquals(new int[] { 320, 240 }, pickPreviewSize(640, 500, 320, 240, 640, 480));
		// With 640x480 as the only supported size, the nearest search finds nothing and falls back
		// to it.
		assertArrayEquals(new int[] { 640, 480 }, pickPreviewSize(1280, 720, 640, 480));
	}

	/**
	 * initSupportedPreviewSizes starts the list anew, so the camera offers exactly the listed
	 * sizes; the camera is stopped and released so the next call can open it again.
	 */
	int[] pickPreviewSize(int width, int height, int... sizes) throws Exception
	{
		Camera camera = Camera.open(0);
		Camera.Parameters params = camera.getParameters();
		shadowOf(params).initSupportedPreviewSizes();
		for (int i = 0; i < sizes.length; i += 2)
			shadowOf(params).addSupportedPreviewSize(sizes[i], sizes[i + 1]);
		camera.setParameters(params);
		renderer().SetCamera(camera, width, height);
		renderer().StopCamera();
		camera.release();
		// The chosen width and height are read after StopCamera, so the renderer keeps them past a
		// stop.
		return new int[] { renderer().getWidth(), renderer().getHeight() };
	}

	@Test
	public void stopReleasesTheCameraAndFreesTheRenderTargetOnTheNextRender() throws Exception
	{
		ar.startCamera(0, 640, 480);
		Camera camera = (Camera) field(ar, "m_Camera");
		ar.stopCamera();

		assertTrue(shadowOf(camera).isReleased());
		assertFalse(shadowOf(camera).isPreviewing());
		assertFalse(shadowOf(sensorManager).hasListener((android.hardware.SensorEventListener) field(ar, "m_HeadTracker")));
		// Stopping only marks the render target, and the next render() frees it and clears the
		// mark, so freeing happens on the render thread.
		assertTrue((Boolean) field(renderer(), "m_bDestroyRenderTarget"));
		ar.render();
		assertFalse((Boolean) field(renderer(), "m_bDestroyRenderTarget"));

		// A camera starts again after a stop
		ar.startCamera(0, 640, 480);
		assertTrue(shadowOf((Camera) field(ar, "m_Camera")).isPreviewing());
	}

	@Test
	public void markersAreTrackedOnTheTrackerThreadThenOnUpdate() throws Exception
	{
		assertTrue(ar.AddTrackableSet(trackableSet("first", MARKER), trackableSet("first", MARKER).length));
		assertEquals(1, ar.GetNumberOfTrackables());
		// Bit 0 is the standard marker method, the only one that detects markers.
		ar.EnableTrackingMethod(0);
		ar.SetTrackingEnabled(true);
		ar.startCamera(0, 640, 480);
		Camera camera = (Camera) field(ar, "m_Camera");

		shadowOf(camera).invokePreviewCallback(frame(100, 20));
		// Detection runs on the tracker thread after the preview callback, so the test polls
		// instead of reading at once.
		waitFor(() -> ar.GetTrackable(0) != Trackable.s_Empty);
		Trackable trackable = (Trackable) ar.GetTrackable(0);
		assertEquals(100.0f, trackable.getPosition().x, 0.0f);
		assertEquals(20.0f, trackable.getPosition().y, 0.0f);
		assertEquals(1, ar.GetNumberOfDetectedTrackables());
		assertSame(Trackable.s_Empty, ar.GetTrackable(1));
		float[] packet = new float[7];
		ar.Get(packet, "first".getBytes(StandardCharsets.UTF_8));
		// The packet is position x, y, z, then orientation x, y, z, w, here identity, for the
		// trackable that the name bytes select.
		assertArrayEquals(new float[] { 100, 20, 0, 0, 0, 0, 1 }, packet, 0.0f);

		// After the first detection, update() goes on tracking the latest preview frame
		shadowOf(camera).invokePreviewCallback(frame(-1, 0));
		// The frame has no marker, so update() leaves nothing detected and index 0 answers the
		// shared empty trackable.
		ar.update();
		assertEquals(0, ar.GetNumberOfDetectedTrackables());
		assertSame(Trackable.s_Empty, ar.GetTrackable(0));
	}

	@Test
	public void updateTrackablesReusesSlotsInOrderTrimsAndKeepsValidOrientations()
	{
		List<Trackable> detected = new ArrayList<>();
		// No reference to this subclass is kept, so ProcessTrackingFrame must reach its overrides
		// on its own to read the detected list.
		new CyrerixAR()
		{
			@Override
			public int GetNumberOfDetectedTrackables()
			{
				return detected.size();
			}

			@Override
			public Object GetTrackableFromLibrary(int index)
			{
				return detected.get(index);
			}
		};
		ProcessTrackingFrame tracker = new ProcessTrackingFrame();
		Trackable[] previous = { new Trackable(), new Trackable(), new Trackable(), new Trackable() };
		detected.addAll(Arrays.asList(previous));
		// Four detections fill four slots.
		assertEquals(4, tracker.UpdateTrackables());

		Trackable zeroLength = new Trackable(), notFinite = new Trackable(), valid = new Trackable();
		zeroLength.getOrientation().set(0, 0, 0, 0);
		notFinite.getOrientation().set(Float.NaN, 0, 0, 1);
		Quaternion validOrientation = valid.getOrientation();
		detected.clear();
		detected.addAll(Arrays.asList(zeroLength, notFinite, valid));
		// Three detections trim the slot list from four to three.
		assertEquals(3, tracker.UpdateTrackables());

		assertSame(zeroLength, tracker.getTrackable(0));
		// An invalid orientation is replaced by the orientation object of the earlier trackable in
		// the same slot: slot 0 takes previous[0]'s and slot 1 previous[1]'s.
		assertSame(previous[0].getOrientation(), zeroLength.getOrientation());
		assertSame(previous[1].getOrientation(), notFinite.getOrientation());
		// A valid orientation keeps its own object.
		assertSame(validOrientation, tracker.getTrackable(2).getOrientation());
		// Slot 3 is past the trimmed list, so the shared empty trackable comes back.
		assertSame(Trackable.s_Empty, tracker.getTrackable(3));
	}

	@Test
	public void onlyTheStandardMethodBitDetectsMarkers()
	{
		ar.AddTrackableSet(trackableSet("first", MARKER), trackableSet("first", MARKER).length);
		// Only the markerless bit is set, so the marker at (5, 5) is not found.
		ar.EnableTrackingMethod(1);
		assertEquals(CyrerixAR.TRACKER_METHOD_MARKERLESS, ar.GetActiveTrackerMedthods());
		ar.updateGyro();
		ar.ProcessFrame(frame(5, 5), 640, 480, 0, ar.GetActiveTrackerMedthods());
		assertEquals(0, ar.GetNumberOfDetectedTrackables());

		ar.EnableTrackingMethod(0);
		ar.DisableTrackingMethod(1);
		// With the standard bit alone set, the same frame gives one detection, and a frame without
		// the marker gives none.
		assertEquals(CyrerixAR.TRACKER_METHOD_STANDARD, ar.GetActiveTrackerMedthods());
		ar.ProcessFrame(frame(5, 5), 640, 480, 0, ar.GetActiveTrackerMedthods());
		assertEquals(1, ar.GetNumberOfDetectedTrackables());
		ar.ProcessFrame(frame(-1, 0), 640, 480, 0, ar.GetActiveTrackerMedthods());
		assertEquals(0, ar.GetNumberOfDetectedTrackables());
	}

	@Test
	public void badTrackableSetsAreRefused()
	{
		byte[] set = trackableSet("first", MARKER);
		// Refused in turn: no data, a length past the array, a zero length, a name with its zero
		// byte but no marker bytes, and a name with no separator.
		assertFalse(ar.AddTrackableSet(null, 0));
		assertFalse(ar.AddTrackableSet(set, set.length + 1));
		assertFalse(ar.AddTrackableSet(set, 0));
		assertFalse(ar.AddTrackableSet(trackableSet("first", new byte[0]), 6));
		assertFalse(ar.AddTrackableSet("first".getBytes(StandardCharsets.UTF_8), 5));
		// No refused set is kept.
		assertEquals(0, ar.GetNumberOfTrackables());
	}

	@Test
	public void renderBlitsANewPreviewFrameAndCountsTheDisplayRate() throws Exception
	{
		ar.startCamera(0, 640, 480);
		// No new preview frame has arrived yet, so render() answers false.
		assertFalse(ar.render());
		ar.NativeRender();

		// Moving the last time back 1.1 s makes one frame over at least 1.1 s, a rate of about 1 /
		// 1.1 ≈ 0.91, inside (0, 1].
		long before = System.currentTimeMillis() - 1100;
		Field last = CameraPreviewAndRender.class.getDeclaredField("m_CameraDisplay_LastSystemTimeMS");
		last.setAccessible(true);
		last.set(renderer(), before);
		// Calls the frame listener directly to signal a new camera image.
		renderer().onFrameAvailable(null);
		assertTrue(ar.render());
		assertTrue(ar.getCameraDisplayFrameRate() > 0.0f && ar.getCameraDisplayFrameRate() <= 1.0f);
	}

	@Test
	public void aFreeBuildLocksRenderUntilTheWatermarkIsDrawn() throws Exception
	{
		ar.SetApiKey("any key".getBytes(StandardCharsets.UTF_8));
		// Any key given here makes a free build.
		assertTrue(ar.isFree());

		ar.render();
		renderer().onFrameAvailable(null);
		// A new frame is waiting, yet render() answers false until NativeRender() has drawn the
		// watermark.
		assertFalse(ar.render());
		ar.NativeRender();
		assertTrue(ar.render());
	}

	@Test
	public void gyroAndArbitraryTrackingGiveTheTurnedPose() throws Exception
	{
		Vector3 arbiPosition = (Vector3) field(ar, "m_ArbiPosition");
		Quaternion arbiOrientation = (Quaternion) field(ar, "m_ArbiOrientation");
		arbiPosition.set(1, 2, 3);
		// With no head view yet, updateArbi replaces the (1, 2, 3) set above with the origin and
		// the identity orientation.
		ar.updateArbi(1.5f);
		assertArrayEquals(new float[] { 0, 0, 0 }, new float[] { arbiPosition.x, arbiPosition.y, arbiPosition.z }, 0.0f);
		assertArrayEquals(new float[] { 0, 0, 0, 1 }, new float[] { arbiOrientation.x, arbiOrientation.y, arbiOrientation.z, arbiOrientation.w }, 0.0f);

		// The device turned 90° about z; with the 180° turns about z and x it reads (a, a, 0, 0)
		float a = (float) Math.sqrt(0.5);
		ar.startCamera(0, 640, 480);
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(rotationSensor).setValues(new float[] { 0, 0, a, a }).build());
		ar.updateGyro();
		ar.updateArbi(1.5f);
		// q and -q give the same orientation, so the dot product with (a, a, 0, 0) may be +1 or
		// -1.
		float dot = arbiOrientation.x * a + arbiOrientation.y * a;
		assertEquals(1.0f, Math.abs(dot), 1e-5f);
		// The 1.5 passed to updateArbi becomes a height of -1.5, shared with the floor position.
		assertEquals(-1.5f, arbiPosition.y, 1e-5f);
		Vector3 floor = (Vector3) field(ar, "m_FloorPosition");
		assertArrayEquals(new float[] { 0, -1.5f, 0 }, new float[] { floor.x, floor.y, floor.z }, 1e-5f);

		ar.ArbiTrackStart(1, 2, 3, 0, 0, 0, 1);
		assertTrue(ar.ArbiTrackIsTracking());
		ar.updateArbi(1.5f);
		// Tracking from (1, 2, 3) with identity gives (-1, 2, -3): x and z change sign, y stays.
		assertArrayEquals(new float[] { -1, 2, -3 }, new float[] { arbiPosition.x, arbiPosition.y, arbiPosition.z }, 0.0f);
		ar.ArbiTrackStop();
		assertFalse(ar.ArbiTrackIsTracking());
	}

	@Test
	public void projectionIsAPerspectiveForTheFrame()
	{
		float[] matrix = ar.GetProjectionMatrix(0.1f, 100.0f);
		assertEquals(16, matrix.length);
		// In the column-major layout a -1 at index 11 puts -z into w, the mark of a perspective
		// projection.
		assertEquals(-1.0f, matrix[11], 0.0f);
		// The x scale is the y scale divided by the aspect, 3/4 for a 4:3 frame such as 640x480.
		assertEquals(matrix[5] * 3.0f / 4.0f, matrix[0], 1e-6f);
	}

	@Test
	public void trackerSettingsAreKept()
	{
		// Both settings start off and keep what they were set to.
		assertFalse(ar.GetMarkerRecoveryStatus());
		ar.SetMarkerRecoveryStatus(true);
		assertTrue(ar.GetMarkerRecoveryStatus());
		assertFalse(ar.GetExtensibleMarkersStatus());
		ar.SetExtensibleMarkers(true);
		assertTrue(ar.GetExtensibleMarkersStatus());
	}
}
