/*
 * Holds a mutable orientation whose four values set() overwrites in place and validate() checks.
 */
package eu.cyrerix.androidar;

/**
 * An orientation as the engine reads it: x, y, z and w, the identity at first.
 */
public class Quaternion
{
	public float x;
	public float y;
	public float z;
	public float w = 1.0f;

	public void set(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	// True when the value can stand for an orientation: four finite values and a length that is not zero
	public boolean validate()
	{
		// NaN fails the isFinite tests before the zero tests, where NaN != 0 would count as
		// nonzero; only exact zeros count as zero.
		return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z) && Float.isFinite(w)
			&& (x != 0.0f || y != 0.0f || z != 0.0f || w != 0.0f);
	}
}
