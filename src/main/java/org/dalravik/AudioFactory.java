/*
 * Singleton worker thread that moves audio both ways through a codec. While recording, run() reads
 * microphone PCM and queues it on encodeQueue in blocks of blockSize bytes; encodeFrame takes
 * those blocks and writes an encoded payload after a 12-byte header area. Received packets enter
 * through onAmrReceived, are decoded by decodeFrames into pooled JitterFrames and handed to the
 * JitterBuffer; once requestPlay sets playRequested, run() drains playQueue into the AudioTrack.
 * Frames circulate between recordPool/encodeQueue and playPool/playQueue instead of being
 * reallocated, and recordLock is the signal that wakes run().
 */
package org.dalravik;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.Vector;

import orange.poc.client.android.rtp.AmrCode;
import orange.poc.client.android.rtp.RtpPacket;

import org.wellador.util.SipLog;

public final class AudioFactory extends Thread {
	
	static String TAG = "AudioFactory";
	
	private static AudioFactory instance = null;
	
	private AudioRecord recorder = null;
	private byte[] recordBuffer;
	private AmrCode codec = null;

	/**
	 * At 8000 Hz, 16-bit mono, pcmFrameSize 320 bytes is 160 samples (20 ms), and blockSize 2560
	 * bytes is eight such frames (160 ms).
	 */
	private int sampleRate = 8000;
	protected int blockSize = 2560;
	private int recordBufferSize = 0;
	private int pcmFrameSize =320;
	
	private AudioTrack player = null;
	/**
	 * Five blocks, 12800 bytes: the most PCM that one pass of the play branch in run() writes to
	 * the player.
	 */
	private int playBufferSize = blockSize * 5;
	
	private boolean running = true;
	private boolean recording = false;
	protected boolean playRequested = false;

	private byte[] playBuffer = new byte[playBufferSize];
	private byte[] decodedBuffer = new byte[pcmFrameSize];
	/**
	 * Holds one table-of-contents byte followed by that frame's payload, in the layout passed to
	 * the decoder.
	 */
	private byte[] encodedFrame = new byte[33];
	private byte[] encodeInput = new byte[pcmFrameSize];
	private byte[] encodeOutput = new byte[14];

	/**
	 * recordLock wakes run(); recorderLock guards recorder against stopRecord releasing it
	 * mid-read; playerLock guards player creation and writes.
	 */
	private Object recordLock = new Object();
	private Object recorderLock = new Object();
	private Object playerLock = new Object();
	/**
	 * Indexed by the 4-bit frame type; an entry minus one is the number of payload bytes that
	 * frame has after its table-of-contents byte.
	 */
	private Vector frameSizes;
	
	protected long lastTime;
	private Vector recordPool;
	private Vector encodeQueue;
	protected Vector playPool;
	protected Vector playQueue;
	private JitterBuffer jitterBuffer;
	
	protected AudioFactory() {
		initAudio();
		lastTime = System.currentTimeMillis();
		
		recordPool = new Vector();
		encodeQueue = new Vector();
		for (int i = 0; i < 10; i++) {
			recordPool.add(new JitterFrame(this));
		}
		playPool = new Vector();
		playQueue = new Vector();
		for (int i = 0; i < 20; i++) {
			playPool.add(new JitterFrame(this));
		}
		jitterBuffer = new JitterBuffer(this);
		jitterBuffer.start();
	}
	
