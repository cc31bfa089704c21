/*
 * Stand-in for the XDS560 trace library's libTraceJNI.so, the native side of com.ti.xds560trace.JChannelServer.
 * The Channel Server of this world is the target settings file that the system property "trace.target"
 * names: connecting succeeds when it can be read, and DeviceMatch compares with its "deviceId". The progress
 * handler goes to the Java side of the Channel Server stand-in (JTRACE), which reports its operations to it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int connected;

static void throwTraceException(JNIEnv *env, const char *message)
{
	jclass exception = (*env)->FindClass(env, "com/ti/xds560trace/JTraceException");
	(*env)->ThrowNew(env, exception, message);
}

/* Copies the target settings file's name into path; returns 0 when the property is not set. */
static int targetSettingsPath(JNIEnv *env, char *path, size_t size)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "trace.target"));
	if (value == NULL)
		return 0;
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(path, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return 1;
}

/* Reads "deviceId" of the target settings; returns 0 when it is not there. */
static int deviceId(JNIEnv *env, long *id)
{
	char path[4096], line[1024];
	int found = 0;
	if (!targetSettingsPath(env, path, sizeof path))
		return 0;
	FILE *file = fopen(path, "r");
	if (file == NULL)
		return 0;
	while (!found && fgets(line, sizeof line, file) != NULL) {
		char *value = strchr(line, '=');
		if (value == NULL)
			continue;
		*value++ = '\0';
		char *key = strtok(line, " \t");
		if (key != NULL && strcmp(key, "deviceId") == 0) {
			*id = strtol(value, NULL, 0);
			found = 1;
		}
	}
	fclose(file);
	return found;
}

JNIEXPORT void JNICALL Java_com_ti_xds560trace_JChannelServer_Connect(JNIEnv *env, jclass cls, jboolean waitForConnection)
{
	char path[4096];
	FILE *file;
	if (!targetSettingsPath(env, path, sizeof path) || (file = fopen(path, "r")) == NULL) {
		throwTraceException(env, "Channel Server not found: no readable target settings (trace.target)");
		return;
	}
	fclose(file);
	connected = 1;
}

JNIEXPORT void JNICALL Java_com_ti_xds560trace_JChannelServer_Disconnect(JNIEnv *env, jclass cls)
{
	if (!connected)
		throwTraceException(env, "Not connected to the Channel Server");
	connected = 0;
}

JNIEXPORT void JNICALL Java_com_ti_xds560trace_JChannelServer_SetProgresshandler(JNIEnv *env, jclass cls, jobject handler)
{
	if (!connected) {
		throwTraceException(env, "Not connected to the Channel Server");
		return;
	}
	jclass jtrace = (*env)->FindClass(env, "com/ti/dvt/xds560trace/JTRACE");
	jmethodID setProgressHandler = (*env)->GetStaticMethodID(env, jtrace, "setProgressHandler", "(Lcom/ti/xds560trace/JChannelServerProgress;)V");
	(*env)->CallStaticVoidMethod(env, jtrace, setProgressHandler, handler);
}

JNIEXPORT jboolean JNICALL Java_com_ti_xds560trace_JChannelServer_DeviceMatchAvailable(JNIEnv *env, jclass cls)
{
	long id;
	if (!connected) {
		throwTraceException(env, "Not connected to the Channel Server");
		return JNI_FALSE;
	}
	return deviceId(env, &id) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ti_xds560trace_JChannelServer_DeviceMatch(JNIEnv *env, jclass cls, jint id, jint mask)
{
	long device;
	if (!connected) {
		throwTraceException(env, "Not connected to the Channel Server");
		return JNI_FALSE;
	}
	if (!deviceId(env, &device)) {
		throwTraceException(env, "The target has no device ID");
		return JNI_FALSE;
	}
	return ((unsigned int) device & (unsigned int) mask) == ((unsigned int) id & (unsigned int) mask) ? JNI_TRUE : JNI_FALSE;
}
