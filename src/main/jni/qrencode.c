/* JNI glue between CreateFragment.CreateQrFromString and libqrencode: one byte per module of
 * the square symbol, low bit set for a dark module; an empty array when the text can't be encoded. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <qrencode.h>

JNIEXPORT jbyteArray JNICALL
Java_org_cylerix_dk_qrdog_CreateFragment_CreateQrFromString(JNIEnv *env, jclass cls, jstring value,
        jint ecc_level, jboolean sjis)
{
    jclass stringClass = (*env)->GetObjectClass(env, value);
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, sjis ? "Shift_JIS" : "UTF-8");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, value, getBytes, charset);
    jsize length = (*env)->GetArrayLength(env, bytes);
    char *text = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) text);
    text[length] = '\0';

    QRcode *code = length > 0 ? QRcode_encodeString(text, 0, (QRecLevel) ecc_level, sjis ? QR_MODE_KANJI : QR_MODE_8, 1) : NULL;
    free(text);

    int size = code ? code->width * code->width : 0;
    jbyteArray result = (*env)->NewByteArray(env, size);
    if (code) {
        (*env)->SetByteArrayRegion(env, result, 0, size, (const jbyte *) code->data);
        QRcode_free(code);
    }
    return result;
}
