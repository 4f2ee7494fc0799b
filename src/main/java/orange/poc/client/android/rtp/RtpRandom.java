package orange.poc.client.android.rtp;

import java.util.Random;

/**
* RTP 头字段的随机数生成
*/
public final class RtpRandom {
	private static long startTime;
	private static Random random;
	
	static {
		RtpRandom.startTime = System.currentTimeMillis();
		RtpRandom.random = new Random(RtpRandom.startTime);
	}
	
	public static int nextRandomInt() {
		return RtpRandom.random.nextInt();
	}
	
	public static long nextRandomLong() {
		return RtpRandom.random.nextLong();
	}
}
