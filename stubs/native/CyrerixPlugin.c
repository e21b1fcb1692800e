/*
 * Stand-in for the native library CyrerixPlugin, whose tracker can't be had. It answers CyrerixAR's
 * native methods from what it is given, so that the plug-in's Java code runs:
 * - a trackable set is a name in UTF-8, a zero byte, then the marker's bytes; a frame with the
 *   standard tracking bit detects a set where its marker bytes stand as one run in a row of the grey
 *   plane, at that pixel, with the identity orientation;
 * - the projection is a perspective one for the last frame's aspect ratio and a fixed field of view;
 * - the arbitrary pose is the given one while arbitrary tracking is on, else the floor point the
 *   device looks at;
 * - the licence check refuses every key, so the build stays free; the watermark is not drawn.
 * Its companion libCyrerixCV is an empty library. One mutex guards the state: the tracker thread and
 * the caller's thread both call in.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define PLUGIN_VERSION 1.0f
#define TRACKER_METHOD_STANDARD 1
#define FIELD_OF_VIEW_Y_DEGREES 60.0f

typedef struct
{
	char *name;
	unsigned char *marker;
	int markerLength;
	int detected;
	float x, y;
} TrackableSet;

static pthread_mutex_t s_Lock = PTHREAD_MUTEX_INITIALIZER;
static TrackableSet *s_Sets;
static int s_NumSets;
static int s_NumDetected;
static int s_FrameWidth, s_FrameHeight;
static int s_ArbiTracking;
static float s_ArbiPose[7];
static float s_SensedOrientation[4];
static int s_MarkerRecovery, s_ExtensibleMarkers;
static int s_Watermark[4], s_WatermarkOrientation;
static double s_WatermarkData;

#define JNI_METHOD(type, name) JNIEXPORT type JNICALL Java_eu_cyrerix_androidar_CyrerixAR_##name

static void clearState(void)
{
	for (int i = 0; i < s_NumSets; i++)
	{
		free(s_Sets[i].name);
		free(s_Sets[i].marker);
	}
	free(s_Sets);
	s_Sets = NULL;
	s_NumSets = s_NumDetected = 0;
	s_FrameWidth = s_FrameHeight = 0;
	s_ArbiTracking = 0;
	memset(s_ArbiPose, 0, sizeof(s_ArbiPose));
	memset(s_SensedOrientation, 0, sizeof(s_SensedOrientation));
	s_MarkerRecovery = s_ExtensibleMarkers = 0;
	memset(s_Watermark, 0, sizeof(s_Watermark));
	s_WatermarkOrientation = 0;
	s_WatermarkData = 0.0;
}

/* The i-th detected set in the order the sets were added, or NULL */
static TrackableSet *detectedSet(int index)
{
	for (int i = 0; i < s_NumSets; i++)
		if (s_Sets[i].detected && index-- == 0)
			return &s_Sets[i];
	return NULL;
}

JNI_METHOD(jfloat, nGetPluginVersion)(JNIEnv *env, jobject self)
{
	return PLUGIN_VERSION;
}

JNI_METHOD(jboolean, nInit)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&s_Lock);
	clearState();
	pthread_mutex_unlock(&s_Lock);
	return JNI_TRUE;
}

JNI_METHOD(void, nDeinit)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&s_Lock);
	clearState();
	pthread_mutex_unlock(&s_Lock);
}

JNI_METHOD(jboolean, nAddTrackableSet)(JNIEnv *env, jobject self, jbyteArray data, jint len)
{
	if (data == NULL || len <= 0 || len > (*env)->GetArrayLength(env, data))
		return JNI_FALSE;

	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	const char *end = memchr(bytes, 0, len);
	int nameLength = end ? (int)(end - (const char *)bytes) : len;
	int markerLength = len - nameLength - 1;
	jboolean added = JNI_FALSE;
	if (markerLength > 0)
	{
		TrackableSet set = { 0 };
		set.name = strndup((const char *)bytes, nameLength);
		set.marker = malloc(markerLength);
		memcpy(set.marker, bytes + nameLength + 1, markerLength);
		set.markerLength = markerLength;

		pthread_mutex_lock(&s_Lock);
		s_Sets = realloc(s_Sets, (s_NumSets + 1) * sizeof(TrackableSet));
		s_Sets[s_NumSets++] = set;
		pthread_mutex_unlock(&s_Lock);
		added = JNI_TRUE;
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return added;
}

JNI_METHOD(jint, nGetNumberOfTrackables)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&s_Lock);
	int count = s_NumSets;
	pthread_mutex_unlock(&s_Lock);
	return count;
}

