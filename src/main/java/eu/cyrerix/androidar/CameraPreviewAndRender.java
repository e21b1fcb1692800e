package eu.cyrerix.androidar;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 *	This class handles taking the camera preview stream texture and rendering it (blitting) to a second
 *	texture which can be read by a shader if required.
 *	Also handles starting the camera if required and tracking if the tracking queue is free.
 *
 *	Along with the frame data, a transformation matrix is also supplied which is used
 *	to correct the texture co-ordinates for the different phone camera orientations.
 *
 *	Usage:
 *
 *	m_CameraPreviewAndRender = new CameraPreviewAndRender();
 *
 *	... must be done on OpenGL thread ...
 *	m_CameraPreviewAndRender.initialise(this.getApplicationContext());
 *
 *	m_CameraPreviewAndRender.Update(cyrerixAR);
 *	if( m_CameraPreviewAndRender.render() == true )
 *	{
 *		int cameraSurface = m_CameraPreviewAndRender.getTextureHandle();
 *		// do stuff with cameraSurface
 *	}
 *
 *	m_CameraPreviewAndRender.deinitialise();
 *
 *	NOT thread safe for the moment, Surface/Texture/Framebuffer creation is dependent on the thread
 *	it has been created on (currently expected on GL thread).
 */
public class CameraPreviewAndRender implements SurfaceTexture.OnFrameAvailableListener
{
	// Constructor
	public CameraPreviewAndRender()
	{
		m_iOpenGLVersion = 0;
		m_bCanUseGLBindVertexArray = false;
		
		m_Context = null;
        m_Width = 0;
        m_Height = 0;				
        m_bCameraActive = false;
        m_bCameraManualFocus = false;
        m_bFrameAvailable = false;				
        m_bCreateRenderTarget = false;				
        m_bDestroyRenderTarget = false;				
        
        m_CameraDisplay_FrameRate = 0.0f;
		m_CameraDisplay_NumberFrames = 0;
		m_CameraDisplay_Rate = 0.0f;
		// Starting from the current time keeps the first frame's interval short instead of
		// measuring it from the epoch.
		m_CameraDisplay_LastSystemTimeMS = System.currentTimeMillis();        
	}
	
    // Member Variables
	
	// Core 
	private Context m_Context;
	private int m_Width, m_Height;				
	private boolean m_bCameraActive;
	private Camera m_Camera;
	
	// Manual Camera Focus handling
	private boolean m_bCameraManualFocus;
	private Handler m_AutofocusTimerHandler;
	private Runnable m_AutofocusTimerRunnable;
	// interval between autofocus requests for cameras without continuous video focusing
	private final int m_iAutofocusTimeInSeconds = 10;
	
	// Camera preview stream texture and buffer pushed to trackers
	private byte[] m_PreviewDataBuffer;
	private SurfaceTexture m_SurfaceTexture;
    private boolean m_bFrameAvailable;
    // texture target for blitting
    private int m_FrameBufferHandle, m_TextureHandle;
    // texture source
    private int m_eglTextureHandle;
    	
    // blitting shaders and data
	private String m_VertexShaderSource;
	private String m_FragmentShaderSource;
	private int m_VertexShaderHandle;
	private int m_FragmentShaderHandle;
	private int m_ProgramHandle;
	private int m_VertexAttribHandle;
	private int m_uvAttribHandle;
	private int m_MatrixHandle;
	private FloatBuffer m_QuadPositions;
	private FloatBuffer m_QuadUVs;
	private FloatBuffer m_MatrixFloatBuffer;
	private boolean m_bCreateRenderTarget;
    private boolean m_bDestroyRenderTarget;
    
    // Tracker data handling thread and worker object
	private HandlerThread m_TrackerThread;
	private Handler m_TrackerHandler;
	private ProcessTrackingFrame m_ProcessTrackingFrame;
		
    // Camera Display FPS counters
    private long m_CameraDisplay_LastSystemTimeMS;
	private long m_CameraDisplay_NumberFrames;
	private float m_CameraDisplay_FrameRate;
	private float m_CameraDisplay_Rate;
	
	// OpenGL extensions handling 
	int m_iOpenGLVersion = 0;
	boolean m_bCanUseGLBindVertexArray = false;
	int m_iVertexArrayObject;
	int [] m_aiVertexBufferObjects = new int[2];
	
	// used by FillTrackerBufferFromGLTexture
	ByteBuffer m_glReadPixelData;
	byte [] m_aDataForTrackerReversedY;

	// Watermark 
	private Watermark watermark;
	private boolean lockup;
	
	// Public Accessor Functions
	
	public int getTextureHandle()
	{
		return m_TextureHandle;
	}
	
	public int getWidth()
	{
		return m_Width;
	}

	public int getHeight()
	{
		return m_Height;
	}

	public float getCameraDisplayFrameRate()
	{
		return m_CameraDisplay_FrameRate;
	}

	public Trackable getTrackable(int iTrackableIndex)
	{
		if( m_ProcessTrackingFrame != null )
		{
			return m_ProcessTrackingFrame.getTrackable(iTrackableIndex);
		}
		// Without a tracker worker, a shared empty trackable is returned instead of null.
		return Trackable.s_Empty;
	}
	
