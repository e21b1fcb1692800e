/*
 * Worker loop that runs the tracker on camera frames handed over through m_Data. A producer stores
 * a frame while holding this object's lock; run swaps it out under the same lock and, when
 * tracking is enabled and the size is known, updates the frame rate and gyro and calls
 * CyrerixAR.ProcessFrame. It then copies the detected trackables into a synchronized list. Once at
 * least one trackable is found, the loop puts the frame back, stops itself and sets m_Finished;
 * setupForRun must be called before it runs again.
 */
package eu.cyrerix.androidar;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ProcessTrackingFrame implements Runnable
{
	public volatile byte[] m_Data;
	public int m_Width;
	public int m_Height;
	private byte[] m_DataForTracker;
	private volatile boolean m_Running;
	private volatile boolean m_Finished;
	private volatile boolean m_TrackingEnabled;
	private List<Trackable> m_Trackables = Collections.synchronizedList(new ArrayList<Trackable>());
	
	public ProcessTrackingFrame()
	{
		m_Finished = false;
		m_Running = true;
	}

	public void setupForRun()
	{
		m_Finished = false;
		m_Running = true;
	}
	
	public void setTrackingEnabled(boolean value)
	{
		m_TrackingEnabled = value;
		// Disabling empties the list, so getTrackable returns Trackable.s_Empty until tracking is
		// enabled again and detects something.
		if (!m_TrackingEnabled)
		{
			synchronized(m_Trackables) 
			{
				m_Trackables.clear();
			}
		}
	}
	
	public boolean getTrackingEnabled()
	{
		return m_TrackingEnabled;
	}
	
	public Trackable getTrackable(int index)
	{
		synchronized(m_Trackables) 
		{
			// An index past the end returns the shared empty trackable instead of throwing; a
			// negative index is not guarded.
			if (index < m_Trackables.size())
				return m_Trackables.get(index);
		}
		
		return Trackable.s_Empty;
	}

	public void setRunning(boolean value)
	{
		m_Running = value;
	}
	
	public boolean getFinished()
	{
		return m_Finished;
	}
	
	@Override
	public void run()
	{
		while(m_Running)
		{
			int iNumTrackables = 0;
			
			if (m_Data != null)
			{
				// Swap arrays, under the lock the producer stores a frame with, so none is lost
				synchronized(this)
				{
					m_DataForTracker = m_Data;
					m_Data = null;
				}

				if (m_TrackingEnabled && m_DataForTracker != null && m_Width > 0 && m_Height > 0)
				{
					CyrerixAR.getInstance().UpdateTrackingFrameRate();
					CyrerixAR.getInstance().updateGyro();
					int iActiveTrackerMethods = CyrerixAR.getInstance().GetActiveTrackerMedthods();
					CyrerixAR.getInstance().ProcessFrame(m_DataForTracker, m_Width, m_Height, 0, iActiveTrackerMethods);
					iNumTrackables = UpdateTrackables();
				}
			}

			// Test to see if the tracker has seen a marker
			if (iNumTrackables > 0)
			{
				// Indicate to thread that calls us we have finished and are waiting for another 
				//  iteration with a new frame
				m_Data = m_DataForTracker;
				// With the frame moved back into m_Data and running cleared, the next run
				// processes this frame again unless a producer replaces it first.
				m_DataForTracker = null;
				m_Running = false;
				
				Log.d("Cyrerix", "ProcessFrame in app update loop");
			}
			else
				Thread.yield();
		}
		
		// Set however the loop ended, whether by setRunning(false) or by finding a trackable.
		m_Finished = true;
	}

	public int UpdateTrackables()
	{
		int iNumberTrackables = 0;
		
		synchronized(m_Trackables) 
		{
			// The list is updated in place under its lock, so readers see either the old set or
			// the new one, never a half-written one.
			int iNumTracked = CyrerixAR.getInstance().GetNumberOfDetectedTrackables();
			for (int i = 0; i < iNumTracked; i++)
			{
				Trackable trackable = (Trackable) CyrerixAR.getInstance().GetTrackableFromLibrary(i);
				if (i < m_Trackables.size())
				{
					Quaternion prevOrientation = m_Trackables.get(i).getOrientation();
					m_Trackables.set(i, trackable);
					// Keep the previous orientation if the new one is not valid
					if (!trackable.getOrientation().validate())
					{
						m_Trackables.get(i).setOrientation(prevOrientation);
					}
				}
				else
				{
					m_Trackables.add(trackable);
				}
			}
			
			// Trims the list to the detected count by removing at index iNumTracked repeatedly;
			// for example, 5 held and 3 detected removes index 3 twice.
			for (int iNumToRemove = m_Trackables.size() - iNumTracked; iNumToRemove > 0; iNumToRemove--)
				m_Trackables.remove(iNumTracked);
			
			iNumberTrackables = m_Trackables.size();
		}
		
		return iNumberTrackables;
	}
	
}
