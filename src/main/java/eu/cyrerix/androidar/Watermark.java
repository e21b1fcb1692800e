/*
 * Builds the GL objects for a fixed watermark when constructed: it links a textured shader
 * program, uploads a quad measured in pixels to a static vertex buffer, and loads watermark.png
 * from the assets into a texture. It then passes the quad's pixel size and the bitmap's real size
 * to the native side through nInitialiseWatermark. Each step issues GL calls, so the constructor
 * must run where a GL context is current. Both the array buffer and the texture are left unbound
 * afterwards. An asset that is missing or cannot be decoded leaves textureHandle at 0 and reports
 * a 0x0 texture.
 */
package eu.cyrerix.androidar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 *	The watermark drawn by NativeRender() on free builds: a 535x160 textured quad, its shader program
 *	and its texture. Must be created on the OpenGL thread.
 */
class Watermark
{
	static final int PIXEL_WIDTH = 535;
	static final int PIXEL_HEIGHT = 160;

	int shaderProgram;
	int watermarkVBO;
	int textureHandle;

	// Each vertex is its position (x, y) then its texture coordinate (u, v)
	final int numVertices = 4;
	final int numVertexDataPoints = 2;
	final int numTextureCoordinateDataPoints = 2;
	/**
	 * Four floats of 4 bytes give 16 bytes per vertex; the texture coordinates begin 8 bytes in,
	 * after x and y.
	 */
	final int stride = (numVertexDataPoints + numTextureCoordinateDataPoints) * 4;
	final int textureOffset = numVertexDataPoints * 4;

	public Watermark()
	{
		CreateShaderProgram();
		CreateQuadGeometry();
		int[] textureSize = CreateTexture("watermark.png");

		// The texture size is the decoded bitmap's, which can differ from 535x160, and is {0, 0}
		// when loading failed.
		CyrerixAR.getInstance().nInitialiseWatermark(PIXEL_WIDTH, PIXEL_HEIGHT, textureSize[0], textureSize[1]);
	}

	private void CreateShaderProgram()
	{
		String vertexShaderSource = "#version 100\n"
			+ "attribute vec4 vPosition;\n"
			+ "attribute vec2 vTexCoord;\n"
			+ "uniform mat4 uMVPMatrix;\n"
			+ "varying vec2 texCoord;\n"
			+ "void main()\n"
			+ "{\n"
			+ "\tgl_Position = uMVPMatrix * vPosition;\n"
			+ "\ttexCoord = vTexCoord;\n"
			+ "}\n";
		String fragmentShaderSource = "#version 100\n"
			+ "precision mediump float;\n"
			+ "uniform sampler2D textureSampler;\n"
			+ "varying vec2 texCoord;\n"
			+ "void main()\n"
			+ "{\n"
			+ "\tgl_FragColor = texture2D(textureSampler, texCoord);\n"
			+ "}\n";

		shaderProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(shaderProgram, CameraPreviewAndRender.LoadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource));
		GLES20.glAttachShader(shaderProgram, CameraPreviewAndRender.LoadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource));
		GLES20.glLinkProgram(shaderProgram);
	}

	private void CreateQuadGeometry()
	{
		// Triangle strip: bottom-left, top-left, bottom-right, top-right. The bitmap's top row is v = 0.
		float quadData[] = {
			// X, Y, U, V
			0.0f, 0.0f, 0.0f, 1.0f,
			0.0f, PIXEL_HEIGHT, 0.0f, 0.0f,
			PIXEL_WIDTH, 0.0f, 1.0f, 1.0f,
			PIXEL_WIDTH, PIXEL_HEIGHT, 1.0f, 0.0f
		};

		int[] aBuffers = new int[1];
		GLES20.glGenBuffers(1, aBuffers, 0);
		watermarkVBO = aBuffers[0];

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, watermarkVBO);
		// The byte size is 16 floats times 4, that is 64 bytes.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quadData.length * 4, CameraPreviewAndRender.CreateFloatBuffer(quadData), GLES20.GL_STATIC_DRAW);
		// Unbinding keeps later vertex setup in other code from reading offsets into this buffer.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

	// Loads the art from the plug-in's assets into a 2D texture and answers its size
	private int[] CreateTexture(String assetName)
	{
		int[] aTextureSize = new int[2];
		Bitmap bitmap = null;
		try
		{
			// The context comes from the CyrerixAR singleton, so that instance must hold one
			// before a Watermark is built.
			InputStream stream = CyrerixAR.getInstance().getM_Context().getAssets().open(assetName);
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		}
		catch (IOException e)
		{
			Log.e("Cyrerix", "Watermark " + assetName + " failed to load: " + e);
		}
		// decodeStream gives null for data it cannot decode, and the catch leaves null after an
		// I/O error; in both cases no texture is made and {0, 0} is answered.
		if (bitmap == null)
			return aTextureSize;

		int[] aTextures = new int[1];
		GLES20.glGenTextures(1, aTextures, 0);
		textureHandle = aTextures[0];

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
		// OpenGL ES 2.0 samples a non-power-of-two texture such as 535x160 only with a filter that
		// needs no mipmaps and with clamped wrapping, which these four settings give.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		// The size is read before recycle(), after which the bitmap may not be used; the pixels
		// already live in the GL texture.
		aTextureSize[0] = bitmap.getWidth();
		aTextureSize[1] = bitmap.getHeight();
		bitmap.recycle();
		return aTextureSize;
	}
}
