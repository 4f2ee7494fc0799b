/*
 * Holds the current push-to-talk client session and turns the client's callbacks into app-wide
 * broadcasts. Bound components reach it through PoCBinder, and its command methods are forwarded
 * to pocClient; most of them return a default (null, false or -1) when no client has been started.
 * Callbacks update the groups map, keyed by group URL, whose GroupModel entries carry a numeric
 * status, a title holding the current speaker and a speech log. They then send an Intent with a
 * fixed action string. Caller and group names are resolved through AccountManager, and a resource
 * string is the last fallback.
 */
package orange.poc.client.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;

import orange.poc.client.android.R;
import orange.poc.client.android.AppConfig;
import orange.poc.client.android.util.AccountManager;
import orange.poc.client.android.util.PrefsStore;
import orange.poc.client.android.domain.ContactModel;
import orange.poc.client.android.domain.GroupModel;
import orange.poc.client.android.engine.ContactRepository;
import orange.poc.client.android.engine.PoCEngineImpl;

import org.core.util.LogTime;
import org.presence.model.GroupMember;
import org.presence.model.GroupsListing;
import org.presence.model.PocGroup;
import org.wellador.util.GroupCallManager;
import org.wellador.util.SipLog;

/**
 * Background service that holds the PoC client session and
 * broadcasts the client's events to the rest of the application.
 */
public class PoCService extends Service implements ServiceCallback {

    /**
     * Active client session. It is null before startClient and after shutdown, and it is
     * package-visible so ContactSyncThread can ask it to refresh contacts.
     */
    ContactRepository pocClient = null;
    /**
     * Beep played when the local user gets the floor; it is released before each re-creation and
     * on destroy, so at most one player is held.
     */
    private MediaPlayer beepPlayer;
    private PhoneCallStateListener callStateListener;
    private String currentUrl = null;

    private boolean running = false;
    /**
     * Last line written to any group's speech log; onStopSpeech compares against it to drop an
     * identical line that follows straight after.
     */
    private String lastSpeechLine = null;
    /**
     * Per-group state keyed by group URL. onGroupCallResult, joinGroup and onIncomingCall add
     * entries; leaveGroup and onLeaveCall remove them, and onLogout clears the map. Several
     * callbacks read entries without a null check, so the entry must exist first.
     */
    private Map<String, GroupModel> groups = new Hashtable<String, GroupModel>();
    /**
     * FIFO of GroupModel objects; onIncomingCall adds one per incoming call, and this class never
     * takes them out.
     */
    public Queue pendingCalls = new LinkedList();

    /**
     * User name from the last startClient, passed as the owner when creating groups.
     */
    private String localUser;

    /**
     * Returns the stored group name, or "" when none is stored, so callers can test with
     * equals("") before trying other sources.
     */
    private String lookupGroupName(String groupUrl) {
        AccountManager mgr =
            new AccountManager(this.getApplication());
        AccountManager facade = mgr.open();
        String title = facade.getGroupName(groupUrl);
        if (title == null) title = "";
        return title;
    }

    private boolean hasGroup(String groupUrl) {
        return groups.containsKey(groupUrl);
    }

    private void removeGroup(String groupUrl) {
        if (groups != null) {
            groups.remove(groupUrl);
        }
    }

    /**
     * Reduces a SIP URL to a lookup key and returns the name of the first contact whose number
     * contains that key, or "" when none matches. The "sip:" prefix is cut only when it appears
     * after position 0. The text from index 4 up to the '@' is then kept, and a fixed domain
     * suffix is appended.
     */
    private String findUserNameByUrl(String groupUrl) {
        AccountManager mgr =
            new AccountManager(this.getApplication());
        AccountManager facade = mgr.open();

        List contactList = facade.getContacts();
        String userName = "";

        String speaker = groupUrl;
        if (speaker.indexOf("sip:") > 0) {
            speaker = speaker.substring((speaker.indexOf("sip:")) + 4);
        }

        if (speaker.indexOf('@') > 0) {
            String phoneNumber = speaker.substring(4, (speaker.indexOf('@')));
            speaker = phoneNumber;
        }

        speaker = speaker + "@ptt.com";
        speaker = speaker.trim();
        SipLog.info(getClass().getSimpleName(), "*****userUrl:" + speaker + "*****");

        for (int i = 0; i < contactList.size(); i++) {
            if (((ContactModel) contactList.get(i)).number.contains(speaker)) {
                userName = ((ContactModel) contactList.get(i)).name;
                return userName;
            }
        }
        return userName;
    }