JNI_METHOD(void, nProcessFrame)(JNIEnv *env, jobject self, jbyteArray data, jint width, jint height, jint stride, jint methods)
{
	int rowStride = stride > 0 ? stride : width;
	int length = data ? (*env)->GetArrayLength(env, data) : 0;
	jbyte *frame = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;

	pthread_mutex_lock(&s_Lock);
	if (width > 0 && height > 0)
	{
		s_FrameWidth = width;
		s_FrameHeight = height;
	}
	s_NumDetected = 0;
	for (int i = 0; i < s_NumSets; i++)
	{
		TrackableSet *set = &s_Sets[i];
		set->detected = 0;
		if (!(methods & TRACKER_METHOD_STANDARD) || frame == NULL)
			continue;
		for (int y = 0; y < height && !set->detected && y * rowStride + width <= length; y++)
		{
			const unsigned char *row = (const unsigned char *)frame + y * rowStride;
			for (int x = 0; x + set->markerLength <= width; x++)
			{
				if (memcmp(row + x, set->marker, set->markerLength) == 0)
				{
					set->detected = 1;
					set->x = (float)x;
					set->y = (float)y;
					s_NumDetected++;
					break;
				}
			}
		}
	}
	pthread_mutex_unlock(&s_Lock);

	if (frame)
		(*env)->ReleaseByteArrayElements(env, data, frame, JNI_ABORT);
}

JNI_METHOD(jint, nGetNumberOfDetectedTrackables)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&s_Lock);
	int count = s_NumDetected;
	pthread_mutex_unlock(&s_Lock);
	return count;
}

static void callSetter(JNIEnv *env, jobject trackable, const char *getter, const char *getterSignature,
		const char *setterSignature, float a, float b, float c, float d)
{
	jclass trackableClass = (*env)->GetObjectClass(env, trackable);
	jobject value = (*env)->CallObjectMethod(env, trackable, (*env)->GetMethodID(env, trackableClass, getter, getterSignature));
	jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, value), "set", setterSignature);
	(*env)->CallVoidMethod(env, value, set, a, b, c, d);
}

JNI_METHOD(jobject, nGetTrackable)(JNIEnv *env, jobject self, jint index)
{
	pthread_mutex_lock(&s_Lock);
	TrackableSet *set = index >= 0 ? detectedSet(index) : NULL;
	float x = set ? set->x : 0.0f, y = set ? set->y : 0.0f;
	pthread_mutex_unlock(&s_Lock);
	if (set == NULL)
		return NULL;

	jclass trackableClass = (*env)->FindClass(env, "eu/cyrerix/androidar/Trackable");
	jobject trackable = (*env)->NewObject(env, trackableClass, (*env)->GetMethodID(env, trackableClass, "<init>", "()V"));
	callSetter(env, trackable, "getPosition", "()Leu/cyrerix/androidar/Vector3;", "(FFF)V", x, y, 0.0f, 0.0f);
	callSetter(env, trackable, "getOrientation", "()Leu/cyrerix/androidar/Quaternion;", "(FFFF)V", 0.0f, 0.0f, 0.0f, 1.0f);
	return trackable;
}

JNI_METHOD(void, nGet)(JNIEnv *env, jobject self, jfloatArray packet, jbyteArray name)
{
	if (packet == NULL || name == NULL)
		return;
	int nameLength = (*env)->GetArrayLength(env, name);
	jbyte *nameBytes = (*env)->GetByteArrayElements(env, name, NULL);
	const char *end = memchr(nameBytes, 0, nameLength);
	if (end)
		nameLength = (int)(end - (const char *)nameBytes);

	float values[7] = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
	int found = 0;
	pthread_mutex_lock(&s_Lock);
	for (int i = 0; i < s_NumSets && !found; i++)
	{
		TrackableSet *set = &s_Sets[i];
		if (set->detected && (int)strlen(set->name) == nameLength && memcmp(set->name, nameBytes, nameLength) == 0)
		{
			values[0] = set->x;
			values[1] = set->y;
			found = 1;
		}
	}
	pthread_mutex_unlock(&s_Lock);
	(*env)->ReleaseByteArrayElements(env, name, nameBytes, JNI_ABORT);

	if (found)
	{
		int count = (*env)->GetArrayLength(env, packet);
		(*env)->SetFloatArrayRegion(env, packet, 0, count < 7 ? count : 7, values);
	}
}

JNI_METHOD(jfloatArray, nGetProjectionMatrix)(JNIEnv *env, jobject self, jfloat nearPlane, jfloat farPlane)
{
	pthread_mutex_lock(&s_Lock);
	float aspect = s_FrameHeight > 0 ? (float)s_FrameWidth / (float)s_FrameHeight : 4.0f / 3.0f;
	pthread_mutex_unlock(&s_Lock);

	float f = 1.0f / tanf(FIELD_OF_VIEW_Y_DEGREES * (float)M_PI / 360.0f);
	float matrix[16] = { 0.0f };
	matrix[0] = f / aspect;
	matrix[5] = f;
	matrix[10] = (farPlane + nearPlane) / (nearPlane - farPlane);
	matrix[11] = -1.0f;
	matrix[14] = 2.0f * farPlane * nearPlane / (nearPlane - farPlane);

	jfloatArray result = (*env)->NewFloatArray(env, 16);
	(*env)->SetFloatArrayRegion(env, result, 0, 16, matrix);
	return result;
}

