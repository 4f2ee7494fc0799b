package orange.poc.client.android.rtp;

public class AmrCode {
	public native boolean Decoder_Interface_init();

	public native int Decoder_Interface_Decode(byte[] frame, byte[] speech,
			int bfi);

	public native boolean Encoder_Interface_init(int dtx);

	public native int Encoder_Interface_Encode(int mode, byte[] speech,
			byte[] frame, int forceSpeech);

	static {
		System.loadLibrary("gsmamr");
	}
}
