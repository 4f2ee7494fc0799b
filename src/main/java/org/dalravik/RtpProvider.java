/*
 * Singleton that owns RTP sending state: start() draws a random SSRC, starts the AudioFactory
 * thread and one RtpSendThread; startSending begins recording and installs the sender, stopSending
 * stops recording and clears the sender under lock. Received datagrams go to AudioFactory through
 * playPacket, and stop() tears everything down.
 */
package org.dalravik;

import orange.poc.client.android.AppConfig;
import orange.poc.client.android.rtp.RtpRandom;

import org.quaroro.transport.Datagram;
import org.quaroro.transport.UdpSender;

import org.wellador.util.SipLog;

public final class RtpProvider {
	static String TAG = "RTP";
	
	private static RtpProvider instance = null;
	private int bufferSize =2048;
	protected Thread workThread;
	protected volatile boolean running = false;
	private boolean stopRequested = false;
	protected int sendCount = 0;
	
	protected UdpSender audioSender;
	protected long ssrc =0;
	protected byte[] buffer= new byte[bufferSize];
	/**
	 * The datagram is constructed over buffer, sized bufferSize.
	 */
	protected Datagram packet= new Datagram(buffer, bufferSize);
	
	protected Object lock = new Object();
	
	protected RtpProvider() {
	}
	
	public static RtpProvider getInstance(){
		if(instance == null)
			instance = new RtpProvider();
		return instance;
	}
	
	public static void playPacket(Datagram packet){
		// a received packet is not played while a phone call is on
		if(!AppConfig.inCall){
			AudioFactory.getInstance().onAmrReceived(packet.getData(), packet.getLength());
		}
		
	}
	
	public final void startSending(UdpSender sender) {
		SipLog.info(TAG, "startSendAudio");
		sendCount = 0;
		AudioFactory.getInstance().startRecord();
		// The sender is set after recording starts.
		audioSender = sender;
	}

	public final long getSsrc() {
		return ssrc;
	}

	public final void start(){
		running = true;
		stopRequested = false;
		ssrc =RtpRandom.nextRandomLong();

		AudioFactory.getInstance().start();
		
		SipLog.info(TAG, "RTPProvider work thread started");
		// A second start() keeps the existing send thread.
		if (workThread == null) {
			workThread = new Thread(new RtpSendThread(this));
			workThread.start();
		}
	}

	public final int getSendCount() {
		return sendCount;
	}

	public final void stopSending() {
		SipLog.info(TAG, "stopSendAudio");
		AudioFactory.getInstance().stopRecord();
		
		if (workThread != null && workThread.isAlive()) {
			// Clearing audioSender under lock coordinates with code that holds lock while using
			// it.
			synchronized(lock)
			{
				audioSender = null;
			}
			
			SipLog.verbose(TAG, "RTPProvider: stopSendAudio");
		} else {
			SipLog.info(TAG, "RTPProvider: audio not started");
		}
	}

	public final void stop(){
		running = false;
		stopSending();
		AudioFactory.getInstance().release();
		// The next getInstance() creates a new provider.
		instance = null;
	}
	
}
