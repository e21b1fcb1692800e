/*
 * Stand-in for the Cardboard SDK's head tracker, com.google.vrtoolkit.cardboard.sensors.HeadTracker,
 * which no registry serves. It holds only the members CyrerixAR calls, written from those callers:
 * the head view is the rotation matrix of the device's latest rotation vector reading.
 */
package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

public class HeadTracker implements SensorEventListener
{
	private final SensorManager m_SensorManager;
	// Replaced whole on each reading, so a reader on another thread always sees one complete matrix
	private volatile float[] m_HeadView = new float[16];

	public HeadTracker(Context context)
	{
		m_SensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Matrix.setIdentityM(m_HeadView, 0);
	}

	public void startTracking()
	{
		Sensor sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (sensor != null)
			m_SensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stopTracking()
	{
		m_SensorManager.unregisterListener(this);
	}

	public void getLastHeadView(float[] headView, int offset)
	{
		System.arraycopy(m_HeadView, 0, headView, offset, 16);
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float[] headView = new float[16];
		// Cardboard's tracker fuses gyroscope and accelerometer itself; this stub copies the
		// platform rotation-vector matrix unchanged.
		SensorManager.getRotationMatrixFromVector(headView, event.values);
		m_HeadView = headView;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