JNI_METHOD(jfloatArray, nGetArbi)(JNIEnv *env, jobject self, jfloat qX, jfloat qY, jfloat qZ, jfloat qW, jfloat floorHeight)
{
	// The view direction: -z turned by the orientation, v' = v + 2w(q x v) + 2q x (q x v)
	float tx = 2.0f * -qY, ty = 2.0f * qX;    // 2 (q x (0, 0, -1))
	float dx = qW * tx - qZ * ty;
	float dy = qW * ty + qZ * tx;
	float dz = -1.0f + qX * ty - qY * tx;

	float data[10];
	data[7] = 0.0f;
	data[8] = -floorHeight;
	data[9] = 0.0f;
	if (dy < 0.0f)
	{
		float t = floorHeight / -dy;
		data[7] = t * dx;
		data[9] = t * dz;
	}

	pthread_mutex_lock(&s_Lock);
	if (s_ArbiTracking)
	{
		memcpy(data, s_ArbiPose, sizeof(s_ArbiPose));
	}
	else
	{
		data[0] = data[7];
		data[1] = data[8];
		data[2] = data[9];
		data[3] = qX;
		data[4] = qY;
		data[5] = qZ;
		data[6] = qW;
	}
	pthread_mutex_unlock(&s_Lock);

	jfloatArray result = (*env)->NewFloatArray(env, 10);
	(*env)->SetFloatArrayRegion(env, result, 0, 10, data);
	return result;
}

JNI_METHOD(void, nSetSensedOrientation)(JNIEnv *env, jobject self, jfloatArray sensedOrientation)
{
	pthread_mutex_lock(&s_Lock);
	(*env)->GetFloatArrayRegion(env, sensedOrientation, 0, 4, s_SensedOrientation);
	pthread_mutex_unlock(&s_Lock);
}

JNI_METHOD(void, nArbiTrackStart)(JNIEnv *env, jobject self, jfloat posX, jfloat posY, jfloat posZ, jfloat oX, jfloat oY, jfloat oZ, jfloat oW)
{
	pthread_mutex_lock(&s_Lock);
	float pose[7] = { posX, posY, posZ, oX, oY, oZ, oW };
	memcpy(s_ArbiPose, pose, sizeof(pose));
	s_ArbiTracking = 1;
	pthread_mutex_unlock(&s_Lock);
}

JNI_METHOD(jboolean, nArbiTrackIsTracking)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&s_Lock);
	jboolean tracking = s_ArbiTracking ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&s_Lock);
	return tracking;
}

JNI_METHOD(void, nArbiTrackStop)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&s_Lock);
	s_ArbiTracking = 0;
	pthread_mutex_unlock(&s_Lock);
}

/* The licence server is not rebuilt: no key is granted, so the build is always free */
JNI_METHOD(void, nSetApiKey)(JNIEnv *env, jobject self, jstring apiKey, jstring packageName)
{
}

JNI_METHOD(jboolean, nIsFree)(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

static jboolean getFlag(int *flag)
{
	pthread_mutex_lock(&s_Lock);
	jboolean value = *flag ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&s_Lock);
	return value;
}

static void setFlag(int *flag, jboolean value)
{
	pthread_mutex_lock(&s_Lock);
	*flag = value ? 1 : 0;
	pthread_mutex_unlock(&s_Lock);
}

JNI_METHOD(jboolean, nGetMarkerRecoveryStatus)(JNIEnv *env, jobject self) { return getFlag(&s_MarkerRecovery); }
JNI_METHOD(void, nSetMarkerRecoveryStatus)(JNIEnv *env, jobject self, jboolean status) { setFlag(&s_MarkerRecovery, status); }
JNI_METHOD(jboolean, nGetExtensibleMarkersStatus)(JNIEnv *env, jobject self) { return getFlag(&s_ExtensibleMarkers); }
JNI_METHOD(void, nSetExtensibleMarkers)(JNIEnv *env, jobject self, jboolean status) { setFlag(&s_ExtensibleMarkers, status); }

/* The watermark's renderer is not rebuilt: what it is given is kept, nothing is drawn */
JNI_METHOD(void, nInitialiseWatermark)(JNIEnv *env, jobject self, jint pixelWidth, jint pixelHeight, jint textureWidth, jint textureHeight)
{
	pthread_mutex_lock(&s_Lock);
	int watermark[4] = { pixelWidth, pixelHeight, textureWidth, textureHeight };
	memcpy(s_Watermark, watermark, sizeof(watermark));
	pthread_mutex_unlock(&s_Lock);
}

JNI_METHOD(void, nUpdateWatermarkMatricies)(JNIEnv *env, jobject self, jint deviceOrientation)
{
	pthread_mutex_lock(&s_Lock);
	s_WatermarkOrientation = deviceOrientation;
	pthread_mutex_unlock(&s_Lock);
}

JNI_METHOD(void, nRenderWatermark)(JNIEnv *env, jobject self, jdouble data)
{
	pthread_mutex_lock(&s_Lock);
	s_WatermarkData = data;
	pthread_mutex_unlock(&s_Lock);
}
