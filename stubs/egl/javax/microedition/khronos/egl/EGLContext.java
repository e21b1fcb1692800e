/*
 * Test-only stand-in for javax.microedition.khronos.egl.EGLContext on the Robolectric host, where the
 * real one fails in native code (GLImpl._nativeClassInit). Its EGL answers that no GL context is current.
 * It sits on the test class path only, never in the main jar.
 */
package javax.microedition.khronos.egl;

public abstract class EGLContext
{
	private static final EGL EGL_INSTANCE = new EGL10()
	{
		@Override
		public EGLContext eglGetCurrentContext()
		{
			// Always no context; Android's answers the thread's current one.
			return EGL10.EGL_NO_CONTEXT;
		}
	};

	public static EGL getEGL()
	{
		return EGL_INSTANCE;
	}
}
