/*
 * Holds a mutable position whose three values set() overwrites in place; all zero until set.
 */
package eu.cyrerix.androidar;

/**
 * A position as the engine reads it: x, y and z.
 */
public class Vector3
{
	public float x;
	public float y;
	public float z;

	public void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
