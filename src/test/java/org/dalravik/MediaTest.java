package org.dalravik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import orange.poc.client.android.testing.PocTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaroro.transport.Datagram;
import org.quaroro.transport.UdpChannel;
import org.quaroro.transport.UdpListener;
import org.quaroro.transport.UdpSender;
import org.quaroro.transport.UdpSocket;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.wellador.util.FloorState;

/** Talk bursts out as AMR over RTP and back into played audio; TBCP messages; the floor states. */
@RunWith(PocTestRunner.class)
public class MediaTest {
	/** A TBCP message as a PoC server sends it: RTCP APP "PoC1" of the subtype, with the fields after the name. */
	private static byte[] tbcp(int type, byte[] fields) {
		ByteBuffer b = ByteBuffer.allocate((12 + fields.length + 3) / 4 * 4);
		b.put((byte) (0x80 | type)).put((byte) 204).putShort((short) (b.capacity() / 4 - 1)).putInt(7).putInt(0x506F4331).put(fields);
		return b.array();
	}

	@Test
	public void talkBurstGoesOutAsAmrRtpAndPlaysBackFrameByFrame() throws Exception {
		// the microphone hears a 440 Hz tone
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int sample;

			@Override
			public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
				for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000));
					audio[i] = (byte) s;
					audio[i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
		AtomicInteger played = new AtomicInteger();
		AtomicInteger loudest = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
			ByteBuffer pcm = ByteBuffer.wrap(audio).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			while (pcm.remaining() > 1) {
				loudest.accumulateAndGet(Math.abs(pcm.getShort()), Math::max);
			}
			// counted once measured: the test reads the loudest sample as soon as every byte is counted
			played.addAndGet(audio.length);
		});
		DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		peer.setSoTimeout(10000);
		UdpChannel channel = new UdpChannel(new UdpSocket(), new UdpListener() {
			public void onPacket(Datagram datagram) {
			}

			public void onError(UdpChannel stream, Exception error) {
			}
		});
		// audio is one object per process: start from a fresh one, as the app's process does
		AudioFactory.getInstance().release();
		RtpProvider rtp = RtpProvider.getInstance();
		List<byte[]> sent = new ArrayList<byte[]>();
		try {
			rtp.start();
			rtp.startSending(new UdpSender("127.0.0.1", peer.getLocalPort(), channel));
			// more than the player's buffer takes in one round (5 packets)
			for (int i = 0; i < 8; i++) {
				DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
				peer.receive(p);
				sent.add(Arrays.copyOf(p.getData(), p.getLength()));
			}
			rtp.stopSending();
			for (int i = 0; i < sent.size(); i++) {
				byte[] packet = sent.get(i);
				assertEquals("RTP version 2", 0x80, packet[0] & 0xC0);
				assertEquals("AMR payload type", 106, packet[1] & 0x7F);
				assertEquals("marker on the first packet only", i == 0, (packet[1] & 0x80) != 0);
				assertArrayEquals("one SSRC for the burst", Arrays.copyOfRange(sent.get(0), 8, 12), Arrays.copyOfRange(packet, 8, 12));
				assertEquals("sequence", ((sent.get(0)[2] & 0xFF) << 8 | sent.get(0)[3] & 0xFF) + i, (packet[2] & 0xFF) << 8 | packet[3] & 0xFF);
				// 8 MR515 frames of 20 ms: payload header, 8 table-of-contents entries, 8 x 13 bytes
				assertEquals(12 + 1 + 8 + 8 * 13, packet.length);
				AudioFactory.getInstance().onAmrReceived(packet, packet.length);
			}
			AudioFactory.getInstance().stopDecoding();
			long end = System.currentTimeMillis() + 10000;
			while (played.get() < 8 * 8 * 320 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertEquals("every frame played", 8 * 8 * 320, played.get());
			assertTrue("the tone is heard, loudest sample " + loudest.get(), loudest.get() > 1000);
		} finally {
			rtp.stop();
			channel.stop();
			peer.close();
		}
	}

	@Test
	public void tbcpRequestAndReleaseAreBuiltAndServerMessagesParsed() {
		byte[] request = new byte[32];
		assertEquals(13, RtcpCodec.writeFloorRequest(request, 0x01020304));
		assertArrayEquals(new byte[] { (byte) 0x80, (byte) 204, 0, 2, 1, 2, 3, 4, 'P', 'o', 'C', '1', 0 }, Arrays.copyOf(request, 13));
		byte[] release = new byte[32];
		assertEquals(16, RtcpCodec.writeFloorRelease(release, 0x01020304, 258));
		assertArrayEquals(new byte[] { (byte) 0x84, (byte) 204, 0, 3, 1, 2, 3, 4, 'P', 'o', 'C', '1', 1, 2, 0, 0 }, Arrays.copyOf(release, 16));

		assertEquals(RtcpCodec.TYPE_FLOOR_GRANT, RtcpCodec.parse(tbcp(1, new byte[8]), 20).getType());
		byte[] id = "sip:13800000002@ptt.com".getBytes(StandardCharsets.UTF_8);
		byte[] name = "Bob Ω".getBytes(StandardCharsets.UTF_8);
		byte[] takenFields = ByteBuffer.allocate(8 + id.length + name.length).putInt(0x0A0B0C0D).put((byte) 1).put((byte) id.length).put(id)
				.put((byte) 2).put((byte) name.length).put(name).array();
		byte[] takenPacket = tbcp(2, takenFields);
		RtcpPacket taken = RtcpCodec.parse(takenPacket, takenPacket.length);
		assertEquals(RtcpCodec.TYPE_FLOOR_TAKEN, taken.getType());
		assertEquals(0x0A0B0C0DL, taken.getSsrc());
		assertEquals("sip:13800000002@ptt.com", taken.getUserId());
		assertEquals("Bob Ω", taken.getDisplayName());
		// a user id and a display name of more than 127 bytes
		byte[] longId = ("sip:" + "8".repeat(140) + "@ptt.com").getBytes(StandardCharsets.UTF_8);
		byte[] longName = "名".repeat(50).getBytes(StandardCharsets.UTF_8);
		byte[] longTaken = tbcp(2, ByteBuffer.allocate(8 + longId.length + longName.length).putInt(1).put((byte) 1).put((byte) longId.length)
				.put(longId).put((byte) 2).put((byte) longName.length).put(longName).array());
		taken = RtcpCodec.parse(longTaken, longTaken.length);
		assertEquals(new String(longId, StandardCharsets.UTF_8), taken.getUserId());
		assertEquals("名".repeat(50), taken.getDisplayName());
		assertNull(RtcpCodec.parse(longTaken, longTaken.length - 8));
		assertEquals(0x12348699, RtcpCodec.readSsrc(new byte[] { 0, 0, 0, 0, 0x12, 0x34, (byte) 0x86, (byte) 0x99 }));
		byte[] deny = tbcp(3, new byte[] { 1, 19, 'F', 'l', 'o', 'o', 'r', ' ', 'a', 'l', 'r', 'e', 'a', 'd', 'y', ' ', 't', 'a', 'k', 'e', 'n' });
		RtcpPacket denied = RtcpCodec.parse(deny, deny.length);
		assertEquals(RtcpCodec.TYPE_FLOOR_DENY, denied.getType());
		assertEquals("Floor already taken", denied.getText());
		assertEquals(RtcpCodec.TYPE_FLOOR_IDLE, RtcpCodec.parse(tbcp(5, new byte[0]), 12).getType());
		assertEquals(RtcpCodec.TYPE_FLOOR_REVOKE, RtcpCodec.parse(tbcp(6, new byte[4]), 16).getType());

		// short or cut packets are refused, not read past their end
		assertNull(RtcpCodec.parse(new byte[] { 1 }, 1));
		assertNull(RtcpCodec.parse(tbcp(1, new byte[0]), 12));
		byte[] cut = Arrays.copyOf(deny, 16);
		cut[3] = 3;
		assertNull(RtcpCodec.parse(cut, 16));
		assertNull(RtcpCodec.parse(tbcp(2, new byte[0]), 12));
	}

	/** An RTP packet of one AMR NO_DATA frame. */
	private static byte[] amr(int sequence) {
		return new byte[] { (byte) 0x80, 106, 0, (byte) sequence, 0, 0, 0, 0, 0, 0, 0, 7, (byte) 0xF0, 0x7C };
	}

	@Test
	public void lateFrameIsPlayedInOrderAndTheJitterThreadEndsOnRelease() throws Exception {
		AudioFactory.getInstance().release();
		for (int round = 0; round < 2; round++) {
			Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
			// its player is not started: what the jitter buffer hands on stays in the play queue
			AudioFactory audio = AudioFactory.getInstance();
			Thread jitter = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof JitterBuffer && !before.contains(t)).findFirst().get();
			if (round == 1) {
				for (int seq : new int[] { 0, 1, 2 }) {
					audio.onAmrReceived(amr(seq), 14);
				}
				long end = System.currentTimeMillis() + 5000;
				while (audio.playQueue.size() < 3 && System.currentTimeMillis() < end) {
					Thread.sleep(10);
				}
				// give the jitter thread its wait after frame 2 (20 ms a frame) to find the buffer dry
				Thread.sleep(300);
				// 3 arrives after 4 and 5; the buffer, run dry once, holds all three
				for (int seq : new int[] { 4, 5, 3 }) {
					audio.onAmrReceived(amr(seq), 14);
				}
				audio.stopDecoding();
				List<Integer> order = new ArrayList<Integer>();
				for (Object frame : audio.playQueue) {
					order.add(((JitterFrame) frame).sequence);
				}
				assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), order);
			}
			// released before or after frames came
			while (jitter.getState() != Thread.State.WAITING && jitter.getState() != Thread.State.TIMED_WAITING) {
				Thread.sleep(10);
			}
			audio.release();
			jitter.join(5000);
			assertFalse("jitter thread ended", jitter.isAlive());
		}
	}

	@Test
	public void floorStatesRefuseTheMovesTheyMust() {
		assertEquals(FloorState.SP_STATE_FLOOR_REQUEST, FloorState.SP_STATE_IDLE.transitionTo(FloorState.SP_STATE_FLOOR_REQUEST));
		assertEquals(FloorState.SP_STATE_GRANTED, FloorState.SP_STATE_FLOOR_REQUEST.transitionTo(FloorState.SP_STATE_GRANTED));
		assertEquals(FloorState.SP_STATE_REVOKE, FloorState.SP_STATE_GRANTED.transitionTo(FloorState.SP_STATE_REVOKE));
		// no grant, deny, release or revoke without a request or a grant first
		assertEquals(FloorState.SP_STATE_IDLE, FloorState.SP_STATE_IDLE.transitionTo(FloorState.SP_STATE_GRANTED));
		assertEquals(FloorState.SP_STATE_IDLE, FloorState.SP_STATE_IDLE.transitionTo(FloorState.SP_STATE_DENY));
		assertEquals(FloorState.SP_STATE_IDLE, FloorState.SP_STATE_IDLE.transitionTo(FloorState.SP_STATE_FLOOR_RELEASE));
		assertEquals(FloorState.SP_STATE_TAKEN, FloorState.SP_STATE_TAKEN.transitionTo(FloorState.SP_STATE_REVOKE));
		// while another speaks the user cannot ask, and a grant taken is not lost to a late TAKEN
		assertEquals(FloorState.SP_STATE_TAKEN, FloorState.SP_STATE_TAKEN.transitionTo(FloorState.SP_STATE_FLOOR_REQUEST));
		assertEquals(FloorState.SP_STATE_GRANTED, FloorState.SP_STATE_GRANTED.transitionTo(FloorState.SP_STATE_TAKEN));
		assertEquals(FloorState.SP_STATE_GRANTED, FloorState.SP_STATE_GRANTED.transitionTo(FloorState.SP_STATE_FLOOR_REQUEST));
	}
}
