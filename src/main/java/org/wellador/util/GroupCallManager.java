/*
 * Manages push-to-talk group calls. It keeps one SipCall per group id, drives SIP setup and
 * teardown through the session callbacks it receives as a call listener, and carries floor control
 * and audio over two UDP channels bound to the configured audio port and the port above it. Public
 * methods such as callGroup, initiateCall, startListening and acceptCall go through initCall,
 * which registers a call in groups (by id) and in callGroups (by session callback); session
 * callbacks find calls through callGroups, and removeCall drops them again. Once a call is
 * connected, updateGroupSockets records its remote keys in portGroups so that onPacket can route
 * each incoming datagram to its group, reading even source ports as RTP audio and odd ones as RTCP
 * floor messages. Floor requests and releases are resent on a retry timer until a floor reply
 * arrives, and a wait timer ends a speaker's turn once audio stops.
 */
package org.wellador.util;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

import orange.poc.client.android.AppConfig;
import orange.poc.client.android.rtp.RtpPacket;
import org.dalravik.AudioFactory;
import org.dalravik.RtcpPacket;
import org.dalravik.RtcpProvider;
import org.dalravik.RtpProvider;
import org.evdatix.tlv.agent.SessionHandler;
import org.stack.sip.address.NameAddress;
import org.dalvinix.core.call.CallListenerAdapter;
import org.dalvinix.core.call.SessionCallback;
import org.dalvinix.core.call.SipSession;
import org.dalvinix.core.dialog.SipDialog;
import org.stack.sip.message.SipMessage;
import org.quaroro.transport.IpAddress;
import org.quaroro.transport.UdpSender;
import org.quaroro.transport.Datagram;
import org.quaroro.transport.UdpChannel;
import org.quaroro.transport.UdpListener;
import org.quaroro.transport.UdpSocket;
import org.dalvinix.timer.TaskTimer;
import org.dalvinix.timer.TimerListener;

/**
 * Receives session events, timer expiry, UDP datagrams and presence changes, so each callback has
 * to find its group from what it is given: a session callback, a timer label, a source port or a
 * subscription URL.
 */
public final class GroupCallManager extends CallListenerAdapter implements TimerListener, UdpListener, PresenceListener
{

    /**
     * Opens the RTP socket on account.audioPort and the RTCP socket on the next port (for example
     * 4000 and 4001), with this object as the datagram listener for both. It also starts the
     * shared RtpProvider and a heartbeat Timer that first runs a RefreshTask after 1000 ms and
     * then every 5000 ms.
     */
    public GroupCallManager(SessionManager sessionmanager, SessionConfig sessionconfig, SipEventListener sipeventlistener)
    {
        currentGroup = null;
        heartbeatTimer = null;
        pendingTimer = null;
        spareMap = null;
        groupUrls = null;
        sessionManager = sessionmanager;
        account = sessionconfig;
        listener = sipeventlistener;
        lock = new Object();
        callGroups = new HashMap();
        speakerIds = new HashMap();
        speakerNames = new HashMap();
        groups = new HashMap();
        portGroups = new HashMap();
        groupUrls = new HashMap();
        adhocGroup = null;
        // Both channels deliver to the same onPacket, which tells RTP from RTCP by the remote
        // port's parity, not by which socket received the datagram.
        UdpSocket rtpSocket = new UdpSocket(account.audioPort);
        UdpSocket rtcpSocket = new UdpSocket(account.audioPort + 1);
        rtpChannel = new UdpChannel(rtpSocket, this);
        rtcpChannel = new UdpChannel(rtcpSocket, this);
        RtpProvider.getInstance().start();
        // -1 keeps the media keep-alive part of sendHeartbeat switched off until
        // updateGroupSockets records a remote RTP port.
        lastRemotePort = -1;
        if(heartbeatTimer == null)
            heartbeatTimer = new Timer();
        heartbeatTimer.schedule(new RefreshTask(this), 1000L, 5000L);
    }

    /**
     * Returns 0 when the group is already connected with the same members (the listener is told it
     * is connected again), 2 when the existing entry is being set up, listening, or connected with
     * other members, and 1 when the caller should go on and start signalling. A new id gets a
     * fresh endpoint and SipCall, registered under both keys. An existing entry in status 0 also
     * returns 1, so that SipCall object is reused.
     */
    private int initCall(String groupId, Vector members, String groupName)
    {
        SipLog.info(userAgentTag, (new StringBuilder("initCall:")).append(groupId).toString());
        synchronized(lock)
        {
            // 0: already joined this group, 1: the call may go on, 2: wrong status
            byte result;
            if(groups.containsKey(groupId))
            {
                SipCall sipcall = (SipCall)groups.get(groupId);
                switch(sipcall.getCallStatus())
                {
                case 1:
                case 2:
                case 5:
                case 6:
                    SipLog.errorNoThrowable(userAgentTag, "Wrong status");
                    result = 2;
                    break;

                case 0:
                    SipLog.info(userAgentTag, "new Group");
                    result = 1;
                    break;

                case 3:
                case 4:
                    // Members are compared by reference, not by content. callGroup always passes
                    // null, so calling callGroup again for a connected group that was joined
                    // through callGroup gives 0. initiateCall with a newly built Vector gives 2.
                    if(sipcall.members == members)
                    {
                        SipLog.info(userAgentTag, "Join same Group");
                        if(listener != null)
                            listener.onCallConnected(sipcall.remoteId);
                        result = 0;
                    } else
                    {
                        result = 2;
                    }
                    break;

                default:
                    result = 1;
                    break;
                }
            } else
            {
                SessionCallback sessioncallback;
                // Mode 1 builds a SipSession and any other mode a SessionHandler; the casts to
                // SipSession in addMemberToGroup and subscribeGroupMember rely on mode 1.
                if(sessionManager.mode == 1)
                    sessioncallback = new SipSession(sessionManager.userAgent, sessionManager.config.identityUri, sessionManager.config.contactAddress, sessionManager.config.identityUri, sessionManager.config.realm, sessionManager.config.authPassword, this);
                else
                    sessioncallback = new SessionHandler(sessionManager.sessionStack, this);
                SipCall newCall = new SipCall(sessioncallback, groupId, "");
                // The provider's SSRC is narrowed to int; this is the value every floor request
                // and release for this call carries.
                newCall.ssrc = (int)RtpProvider.getInstance().getSsrc();
                // Registering under both keys lets the session callbacks (keyed by endpoint) and
                // the public methods (keyed by group id) reach the same SipCall; removeCall undoes
                // both.
                callGroups.put(sessioncallback, newCall);
                groups.put(groupId, newCall);
                currentGroup = groupId;
                if(AppConfig.groupNameMap == null)
                    AppConfig.groupNameMap = new HashMap();
                if(groupName != null)
                    AppConfig.groupNameMap.put(groupId, groupName);
                SipLog.info(userAgentTag, (new StringBuilder("!@#$Login.groupNameMap size:")).append(AppConfig.groupNameMap.size()).toString());
                // Any id containing '+' is kept as the ad hoc group, for example one that starts
                // with adhocGroupPrefix.
                if(groupId.contains("+"))
                    adhocGroup = newCall;
                result = 1;
            }
            return result;
        }
    }