    /**
     * Wraps the contact's name and number as the only member of a new PocGroup and hands it to the
     * client. Returns -1 when there is no client, otherwise the client's status code.
     */
    public final int addGroupMember(String groupUrl, String groupName, ContactModel user) {
        int op = -1;
        if (pocClient == null) return op;
        PocGroup pg = new PocGroup();
        pg.uri = groupUrl;
        pg.displayName = groupName;

        GroupMember gp = new GroupMember(Objects.requireNonNull(pg));
        gp.setDisplayName(user.name);
        gp.setUri(user.number);
        pg.getMembers().add(gp);

        return pocClient.addGroupMember(pg);
    }

    public final String getCurrentUrl() {
        return currentUrl;
    }

    public final List addContacts(List list) {
        if (pocClient != null) {
            return pocClient.addContacts(list);
        }
        return null;
    }

    public final void setCurrentUrl(String groupUrl) {
        this.currentUrl = groupUrl;
    }

    /**
     * Any previous client is shut down before the new engine replaces it, so only one session runs
     * at a time; this service is registered as the engine's callback. The stored contacts are then
     * read once, and a failure there is only logged.
     */
    public final void startClient(String userName, String password) throws SocketException {
        localUser = userName;
        if (pocClient != null) {
            //client exists, shut it down first
            pocClient.shutdown();
        }

        pocClient = new PoCEngineImpl(userName, password, this, this.getApplicationContext());
        pocClient.start();

        AccountManager mgr =
            new AccountManager(getApplicationContext());
        AccountManager facade = mgr.open();

        try {
            facade.getContacts();
        } catch (Exception e) {
            SipLog.errorNoThrowable("POC", e.getLocalizedMessage());
        }
    }

    @Override
    public final void onSpeechReceived(String groupUrl, String from, String name) {
        SipLog.info(getClass().getSimpleName(), "RTCPonReceiveSpeech recevied!");

        // The speaker's name is tried in three tiers: a matching contact, then the stored group
        // member for the cleaned-up URL, and finally the display name sent by the client.
        String userName = findUserNameByUrl(from);

        SipLog.info(getClass().getSimpleName(), "*****Speack:" + from + "    mnemonic:" + name + " groupUrl:" + groupUrl);
        SipLog.info(getClass().getSimpleName(), "Select userName form db:" + userName);

        if (userName == null || userName.length() <= 0) {
            SipLog.info(getClass().getSimpleName(), "getUserNameFromContactList is null");

            AccountManager mgr =
                new AccountManager(this.getApplication());
            AccountManager facade = mgr.open();

            String speaker = from;
            if (speaker.indexOf("sip:") > 0) {
                speaker = speaker.substring((speaker.indexOf("sip:")) + 4);
            }

            if (speaker.indexOf('@') > 0) {
                String regPhoneNumber = speaker.substring(4, (speaker.indexOf('@')));
                speaker = regPhoneNumber;
            }

            speaker = speaker + "@ptt.com";
            speaker = speaker.trim();
            SipLog.info(getClass().getSimpleName(), "*****userUrl:" + speaker + "*****");

            ContactModel user = facade.findGroupMember(groupUrl, speaker);
            if (user != null) {
                userName = user.name;
            } else {
                userName = null;
            }

            SipLog.info(getClass().getSimpleName(), "getUserNameFormGroupMem is:" + userName);
        }
        if (userName == null || userName.length() <= 0) {
            userName = name;
        }

        // The entry for groupUrl must already be in groups. Status 3 and the speaker name are
        // stored before the broadcast, so receivers that read the map see them.
        groups.get(groupUrl).setStatus(3);
        groups.get(groupUrl).title = userName;

        Intent i = new Intent();
        i.putExtra("groupUrl", groupUrl);
        i.putExtra("status", 3);
        i.putExtra("speaker", userName);

        i.setAction("orange.poc.client.android.GroupSpeach");
        sendBroadcast(i);
    }