	/**
	 * Walks the table of contents from offset 13, sums payload sizes, checks they fit in len, then
	 * decodes each frame into buffer at i * 320 and returns the PCM byte count, or 0 on any
	 * malformed header.
	 */
	private int decodeFrames(byte[] data, int len, byte[] buffer) {
		boolean wrong = false;
		int start = 13;
		int size = 0;
		int offset;
		int index;
		int frameType;
		int i = start;
		int frames = 0;
		// table of contents follows the RTP header and the payload header byte
		while (true) {
			if (i >= len) {
				wrong = true;
				break;
			}
			byte b = data[i++];
			// Entries without bit 0x04 set are rejected.
			if ((b & 0x04) == 0) {
				wrong = true;
				break;
			}
			frameType = (b >> 3) & 0x0F;
			// Types 9 to 14 are rejected; 15 passes and is looked up in frameSizes.
			if (frameType > 8 && frameType < 15) {
				wrong = true;
				break;
			}
			size += ((Integer) frameSizes.get(frameType)).intValue() - 1;
			frames++;
			// Bit 0x80 set means another entry follows; clear ends the table.
			if ((b & 0x80) <= 0)
				break;
		}
		// Example: two type-7 entries end the table at i = 15 and add 2 * 31 = 62, so len must be
		// at least 77.
		if (i + size > len)
			wrong = true;
		if (wrong) {
			SipLog.errorNoThrowable(TAG, "playAudio error");
			return 0;
		}
		offset = i;
		i = 0;
		while (i < frames) {
			// frame type
			try {
				// The type is read again from the table entry, at start + i, for this frame.
				index = (data[start + i] >> 3) & 0x0F;
				// amr data
				size = ((Integer) frameSizes.get(index)).intValue() - 1;
				
				// The table byte leads encodedFrame so the decoder sees header then payload, as
				// laid out in encodedFrame.
				System.arraycopy(data, 13 + i, encodedFrame, 0, 1);
				System.arraycopy(data, offset, encodedFrame, 1, size);
				offset += size;
				
				codec.Decoder_Interface_Decode(encodedFrame,
						decodedBuffer, 0);
				System.arraycopy(decodedBuffer, 0, buffer, i * pcmFrameSize,
						pcmFrameSize);
			} catch (Exception e) {
				// A failed frame is only logged; its slot in buffer keeps earlier contents and is
				// still counted in the return value.
				SipLog.errorNoThrowable(TAG, e.getMessage());
			}
			i++;
		}
		return frames * pcmFrameSize;
	}

	public static AudioFactory getInstance() {
		if (instance == null)
			instance = new AudioFactory();
		return instance;
	}
	
	/* ----- Queues --------------------------------------------------------- */
	public static void enqueue(Vector queue, JitterFrame f) {
		if (f != null) {
			synchronized (queue) {
				queue.add(f);
			}
		}
	}