	public void setTrackingEnabled(boolean bTrackingEnabled)
	{
		if( m_ProcessTrackingFrame != null )
		{
			m_ProcessTrackingFrame.setTrackingEnabled(bTrackingEnabled);
		}
	}
		

	public void initialise(Context context)
	{
		m_Context = context;
		m_bCameraActive = false;
        m_bCameraManualFocus = false;
        m_bFrameAvailable = false;				
        m_AutofocusTimerRunnable = null;
        m_bCreateRenderTarget = false;
        m_bDestroyRenderTarget = false;		
        
        // check version of opengl supported
        m_iOpenGLVersion = getVersionFromPackageManager(m_Context);
        
		// Vertex array objects need ES 3 and the GLES30 bindings, which start at API 18
		// (JELLY_BEAN_MR2). Without them, Blit() sets the attribute pointers on every draw.
		m_bCanUseGLBindVertexArray = (m_iOpenGLVersion > 2) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
		
		// The order matters. The external texture must exist before the SurfaceTexture that wraps
		// it, the program before its attribute lookups, and the lookups before the VAO is built.
		loadShaders();
		CreateTexture();
		BindSinkTexture();
		CreateShaderProgram();
		SetupShaderProgram();
		CreateQuadGeometry();
		
		StartTrackerThread();

		watermark = new Watermark();
	}
	
	public void deinitialise()
	{
		// The tracker is stopped and waited for before the camera and texture are released, so no
		// tracker run is still in progress while they are torn down.
		StopTrackerThread(true);
		StopCamera();
		if( m_SurfaceTexture != null )
		{
			m_SurfaceTexture.release();
			m_SurfaceTexture = null;
		}
		DestroyTexture();
	}
	
