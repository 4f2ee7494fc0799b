package orange.poc.client.android.rtp;

public class AmrCode {
	public native boolean Decoder_Interface_init();

	public native int Decoder_Interface_Decode(byte[] speech, byte[] inFrame,
			int obj);

	public native boolean Encoder_Interface_init(int obj);

	public native int Encoder_Interface_Encode(int obj, byte[] inFrame,
			byte[] speech, int obj1);

	static {
		System.loadLibrary("gsmamr");
	}
}