	/**
	 * Waits at most once; returns null if woken while the queue is still empty, as after release()
	 * notifies encodeQueue.
	 */
	private static JitterFrame dequeue(Vector queue) {
		JitterFrame ret = null;
		synchronized (queue) {
			if (queue.size() == 0)
				try {
					queue.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			if (queue.size() > 0)
				ret = (JitterFrame) queue.remove(0);
		}
		return ret;
	}

	/* ---------------------------------------------------------------------- */

	private boolean initAudio() {
		SipLog.info(TAG, "initAudio begin.......");
		
		synchronized (recorderLock) {
			if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
				recordBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// Rounds up to a whole number of blocks, e.g. a minimum of 4096 becomes 4096 -
				// 1536 + 2560 = 5120.
				if (recordBufferSize % blockSize != 0)
					recordBufferSize = recordBufferSize - recordBufferSize % blockSize + blockSize;
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
				recordBuffer = new byte[recordBufferSize];
			}
		}
		
		synchronized (playerLock) {
			SipLog.info(TAG, "init player begin.....");
			if (player == null) {
				int minBufferSize;
				minBufferSize = android.media.AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				player = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
						AudioTrack.MODE_STREAM);
				SipLog.info(TAG, "AudioTrack Success!!!!");
			}
		}
		// The size table and codec are built once; later calls only recreate the recorder or
		// player.
		if (codec == null) {
			frameSizes = new Vector();
			frameSizes.add(Integer.valueOf(13));
			frameSizes.add(Integer.valueOf(14));
			frameSizes.add(Integer.valueOf(16));
			frameSizes.add(Integer.valueOf(18));
			frameSizes.add(Integer.valueOf(20));
			frameSizes.add(Integer.valueOf(21));
			frameSizes.add(Integer.valueOf(27));
			frameSizes.add(Integer.valueOf(32));
			frameSizes.add(Integer.valueOf(6));
			frameSizes.add(Integer.valueOf(7));
			frameSizes.add(Integer.valueOf(6));
			frameSizes.add(Integer.valueOf(6));
			frameSizes.add(Integer.valueOf(0));
			frameSizes.add(Integer.valueOf(0));
			frameSizes.add(Integer.valueOf(0));
			frameSizes.add(Integer.valueOf(1));
			codec = new AmrCode();
			codec.Decoder_Interface_init();
			codec.Encoder_Interface_init(1);
		}
		return true;
	}

	/**
	 * Blocks for a recorded block and returns -1 if none arrives, 0 for an empty block, otherwise
	 * the byte count written from offset 12; bytes 0 to 11 are left for the caller. Example: 2560
	 * bytes give 8 frames, table entries at 13 to 20, payload from 21.
	 */
	public final int encodeFrame(byte[] buffer) {
		JitterFrame recorded = dequeue(encodeQueue);
		if(recorded==null)
			return -1;
		if (recorded.length <= 0){
			recordPool.add(recorded);
			return 0;
		}
		byte [] rawBuffer = recorded.data;
		int frames = recorded.length/pcmFrameSize;
		buffer[12] = (byte) 0xF0;
		int index = 12+1;
		// table of contents: every entry has the follow bit set except the last one
		for(int i=0;i<frames;i++){
			buffer[index++] = (byte) 0x8C;
		}
		// The last entry becomes 12, which lacks the 0x80 follow bit.
		buffer[index-1] = 12;
		
		for (int i = 0; i < frames; i++) {
			System.arraycopy(rawBuffer, pcmFrameSize * i, encodeInput, 0,
					pcmFrameSize);
			int size = codec.Encoder_Interface_Encode(
					1, encodeInput, encodeOutput,
					0);
			// Entry i is replaced by the codec's first output byte; all but the last get 0x80
			// added to keep the follow bit.
			if(i==frames-1){
					buffer[i+13] = encodeOutput[0];
			}else{
					buffer[i+13] = (byte) (encodeOutput[0]+0x80);
			}
			
			// Only the bytes after the codec's first output byte are appended.
			for (int j = 0; j < size - 1; j++) {
				buffer[index++] = encodeOutput[j + 1];
			}
		}
		recordPool.add(recorded);
		return index-12;
	}

	/**
	 * Adds ten new frames when the pool is empty, so it neither waits nor returns null.
	 */
	public final JitterFrame takeFrame(Vector queue) {
		synchronized (queue) {
			if (queue.size() == 0) {
				for (int i = 0; i < 10; i++)
					queue.add(new JitterFrame(this));
			}
			return (JitterFrame) queue.remove(0);
		}
	}

	public final void onAmrReceived(byte[] data,int length){
		RtpPacket packet = new RtpPacket();
		packet.setBuffer(data);
		packet.length = length;
		SipLog.verbose(TAG, "PoCClient AMR Receive|Length:"+length+"|SSRC:"+packet.getSsrc()
				+"|Times:"+System.currentTimeMillis()+"|SequenceNumber:"+packet.getSequenceNumber());
		SipLog.dumpHex(TAG, data, length);
		
		JitterFrame jf = takeFrame(playPool);
		jf.receiveTime = System.currentTimeMillis();
		jf.sequence = packet.getSequenceNumber();
		jf.ssrc = packet.getSsrc();
		jf.timestamp = packet.getTimestamp();
		// Packets longer than 31 bytes are flagged as voice.
		jf.voiceActive = length>31;
		int size = decodeFrames(data, length,
				jf.data);
		// An undecodable packet puts its frame straight back into playPool.
		if (size == 0)
			enqueue(playPool, jf);
		else {
			jf.length = size;
			// Counts 320-byte frames, e.g. 640 bytes give 2.
			jf.duration = size / pcmFrameSize;
			jitterBuffer.addFrame(jf);
		}
	}

	/**
	 * Clearing running, then notifying recordLock and encodeQueue, lets run() exit and wakes any
	 * encodeFrame caller, which then gets -1.
	 */
	public final void release() {
		running = false;
		stopRecord();
		if (player != null && player.getState() == AudioTrack.STATE_INITIALIZED) {
			player.release();
			player = null;
		}
		jitterBuffer.shutdown();
		synchronized (recordLock) {
			recordLock.notifyAll();
		}
		synchronized (encodeQueue) {
			encodeQueue.notifyAll();
		}
		// The next getInstance() builds a fresh instance with new recorder, player and pools.
		instance = null;
	}

	/**
	 * Recreates the recorder via initAudio when stopRecord has released it.
	 */
	public final boolean isAudioAvailable() {
		if(recorder==null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED){
			initAudio();
		}
		try {
            if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED)
            {
            	SipLog.errorNoThrowable(TAG, "isAudioAvailable: check failed");
                return false;
            }
            return true;
        } catch (Exception e) {
        }
        return false;
	}

	public final boolean startRecord() {
		SipLog.info(TAG, "startRecord");
		
		if (!isAudioAvailable()) {
			return false;
		}
		SipLog.verbose(TAG, "startRecord status:"+recorder.getState());
		// startRecording is skipped when the recorder is already recording.
		if (recorder.getState() == AudioRecord.STATE_INITIALIZED
				&& recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
			recorder.startRecording();
		}
		
		recording = true;
		
		synchronized (recordLock) {
			recordLock.notifyAll();
		}
		return true;
	}

	/**
	 * Releases and nulls the recorder, so the next startRecord must rebuild it through
	 * isAudioAvailable.
	 */
	public final synchronized void stopRecord(){
		SipLog.info(TAG, "stopRecord");
		recording = false;
		
		synchronized (recorderLock) {
			if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				recorder.stop();
				recorder.release();
				recorder = null;
				SipLog.info(TAG, "AudioFactory: stopRecord");
			} 
		}
	}
	

	/**
	 * Sets the flag before notifying so run() sees it after waking.
	 */
	protected final boolean requestPlay() {
		playRequested = true;
		synchronized (recordLock) {
			recordLock.notifyAll();
		}
		return true;
	}

	public final void stopDecoding(){
		if(jitterBuffer!=null){
			jitterBuffer.flush();
		}
	}
	
	public final void run() {
		SipLog.info(TAG, "AudioFactory work thread started");
		JitterFrame queued;
		
		while (running) {
			synchronized (recordLock) {
				try {
					// Waits only while neither recording nor playback is pending.
					if (!recording && !playRequested) {
						recordLock.wait();
					}				
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if (!running)
				break;
			
			if (recording) {
				int result = 0;
				synchronized (recorderLock) {
					// A stopped or released recorder sends the loop back to the top.
					if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED || 
							recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED){
						SipLog.info(TAG, "run, AudioRecord maybe already stopped,"+recording);
						continue;
					}
					result = recorder.read(recordBuffer, 0, recordBufferSize);				
				}
				if (result <= 0) {
					SipLog.errorNoThrowable(TAG, "read Audio result error :" + result);
					continue;
				}
				// A read shorter than a block is dropped, e.g. 6000 bytes queue two blocks and
				// discard 880.
				int frames = result / blockSize;
				for (int i = 0; i < frames; i++) {
					JitterFrame frame = takeFrame(recordPool);
					System.arraycopy(recordBuffer, blockSize * i, frame.data, 0,blockSize);
					frame.length = blockSize;
					synchronized (encodeQueue) {
						encodeQueue.add(frame);
						encodeQueue.notifyAll();
					}
				}
				// While recording, the play branch is never reached.
				continue;
			}
			
			if (playRequested) {
				synchronized (playerLock) {
					playRequested = false;
					int totalSize = 0;
					synchronized (playQueue) {
						while (playQueue.size() > 0) {
							queued = (JitterFrame) playQueue.remove(0);
							// A frame that would overflow playBuffer is put back and playRequested
							// stays set, so the next pass runs without waiting.
							if (totalSize + queued.length > playBufferSize) {
								// played in the next round
								playQueue.add(0, queued);
								playRequested = true;
								break;
							}
							System.arraycopy(queued.data, 0, playBuffer, totalSize,
									queued.length);
							totalSize += queued.length;
							SipLog.verbose(TAG, "Play Seq: "+queued.sequence);
							// Frames go back to playPool once their bytes are copied.
							enqueue(playPool, queued);
						}
					}
					if(totalSize == 0)	continue;
					try {
						if (player.getState() != AudioTrack.STATE_UNINITIALIZED) {
							// Pause then play before each write.
							player.pause();
							player.play();
							int result = player.write(playBuffer, 0, totalSize);
							SipLog.verbose(TAG, "playAudio write:"+result);
						}else{
							player.getState();
							if(player.getState()!=AudioTrack.STATE_UNINITIALIZED){
								player.pause();
								player.play();
								int result = player.write(playBuffer, 0, totalSize);
								SipLog.verbose(TAG, "playAudio write:"+result);
							}else{
								SipLog.info(TAG, "AudioTrack INITIALIZED Fail:"+player.getState());
							}
						}
					} catch (Exception e) {
						SipLog.errorNoThrowable(TAG, e.getLocalizedMessage());
						continue;
					}
				}
			}
			
		}
		SipLog.info(TAG, "AudioFactory work thread end");
	}
}
