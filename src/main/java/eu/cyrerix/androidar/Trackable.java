/*
 * Holds one pose as a position and an orientation object, both mutable and handed out by
 * reference, so whoever gets them writes into this trackable.
 */
package eu.cyrerix.androidar;

/**
 * A pose found by the native tracker: its position and its orientation. The native side constructs
 * it and fills the two through getPosition() and getOrientation().
 */
public class Trackable
{
	// Handed out in place of a trackable past the end of the detected list
	public static final Trackable s_Empty = new Trackable();

	private Vector3 m_Position = new Vector3();
	private Quaternion m_Orientation = new Quaternion();

	public Vector3 getPosition()
	{
		return m_Position;
	}

	public Quaternion getOrientation()
	{
		return m_Orientation;
	}

	/**
	 * Replaces the reference instead of copying values, so afterwards this trackable shares that
	 * object with every other holder.
	 */
	public void setOrientation(Quaternion orientation)
	{
		m_Orientation = orientation;
	}
}