	public void SetCamera(android.hardware.Camera camera, int desiredWidth, int desiredHeight)
	{		
		// StopCamera() stops the tracker without waiting. StartTrackerThread() then stops it
		// again, waiting this time, before creating a new worker, so each camera gets a fresh
		// tracker thread.
		StopCamera();
		StartTrackerThread();
		
		m_Camera = camera;
		if( m_Camera != null )
		{
			// get the supported preview frame sizes in pixels 
			Camera.Parameters params = m_Camera.getParameters();
			List<Camera.Size> sizes = params.getSupportedPreviewSizes();
			
			// With no preview sizes, the camera reference is dropped and the preview is never
			// started.
			if( sizes.size() <= 0 )
			{
				m_Camera = null;
				return;
			}
			try 
			{
				// The search prefers an exact match, which ends the loop. Next comes the size
				// nearest by width+height distance, then 640x480, then index 0. 640x480 is left
				// out of the distance search, so it is only used when no other non-matching size
				// exists. For example, a desired 1280x720 (sum 2000) picks 1024x768 (distance 208)
				// over 1920x1080 (distance 1000).
				int iExactMatchIndex=-1, iDesiredSizeMatchIndex=0, iClosestSizeIndex=-1;
				// The starting distance is larger than any real difference in width+height sums,
				// so the first candidate always replaces it.
				int iClosestSizeDistance = 1000000;
				int iDesiredSize = desiredWidth + desiredHeight;
				for( int i=0; i < sizes.size(); ++i )
				{
					int iWidth = sizes.get(i).width;
					int iHeight = sizes.get(i).height;
					if( iWidth == desiredWidth && iHeight == desiredHeight )
					{
						iExactMatchIndex = i;
						break;
					}
					else if( iWidth == 640 && iHeight == 480 )
					{
						iDesiredSizeMatchIndex = i;
					}
					else
					{
						int iSizeDistance = Math.abs((iWidth + iHeight) - iDesiredSize);
						if( iSizeDistance < iClosestSizeDistance )
						{
							iClosestSizeDistance = iSizeDistance;
							iClosestSizeIndex = i;
						}
					}
				}
				
				int iIndexToSetFrom = iDesiredSizeMatchIndex;
				if( iExactMatchIndex >= 0 )
				{
					iIndexToSetFrom = iExactMatchIndex;
				}
				else if( iClosestSizeIndex >= 0 )
				{
					iIndexToSetFrom = iClosestSizeIndex;			
				}
				
				m_Width = sizes.get(iIndexToSetFrom).width;
				m_Height = sizes.get(iIndexToSetFrom).height;
			
				// set the camera to use it
				params.setPreviewSize(m_Width, m_Height);
				params.setPreviewFormat( ImageFormat.NV21 );
				params.setRecordingHint(true);			

				// setup frame rate, use the last supported range with a maximum of up to 60 fps
				int iCameraMinFPS = 0;
				int iCameraMaxFPS = 0;
				List<int []> listSupportedPreviewFPS = params.getSupportedPreviewFpsRange();
				// Ranges are in frames per second times 1000, e.g. {15000, 30000}. The last listed
				// range whose maximum is at most 60000 wins. If none qualifies, the camera keeps
				// its default range.
				for( int i=0; i < listSupportedPreviewFPS.size(); ++i )
				{
					if( listSupportedPreviewFPS.get(i).length > 1 )
					{
						int [] rangeFpsArray = listSupportedPreviewFPS.get(i);
						if( rangeFpsArray[1] <= 60000 )
						{
							iCameraMinFPS = rangeFpsArray[0];
							iCameraMaxFPS = rangeFpsArray[1];							
						}
					}
				}
				if( iCameraMinFPS > 0 && iCameraMaxFPS > 0 )
				{
					params.setPreviewFpsRange(iCameraMinFPS, iCameraMaxFPS);						
				}
				
				// setup autofocus if needed
				List<String> focusModes = params.getSupportedFocusModes();
				if( focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) )
				{
					// use continuous mode where possible
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
				else if( focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) )
				{
					// otherwise set to auto, the mode used by the camera autofocus timer
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					m_bCameraManualFocus = true;		
				}
				// The render target is built on the next render() using the m_Width and m_Height
				// chosen above. Here it is only flagged, because creating it needs the GL context.
				m_Camera.setParameters(params);
				
				// Set the preview texture
				m_bCreateRenderTarget = true;
				m_Camera.setPreviewTexture(m_SurfaceTexture);
				
				// Set Camera Preview Buffer and start the preview, including callback when a preview frame is available to give to the tracker										
				
				int kiPreviewBufferSize = (int) ((float)m_Width * (float)m_Height * (float)(ImageFormat.getBitsPerPixel(ImageFormat.NV21)/8.0));
				m_PreviewDataBuffer = new byte[ kiPreviewBufferSize ];
				m_Camera.addCallbackBuffer(m_PreviewDataBuffer);
				m_Camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback()
				{
					@Override
					public void onPreviewFrame(byte[] data, Camera camera)
					{
						gotPreviewFrame( data, m_Camera );
					}
				});
				m_Camera.startPreview();
				m_bCameraActive = true;
				
				// as necessary start the autofocus timer for camera devices that don't support continuous video focusing
				if( m_bCameraManualFocus )
				{
					setupAutofocusRunnable();
					// The first autofocus fires straight away. Each completion schedules the next
					// one m_iAutofocusTimeInSeconds (10 s, i.e. 10000 ms) later while the camera
					// is active.
					startCameraAutofocusTimer(0);
				}
				
			} catch (IOException e) 
			{				
				StringBuilder sb = new StringBuilder();
				sb.append( "Camera setPreviewTexture/startPreview failed: " ).append( e );
				Log.e("CyrerixAR", sb.toString());
				// as with no preview sizes, the camera reference is dropped without a preview
				m_Camera = null;
			}			
		}					
	}
	
	
	public void StopCamera() 
    {
		StopTrackerThread(false);
		if( m_Camera != null )
		{
			try
			{
				m_bCameraManualFocus = false;
				stopCameraAutofocusTimer();
				m_Camera.stopPreview();
				m_Camera.setPreviewTexture(null);
				
				// without a current GL context the render target can't be freed here, so it is freed on the next render()
				EGL10 egl = (EGL10) EGLContext.getEGL();
		        Object currentContext = egl.eglGetCurrentContext();
		        m_bDestroyRenderTarget = currentContext.equals(EGL10.EGL_NO_CONTEXT);
		        
		        // if the frame buffer/texture are allocated, ensure they're freed correctly
		        if( m_bDestroyRenderTarget == false )
		        {
		        	DestroyRenderTarget();
		        }
			}
			catch (IOException e)
			{
			}
			finally
			{
				// The camera reference and active flag are cleared even when
				// setPreviewTexture(null) throws.
				m_Camera = null;
				m_bCameraActive = false;
			}
		}         
    }
	
	private void stopCameraAutofocusTimer()
	{
		// cancel autofocus
		if( m_Camera != null )
		{
			m_Camera.cancelAutoFocus();
		}
		// disable handler
		if( m_AutofocusTimerHandler != null &&  m_AutofocusTimerRunnable != null )
		{
			m_AutofocusTimerHandler.removeCallbacks(m_AutofocusTimerRunnable);
		}
	}
		
	private void startCameraAutofocusTimer(int iDelaySeconds)
	{
		// Cancelling first keeps at most one autofocus run pending and aborts any focus already in
		// progress.
		stopCameraAutofocusTimer();
		if( m_Context != null )
		{
			// The timer is posted to the main looper, so the autofocus runnable and its
			// rescheduling run there rather than on the GL thread.
			m_AutofocusTimerHandler = new Handler(m_Context.getMainLooper());
			if( m_AutofocusTimerHandler != null )
			{
				m_AutofocusTimerHandler.postDelayed(m_AutofocusTimerRunnable, iDelaySeconds*1000);
			}
		}
	}
	
	
	private void setupAutofocusRunnable()
	{
		m_AutofocusTimerRunnable = new Runnable()  
        { 
            @Override
            public void run()  
            { 
            	// the GL thread may stop the camera meanwhile: read it once, and a stopped or
            	// released camera's autoFocus failure ends this run
            	Camera camera = m_Camera;
            	if( camera != null )
				{
					try
					{
						camera.autoFocus(new Camera.AutoFocusCallback()
						{				
							@Override
							public void onAutoFocus(boolean bSuccess, Camera focusedCamera)
							{
							  // done so readd to the timer again
							  if( m_bCameraActive )
							  {							  
								  startCameraAutofocusTimer(m_iAutofocusTimeInSeconds);
							  }
							}
						});
					}
					catch( RuntimeException e )
					{
					}
				}
            	else
            	{
	            	// no camera, just keep the timer running while active
					if( m_bCameraActive )
					{
						startCameraAutofocusTimer(m_iAutofocusTimeInSeconds);
					}
            	}
            }  
        };		
	}
	
	
	private void gotPreviewFrame(byte [] data, android.hardware.Camera camera) 
	{
		try
		{
	        if( camera != null )
	        {
	        	// update tracker image frame with a copy of the Y plane, note it's the camera coord space
	        	Camera.Parameters params = camera.getParameters();
	        	m_ProcessTrackingFrame.m_Width = params.getPreviewSize().width;
	        	m_ProcessTrackingFrame.m_Height = params.getPreviewSize().height;
	        	
	        	// The Y plane is the first width*height bytes of the NV21 buffer, e.g. 307200 for
	        	// 640x480. Copying it out lets the one callback buffer be queued again while the
	        	// tracker keeps the copy.
	        	int iSizeofY = (m_ProcessTrackingFrame.m_Width * m_ProcessTrackingFrame.m_Height);
	        	byte [] aNewData = new byte[iSizeofY];
	            
	            System.arraycopy(data, 0, aNewData, 0, iSizeofY);
	            
	            synchronized(m_ProcessTrackingFrame)
	            {
	            	m_ProcessTrackingFrame.m_Data = aNewData;
	            }
	        }
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
    	synchronized(this)
    	{
    		m_bFrameAvailable = true;
    	}

        // update FPS display
        long currentTimeMS = System.currentTimeMillis();
        long elapsedMS = currentTimeMS - m_CameraDisplay_LastSystemTimeMS;
        m_CameraDisplay_LastSystemTimeMS = currentTimeMS;
        ++m_CameraDisplay_NumberFrames;
        m_CameraDisplay_Rate += (float)elapsedMS;
        if( m_CameraDisplay_Rate > 1000.0f )
        {
            // For example, 31 frames over 1020 ms gives 31 / 1.02 = 30.4 fps. The counters reset
            // once more than a second of intervals has built up.
            m_CameraDisplay_FrameRate = (float)m_CameraDisplay_NumberFrames / (m_CameraDisplay_Rate * 0.001f);

            // reset frame counters
            m_CameraDisplay_NumberFrames = 0;
            m_CameraDisplay_Rate = 0.0f;
        }
    }

    public void NativeRender()
	{
    	if(CyrerixAR.getInstance().isFree())
    	{
    		GLES20.glUseProgram(watermark.shaderProgram);

    		// Enable a handle to the triangle vertices
    		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, watermark.watermarkVBO);

    		int positionHandle = GLES20.glGetAttribLocation(watermark.shaderProgram, "vPosition");
    		GLES20.glVertexAttribPointer(positionHandle, watermark.numVertexDataPoints, GLES20.GL_FLOAT, false, watermark.stride, 0);
    		GLES20.glEnableVertexAttribArray(positionHandle);
    		
    		int textureCoordinateHandle = GLES20.glGetAttribLocation(watermark.shaderProgram, "vTexCoord");
    		GLES20.glVertexAttribPointer(textureCoordinateHandle, watermark.numTextureCoordinateDataPoints, GLES20.GL_FLOAT, false, watermark.stride, watermark.textureOffset);
    		GLES20.glEnableVertexAttribArray(textureCoordinateHandle);

    		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, watermark.textureHandle);

    		int textureUniformHandle = GLES20.glGetUniformLocation(watermark.shaderProgram, "textureSampler");
    		GLES20.glUniform1i(textureUniformHandle, 0);

    		int mVPMatrixHandle = GLES20.glGetUniformLocation(watermark.shaderProgram, "uMVPMatrix");
    		
    		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

    		
    		int width = displayMetrics.widthPixels;
    		int height = displayMetrics.heightPixels;
    		        		
    		float scaleFactor;
    		float startX;
    		float startY;
    		
    		// integer scale of the 535x160 watermark, placed at the top right corner
    		scaleFactor = Math.min(width, height) / Watermark.PIXEL_WIDTH / 2;
    		// The projection below is centred on the screen, so these offsets are measured from
    		// the centre. With width 1080 and factor 1: 1080/2.05 - 535 = -8.2.
    		startX = width / 2.05f - Watermark.PIXEL_WIDTH * scaleFactor;
    		startY = height / 2.05f - Watermark.PIXEL_HEIGHT * scaleFactor;
    		
    		float[] vertexMatrix = new float[16];
    		float[] projectionMatrix = new float[16];
    		float[] modelMatrix = new float[16];
    		float[] viewProjectionMatrix = new float[16];
    		float[] mvpMatrix = new float[16];

    		Matrix.setIdentityM(vertexMatrix, 0);
    		
    		Matrix.orthoM(projectionMatrix, 0, -1 * width / 2, width / 2, -1 * height / 2, height / 2, 1f, -1);
    		
    		Matrix.setIdentityM(modelMatrix, 0);
    		
    		// Translating and then scaling the model matrix applies the scale to the vertices
    		// first, so the offsets above stay in screen pixels.
    		Matrix.translateM(modelMatrix, 0, startX, startY, 0);
    		Matrix.scaleM(modelMatrix, 0, scaleFactor, scaleFactor, 1f);
    		
    		Matrix.multiplyMM(viewProjectionMatrix, 0, vertexMatrix, 0, modelMatrix, 0);
    		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewProjectionMatrix, 0);
    		
    		GLES20.glUniformMatrix4fv(mVPMatrixHandle, 1, false, mvpMatrix, 0);

    		GLES20.glEnable(GLES20.GL_BLEND);
    		
    		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    		
    		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, watermark.numVertices);

    		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    		lockup = false;
    	}
	}

	public boolean render()
	{
	    // For a free licence, render() sets lockup and only NativeRender() clears it. If one
	    // render() follows another with no NativeRender() in between, this returns false until
	    // NativeRender() runs again.
	    if(CyrerixAR.getInstance().isFree() && lockup)
	    {
	        Log.w("CyrerixAR", "Free license is not displaying the watermark. Locking tracker.");
	        return false;
		}

		boolean bReturn = false;
		// Destroy runs before create. When a camera switch sets both flags, the old framebuffer
		// and texture are freed before new ones are allocated at the new size.
		if( m_bDestroyRenderTarget )
		{
			m_bDestroyRenderTarget = false;
			DestroyRenderTarget();
		}
		if( m_bCreateRenderTarget )
		{
			m_bCreateRenderTarget = false;
			CreateRenderTarget();
		}
		
		
		boolean bFrameAvailable = false;
		// onFrameAvailable may run on another thread, so the flag is read and cleared under the
		// same lock used to set it. Several frames arriving between two renders lead to a single
		// blit.
		synchronized(this)
		{
			bFrameAvailable = m_bFrameAvailable;
			if( m_bFrameAvailable )
			{
				m_bFrameAvailable = false;
			}
    	}
        if( bFrameAvailable )
        {
 	       	BlitToTarget();
 	       	bReturn = true;
        }
        // With setPreviewCallbackWithBuffer the camera only delivers a preview frame while a
        // queued buffer is free. This single buffer is queued again once per render(), so the
        // tracker gets at most one frame per rendered frame.
        if( m_Camera != null )
        {
        	// re-add the buffer for use for the next frame
        	m_Camera.addCallbackBuffer(m_PreviewDataBuffer);
        }

        lockup = true;
		
		return bReturn;
	}
	
	
	public void Update(CyrerixAR cyrerixAR)
	{
		// for each update check if an intermittent copy and tracker has been done this can be done from the provided m_ProcessTrackingFrame
		if( m_ProcessTrackingFrame != null )
		{
			if( m_ProcessTrackingFrame.getFinished() )
			{
				if( m_ProcessTrackingFrame.m_Data != null )
				{
					cyrerixAR.UpdateTrackingFrameRate();
					
					int iActiveTrackerMethods = cyrerixAR.GetActiveTrackerMedthods();
					cyrerixAR.ProcessFrame(m_ProcessTrackingFrame.m_Data, m_ProcessTrackingFrame.m_Width, m_ProcessTrackingFrame.m_Height, 0, iActiveTrackerMethods);
			
					// ensure all the trackables have been updated with the latest results if they are 'active'
					m_ProcessTrackingFrame.UpdateTrackables();
				}			
			}
		}
	}
	

	private void StartTrackerThread()
	{
		// ensure any previous ones are stopped
		StopTrackerThread(true);

	    String epochStr = Long.toString( System.currentTimeMillis()/1000 );
		m_TrackerThread = new HandlerThread("TrackerThread_" + epochStr );
		m_TrackerThread.start();
				     
		m_TrackerHandler = new Handler(m_TrackerThread.getLooper());	
		// the new worker keeps the tracking state the caller set on the previous one
		boolean bTrackingEnabled = m_ProcessTrackingFrame != null && m_ProcessTrackingFrame.getTrackingEnabled();
		m_ProcessTrackingFrame = new ProcessTrackingFrame();
		m_ProcessTrackingFrame.setTrackingEnabled(bTrackingEnabled);
		m_ProcessTrackingFrame.setupForRun();			
		m_TrackerHandler.post(m_ProcessTrackingFrame); 
	}
	
	
	private void StopTrackerThread(boolean bWait)
	{
		if( m_ProcessTrackingFrame != null )
		{
			m_ProcessTrackingFrame.setRunning(false);
			
			// wait for thread to be finished for safe close down. A run that has not started yet
			// still starts and finishes at once; one dropped by an earlier quit() never runs, so
			// the wait ends with the thread.
			if( bWait == true )
			{
			   while( m_ProcessTrackingFrame.getFinished() != true && m_TrackerThread.isAlive() )
			   {
			      java.lang.Thread.yield();
			   }
			}
		}
		if( m_TrackerThread != null )
		{
		   // quit() drops pending messages. Without bWait the thread is only asked to stop; with
		   // it, join() blocks until the looper thread has exited.
		   m_TrackerThread.quit();

		   if( bWait == true )
		   {
			  try
			  {
			     m_TrackerThread.join();
			  }
			  catch( InterruptedException e )
			  {
			  }
		   }
		}
	}
	
	
	private void loadShaders()
	{	
		String paramline = "precision mediump float;\n";
		m_VertexShaderSource = "#version 100\n";
		m_VertexShaderSource = m_VertexShaderSource + paramline;
		m_VertexShaderSource = m_VertexShaderSource + "attribute vec4 vertexPosition;\n";
		m_VertexShaderSource = m_VertexShaderSource + "attribute vec4 vertexUV;\n";
		m_VertexShaderSource = m_VertexShaderSource + "uniform mat4 textureMat;\n";
		m_VertexShaderSource = m_VertexShaderSource + "varying highp vec2 out_uv;\n";
		m_VertexShaderSource = m_VertexShaderSource + "\n";
		m_VertexShaderSource = m_VertexShaderSource + "void main()\n";
		m_VertexShaderSource = m_VertexShaderSource + "{\n";
		m_VertexShaderSource = m_VertexShaderSource + "\tgl_Position = vec4(vertexPosition.xy, 0.0, 1.0);\n";
		m_VertexShaderSource = m_VertexShaderSource + "\tout_uv = (textureMat * vertexUV).xy;\n";
		m_VertexShaderSource = m_VertexShaderSource + "}\n";

		m_FragmentShaderSource = "#version 100\n";
		m_FragmentShaderSource = m_FragmentShaderSource + "#extension GL_OES_EGL_image_external : require\n";
		m_FragmentShaderSource = m_FragmentShaderSource + "uniform samplerExternalOES texture;\n";
		m_FragmentShaderSource = m_FragmentShaderSource + "varying highp vec2 out_uv;\n";
		m_FragmentShaderSource = m_FragmentShaderSource + "\n";
		m_FragmentShaderSource = m_FragmentShaderSource + "void main()\n";
		m_FragmentShaderSource = m_FragmentShaderSource + "{\n";
		m_FragmentShaderSource = m_FragmentShaderSource + "\tgl_FragColor = texture2D(texture, out_uv);\n";
		m_FragmentShaderSource = m_FragmentShaderSource +"}\n";
	}
	
	
	private String loadFile(String assetName)
	{
		String assetData = "";
		
		if( m_Context != null )
		{
	        try 
	        {
	            InputStream stream = m_Context.getAssets().open(assetName);
	
	            int size = stream.available();
	            byte[] buffer = new byte[size];
	            stream.read(buffer);
	            stream.close();
	            assetData = new String(buffer);
	        } 
	        catch (IOException e) 
	        {
	        }
		}
		return assetData;
	}
	
		
	private void BlitToTarget()
	{	        	        
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_FrameBufferHandle);
	        
		// A scissor left on by other rendering would clip the blit. The viewport must match the
		// target texture size, not the screen.
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		GLES20.glViewport(0, 0, m_Width, m_Height);				
	        
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
		Blit(m_ProgramHandle);
	        
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);		
	}
		
	
	private void Blit(int programHandle)
	{		
		if( m_SurfaceTexture == null )
			return;
		
	   	// Disable VBO for index and attrib arrays
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(false);
			
		// Get control texture matrix
		float[] mat4 = new float[16];
		m_SurfaceTexture.getTransformMatrix(mat4);
		m_MatrixFloatBuffer = CreateFloatBuffer(mat4);
			
		// Set program 
		GLES20.glUseProgram(programHandle);
		
		// Set texture matrix
		GLES20.glUniformMatrix4fv(m_MatrixHandle, 1, false, m_MatrixFloatBuffer);
					
		// The client-side FloatBuffers below are read straight from memory only because
		// GL_ARRAY_BUFFER was unbound above. With a buffer bound, these pointers would be taken as
		// byte offsets into it.
		if( m_bCanUseGLBindVertexArray == false )
		{
			// Set vertex and UV array to shader
			GLES20.glVertexAttribPointer(m_VertexAttribHandle, 3, GLES20.GL_FLOAT, false, 3*4, m_QuadPositions);
			GLES20.glEnableVertexAttribArray(m_VertexAttribHandle);
			GLES20.glVertexAttribPointer(m_uvAttribHandle, 2, GLES20.GL_FLOAT, false, 2*4, m_QuadUVs);
			GLES20.glEnableVertexAttribArray(m_uvAttribHandle);
		}

		// Bind texture
		// activate the texture units required by the external camera texture
		IntBuffer intBuffer = IntBuffer.allocate(1);
		int iRequiredTextureUnits;
		GLES20.glGetTexParameteriv(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES11Ext.GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES, intBuffer);
		iRequiredTextureUnits = intBuffer.get(0);
		// Every case falls through to the next, so every path ends with GL_TEXTURE0 active. With 3
		// required units, units 2, 1 and 0 are activated in that order.
		switch(iRequiredTextureUnits)
		{
	    case 3:
		    	GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
	    case 2:
			    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	    default:
			    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	            break;
	    }
		
		// latch the latest camera frame into the texture
		try
		{
			// updateTexImage latches the newest camera frame into the external texture and needs
			// the GL context that texture was created in. If it throws, the draw below shows
			// whatever the texture last held.
			m_SurfaceTexture.updateTexImage();
		}
        catch (IllegalStateException e)
        {
        }
 		
        if( m_bCanUseGLBindVertexArray == true )
        {
			GLES30.glBindVertexArray(m_iVertexArrayObject);
			
			// Draw the texture
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			
			GLES30.glBindVertexArray(0);
        }
        else
        {
        	// Draw the texture
    		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);        	
        }
		
		// unbind texture
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);		

		// Unbind UV array from shader
		GLES20.glDisableVertexAttribArray(m_uvAttribHandle);
		
		// Unbind vertex array from shader
		GLES20.glDisableVertexAttribArray(m_VertexAttribHandle);
			
		// Unbind program 
		GLES20.glUseProgram(0);			
	}

	private void FillTrackerBufferFromGLTexture()
	{
		// read in the opengl texture as rgba, bottom row first, flipping the Y axis whilst copying (i.e. top row becomes last)
		int iSizeOfImage = (m_Width * m_Height);
		m_glReadPixelData.rewind();
		GLES20.glReadPixels(0, 0, m_Width, m_Height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, m_glReadPixelData);
		
		// copy out as greyscale (intensity only) with the image flipped in y
		int src = (iSizeOfImage - m_Width) * 4;
		int y = 0;
		int end = m_Width * 4;
		
		for( int i=0; i < iSizeOfImage; ++i )
		{
			if( y == end )
			{
				src -= (m_Width * 4);
				y = 0;
							
			}
			
			// colourspace conversion, to greyscale
			int r = m_glReadPixelData.get(src + y) & 0x00FF;
	    	int g = m_glReadPixelData.get(src + y+1) & 0x00FF;
	    	int b = m_glReadPixelData.get(src + y+2) & 0x00FF;
	    	y+=4;										    				    							    			    	
	    	int iIntensity = (r + g + b) / 3;
			int iValue = iIntensity & 0xFF;	
			m_aDataForTrackerReversedY[i] = (byte)iValue;					
		}

		// store the image copy into the tracker frame buffer
		m_ProcessTrackingFrame.m_Width = m_Width;
		m_ProcessTrackingFrame.m_Height = m_Height;
	
		m_ProcessTrackingFrame.m_Data = m_aDataForTrackerReversedY;
	}

	
	private void CreateTexture()
	{
		IntBuffer intBuffer = IntBuffer.allocate(1);
		GLES20.glGenTextures(1, intBuffer);
		m_eglTextureHandle = intBuffer.get(0);

		if( m_eglTextureHandle > 0 )
		{
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,m_eglTextureHandle);
			
		    // linear filtering, clamped to edge
			GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
			GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER , GLES20.GL_LINEAR );
	        
			GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
			GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );        
		}
	}
	
	private void DestroyTexture()
	{
		if( m_eglTextureHandle != 0 )
		{
			int[] aRenderTargetTextures = new int[1];
			aRenderTargetTextures[0] = m_eglTextureHandle;
			GLES20.glDeleteTextures(1, aRenderTargetTextures, 0);
		    GLES20.glGetError();
		    m_eglTextureHandle = 0;
		}
	}
	
	
	private void BindSinkTexture()
	{
		// The SurfaceTexture wraps the external texture from CreateTexture(), so that must run
		// first. Each new camera frame calls onFrameAvailable() on this object.
		m_SurfaceTexture = new SurfaceTexture(m_eglTextureHandle);
		m_SurfaceTexture.setOnFrameAvailableListener(this);
	}
	
	
	private void CreateShaderProgram()
	{
		m_VertexShaderHandle = LoadShader(GLES20.GL_VERTEX_SHADER, m_VertexShaderSource);
		m_FragmentShaderHandle = LoadShader(GLES20.GL_FRAGMENT_SHADER, m_FragmentShaderSource);

	    int iProgramHandle = GLES20.glCreateProgram();
	    if( iProgramHandle > 0 )
	    {
	    	GLES20.glAttachShader( iProgramHandle, m_VertexShaderHandle );
	    	GLES20.glAttachShader( iProgramHandle, m_FragmentShaderHandle );
	    	GLES20.glLinkProgram( iProgramHandle );
	    	
	    	m_ProgramHandle = iProgramHandle;				        
	    }	    
	}
	
	
	private void SetupShaderProgram()
	{
		m_VertexAttribHandle = GLES20.glGetAttribLocation(m_ProgramHandle, "vertexPosition"); 
		m_uvAttribHandle =  GLES20.glGetAttribLocation(m_ProgramHandle, "vertexUV");
		m_MatrixHandle = GLES20.glGetUniformLocation(m_ProgramHandle, "textureMat");
	}
	
	
	private void CreateQuadGeometry()
	{
		// The triangle strip order is bottom-left, top-left, bottom-right, top-right, which fills
		// clip space. The vertex shader ignores Z.
		float TriangleVerticesData[] = {
			// X, Y, Z
			-1.0f, -1.0f, 0,
			-1.0f, 1.0f, 0,
			1.0f, -1.0f, 0,
			1.0f, 1.0f, 0
	    };
	
		// Each UV matches the corner above it. The SurfaceTexture matrix applied in the shader
		// then corrects for the camera orientation.
		float UVData[] = {
			// U, V
			0.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 0.0f,
			1.0f, 1.0f
	    };
	
		m_QuadPositions = CreateFloatBuffer(TriangleVerticesData);
		m_QuadUVs = CreateFloatBuffer(UVData);		

		// The VAO records the attribute locations read in SetupShaderProgram(), so initialise()
		// must run that first. After this, Blit() needs no attribute pointers per draw.
		if( m_bCanUseGLBindVertexArray == true )
		{
			// Generate Vertex Array Object
			IntBuffer intBufferVAO = IntBuffer.allocate(1);
			GLES30.glGenVertexArrays(1, intBufferVAO);
			m_iVertexArrayObject = intBufferVAO.get(0);
		 	   
		    // Bind Vertex Array Object
			GLES30.glBindVertexArray(m_iVertexArrayObject);

			IntBuffer intBufferVBOs = IntBuffer.allocate(2);
			GLES30.glGenBuffers(2, intBufferVBOs);
			m_aiVertexBufferObjects[0] = intBufferVBOs.get(0);
			m_aiVertexBufferObjects[1] = intBufferVBOs.get(1);
								
			// Load the vertex position
			GLES30.glBindBuffer(GLES20.GL_ARRAY_BUFFER, m_aiVertexBufferObjects[0]);
			GLES30.glBufferData(GLES20.GL_ARRAY_BUFFER, TriangleVerticesData.length * 4, m_QuadPositions, GLES20.GL_STATIC_DRAW);
		
	        // Bind to the vertex shader position
			GLES30.glVertexAttribPointer(m_VertexAttribHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
			GLES30.glEnableVertexAttribArray(m_VertexAttribHandle);
						
			// Load the texture coordinate
			GLES30.glBindBuffer(GLES20.GL_ARRAY_BUFFER, m_aiVertexBufferObjects[1]);
			GLES30.glBufferData(GLES20.GL_ARRAY_BUFFER, UVData.length * 4, m_QuadUVs, GLES20.GL_STATIC_DRAW);
	        
	        // Bind to the texture shader uv
			GLES30.glVertexAttribPointer(m_uvAttribHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
			GLES30.glEnableVertexAttribArray(m_uvAttribHandle);			
		 	   
		    // Unbind Vertex Array Object
			GLES30.glBindVertexArray(0);			
		}	
	}
	
	
	private void CreateRenderTarget()
	{
		IntBuffer intBuffer = IntBuffer.allocate(1);
		GLES20.glGenFramebuffers(1,intBuffer);
		m_FrameBufferHandle = intBuffer.get(0);

		GLES20.glGenTextures(1,intBuffer);
		m_TextureHandle = intBuffer.get(0);
	
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_FrameBufferHandle);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,m_TextureHandle);
		
	    // Storage is allocated at the preview size with no initial data, e.g. 640x480 RGBA is
	    // 1228800 bytes. BlitToTarget() sets its viewport to the same size.
	    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
	    		m_Width, m_Height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		
	    // linear filtering, clamped to edge
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER , GLES20.GL_LINEAR );
	        
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );        
	  	             	        
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, m_TextureHandle, 0);
			       
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
	
	
	private void DestroyRenderTarget()
	{
		if( m_FrameBufferHandle != 0 )
		{
			// The texture is detached before the framebuffer is deleted. glGetError afterwards
			// clears any error flag these calls raised, so later checks don't see it.
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_FrameBufferHandle);
		    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, 0, 0);
			
			int[] aFrameBuffers = new int[1];
			aFrameBuffers[0] = m_FrameBufferHandle;
			GLES20.glDeleteFramebuffers(1, aFrameBuffers, 0);
		    GLES20.glGetError();
		    m_FrameBufferHandle = 0;
		}
		
		if( m_TextureHandle != 0 )
		{
			int[] aRenderTargetTextures = new int[1];
			aRenderTargetTextures[0] = m_TextureHandle;
			GLES20.glDeleteTextures(1, aRenderTargetTextures, 0);
		    GLES20.glGetError();
		    m_TextureHandle = 0;
		}

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	
	static int LoadShader(int type, String shaderCode)
	{
		int iShaderHandle = GLES20.glCreateShader(type);
	    if( iShaderHandle > 0 )
	    {
	    	 GLES20.glShaderSource(iShaderHandle, shaderCode);      
	    	 GLES20.glCompileShader(iShaderHandle);     
	    }
	    return iShaderHandle;
	}
	
	
	static FloatBuffer CreateFloatBuffer(float[] coords) 
	{
		// GL reads client arrays from direct memory in native byte order. The position is reset so
		// reads start at the first float.
		ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
		bb.order(ByteOrder.nativeOrder());

		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(coords);
		fb.position(0);
		return fb;
    }
    
    
	private static int getVersionFromPackageManager(Context context)
	{
		if( context != null ){
	        FeatureInfo[] featureInfos = context.getPackageManager().getSystemAvailableFeatures();
	        if (featureInfos != null && featureInfos.length > 0){
	            for (FeatureInfo featureInfo : featureInfos) {
	                // Null feature name means this feature is the open gl es version feature.
	                if (featureInfo.name == null){
	                    if (featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) {
	                        return getMajorVersion(featureInfo.reqGlEsVersion);
	                    } else {
	                        return 1; // Lack of property means OpenGL ES version 1
	                    }
	                }
	            }
	        }
	    }
	    // With no context or no GL ES feature entry the version is taken as 1, which turns off the
	    // VAO path.
	    return 1;
	}
    
    
	private static int getMajorVersion(int glEsVersion){
	    // reqGlEsVersion keeps the major version in the upper 16 bits, e.g. 0x00030000 gives 3 and
	    // 0x00020000 gives 2.
	    return ((glEsVersion & 0xffff0000) >> 16);
	}

}
