/*
 * Connects the Android camera, a head-tracking gyro and a set of native tracking libraries.
 * Initialise stores the activity, creates the head tracker, lists the cameras, builds the
 * CameraPreviewAndRender and runs the native init. startCamera and stopCamera open and release a
 * camera and start and stop gyro tracking around it. Each frame goes through ProcessFrame, which
 * can pass the latest gyro orientation to the native tracker before handing it the frame bytes.
 * The single shared instance from getInstance holds the context, the camera, the gyro snapshot and
 * the tracking-method bitmask that the rest of the package reads.
 */
package eu.cyrerix.androidar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.vrtoolkit.cardboard.sensors.HeadTracker;
import com.jme3.math.FastMath;
import com.jme3.math.Matrix4f;
import com.jme3.math.Vector3f;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class CyrerixAR 
{
	/**
	 * The constructor overwrites this reference, so the most recently constructed object is the
	 * one getInstance returns.
	 */
	private static CyrerixAR m_Instance = null;
	/**
	 * Holds 0..n-1 in order, so a list position is also the camera id passed to Camera.open.
	 */
	private ArrayList<Integer> m_aiCameraIndexes;
	private Context m_Context;
	private Activity m_Activity;
	private Camera	m_Camera;
	private CameraPreviewAndRender m_CameraPreviewAndRender;
	/**
	 * Bitmask in which bit k is set by EnableTrackingMethod(k); for example, enabling ids 1 and 2
	 * gives 2|4 = 6.
	 */
	private int m_iActiveTrackingMethods;
	
	public static final int TRACKER_METHOD_STANDARD = 1;
	public static final int TRACKER_METHOD_MARKERLESS = 2;
	
	// Frame skipping and synchronisation of frame process/render calls
	public boolean m_ProcessingFrame = false;
	public boolean m_DoProcessFrameAsAsync = true;
	public long m_Tracking_LastSystemTimeMS;
	public long m_Tracking_NumberFrames;
	public float m_Tracking_FrameRate;
	/**
	 * Holds milliseconds accumulated since the last frame-rate sample, not a rate;
	 * UpdateTrackingFrameRate resets it.
	 */
	public float m_Tracking_Rate;
	
	int m_ScreenHeight;
	int m_ScreenWidth;

	// Gyro Motion Tracking
	private Vector3 m_ArbiPosition = new Vector3();
	private Quaternion m_ArbiOrientation = new Quaternion();
	private Vector3 m_FloorPosition = new Vector3();
	private Quaternion m_FloorOrientation = new Quaternion();
	private HeadTracker m_HeadTracker;
	/**
	 * Written by updateGyro and read by updateArbi under this object's lock, so a reader sees a
	 * whole quaternion reference.
	 */
	private com.jme3.math.Quaternion mGyroOrientation;	
	
	private int m_DeviceOrientation;
	
	/**
	 * Reads the head tracker's latest 4x4 view matrix, at offset 0 of a 16-float array, and turns
	 * it into a rotation quaternion. The tracker must have been created by Initialise first.
	 */
	public void updateGyro() {
		float[] orientation = new float[16];
		m_HeadTracker.getLastHeadView(orientation, 0);
		Matrix4f o4f = new Matrix4f(orientation);
		com.jme3.math.Quaternion ori = o4f.toRotationQuat();
		synchronized (this) {
			mGyroOrientation = ori;
		}
	}	
	
	/**
	 * Gets native position data for the current gyro snapshot and floor height, then turns the
	 * orientation into the rear-camera frame. It first multiplies a 180-degree z rotation on the
	 * left, then a 180-degree x rotation on the right. Both the arbi and floor orientation take
	 * that result. With no gyro sample yet, only the arbi pose is reset to origin and identity,
	 * and the floor fields keep their last values.
	 */
	public void updateArbi(float floorHeight)
	{
		com.jme3.math.Quaternion gyroOrientation;
		synchronized (this) {
			gyroOrientation = mGyroOrientation;
		}

		if (gyroOrientation != null)
		{
			float[] data = nGetArbi(gyroOrientation.getX(), gyroOrientation.getY(), gyroOrientation.getZ(), gyroOrientation.getW(), floorHeight);

			// Rotate device 180 to get +ve z pointing out the back of the device ready for inversion, which is
			//  required as x is reversed, so z needs to be too.
			com.jme3.math.Quaternion qzrot = new com.jme3.math.Quaternion();
			qzrot.fromAngleAxis(FastMath.PI, new Vector3f(0.0f, 0.0f, 1.0f));
					
			qzrot.multLocal(gyroOrientation);
			gyroOrientation = qzrot;
			
			// Rotate referential 180 on x to support coordinates for rear-facing camera (reverse of gyro's own sense)
			com.jme3.math.Quaternion axisFlip = new com.jme3.math.Quaternion();
			axisFlip.fromAngleAxis(FastMath.PI, new Vector3f(1.0f, 0.0f, 0.0f));
			gyroOrientation.multLocal(axisFlip);
		
			// Uses indices 0 to 2 of the native result for the arbi position, negating x and z to
			// match the flipped axes, and indices 7 to 9 for the floor position.
			m_ArbiPosition.set(-data[0], data[1], -data[2]);
			m_ArbiOrientation.set(gyroOrientation.getX(), gyroOrientation.getY(), gyroOrientation.getZ(), gyroOrientation.getW());
			m_FloorPosition.set(data[7], data[8], data[9]);
			m_FloorOrientation.set(gyroOrientation.getX(), gyroOrientation.getY(), gyroOrientation.getZ(), gyroOrientation.getW());
		}
		else
		{
			m_ArbiPosition.set(0.0f, 0.0f, 0.0f);
			m_ArbiOrientation.set(0.0f, 0.0f, 0.0f, 1.0f);

			Log.e("Cyrerix", "Failed to get Gyro Data. Does your device have a working Gyroscope?");
		}
	}	

	/**
	 * A variant on nProcessFrame that supports setting the orientation via the gyro.
	 */	
	public void ProcessFrame(byte[] data, int width, int height, int stride, int trackingMethods) {
		//Are we a free build? If so lets modify the matricies for the watermark and draw it.
		if(CyrerixAR.getInstance().isFree())
		{
			// The watermark matrices are rebuilt only when the orientation code changes, but the
			// watermark is drawn on every call.
			int deviceOrientation;
			deviceOrientation = getOrientation();
			
			if(m_DeviceOrientation != deviceOrientation)
			{
				m_DeviceOrientation = deviceOrientation;
				CyrerixAR.getInstance().nUpdateWatermarkMatricies(m_DeviceOrientation);
			}
			
			CyrerixAR.getInstance().nRenderWatermark(10);	
		}
		
		// Only an exact value of TRACKER_METHOD_MARKERLESS (2) triggers this branch, so a mask
		// with other bits set as well skips it.
		if (trackingMethods == TRACKER_METHOD_MARKERLESS)
		{
			updateGyro();

			float[] orientation = new float[4];
			orientation[0] = mGyroOrientation.getX();
			orientation[1] = mGyroOrientation.getY();
			orientation[2] = mGyroOrientation.getZ(); 
			orientation[3] = mGyroOrientation.getW();
			// The gyro orientation goes to the native side as x, y, z, w before nProcessFrame, so
			// the native side has it for this frame.
			nSetSensedOrientation(orientation);			
		}
		
		nProcessFrame(data, width, height, stride, trackingMethods);
	}

	//Map the display rotation to the orientation code used by the watermark.
	private int getOrientation() {
		
		Context context = CyrerixAR.getInstance().getM_Context();
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Maps rotation to the codes used here: 0 degrees to 1, 90 to 4, 180 to 2, 270 to 3, and
		// any other value to 0.
		int rotation = display.getRotation();
		switch (rotation) {
		
		case Surface.ROTATION_0: {
			
			return 1; //this is default orientation.
		}
		case Surface.ROTATION_90: {

			return 4; //LANDSCAPERIGHT
		}
		case Surface.ROTATION_180:{
			return 2;
		}
		case Surface.ROTATION_270:{
			return 3;
		}
		
		  default: {
			  
			 return 0;
		  }
		}
	}

	public CyrerixAR()
	{
		m_Instance = this;
	}

	public static CyrerixAR getInstance()
	{
		if (m_Instance == null)
		{
			// Creates the instance lazily when none exists; the constructor itself stores it in
			// m_Instance.
			m_Instance =  new CyrerixAR();
		}

		return m_Instance;
	}

	// Initialise the native functionality of the plugin
	public boolean Initialise(Activity activity)
	{
		Log.d("Cyrerix", "CyrerixAR initialise called");
		
		// m_Context must be set before getOrientation runs below, because that method reads the
		// context through getInstance.
		m_Context = activity;
		m_Activity = activity;
		m_ScreenHeight = m_Activity.getWindow().getDecorView().getHeight();
		m_ScreenWidth = m_Activity.getWindow().getDecorView().getWidth();
		// The head tracker must exist before startCamera or stopCamera, which call it without a
		// null check.
		m_HeadTracker = new HeadTracker(m_Context);
		m_Tracking_FrameRate = 0.0f;
		m_Tracking_NumberFrames = 0;
		m_Tracking_Rate = 0.0f;
		m_Tracking_LastSystemTimeMS = System.currentTimeMillis();
		m_DeviceOrientation = getOrientation();

		if (m_Context != null) 
		{
			final PackageManager packageManager = m_Context.getPackageManager();
			// Cameras are listed only when the device reports a camera; otherwise the list stays
			// null until GetNumberOfCameras scans it.
			if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) 
			{
				// get Camera Device list
				getCameraIndexes();
			}

			m_CameraPreviewAndRender = new CameraPreviewAndRender();

			if (m_CameraPreviewAndRender != null)
			{
				m_CameraPreviewAndRender.initialise(m_Context);
			}
		}
		
		// The result is the native init result; the Java setup above runs whether or not it
		// succeeds.
		return Init();
	}

	// Stop and release the camera and other deinitilisation stuff
	public void Deinitialise()
	{
		// Tears down in reverse order: the renderer first, then the camera and gyro, and the
		// native side last.
		if (m_CameraPreviewAndRender != null)
		{
			m_CameraPreviewAndRender.deinitialise();
		}

		stopCamera();
		
		Deinit();
	}
	
	// Initialise and start the camera
	public void startCamera(int iDeviceIndex, int width, int height)
	{
		// An out-of-range index or an empty list opens no camera, but gyro tracking still starts.
		if (m_aiCameraIndexes != null && iDeviceIndex > -1 && iDeviceIndex < m_aiCameraIndexes.size())
		{
			setCameraFromIndex(m_aiCameraIndexes.get(iDeviceIndex), width, height);
		}

		m_HeadTracker.startTracking();
	}
	
	// Stop the camera management and release the camera for other apps
	public void stopCamera()
	{
		Log.d("Cyrerix", "stopCamera() called");

		if (m_CameraPreviewAndRender != null)
		{
			// The renderer stops using the camera before releaseCamera releases it.
			m_CameraPreviewAndRender.StopCamera();
		}
		
		releaseCamera();

		Log.d("Cyrerix", "stopCamera() finished");

		m_HeadTracker.stopTracking();
	}
	
	// Get the resolution of the preview frames from the camera
	public int[] getCameraResolution()
	{
		// Returns {0, 0} when no renderer exists.
		int[] aiCameraResolution = new int[2];
		aiCameraResolution[0] = 0;
		aiCameraResolution[1] = 0;

		if (m_CameraPreviewAndRender != null)
		{
			aiCameraResolution[0] = m_CameraPreviewAndRender.getWidth();
			aiCameraResolution[1] = m_CameraPreviewAndRender.getHeight();
		}

		return aiCameraResolution;
	}

	// Get the texture handle for use by OpenGLES
	public int getTextureHandle()
	{
		if (m_CameraPreviewAndRender != null)
		{
			return m_CameraPreviewAndRender.getTextureHandle();
		}

		return 0;
	}

	// Get the display frame rate of the camera preview
	public float getCameraDisplayFrameRate()
	{
		if (m_CameraPreviewAndRender != null)
		{
			return m_CameraPreviewAndRender.getCameraDisplayFrameRate();
		}

		return 0.0f;
	}

	// Get the tracker frame rate
	public float getTrackerFrameRate()
	{
		return m_Tracking_FrameRate;
	}

	public int GetActiveTrackerMedthods()
	{
		return m_iActiveTrackingMethods;
	}
	
	public void setProcessingFrame(boolean value)
	{
		m_ProcessingFrame = value;
	}

	public void setProcessFrameAsAsync(boolean value)
	{
		m_DoProcessFrameAsAsync = value;
	}

	// Number of available cameras on the phone
	public int GetNumberOfCameras()
	{
		// Rescans when the list is missing or empty, so a device that reported no camera at
		// Initialise is checked again on each call.
		if (m_aiCameraIndexes == null || m_aiCameraIndexes.size() == 0)
		{
			getCameraIndexes();
		}

		return m_aiCameraIndexes.size();
	}

	public void update()
	{
		if (m_CameraPreviewAndRender != null)
			m_CameraPreviewAndRender.Update(this);
	}

	public void NativeRender()
	{
		if (m_CameraPreviewAndRender != null)
			m_CameraPreviewAndRender.NativeRender();
	}	

	public boolean render()
	{
		if (m_CameraPreviewAndRender != null)
			return m_CameraPreviewAndRender.render();

		return false;
	}
	
	/**
	 * Counts frames until more than 1000 ms have built up, then computes frames per second and
	 * starts again. For example, 31 frames over 1033 ms give 31 / 1.033, about 30.0.
	 */
	public void UpdateTrackingFrameRate()
	{
		long currentTimeMS = System.currentTimeMillis();
		long deltaTimeMS = currentTimeMS - m_Tracking_LastSystemTimeMS;
		m_Tracking_LastSystemTimeMS = currentTimeMS;

		m_Tracking_NumberFrames++;
		m_Tracking_Rate += (float)deltaTimeMS;
		
		if (m_Tracking_Rate > 1000.0f)
		{
			m_Tracking_FrameRate = (float)m_Tracking_NumberFrames / (m_Tracking_Rate * 0.001f);
			m_Tracking_NumberFrames = 0;
			m_Tracking_Rate = 0.0f;
		}
	}
	
	/**
	 * Only called with an index taken from m_aiCameraIndexes; width and height are passed on
	 * unchanged to the renderer.
	 */
	private void setCameraFromIndex(int iCameraIndex, int width, int height) 
	{
		// A camera still held from an earlier start is stopped and released before the next is opened.
		if (m_CameraPreviewAndRender != null)
		{
			m_CameraPreviewAndRender.StopCamera();
		}
		releaseCamera();

		try
		{
			m_Camera = Camera.open(iCameraIndex);
		}
		catch (Exception exception) 
		{
			// If the camera cannot be opened, the failure is logged and the renderer is left without one.
			Log.e("Cyrerix", "Failed to open camera " + iCameraIndex + ": " + exception);
			return;
		} 

		if (m_CameraPreviewAndRender != null)
		{
			m_CameraPreviewAndRender.SetCamera(m_Camera, width, height);
		}
	}

	private void releaseCamera()
	{
		Log.d("Cyrerix", "releaseCamera() called");

		if (m_Camera != null)
		{
			m_Camera.release();
			// Clearing the field makes a second call, such as Deinitialise after stopCamera, do
			// nothing.
			m_Camera = null;
		}
	}
	
	private void getCameraIndexes()
	{
		m_aiCameraIndexes = new ArrayList<Integer>();
		// Each id from 0 to getNumberOfCameras()-1 is added, so the list size equals the camera
		// count.
		int kiNumCameras = Camera.getNumberOfCameras();
		for (int iIndex = 0; iIndex < kiNumCameras; iIndex++)
		{
			m_aiCameraIndexes.add(iIndex);
		}
	}
	
	public Object GetTrackable(int index)
	{
		// Uses the renderer's cached trackables when a renderer exists; only without one does it
		// query the native library directly.
		if (m_CameraPreviewAndRender != null)
			return m_CameraPreviewAndRender.getTrackable(index);

		return GetTrackableFromLibrary(index);
	}
	
	public void SetTrackingEnabled(boolean value)
	{
		if (m_CameraPreviewAndRender != null)
			m_CameraPreviewAndRender.setTrackingEnabled(value);
	}
	
	public boolean EnableTrackingMethod(int trackingMethodId)
	{
		// Sets bit trackingMethodId: id 2 gives mask 4, so a mask of 2 becomes 6. Ids of 32 or
		// more wrap, because Java masks int shift counts to 5 bits.
		int iMask = 1 << trackingMethodId;
		m_iActiveTrackingMethods = m_iActiveTrackingMethods | iMask;

		Log.d("Cyrerix", "EnableTrackingMethod m_iActiveTrackingMethods: " + m_iActiveTrackingMethods);
		return true;
	}
	
	public boolean DisableTrackingMethod(int trackingMethodId)
	{
		// Builds an all-ones mask with bit trackingMethodId cleared, then ANDs it in. For example,
		// id 1 gives ...FFFD, so 6 becomes 4; an unset bit is left as it is.
		int iMask = 0xffffffff;
		iMask ^= 1 << trackingMethodId;
		m_iActiveTrackingMethods = m_iActiveTrackingMethods & iMask;
		
		Log.d("Cyrerix", "DisableTrackingMethod m_iActiveTrackingMethods: " + m_iActiveTrackingMethods);
		return true;
	}
	
	public void ArbiTrackStart(float posX, float posY, float posZ, float oX, float oY, float oZ, float oW)
	{
		nArbiTrackStart(posX, posY, posZ, oX, oY, oZ, oW);
	}

	Context getM_Context() 
	{
		return m_Context;
	}

	public void ArbiTrackStop()
	{
		nArbiTrackStop();
	}

	public boolean ArbiTrackIsTracking()
	{
		return nArbiTrackIsTracking();
	}
	
	boolean isFree()
	{
		return nIsFree();
	}
	
	// Native functions
    private native float nGetPluginVersion();
    private native boolean nInit();
    private native void nDeinit();
    private native boolean nAddTrackableSet(byte[] data, int len);
    private native boolean nGetMarkerRecoveryStatus();
    private native void nSetMarkerRecoveryStatus(boolean status);
    private native void nProcessFrame(byte[] data, int width, int height, int stride, int trackingMethod);
    private native int nGetNumberOfTrackables();
    private native int nGetNumberOfDetectedTrackables();
    private native float[] nGetProjectionMatrix(float fNearPlane, float fFarPlane);
    private native Object nGetTrackable(int index);
    private native float[] nGetArbi(float qX, float qY, float qZ, float qW, float floorHeight);
    private native void nGet(float[] data, byte[] name);
    private native void nSetApiKey(String apiKey, String packageName);
    private native boolean nGetExtensibleMarkersStatus();
    private native void nSetExtensibleMarkers(boolean status);
    private native void nSetSensedOrientation(float[] sensedOrientation);
    private native void nArbiTrackStart(float posX, float posY, float posZ, float oX, float oY, float oZ, float oW);
    private native boolean nArbiTrackIsTracking();
    private native void nArbiTrackStop();
    private native boolean nIsFree();
    native void nInitialiseWatermark(int pixelWidth, int pixelHeight, int textureWidth, int textureHeight);
    native void nUpdateWatermarkMatricies(int deviceOrientation);
    native void nRenderWatermark(double data);
    
	/**
	 * Loads the two native libraries when the class is first used; a library that fails to load
	 * throws UnsatisfiedLinkError at that point.
	 */
	static
	{
		System.loadLibrary("CyrerixPlugin");
		System.loadLibrary("CyrerixCV");
	}

	public float GetPluginVersion()
	{
		return nGetPluginVersion();
	}

	public boolean Init()	
	{
		return nInit();
	}

	public void Deinit()	
	{
		nDeinit();
	}	

	public boolean AddTrackableSet(byte[] data, int len)
	{
		return nAddTrackableSet(data, len);
	}

	public boolean GetMarkerRecoveryStatus()
	{
		return nGetMarkerRecoveryStatus();
	}

	public void SetMarkerRecoveryStatus(boolean status)
	{
		nSetMarkerRecoveryStatus(status);
	}

	public int GetNumberOfTrackables()
	{
		return nGetNumberOfTrackables();
	}

	public int GetNumberOfDetectedTrackables()
	{
		return nGetNumberOfDetectedTrackables();
	}

	public float[] GetProjectionMatrix(float nearPlane, float farPlane)
	{
		return nGetProjectionMatrix(nearPlane, farPlane);
	}

	public Object GetTrackableFromLibrary(int index)
	{
		return nGetTrackable(index);
	}

	public void Get(float[] packet, byte[] name)
	{
		nGet(packet, name);
	}

	public void SetApiKey(byte[] key)
	{
		// Decodes the key bytes as UTF-8 and sends them with this app's package name; m_Context
		// must already be set by Initialise.
		Charset charset = Charset.forName("UTF-8");
		String stringKey = new String(key, charset);
		nSetApiKey(stringKey, m_Context.getPackageName());
	}

	public boolean GetExtensibleMarkersStatus() 
	{
		return nGetExtensibleMarkersStatus();
	}

	public void SetExtensibleMarkers(boolean extensibleMarkers) 
	{
		nSetExtensibleMarkers(extensibleMarkers);
	}
}
