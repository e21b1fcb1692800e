/*
 * Test-only stand-in for javax.microedition.khronos.egl.EGL10 on the Robolectric host, with only the
 * members CameraPreviewAndRender uses. It sits on the test class path only, never in the main jar.
 */
package javax.microedition.khronos.egl;

public interface EGL10 extends EGL
{
	EGLContext EGL_NO_CONTEXT = new EGLContext() {};

	EGLContext eglGetCurrentContext();
}