    @Override
    public final void onGroupMemberChanged(String groupUrl, String memName, boolean isOnline) {
        SipLog.info(getClass().getSimpleName(), "****onGroupMemberStatus:" + groupUrl + "   " + memName);

        if (groups != null) {
            ArrayList<ContactModel> list;
            // The entry for groupUrl must exist. Its member list is created on first use.
            GroupModel gm = groups.get(groupUrl);
            if (gm.members == null) {
                list = new ArrayList<>();
                gm.members = list;
            }
            // The member key is the text after the first colon, e.g. "sip:123@h" gives "123@h". It
            // is looked up among the group's stored members first, then among all contacts.
            String memberUrl = memName.split(":")[1];
            AccountManager mgr = new AccountManager(this.getApplication());
            AccountManager facade = mgr.open();
            ContactModel user = facade.findGroupMember(groupUrl, memberUrl);
            if (user == null) {
                user = facade.findContact(memberUrl);
            }
            if (user != null) {
                // Online adds the user only if the list does not already contain it, by
                // ContactModel equality; offline removes it. The broadcast below is sent even when
                // no user was found.
                if (isOnline) {
                    if (!gm.members.contains(user))
                        gm.members.add(user);
                } else {
                    gm.members.remove(user);
                }
            }
        }

        Intent i = new Intent();
        i.putExtra("groupUrl", groupUrl);
        i.putExtra("memberUrl", memName);
        i.putExtra("online", isOnline);

        i.setAction("orange.poc.client.android.queryGroupMember");
        sendBroadcast(i);
    }

    /**
     * Each presence map entry maps a number to a state string. "open" is stored as presence 2 and
     * any other value as 1, and a single broadcast follows once all rows are written.
     */
    @Override
    public final void onPresenceChanged(GroupsListing list) {
        AccountManager mgr = new AccountManager(this.getApplication());
        AccountManager facade = mgr.open();
        Set set = list.getPresenceMap().entrySet();

        Iterator it = set.iterator();

        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            String number = (String) me.getKey();
            String value = (String) me.getValue();

            if ("open".equals(value)) {
                facade.setPresence(number, 2);
                SipLog.info("Service", "******OPEN INSERT:" + number + "******");
            } else {
                facade.setPresence(number, 1);
            }
        }
        Intent i = new Intent();
        i.setAction("orange.poc.client.android.presenceChange");