    /**
     * Returns what follows the first "sip:" wherever it occurs, trimmed. So "sip:team@host" gives
     * "team@host" and "<sip:team@host>" gives "team@host>". Input without the prefix comes back
     * unchanged and untrimmed, and a null argument throws.
     */
    static private String stripSipPrefix(String s)
    {
        int i = s.indexOf("sip:");
        String s1;
        if(i < 0)
            s1 = s;
        else
            s1 = s.substring(i + 4).trim();
        return s1;
    }

    /**
     * Requires the group to be registered in groups. After the session manager fills the call's
     * media details from its endpoint, this registers the keys onPacket will look up and makes
     * sure the RTP and RTCP senders point at the call's current media host and ports.
     */
    private void updateGroupSockets(String s)
    {
        SipCall sipcall = (SipCall)groups.get(s);
        sessionManager.fillMediaInfo(sipcall.endpoint, sipcall);
        boolean flag;
        if(sessionManager.mode == 1)
            flag = true;
        else
            flag = false;
        // Outside mode 1 the call is keyed by its tlvSsrc value. In mode 1 both remote ports map
        // to the group id, for example 6000 and 6001 both to "team@host".
        if(!flag)
        {
            portGroups.put(sipcall.tlvSsrc, sipcall.remoteId);
        } else
        {
            portGroups.put(sipcall.rtpPort, sipcall.remoteId);
            portGroups.put(sipcall.rtcpPort, sipcall.remoteId);
        }
        // A sender is rebuilt when there is none yet or when its host or port no longer matches
        // the call's; otherwise the existing sender is kept.
        if(sipcall.rtcpSender == null || sipcall.rtcpSender.getHost() != sipcall.mediaHost || sipcall.rtcpSender.getPort() != sipcall.rtcpPort)
            sipcall.rtcpSender = new UdpSender(sipcall.mediaHost, sipcall.rtcpPort, rtcpChannel);
        if(sipcall.rtpSender == null || sipcall.rtpSender.getHost() != sipcall.mediaHost || sipcall.rtpSender.getPort() != sipcall.rtpPort)
            sipcall.rtpSender = new UdpSender(sipcall.mediaHost, sipcall.rtpPort, rtpChannel);
        // Any value other than -1 here switches on the keep-alive sends in sendHeartbeat.
        lastMediaHost = sipcall.mediaHost;
        lastRemotePort = sipcall.rtpPort;
    }

    /**
     * Hangs up every call that has an endpoint and sets it to status 0, but leaves all entries in
     * groups and callGroups. The listener hears onCallEnded for each of them except the listening
     * entry. The heartbeat timer is cancelled first; the RTP provider and both channels are
     * stopped after the loop, and the learned speaker maps are cleared.
     */
    public final void shutdown()
    {
        synchronized(lock)
        {
            Iterator iterator = groups.entrySet().iterator();
            if(heartbeatTimer != null)
                heartbeatTimer.cancel();
            while(iterator.hasNext()) 
            {
                SipCall sipcall = (SipCall)((java.util.Map.Entry)iterator.next()).getValue();
                if(sipcall.endpoint != null)
                {
                    sipcall.endpoint.hangup();
                    sipcall.setCallStatus(0);
                    if(listener != null && !sipcall.remoteId.equals(listenKey))
                        listener.onCallEnded(sipcall.remoteId);
                    if(sipcall.rtpSender != null)
                        sipcall.rtpSender.close();
                    if(sipcall.rtcpSender != null)
                        sipcall.rtcpSender.close();
                }
            }
            RtpProvider.getInstance().stop();
            if(rtpChannel != null)
                rtpChannel.stop();
            if(rtcpChannel != null)
                rtcpChannel.stop();
            speakerIds.clear();
            speakerNames.clear();
        }
    }

    /**
     * Removes a group from the name map, callGroups, groups and groupUrls, and clears adhocGroup
     * if it is the same object or has the same remote id. It does not hang up, stop timers or
     * close senders, and it leaves portGroups alone. Callers run releaseFloor before this, because
     * releaseFloor only sends anything while the entry is still registered.
     */
    protected final void removeCall(String s)
    {
        SipLog.info(userAgentTag, (new StringBuilder("removeCall:")).append(s).toString());
        if(AppConfig.groupNameMap != null)
            AppConfig.groupNameMap.remove(s);
        SipLog.info(userAgentTag, (new StringBuilder("!@#$Login.groupNameMap size:")).append(AppConfig.groupNameMap.size()).toString());
        synchronized(lock)
        {
            if(groups.containsKey(s))
            {
                SipCall sipcall = (SipCall)groups.get(s);
                callGroups.remove(sipcall.endpoint);
                groups.remove(s);
                if(groupUrls.containsKey(s))
                    groupUrls.remove(s);
                if(adhocGroup != null)
                    if(adhocGroup == sipcall)
                        adhocGroup = null;
                    else
                    if(adhocGroup.remoteId.equals(sipcall.remoteId))
                        adhocGroup = null;
            }
        }
    }

