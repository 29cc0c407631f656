/* Stand-in for the native cocos2d-x game, libgame.so, that both activities load: it only prints
   what the two entry points receive, through android.util.Log under the tag "game". */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *text) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_fennetia_HappyTrip_MyUpdaterActivity_setTargetResAndExtDir(JNIEnv *env, jobject obj, jint targetW, jint targetH, jstring extDir) {
	char text[1024];
	const char *dir = (*env)->GetStringUTFChars(env, extDir, NULL);
	snprintf(text, sizeof text, "setTargetResAndExtDir %d %d %s", targetW, targetH, dir);
	(*env)->ReleaseStringUTFChars(env, extDir, dir);
	say(env, text);
}

JNIEXPORT void JNICALL Java_com_fennetia_HappyTrip_HappyTrip_setAdsDisabled(JNIEnv *env, jobject obj, jboolean disabled) {
	say(env, disabled ? "setAdsDisabled true" : "setAdsDisabled false");
}
