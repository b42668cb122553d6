/* Stand-in for the app's native Qt library: implements the Java side's native methods and
 * reports each call, with what it received, as one line to the Android log (tag "TheSendaNative"). */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *format, ...)
{
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "TheSendaNative"),
                                (*env)->NewStringUTF(env, line));
}

/* Copies a Java string into buffer; null becomes "null". */
static const char *text(JNIEnv *env, jstring value, char *buffer, size_t size)
{
    if (value == NULL)
        return "null";
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return buffer;
}

JNIEXPORT void JNICALL Java_de_norrolio_thesenda_NativeMethods_deviceFoundCallback(JNIEnv *env, jclass cls, jobject device)
{
    jclass type = (*env)->GetObjectClass(env, device);
    jstring address = (*env)->GetObjectField(env, device, (*env)->GetFieldID(env, type, "address", "Ljava/lang/String;"));
    jstring name = (*env)->GetObjectField(env, device, (*env)->GetFieldID(env, type, "name", "Ljava/lang/String;"));
    jint rssi = (*env)->GetIntField(env, device, (*env)->GetFieldID(env, type, "rssi", "I"));
    jbyteArray record = (*env)->GetObjectField(env, device, (*env)->GetFieldID(env, type, "scanRecord", "[B"));
    char a[64], n[128];
    report(env, "deviceFound address=%s name=%s rssi=%d record=%d bytes", text(env, address, a, sizeof a),
           text(env, name, n, sizeof n), (int) rssi, record ? (int) (*env)->GetArrayLength(env, record) : 0);
}

JNIEXPORT void JNICALL Java_de_norrolio_thesenda_NativeMethods_scanFinishedCallback(JNIEnv *env, jclass cls)
{
    report(env, "scanFinished");
}

JNIEXPORT void JNICALL Java_de_norrolio_thesenda_NativeMethods_scanErrorCallback(JNIEnv *env, jclass cls, jint error)
{
    report(env, "scanError error=%d", (int) error);
}

JNIEXPORT void JNICALL Java_de_norrolio_thesenda_TheSendaAppActivity_importTemplate(JNIEnv *env, jclass cls, jstring name, jstring uri, jbyteArray content)
{
    char n[256], u[256];
    report(env, "importTemplate name=%s uri=%s size=%d bytes", text(env, name, n, sizeof n), text(env, uri, u, sizeof u),
           content ? (int) (*env)->GetArrayLength(env, content) : 0);
}
