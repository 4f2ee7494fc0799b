/*
 * Stands in for the app's native AMR codec library (libgsmamr.so, loaded by
 * orange.poc.client.android.rtp.AmrCode), over Debian's libopencore-amrnb.
 *
 * The four AmrCode natives map one to one onto opencore's
 * Encoder_Interface_* / Decoder_Interface_* calls. The callers hold no codec
 * handle, so the library keeps one encoder and one decoder state for the
 * process; a later init keeps the state already made (another thread may be
 * using it). Speech is 160 16-bit native-endian samples (320 bytes); frames
 * are in storage format: a header byte (FT << 3 | Q) and the frame bytes.
 */
#include <jni.h>
#include <opencore-amrnb/interf_dec.h>
#include <opencore-amrnb/interf_enc.h>

#define PCM_SAMPLES 160
#define MAX_FRAME 32

static void *encoder;
static void *decoder;

JNIEXPORT jboolean JNICALL
Java_orange_poc_client_android_rtp_AmrCode_Decoder_1Interface_1init(JNIEnv *env, jobject self)
{
	if (decoder == NULL)
		decoder = Decoder_Interface_init();
	return decoder != NULL;
}

JNIEXPORT jboolean JNICALL
Java_orange_poc_client_android_rtp_AmrCode_Encoder_1Interface_1init(JNIEnv *env, jobject self, jint dtx)
{
	if (encoder == NULL)
		encoder = Encoder_Interface_init(dtx);
	return encoder != NULL;
}

/* Encodes 320 bytes of speech into out; returns the bytes written, header included. */
JNIEXPORT jint JNICALL
Java_orange_poc_client_android_rtp_AmrCode_Encoder_1Interface_1Encode(JNIEnv *env, jobject self,
		jint mode, jbyteArray speech, jbyteArray out, jint forceSpeech)
{
	short pcm[PCM_SAMPLES];
	unsigned char frame[MAX_FRAME];
	int size;

	(*env)->GetByteArrayRegion(env, speech, 0, sizeof(pcm), (jbyte *) pcm);
	size = Encoder_Interface_Encode(encoder, (enum Mode) mode, pcm, frame, forceSpeech);
	if (size > 0)
		(*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *) frame);
	return size;
}

/* Decodes one frame (header byte first) into 320 bytes of speech. */
JNIEXPORT jint JNICALL
Java_orange_poc_client_android_rtp_AmrCode_Decoder_1Interface_1Decode(JNIEnv *env, jobject self,
		jbyteArray in, jbyteArray speech, jint bfi)
{
	unsigned char frame[MAX_FRAME] = { 0 };
	short pcm[PCM_SAMPLES];
	jsize length = (*env)->GetArrayLength(env, in);

	(*env)->GetByteArrayRegion(env, in, 0, length < MAX_FRAME ? length : MAX_FRAME, (jbyte *) frame);
	Decoder_Interface_Decode(decoder, frame, pcm, bfi);
	(*env)->SetByteArrayRegion(env, speech, 0, sizeof(pcm), (jbyte *) pcm);
	return 0;
}