    /**
     * Finds the group whose subscription URL equals uri by scanning groupUrls, which
     * subscribeGroupMember fills. The member change is forwarded only if that group is still in
     * groups. If no URL matches, s stays null and no registered group is found.
     */
    @Override
    public final void onPresenceChanged(String uri, String member, boolean flag)
    {
        SipLog.info(userAgentTag, (new StringBuilder("onMemberQuery()")).append(uri).append(":").append(member).append(":").append(flag).toString());
        String s = null;
        Iterator iterator = groupUrls.entrySet().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            if(!((String)entry.getValue()).equals(uri))
                continue;
            s = (String)entry.getKey();
            break;
        } while(true);
        if(groups.containsKey(s))
            listener.onCallUpdate(s, member, flag);
    }

    /**
     * Every TaskTimer here is labelled with its group id, so the label selects the call and an
     * identity check against the call's timers picks the action. When keepAliveTimer (started by
     * onCallIncoming) fires, the unanswered incoming call is refused and dropped. sessionTimer
     * expiry does nothing. retryTimer resends the pending floor request or release. waitTimer ends
     * the current speaker's turn when no audio arrived.
     */
    @Override
    public final void onTimeout(TaskTimer timer)
    {
        SipLog.info(userAgentTag, "onTimeOut");
        String s = timer.getLabel();
        if(groups.containsKey(s))
        {
            SipCall sipcall = (SipCall)groups.get(s);
            if(timer == sipcall.keepAliveTimer)
            {
                // releaseFloor runs while the entry is still registered, and the endpoint is read
                // from groups again, so removeCall has to come last.
                releaseFloor(s);
                ((SipCall)groups.get(s)).endpoint.refuse();
                removeCall(s);
                listener.onCallEnded(s);
            } else
            if(timer != sipcall.sessionTimer)
                if(timer == sipcall.retryTimer)
                {
                    // Only the two pending floor states resend; once onPacket moves the status out
                    // of them, it stops this timer.
                    if(sipcall.getSpeechStatus() == FloorState.SP_STATE_FLOOR_REQUEST)
                        try
                        {
                            RtcpProvider.getInstance().sendRequestSpeech(sipcall.rtcpSender, sipcall.ssrc);
                            sipcall.startRetryTimer(this);
                        }
                        catch(IOException ioexception)
                        {
                            // A failed request send treats the group as lost: the floor is
                            // released, the call is removed, and the listener gets
                            // rtcpDetachedError and then onCallEnded. A failed release send below
                            // is only logged.
                            ioexception.printStackTrace();
                            SipLog.errorNoThrowable(userAgentTag, "RTCP flow request send failed");
                            releaseFloor(sipcall.remoteId);
                            removeCall(sipcall.remoteId);
                            if(listener != null)
                            {
                                listener.onCallWarning(sipcall.remoteId, rtcpDetachedError);
                                listener.onCallEnded(sipcall.remoteId);
                            }
                        }
                    else
                    if(sipcall.getSpeechStatus() == FloorState.SP_STATE_FLOOR_RELEASE)
                        try
                        {
                            RtcpProvider.getInstance().sendReleaseSpeech(sipcall.rtcpSender, sipcall.ssrc, RtpProvider.getInstance().getSendCount());
                            sipcall.startRetryTimer(this);
                        }
                        catch(IOException ioexception)
                        {
                            SipLog.errorNoThrowable(userAgentTag, "RTCP floor release send failed");
                        }
                } else
                if(timer == sipcall.waitTimer)
                    if(sipcall.hasCounterChanged())
                    {
                        // onPacket bumps counter for each RTP packet it plays, so a changed
                        // counter means audio is still flowing and the wait is simply restarted.
                        sipcall.startWaitTimer(this);
                    } else
                    {
                        // No audio arrived since the last check, so the speaker label is cleared,
                        // the listener is told, the floor goes back to IDLE and decoding stops.
                        sipcall.label = "NOBODY";
                        if(listener != null)
                            listener.onSpeechStopped(sipcall.remoteId);
                        sipcall.changeSpeechStatus(sipcall.getSpeechStatus().transitionTo(FloorState.SP_STATE_IDLE));
                        AudioFactory.getInstance().stopDecoding();
                    }
        }
    }

    /**
     * Moves an outgoing call from status 2 (set when the call is placed) to status 6, which
     * onCallRefused then reports as "486 Busy".
     */
    @Override
    public final void onCallRinging(SessionCallback sessioncallback)
    {
        SipLog.info(userAgentTag, "onCallRinging()");
        if(callGroups.containsKey(sessioncallback))
        {
            SipCall sipcall = (SipCall)callGroups.get(sessioncallback);
            if(sipcall.hasCallStatus(2))
                sipcall.setCallStatus(6);
        }
    }

    /**
     * Reports the failure, replacing the reason with "486 Busy" if the call had already rung, and
     * drops the group so that the same id can be called again.
     */
    @Override
    public final void onCallRefused(SessionCallback sessioncallback, String s)
    {
        SipLog.info(userAgentTag, "onCallRefused()");
        if(callGroups.containsKey(sessioncallback))
        {
            SipCall sipcall = (SipCall)callGroups.get(sessioncallback);
            if(listener != null)
                if(sipcall.hasCallStatus(6))
                    listener.onCallFailed(sipcall.remoteId, "486 Busy");
                else
                    listener.onCallFailed(sipcall.remoteId, s);
            removeCall(sipcall.remoteId);
        }
    }

    /**
     * Takes only an incoming session that arrived on the listening entry stored under listenKey;
     * anything else is hung up. The matched entry is removed, and startListening at once registers
     * a fresh listening entry so that more calls can arrive. Meanwhile the old SipCall object is
     * re-keyed under the caller's id and becomes the incoming call.
     */
    @Override
    public final void onCallIncoming(SessionCallback sessioncallback, NameAddress caller)
    {
        SipLog.info(userAgentTag, (new StringBuilder("onCallIncoming()")).append(sessioncallback.toString()).toString());
        if(!groups.containsKey(listenKey))
        {
            SipLog.errorNoThrowable(userAgentTag, "onCallIncoming");
            sessioncallback.hangup();
        } else
        {
            SipCall sipcall = (SipCall)groups.get(listenKey);
            if(((SipCall)groups.get(listenKey)).endpoint == sessioncallback)
            {
                removeCall(listenKey);
                startListening();
                // The switch reads the old entry's status, normally 5 as set by startListening.
                // Statuses 1, 2, 3, 4 and 6 get a busy answer, and 0 or 5 take the call.
                switch(sipcall.getCallStatus())
                {
                case 1:
                case 2:
                case 6:
                    SipLog.info(userAgentTag, (new StringBuilder("Already in group")).append(sipcall.remoteId).append(". Send 486 busy").toString());
                    sessioncallback.busy();
                    break;

                case 0:
                case 5:
                    if(listener != null)
                    {
                        sipcall.endpoint = sessioncallback;
                        // The caller's address without "sip:" becomes the group id, for example
                        // "sip:alice@host" gives "alice@host". The call is registered under that
                        // id in groups and, further down, under the session in callGroups.
                        sipcall.remoteId = stripSipPrefix(caller.getAddress().toString());
                        sipcall.callId = caller.toString();
                        // Status 1 is the only status in which acceptCall answers a call.
                        sipcall.setCallStatus(1);
                        adhocGroup = sipcall;
                        speakingGroup = sipcall.remoteId;
                        groups.put(sipcall.remoteId, sipcall);
                        String s = caller.getDisplayName();
                        if(s.length() == 0)
                            s = caller.toString();
                        if(s.indexOf("sip:") > 0)
                            s = s.substring(4 + s.indexOf("sip:"));
                        String s1 = s;
                        if(s1.indexOf('@') > 0)
                            s1 = s1.substring(0, s1.indexOf('@'));
                        s1.trim();
                        listener.onIncomingCall(sipcall.remoteId);
                        callGroups.put(sessioncallback, sipcall);
                        // The keep-alive timer is labelled with the new group id, so if acceptCall
                        // does not stop it before callTimeout runs out, onTimeout finds this call
                        // and refuses it.
                        if(sipcall.keepAliveTimer != null)
                            sipcall.keepAliveTimer.stop();
                        sipcall.keepAliveTimer = new TaskTimer(callTimeout, sipcall.remoteId, this);
                        sipcall.keepAliveTimer.start();
                    } else
                    {
                        SipLog.errorNoThrowable(userAgentTag, "No listener callback. Decline ");
                        sessioncallback.hangup();
                    }
                    break;

                case 3:
                case 4:
                    SipLog.info(userAgentTag, (new StringBuilder("Already in group")).append(sipcall.remoteId).append(". Send 486 busy").toString());
                    sessioncallback.busy();
                    break;
                }
            } else
            {
                SipLog.errorNoThrowable(userAgentTag, "onCallIncoming");
                sessioncallback.hangup();
            }
        }
    }

    /**
     * Tears down a cancelled session and cancels the timer that cancelCurrentCall scheduled.
     * Unlike the other teardown paths, the listener gets onReset instead of onCallEnded.
     */
    @Override
    public final void onCallCancel(SessionCallback sessioncallback, SipMessage message)
    {
        SipLog.info(userAgentTag, (new StringBuilder("Call is Cancle:")).append(message.getDescription()).toString());
        if(callGroups.containsKey(sessioncallback))
        {
            SipCall sipcall = (SipCall)callGroups.get(sessioncallback);
            releaseFloor(sipcall.remoteId);
            removeCall(sipcall.remoteId);
            if(listener != null)
                listener.onReset();
            if(pendingTimer != null)
            {
                pendingTimer.cancel();
                pendingTimer = null;
            }
        }
    }

    /**
     * Routes a datagram from either channel by its source port through portGroups, which
     * updateGroupSockets filled; a port with no registered group is only logged. Even ports are
     * played as RTP audio and odd ports are parsed as RTCP floor messages. For example, a packet
     * from port 6000 is audio and one from port 6001 is floor control.
     */
    @Override
    public final void onPacket(Datagram rtppacket)
    {
        int port = rtppacket.getPort();
        SipCall sipcall = null;
        if(portGroups.containsKey(port))
        {
            String groupId = (String)portGroups.get(port);
            if(groups.containsKey(groupId))
                sipcall = (SipCall)groups.get(groupId);
        }
        if(sipcall == null)
            SipLog.errorNoThrowable(userAgentTag, (new StringBuilder("group not found from remote port:")).append(port).toString());
        else
        if(port % 2 == 0)
        {
            // Audio is played only while no one on this side holds or is requesting the floor,
            // that is in IDLE or TAKEN; counter feeds the wait timer's check.
            if(sipcall.getSpeechStatus() == FloorState.SP_STATE_IDLE || sipcall.getSpeechStatus() == FloorState.SP_STATE_TAKEN)
            {
                RtpProvider.getInstance();
                RtpProvider.playPacket(rtppacket);
                sipcall.counter = 1 + sipcall.counter;
                // In IDLE no FLOOR_TAKEN has named the speaker, so the packet's SSRC is looked up
                // in the ids and names learned from earlier FLOOR_TAKEN messages, with "anonymous"
                // as the fallback. The status is not changed here, so the listener hears
                // onSpeechReceived for every such packet.
                if(sipcall.getSpeechStatus() == FloorState.SP_STATE_IDLE)
                {
                    RtpPacket rtp = new RtpPacket();
                    rtp.setBuffer(rtppacket.getData());
                    rtp.length = rtppacket.getLength();
                    long ssrc = rtp.getSsrc();
                    String speakerName = "anonymous";
                    if(speakerIds.containsKey(Long.valueOf(ssrc)))
                    {
                        sipcall.label = (String)speakerIds.get(Long.valueOf(ssrc));
                        speakerName = (String)speakerNames.get(Long.valueOf(ssrc));
                    } else
                    {
                        sipcall.label = "anonymous";
                    }
                    if(listener != null)
                    {
                        SipLog.info(userAgentTag, (new StringBuilder("********(Speaker)********")).append(sipcall.label).toString());
                        listener.onSpeechReceived(sipcall.remoteId, sipcall.label, speakerName);
                    }
                }
                // The counter is reset and the wait timer started only when the timer is not
                // already running, so a running timer keeps its current period.
                if(!sipcall.isWaitTimerActive())
                {
                    sipcall.resetCounter();
                    sipcall.startWaitTimer(this);
                }
            } else
            {
                SipLog.errorNoThrowable(userAgentTag, "rtp coming in wrong status, no need play");
            }
        } else
        {
            SipLog.dumpHex(userAgentTag, rtppacket.getData(), rtppacket.getLength());
            SipLog.info("POC", rtppacket.getData().toString());
            RtcpProvider.getInstance();
            RtcpPacket rtcppacket = RtcpProvider.parsePacket(rtppacket.getData(), rtppacket.getLength());
            // A packet that cannot be parsed is dropped before the timer checks at the end.
            if(rtcppacket == null)
                return;
            SipLog.info(userAgentTag, (new StringBuilder("receive rtcp message from group:")).append(sipcall.remoteId).toString());
            SipLog.info(userAgentTag, (new StringBuilder("receive rtcp from ssrc:")).append(rtcppacket.getSenderId()).toString());
            switch(rtcppacket.getType())
            {
            case 0:
                SipLog.info(userAgentTag, "not handle FLOOR_REQUEST");
                break;

            case 1:
                SipLog.info(userAgentTag, "receive FLOOR_GRANT");
                sipcall.label = "Me";
                // A grant is used only when the call is in status 3; in any other status the floor
                // is handed straight back with a release message.
                if(sipcall.getCallStatus() != 3)
                {
                    try
                    {
                        if(sipcall.rtcpSender != null)
                            RtcpProvider.getInstance().sendReleaseSpeech(sipcall.rtcpSender, sipcall.ssrc, RtpProvider.getInstance().getSendCount());
                    }
                    catch(IOException ioexception)
                    {
                        SipLog.errorNoThrowable(userAgentTag, "RTCP floor release send failed");
                    }
                } else
                if(sipcall.changeSpeechStatus(sipcall.getSpeechStatus().transitionTo(FloorState.SP_STATE_GRANTED)))
                {
                    // Sending starts, and the listener is told, only if changeSpeechStatus reports
                    // the move to GRANTED.
                    RtpProvider.getInstance().startSending(sipcall.rtpSender);
                    if(listener != null)
                        listener.onSpeechStarted(sipcall.remoteId);
                }
                break;

            case 18:
                SipLog.info(userAgentTag, "receive FLOOR_TAKEN_ACK");
                break;

            case 15:
                SipLog.info(userAgentTag, "receive TBCP_CONNECT");
                break;

            case 11:
                SipLog.info(userAgentTag, "receive TBCP_DISCONNECT");
                break;

            case 8:
                SipLog.info(userAgentTag, "receive TBCP_QS_REQ");
                break;

            case 9:
                SipLog.info(userAgentTag, "receive TBCP_QS");
                break;

            case 7:
                SipLog.info(userAgentTag, "receive TBCP_ACK");
                break;

            case 5:
                SipLog.info(userAgentTag, "receive FLOOR_IDLE");
                // Sending and decoding stop only when the move to IDLE is accepted.
                if(sipcall.changeSpeechStatus(sipcall.getSpeechStatus().transitionTo(FloorState.SP_STATE_IDLE)))
                {
                    RtpProvider.getInstance().stopSending();
                    if(listener != null)
                        listener.onSpeechStopped(sipcall.remoteId);
                    AudioFactory.getInstance().stopDecoding();
                }
                // This covers an IDLE that was already in place while a speaker was still shown.
                // The != compares references; every "NOBODY" assigned in this class is the same
                // interned literal.
                if(sipcall.label != "NOBODY" && sipcall.getSpeechStatus() == FloorState.SP_STATE_IDLE && listener != null)
                    listener.onSpeechStopped(sipcall.remoteId);
                sipcall.label = "NOBODY";
                break;

            case 3:
                SipLog.info(userAgentTag, "receive FLOOR_DENY");
                sipcall.label = "NOBODY";
                if(sipcall.changeSpeechStatus(sipcall.getSpeechStatus().transitionTo(FloorState.SP_STATE_DENY)) && listener != null)
                    listener.onCallWarning(sipcall.remoteId, rtcppacket.getText());
                break;

            case 2:
                SipLog.info(userAgentTag, "receive FLOOR_TAKEN");
                SipLog.info(userAgentTag, (new StringBuilder("receive rtcp from remote ssrc:")).append(rtcppacket.getSsrc()).toString());
                // The listener hears of a speaker either when the floor has just become TAKEN or
                // when it was already TAKEN by a different user id. The SSRC mappings stored here
                // are what the RTP branch uses to name speakers in IDLE.
                if(sipcall.changeSpeechStatus(sipcall.getSpeechStatus().transitionTo(FloorState.SP_STATE_TAKEN)) || sipcall.getSpeechStatus() == FloorState.SP_STATE_TAKEN && !rtcppacket.getUserId().equals(sipcall.label))
                {
                    sipcall.label = rtcppacket.getUserId();
                    if(listener != null)
                    {
                        SipLog.info(userAgentTag, (new StringBuilder("********(Speaker)********")).append(sipcall.label).append("    name:").append(rtcppacket.getDisplayName()).toString());
                        listener.onSpeechReceived(sipcall.remoteId, sipcall.label, rtcppacket.getDisplayName());
                    }
                    speakerIds.put(rtcppacket.getSsrc(), rtcppacket.getUserId());
                    speakerNames.put(rtcppacket.getSsrc(), rtcppacket.getDisplayName());
                    if(!sipcall.isWaitTimerActive())
                    {
                        sipcall.resetCounter();
                        sipcall.startWaitTimer(this);
                    }
                }
                break;

            case 6:
                SipLog.info(userAgentTag, "receive FLOOR_REVOKE");
                sipcall.label = "NOBODY";
                if(sipcall.changeSpeechStatus(sipcall.getSpeechStatus().transitionTo(FloorState.SP_STATE_REVOKE)))
                {
                    if(listener != null)
                        listener.onSpeechStopped(sipcall.remoteId);
                    RtpProvider.getInstance().stopSending();
                }
                break;

            case 4:
                SipLog.info(userAgentTag, "not handle FLOOR_RELEASE");
                break;

            default:
                SipLog.errorNoThrowable(userAgentTag, "INVALIDATE code");
                break;
            }
            // After any floor message, the retry timer stops unless a request or release is still
            // pending, and the wait timer stops unless audio may still arrive (IDLE or TAKEN).
            if(sipcall.getSpeechStatus() != FloorState.SP_STATE_FLOOR_REQUEST && sipcall.getSpeechStatus() != FloorState.SP_STATE_FLOOR_RELEASE)
                sipcall.stopRetryTimer();
            if(sipcall.getSpeechStatus() != FloorState.SP_STATE_IDLE && sipcall.getSpeechStatus() != FloorState.SP_STATE_TAKEN)
                sipcall.stopWaitTimer();
        }
    }

    /**
     * Only logs, with or without an exception; no call state changes here.
     */
    @Override
    public final void onError(UdpChannel service, Exception exception)
    {
        if(exception == null)
            SipLog.info(userAgentTag, "onServiceTerminated");
        else
        {
            SipLog.info(userAgentTag, (new StringBuilder("onServiceTerminated ")).append(exception.getMessage()).toString());
            Log.e(userAgentTag, exception.getMessage(), exception);
        }
    }

    /**
     * Returns false unless the group exists, is in status 3 and has a SIP dialog. In that case it
     * sends, on that dialog, a list subscription built from vector. The cast needs a SipSession
     * endpoint, which initCall creates only in mode 1.
     */
    public final boolean addMemberToGroup(String s, Vector vector)
    {
        SipLog.info(userAgentTag, (new StringBuilder("addMemberToGroup:")).append(s).toString());
        boolean flag;
        if(!groups.containsKey(s))
        {
            flag = false;
        } else
        {
            SipCall sipcall = (SipCall)groups.get(s);
            if(sipcall.getCallStatus() != 3)
            {
                flag = false;
            } else
            {
                SipDialog dialog = ((SipSession)sipcall.endpoint).getDialog();
                if(dialog == null)
                {
                    flag = false;
                } else
                {
                    dialog.send(sessionManager.createListSubscription(sipcall.endpoint, vector));
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Places a call with an explicit member list. If the uri has '[' after its first character,
     * only the text between the brackets is used, so "Team [sip:team@host]" becomes
     * "sip:team@host" and then the id "team@host". Returns false when audio is unavailable or
     * initCall reports 2. Returns true when the group is already connected or the call has been
     * started in status 2.
     */
    public final boolean initiateCall(String uri, Vector members, String groupName)
    {
        SipLog.info(userAgentTag, (new StringBuilder("Call:")).append(uri).toString());
        boolean flag;
        if(!AudioFactory.getInstance().isAudioAvailable())
        {
            SipLog.errorNoThrowable(userAgentTag, "Call: Audio is not available");
            flag = false;
        } else
        {
            String address = uri;
            if(address.indexOf('[') > 0)
                address = address.substring(1 + address.indexOf('['), address.indexOf(']'));
            String groupId = stripSipPrefix(address);
            int i = initCall(groupId, members, groupName);
            if(i == 0)
            {
                flag = true;
            } else
            {
                if(i == 2)
                {
                    flag = false;
                } else
                {
                    SipCall sipcall = (SipCall)groups.get(groupId);
                    sipcall.members = members;
                    sipcall.setCallStatus(2);
                    sipcall.endpoint.call(sessionManager.createMessage(groupId, members));
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Cancels the endpoint of the call most recently created by initCall and schedules a
     * CleanupTask 3000 ms later; onCallCancel cancels that timer if the session reports the cancel
     * first. Nothing happens when currentGroup has no entry.
     */
    public final void cancelCurrentCall()
    {
        SipCall sipcall = (SipCall)groups.get(currentGroup);
        if(sipcall != null)
        {
            sipcall.endpoint.cancel();
            if(pendingTimer == null)
                pendingTimer = new Timer();
            pendingTimer.schedule(new CleanupTask(this), 3000L);
        }
    }

    /**
     * True for any registered entry whatever its status, including entries left in status 0 by
     * onCallTimeout or shutdown.
     */
    public final boolean isGroupActive(String s)
    {
        String s1 = stripSipPrefix(s);
        return groups.containsKey(s1);
    }

    /**
     * Handles the remote answer to an outgoing call. The first acceptance sets status 3, tells the
     * listener and sets up media routing; a repeat for a call already in status 3 is ignored.
     */
    @Override
    public final void onCallAccepted(SessionCallback sessioncallback)
    {
        SipLog.info(userAgentTag, "onCallAccepted()");
        if(callGroups.containsKey(sessioncallback))
        {
            SipCall sipcall = (SipCall)callGroups.get(sessioncallback);
            if(!sipcall.hasCallStatus(3))
            {
                sipcall.setCallStatus(3);
                if(listener != null)
                    listener.onCallConnected(sipcall.remoteId);
                updateGroupSockets(sipcall.remoteId);
                speakingGroup = sipcall.remoteId;
            }
        }
    }

    /**
     * Repeats onCallConnected without changing state or sockets.
     */
    @Override
    public final void onCallConfirmed(SessionCallback sessioncallback)
    {
        SipLog.info(userAgentTag, "onCallConfirmed()");
        if(callGroups.containsKey(sessioncallback))
        {
            SipCall sipcall = (SipCall)callGroups.get(sessioncallback);
            if(listener != null)
                listener.onCallConnected(sipcall.remoteId);
        }
    }

    /**
     * Registers the listening entry under listenKey and puts its endpoint into listen mode with
     * status 5. Returns false if a listening entry already exists in status 5, because initCall
     * reports 2 for it.
     */
    public final boolean startListening()
    {
        int i = initCall(listenKey, null, null);
        boolean flag;
        if(i == 0)
        {
            flag = true;
        } else
        if(i == 2)
        {
            flag = false;
        } else
        {
            SipCall sipcall = (SipCall)groups.get(listenKey);
            sipcall.endpoint.listen();
            sipcall.setCallStatus(5);
            flag = true;
        }
        return flag;
    }

    /**
     * Follows the same flow as initiateCall, but with no member list and no bracket handling.
     * Because members stay null, calling again for a group already connected this way returns true
     * without new signalling.
     */
    public final boolean callGroup(String uri)
    {
        SipLog.info(userAgentTag, (new StringBuilder("Call:")).append(uri).toString());
        String groupId = stripSipPrefix(uri);
        boolean flag;
        if(!AudioFactory.getInstance().isAudioAvailable())
        {
            SipLog.errorNoThrowable(userAgentTag, "Call: Audio is not available");
            flag = false;
        } else
        {
            int i = initCall(groupId, null, null);
            if(i == 0)
            {
                flag = true;
            } else
            {
                if(i == 2)
                {
                    flag = false;
                } else
                {
                    SipCall sipcall = (SipCall)groups.get(groupId);
                    sipcall.setCallStatus(2);
                    sipcall.endpoint.call(sessionManager.createMessage(groupId, null));
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Sends two kinds of keep-alive. A text line "HB sip:<identity> SIP/2.0" goes through the user
     * agent to the proxy. Then, if lastRemotePort has been set, a one-byte packet goes out on each
     * group's RTP and RTCP senders.
     */
    public final void sendHeartbeat()
    {
        if(sessionManager.userAgent != null)
        {
            byte heartbeat[] = ("HB sip:" + account.identityUri + " SIP/2.0\r\n").getBytes();
            String proxyAddress = account.proxyAddress;
            // proxyAddress must have the host:port form; without a colon, the [1] index throws.
            String proxyHost = proxyAddress.split(":")[0];
            String proxyPort = proxyAddress.split(":")[1];
            Datagram rtppacket = new Datagram(heartbeat, heartbeat.length);
            rtppacket.setAddress(new IpAddress(proxyHost));
            rtppacket.setPort(Integer.valueOf(proxyPort).intValue());
            sessionManager.userAgent.send(rtppacket);
            SipLog.info(userAgentTag, (new StringBuilder("sendHeartBeatToken:sip ")).append(new String(heartbeat)).toString());
        }
        if(lastRemotePort != -1)
        {
            Iterator iterator = groups.entrySet().iterator();
            byte keepAlive[] = new byte[1];
            keepAlive[0] = 1;
            Datagram keepAlivePacket = new Datagram(keepAlive, keepAlive.length);
            // lastRemotePort is reset here and then set to each group's RTP port as that group is
            // sent to. If the next group with an RTP sender has the same port as the previous one,
            // the method returns, skipping that group's sends and every group after it. With ports
            // 6000 then 6002 both groups are sent to; with 6000 then 6000 the second one ends the
            // loop. If no group has an RTP sender, the value stays -1 and later heartbeats skip
            // this part until updateGroupSockets runs again.
            lastRemotePort = -1;
            while(iterator.hasNext()) 
            {
                SipCall sipcall = (SipCall)((java.util.Map.Entry)iterator.next()).getValue();
                if(sipcall.rtpSender != null)
                {
                    if(lastRemotePort == sipcall.rtpPort)
                        return;
                    lastRemotePort = sipcall.rtpPort;
                    try
                    {
                        sipcall.rtpSender.send(keepAlivePacket);
                    }
                    catch(IOException ioexception)
                    {
                        ioexception.printStackTrace();
                    }
                }
                if(sipcall.rtcpSender != null)
                    try
                    {
                        sipcall.rtcpSender.send(keepAlivePacket);
                    }
                    catch(IOException ioexception)
                    {
                        ioexception.printStackTrace();
                    }
            }
        }
    }

    /**
     * Marks the call as status 0 and reports a failure, but keeps it registered. Since initCall
     * treats a status-0 entry as reusable, calling the same group again restarts signalling on the
     * same SipCall.
     */
    @Override
    public final void onCallTimeout(SessionCallback sessioncallback)
    {
        SipLog.info(userAgentTag, "onCallTimeout()");
        if(callGroups.containsKey(sessioncallback))
        {
            SipCall sipcall = (SipCall)callGroups.get(sessioncallback);
            sipcall.setCallStatus(0);
            if(listener != null)
                listener.onCallFailed(sipcall.remoteId, "Call TimeOut");
        }
    }

    /**
     * Answers an incoming call in status 1 with the local SDP, sets up media routing and moves it
     * to status 3. The keep-alive timer is stopped first in every status, so onTimeout no longer
     * refuses this call. If audio is unavailable, the call is refused and removed instead. Any
     * other status is only logged and returns false.
     */
    public final boolean acceptCall(String s)
    {
        boolean flag = false;
        SipLog.info(userAgentTag, (new StringBuilder("acceptCall:")).append(s).toString());
        if(groups.containsKey(s))
        {
            SipCall sipcall = (SipCall)groups.get(s);
            if(sipcall.keepAliveTimer != null)
                sipcall.keepAliveTimer.stop();
            switch(sipcall.getCallStatus())
            {
            case 1:
                if(!AudioFactory.getInstance().isAudioAvailable())
                {
                    SipLog.errorNoThrowable(userAgentTag, "acceptCall Audio is not available");
                    sipcall.endpoint.refuse();
                    sipcall.setCallStatus(0);
                    removeCall(sipcall.remoteId);
                    if(listener != null)
                        listener.onCallFailed(sipcall.remoteId, "Audio Not available");
                } else
                {
                    sipcall.endpoint.accept(sessionManager.getSdp());
                    updateGroupSockets(s);
                    sipcall.setCallStatus(3);
                    flag = true;
                }
                break;

            case 3:
                SipLog.errorNoThrowable(userAgentTag, "acceptCall in wrong status: UA_STATE_INCALL");
                SipLog.errorNoThrowable(userAgentTag, "acceptCall in wrong status: UA_STATE_HOLD");
                SipLog.errorNoThrowable(userAgentTag, "acceptCall in wrong status: UA_STATE_IDLE");
                break;

            case 5:
                SipLog.errorNoThrowable(userAgentTag, "acceptCall in wrong status: UA_STATE_LISTEN");
                break;

            case 2:
            case 6:
                SipLog.errorNoThrowable(userAgentTag, "acceptCall in wrong status: UA_STATE_OUTGOING_CALL");
                SipLog.errorNoThrowable(userAgentTag, "acceptCall in wrong status: UA_STATE_LISTEN");
                break;

            case 0:
                SipLog.errorNoThrowable(userAgentTag, "acceptCall in wrong status: UA_STATE_IDLE");
                break;

            case 4:
                SipLog.errorNoThrowable(userAgentTag, "acceptCall in wrong status: UA_STATE_HOLD");
                SipLog.errorNoThrowable(userAgentTag, "acceptCall in wrong status: UA_STATE_IDLE");
                break;
            }
        }
        return flag;
    }

    /**
     * Asks for the floor only if the speech state accepts the move to FLOOR_REQUEST; the retry
     * timer then resends the request until onPacket sees a reply. If the floor is already TAKEN,
     * the listener is reminded of the current speaker, with the label passed as both id and name.
     * An unknown group gives the listener rtcpDetachedError.
     */
    public final void requestFloor(String s)
    {
        SipLog.info(userAgentTag, (new StringBuilder("speach:")).append(s).toString());
        if(groups.containsKey(s))
        {
            speakingGroup = s;
            SipCall sipcall = (SipCall)groups.get(s);
            if(sipcall.changeSpeechStatus(sipcall.getSpeechStatus().transitionTo(FloorState.SP_STATE_FLOOR_REQUEST)))
                try
                {
                    RtcpProvider.getInstance().sendRequestSpeech(sipcall.rtcpSender, sipcall.ssrc);
                    sipcall.startRetryTimer(this);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                    SipLog.errorNoThrowable(userAgentTag, "RTCP flow request send failed");
                    releaseFloor(sipcall.remoteId);
                    removeCall(sipcall.remoteId);
                    if(listener != null)
                    {
                        listener.onCallWarning(sipcall.remoteId, rtcpDetachedError);
                        listener.onCallEnded(sipcall.remoteId);
                    }
                }
            if(sipcall.getSpeechStatus() == FloorState.SP_STATE_TAKEN && listener != null)
                listener.onSpeechReceived(sipcall.remoteId, sipcall.label, sipcall.label);
        } else
        if(listener != null)
            listener.onCallWarning(s, rtcpDetachedError);
    }

    @Override
    public final void onCallCanceling(SessionCallback sessioncallback)
    {
        SipLog.info(userAgentTag, "onCallCanceling()");
        if(callGroups.containsKey(sessioncallback))
        {
            SipCall sipcall = (SipCall)callGroups.get(sessioncallback);
            releaseFloor(sipcall.remoteId);
            removeCall(sipcall.remoteId);
            if(listener != null)
                listener.onCallEnded(sipcall.remoteId);
        }
    }

    /**
     * Acts only if the state accepts FLOOR_RELEASE. It then stops local sending, tells the
     * listener speech stopped, sends a release carrying the RTP send count and arms the retry
     * timer. The teardown paths call it while the group is still registered; after removeCall it
     * would only warn the listener with rtcpDetachedError.
     */
    public final void releaseFloor(String s)
    {
        SipLog.info(userAgentTag, (new StringBuilder("releaseSpeach:")).append(s).toString());
        if(groups.containsKey(s))
        {
            speakingGroup = s;
            SipCall sipcall = (SipCall)groups.get(s);
            if(sipcall.changeSpeechStatus(sipcall.getSpeechStatus().transitionTo(FloorState.SP_STATE_FLOOR_RELEASE)))
            {
                RtpProvider.getInstance().stopSending();
                if(listener != null)
                    listener.onSpeechStopped(s);
                try
                {
                    RtcpProvider.getInstance().sendReleaseSpeech(sipcall.rtcpSender, sipcall.ssrc, RtpProvider.getInstance().getSendCount());
                    sipcall.startRetryTimer(this);
                }
                catch(IOException ioexception)
                {
                    SipLog.errorNoThrowable(userAgentTag, "RTCP floor release send failed");
                }
            }
        } else
        if(listener != null)
            listener.onCallWarning(s, rtcpDetachedError);
    }

    /**
     * The remote side is ending the call: the floor is released while the entry still exists, the
     * group is dropped and onCallEnded is reported.
     */
    @Override
    public final void onCallClosing(SessionCallback sessioncallback)
    {
        SipLog.info(userAgentTag, "onCallClosing()");
        if(callGroups.containsKey(sessioncallback))
        {
            SipCall sipcall = (SipCall)callGroups.get(sessioncallback);
            releaseFloor(sipcall.remoteId);
            removeCall(sipcall.remoteId);
            if(listener != null)
                listener.onCallEnded(sipcall.remoteId);
        } else
        {
            SipLog.info(userAgentTag, "onCallClosing(). not found group");
        }
    }

    /**
     * Order matters here. releaseFloor needs the entry, and the local reference keeps the endpoint
     * and the keep-alive timer reachable after removeCall has dropped the entry.
     */
    public final void hangup(String s)
    {
        SipLog.info(userAgentTag, (new StringBuilder("hangup:")).append(s).toString());
        if(groups.containsKey(s))
        {
            SipCall sipcall = (SipCall)groups.get(s);
            releaseFloor(s);
            sipcall.endpoint.hangup();
            removeCall(s);
            if(sipcall.keepAliveTimer != null)
                sipcall.keepAliveTimer.stop();
        }
    }

    /**
     * Same teardown as onCallClosing, but the listener is not notified.
     */
    @Override
    public final void onCallClosed(SessionCallback sessioncallback)
    {
        SipLog.info(userAgentTag, "onCallClosed()");
        if(callGroups.containsKey(sessioncallback))
        {
            SipCall sipcall = (SipCall)callGroups.get(sessioncallback);
            releaseFloor(sipcall.remoteId);
            removeCall(sipcall.remoteId);
        }
    }

    /**
     * Subscribes to the group's conference membership using the dialog's remote URI, cut at the
     * first ';' and with its first four characters removed, so "sip:team@host;x=1" gives
     * "team@host". The URL is saved in groupUrls so onPresenceChanged can map notifications back
     * to this group. Both the SipSession cast and the subscriber are built for mode 1.
     */
    public final void subscribeGroupMember(String groupId)
    {
        SipLog.info(userAgentTag, (new StringBuilder("subscribeGroupMember:")).append(groupId).toString());
        if(groups.containsKey(groupId))
        {
            SipCall sipcall = (SipCall)groups.get(groupId);
            SipDialog dialog = ((SipSession)sipcall.endpoint).getDialog();
            String remoteUri = dialog.getRemoteAddress().getAddress().toString().split(";")[0];
            String groupUrl = remoteUri.substring(4, remoteUri.length());
            SipLog.info("Stragetgy", (new StringBuilder("Strategy gturl=")).append(groupUrl).toString());
            ConferenceSubscriber subscriber;
            if(sessionManager.mode == 1)
                subscriber = new ConferenceSubscriber(sessionManager.userAgent, sessionManager.config.identityUri, sessionManager.config.contactAddress, this);
            else
                subscriber = null;
            subscriber.subscribe(groupUrl);
            groupUrls.put(groupId, groupUrl);
        }
    }

    /**
     * Id of the call most recently created by initCall; cancelCurrentCall acts on it.
     */
    String currentGroup;
    private Timer heartbeatTimer;
    private SessionManager sessionManager;
    private SessionConfig account;
    protected SipEventListener listener;
    /**
     * Session callback to SipCall, the lookup used by every session event handler.
     */
    private Map callGroups;
    /**
     * SSRC to the user id (and, below, the display name) from the last FLOOR_TAKEN seen for that
     * SSRC; only shutdown clears these.
     */
    private Map speakerIds;
    private Map speakerNames;
    /**
     * The call whose id contains '+', or the latest incoming call; removeCall clears it.
     */
    private SipCall adhocGroup;
    private int lastRemotePort;
    private String lastMediaHost;
    private UdpChannel rtpChannel;
    private UdpChannel rtcpChannel;
    /**
     * Group id to SipCall for every registered call in any status; the listening entry is kept
     * under listenKey.
     */
    protected Map groups;
    /**
     * Remote port, or tlvSsrc outside mode 1, to group id. removeCall leaves these entries in
     * place, so onPacket also checks that the group is still in groups.
     */
    private Map portGroups;
    /**
     * Held by initCall, shutdown and removeCall while they change the maps.
     */
    private static Object lock;
    /**
     * Created on first use by cancelCurrentCall; cancelled and cleared by onCallCancel.
     */
    Timer pendingTimer;
    private Map spareMap;
    /**
     * Group id to the conference URL that subscribeGroupMember subscribed to.
     */
    private Map groupUrls;
    private String speakingGroup;
    /**
     * Given to each incoming call's keep-alive TaskTimer; if the timer fires before acceptCall
     * stops it, the call is refused.
     */
    private static int callTimeout = 25000;
    public static String floorTakenError = "Floor already taken";
    public static String noParticipantsError = "No other participants";
    public static String revokePeriodError = "Revoke period not expired";
    /**
     * Sent with onCallWarning when floor control cannot reach a group or the floor request cannot
     * be sent.
     */
    public static String rtcpDetachedError = "RTCP Group Detached";
    public static String rtcpReleaseTooQuickError = "RTCP Release too quick";
    public static String rtcpRequestTimeoutError = "RTCP RequestTimeOut";
    public static String internalServerError = "Internal server error";
    public static String adhocGroupPrefix = "Adhoc+";
    /**
     * Key of the listening entry in groups. onCallIncoming takes only sessions that arrive on it,
     * and shutdown skips onCallEnded for it.
     */
    private static String listenKey = "LISTEN";
    public static String userAgentTag = "UserAgent";
}