        sendBroadcast(i);
    }

    @Override
    public final void onGroupListUpdated(boolean updated) {
        Intent i = new Intent();
        i.putExtra("isUpdate", updated);
        i.setAction("orange.poc.client.android.GroupList");
        sendBroadcast(i);
    }

    @Override
    public final void onLoginResult(boolean success, String message) {
        Intent intent = new Intent();
        intent.setAction("orange.poc.client.android.Login");
        intent.putExtra("success", success);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    @Override
    public final void onGroupCallResult(boolean success, String groupUrl, String message) {
        String groupName = "";
        String response = message;
        boolean result = success;

        // An entry is created only for a successful call to a group that is not yet tracked. Ad
        // hoc URLs take their name from AppConfig.groupNameMap; other URLs try the stored group
        // name, then a contact, then the fallback string.
        if (success && !hasGroup(groupUrl)) {
            if (groupUrl.contains(GroupCallManager.adhocGroupPrefix)) {
                int index = 0;
                while (true) {
                    int found = groups.toString().indexOf(GroupCallManager.adhocGroupPrefix, index);
                    if (found <= 0) {
                        break;
                    }
                    index = found + GroupCallManager.adhocGroupPrefix.length();
                }
                groupName = (String) AppConfig.groupNameMap.get(groupUrl);
            } else {
                groupName = lookupGroupName(groupUrl);
                if (groupName.equals("")) {
                    groupName = findUserNameByUrl(groupUrl);
                }
                if (groupName.equals("")) {
                    groupName = getString(R.string.tempory_dialout_group_name);
                }
            }
            // A new entry starts with status 2 and no title.
            GroupModel gm = new GroupModel(groupName, groupUrl);
            gm.setStatus(2);
            gm.setTitle(null);
            groups.put(groupUrl, gm);
        }

        // The broadcast is sent on every result; groupName stays "" when no entry was created.
        Intent i = new Intent();
        i.setAction("orange.poc.client.android.GroupCall");
        i.putExtra("success", result);
        i.putExtra("groupName", groupName);
        i.putExtra("groupUrl", groupUrl);
        i.putExtra("message", response);
        SipLog.info("PoCService", "onGroupCall:" + groupUrl + "->" + result);

        sendBroadcast(i);
    }

    public final boolean inviteToCall(String groupUrl, Vector numbers) {
        boolean result = false;
        if (pocClient != null) {
            result = pocClient.inviteToCall(groupUrl, numbers);
        }
        return result;
    }

    public final boolean callContacts(Vector numbers) {
        // A fresh request id is built from the ad hoc prefix plus the current LogTime value on
        // each call.
        String requestId = GroupCallManager.adhocGroupPrefix + LogTime.now();
        if (pocClient != null) {
            return pocClient.sendAdhoc(requestId, numbers);
        }
        return false;
    }

    /**
     * Requires a started client, because pocClient is used here without a null check. The
     * contact's current flag decides whether to unblock or block its number.
     */
    public final boolean toggleBlocked(ContactModel contact) {
        if (contact.blocked) {
            return pocClient.unblockContact(contact.number);
        } else {
            return pocClient.blockContact(contact.number);
        }
    }

    public final List deleteContacts(List contacts) {
        if (pocClient != null) {
            return pocClient.deleteContacts(contacts);
        }
        return null;
    }

    public final Map<String, GroupModel> getGroups() {
        return groups;
    }

    public final void callGroup(String groupUrl) {
        if (pocClient != null) {
            pocClient.callGroup(groupUrl);
        }
    }

    @Override
    public final void onSpeechFailed(String groupUrl, String message) {
        SipLog.info(this.getClass().getSimpleName(), "RTCPonSpeechFailed received!  " + groupUrl + "   " + message);
        groups.get(groupUrl).setStatus(2);
        groups.get(groupUrl).setTitle(message);

        Intent i = new Intent();
        i.putExtra("groupUrl", groupUrl);
        i.putExtra("status", 2);
        i.putExtra("message", message);
        i.setAction("orange.poc.client.android.GroupSpeach");
        sendBroadcast(i);

    }

    public final List renameContacts(List list) {
        if (pocClient != null) {
            return pocClient.renameContacts(list);
        }
        return null;
    }

    /**
     * pocClient is nulled after shutdown, so later commands fall back to their defaults and
     * startClient builds a fresh engine.
     */
    public final void shutdown() {
        SipLog.info(this.getClass().getSimpleName(), "shutdown");
        running = false;
        if (pocClient != null) {
            pocClient.shutdown();
            pocClient = null;
        }
    }

    /**
     * The local entry is removed even when no client exists.
     */
    public final void leaveGroup(String groupUrl) {
        if (pocClient != null) {
            pocClient.leaveGroup(groupUrl);
        }
        removeGroup(groupUrl);
    }

    /**
     * Returns true only when a client exists and accepts the join. A new entry with status 4 is
     * added only if the group is not already tracked, so an existing entry keeps its status and
     * title.
     */
    public final boolean joinGroup(String groupName, String groupUrl) {
        boolean result = false;
        if (pocClient != null) {
            if (pocClient.joinGroup(groupUrl)) {
                if (!hasGroup(groupUrl)) {
                    GroupModel gp = new GroupModel(groupName, groupUrl);
                    gp.setStatus(4);
                    groups.put(groupUrl, gp);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Requires a started client; pocClient is used directly.
     */
    public final int renameGroup(String groupUrl, String name) {
        return pocClient.renameGroup(groupUrl, name);
    }

    @Override
    public final Resources getAppResources() {
        return getResources();
    }

    public final void sendSpeech(String groupUrl) {
        SipLog.info("PoCService", "RTCPSend Speach!");
        if (pocClient != null) {
            pocClient.sendSpeech(groupUrl);
        }
    }

    public final int removeGroupMember(String number, String groupUrl) {
        int state = -1;
        if (pocClient != null) {
            state = pocClient.removeGroupMember(number, groupUrl);
        }
        return state;
    }

    public final void logout() {
        if (pocClient != null) {
            SipLog.info("PoC", "*****PoCService Logout*****");
            pocClient.logout();
        }
    }

    public final void releaseFloor(String groupUrl) {
        if (pocClient != null) {
            pocClient.releaseFloor(groupUrl);
        }
    }

    @Override
    public final void onLogout() {
        SipLog.info("PoC", "*****PoCService onLogout*****");
        // All group state is dropped before receivers hear of the logout.
        groups.clear();
        Intent i = new Intent();
        i.setAction("orange.poc.client.android.Logout");
        sendBroadcast(i);
    }

    @Override
    public final void onStartSpeech(String url) {
        SipLog.info(this.getClass().getSimpleName(), "RTCPonStartSpeech received!  " + url);

        // Status 1 and the title "I" mark the local user as the speaker, and onStopSpeech keeps
        // "I" out of the speech log.
        groups.get(url).setStatus(1);

        Intent i = new Intent();
        i.putExtra("groupUrl", url);
        i.putExtra("status", 1);
        i.setAction("orange.poc.client.android.GroupSpeach");
        groups.get(url).setTitle("I");
        sendBroadcast(i);
        // The old player is released before a new one replaces it. MediaPlayer.create can return
        // null, in which case no beep plays.
        if (beepPlayer != null) {
            beepPlayer.release();
        }
        beepPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep);
        if (beepPlayer != null) {
            beepPlayer.start();
        }

        SipLog.info(this.getClass().getSimpleName(), "RTCPonStartSpeech received!  " + url + " have send Broadcast!");
    }

    @Override
    public final void onCallCancelled() {
        SipLog.info("PoC", "onCallCancle");
        Intent i = new Intent();
        i.setAction("orange.poc.client.android.CancelCall");
        sendBroadcast(i);
    }

    @Override
    public final void onIncomingCall(String groupUrl) {
        Intent i = new Intent();
        // Name fallback follows the same order as onGroupCallResult: stored group name, contact,
        // then the resource string.
        String groupName = lookupGroupName(groupUrl);
        if (groupName.equals("")) {
            groupName = findUserNameByUrl(groupUrl);
        }
        if (groupName.equals("")) {
            groupName = getString(R.string.tempory_dialout_group_name);
        }

        i.putExtra("groupName", groupName);
        i.putExtra("groupUrl", groupUrl);
        // Two separate GroupModel objects are made: one is queued in pendingCalls, and the other
        // is stored with status 4, replacing any existing entry for this URL.
        pendingCalls.add(new GroupModel(groupName, groupUrl));
        GroupModel gm = new GroupModel(groupName, groupUrl);
        gm.setStatus(4);
        groups.put(groupUrl, gm);
        i.setAction("orange.poc.client.android.InComingCall");

        sendBroadcast(i);
    }

    public final void cancelCall() {
        if (pocClient != null) {
            pocClient.cancelCall();
        }
    }

    @Override
    public final void onStopSpeech(final String groupUrl) {
        SipLog.info(this.getClass().getSimpleName(), "RTCPonStopSpeech received! IDLE " + groupUrl);

        // The entry for groupUrl must exist. Status 4 is set whether or not a log line is written.
        groups.get(groupUrl).setStatus(4);
        String timeLine = LogTime.now().toString();

        String mnemonic = groups.get(groupUrl).getTitle();
        // The line is the LogTime string without its first 5 and last 4 characters, followed by
        // the stored title and a fixed suffix. Its timestamp text depends on
        // LogTime.now().toString().
        String line = timeLine.subSequence(5, timeLine.length() - 4) + " " + mnemonic + " speak over.\r\n";

        // Only real speakers are logged, so titles that are null, "anonymous" or "I" are skipped.
        // A line equal to the last one written to any group is dropped, and the newest line goes
        // to the start of the log.
        if (mnemonic != null && !mnemonic.equals("anonymous") && !mnemonic.equals("I")) {
            if (!line.equals(lastSpeechLine)) {
                groups.get(groupUrl).log.insert(0, line);
                lastSpeechLine = line;
            }
        }

        Intent i = new Intent();
        i.putExtra("groupUrl", groupUrl);
        i.putExtra("status", 4);
        i.setAction("orange.poc.client.android.GroupSpeach");
        sendBroadcast(i);
    }

    @Override
    public final void onLeaveCall(String groupUrl) {
        // The entry is removed before the broadcast, so receivers no longer find it in
        // getGroups().
        removeGroup(groupUrl);
        SipLog.info(this.getClass().getSimpleName(), "Debug>>onLeaveCall");
        Intent i = new Intent();
        i.putExtra("groupUrl", groupUrl);
        i.setAction("orange.poc.client.android.LeaveCall");
        sendBroadcast(i);
    }

    public final GroupModel createGroup(String groupName) {
        GroupModel gm = null;
        if (pocClient != null)
            gm = pocClient.createGroup(groupName, localUser);
        return gm;
    }

    public final int deleteGroup(String groupUrl) {
        int status = -1;
        if (pocClient != null) {
            status = pocClient.deleteGroup(groupUrl);
        }
        return status;
    }

    public final void subscribeGroupMembers(String groupUrl) {
        if (pocClient != null) {
            pocClient.subscribeGroupMembers(groupUrl);
        }
    }

    public final boolean hasCall(String groupUrl) {
        boolean success = false;
        if (pocClient != null) {
            success = pocClient.hasCall(groupUrl);
        }
        return success;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this same service instance.
        return new PoCBinder(this);
    }

    @Override
    public void onDestroy() {
        SipLog.info(this.getClass().getSimpleName(), "Destory");
        // The client is shut down first; then the exit flag is set to "OK", the beep is released
        // and the telephony listener is removed with LISTEN_NONE.
        shutdown();

        PrefsStore.setAppExitFlag(this, "OK");
        if (beepPlayer != null) {
            beepPlayer.release();
        }
        if (callStateListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        SipLog.info(this.getClass().getSimpleName(), "onStart:" + intent + startId);

        // When the exit flag read from preferences is "NOK", debug logs are dumped. The flag is
        // then set to "NOK" for this run, and onDestroy sets it back to "OK".
        SharedPreferences mPrefs = getSharedPreferences("poc_client", 0);
        String appExitFlag = mPrefs.getString("app_exit_flag", null);
        if (appExitFlag != null && appExitFlag.equals("NOK")) {
            SipLog.dumpDebugLogs();
        }

        PrefsStore.setAppExitFlag(this, "NOK");

        // The call-state listener is created and registered only once per service instance, even
        // if onStart runs again.
        if (callStateListener == null) {
            TelephonyManager telPhoneMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            callStateListener = new PhoneCallStateListener();
            telPhoneMgr.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        this.setForeground(true);
    }
}
