/*
 * Connects one logged-in user to a push-to-talk service and mirrors the server's contacts and
 * groups into the local account store. The constructor builds a SessionConfig from the login name,
 * the local address and the stored server host, starts the timer scheduler, and wires the SIP
 * transport, registration agent, group-call manager and XCAP client to this object as their
 * listener. Contact and group edits call the XCAP server first and write the local store only when
 * it answers 200 or 201. Directory and contact-list callbacks drive the sync, call events are
 * forwarded to the ServiceCallback, and onSessionEnd or shutdown tear everything down.
 */
package orange.poc.client.android.engine;

import android.content.Context;
import android.database.DatabaseUtils;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import orange.poc.client.android.AppConfig;
import orange.poc.client.android.util.AccountManager;
import orange.poc.client.android.util.AccountService;
import orange.poc.client.android.util.PrefsStore;
import orange.poc.client.android.util.ReasonMapper;
import orange.poc.client.android.domain.ContactModel;
import orange.poc.client.android.domain.GroupModel;
import orange.poc.client.android.service.ServiceCallback;

import org.stack.sip.core.SipProvider;
import org.stack.sip.core.SipSettings;
import org.stack.sip.address.SipUri;
import org.quaroro.transport.IpAddress;
import org.wellador.presence.ResponseListener;
import org.wellador.presence.XcapClient;
import org.presence.model.AuthPolicy;
import org.presence.model.AuthRule;
import org.presence.model.DirectoryService;
import org.presence.model.GroupMember;
import org.presence.model.GroupRecord;
import org.presence.model.GroupsListing;
import org.presence.model.ListEntry;
import org.presence.model.PocGroup;
import org.presence.model.ResourceLists;
import org.presence.model.ServiceEntry;
import org.presence.model.XcapDirectory;
import org.wellador.util.RegistrationAgent;
import org.wellador.util.RegistrationListener;
import org.wellador.util.SessionConfig;
import org.wellador.util.SessionManager;
import org.wellador.util.SipEventListener;
import org.wellador.util.GroupCallManager;
import org.wellador.util.SipLog;
import org.evdatix.session.PocSessionAgent;
import org.evdatix.session.PresenceListener;
import org.evdatix.tlv.agent.ContactListListener;
import org.evdatix.tlv.agent.ContactListAgent;
import org.evdatix.tlv.agent.PresenceAgent;
import org.dalvinix.timer.DelayedTask;
import org.dalvinix.timer.RegisterHeartbeatTask;
import org.dalvinix.timer.RtpHeartbeatTask;
import org.dalvinix.timer.TaskScheduler;

public final class PoCEngineImpl
implements ContactRepository,
ContactListListener,
RegistrationListener,
SipEventListener,
PresenceListener,
ResponseListener {
    /**
     * SIP transport built from sessionConfig; its user agent becomes connection. Set to null by
     * both teardown paths.
     */
    private SessionManager transport;
    private RegistrationAgent registration;
    /**
     * Call and floor control for group calls. It is null after onSessionEnd or shutdown, so the
     * call methods need a live engine.
     */
    private GroupCallManager session;
    /**
     * XCAP client whose edit methods return the server's HTTP status, which callers test against
     * 200 and 201.
     */
    private XcapClient presenceClient;
    private ServiceCallback service;
    private TaskScheduler scheduler;
    private SessionConfig sessionConfig;
    /**
     * Created at most once per engine by onPublishSuccess and stopped during teardown.
     */
    private RefreshThread keepAliveThread;
    private SipProvider connection;
    /**
     * Most recent directory passed to onDirectory. addContacts reads its flags with no null check,
     * so a directory must have arrived first; refreshContacts fetches one when this is still null.
     */
    private XcapDirectory lastNotification;
    /**
     * Subscriber that gets this object as both of its listeners; logout and refreshSession act
     * only on it.
     */
    PocSessionAgent groupSubscriber;
    private PresenceAgent presenceAgent;
    /**
     * onPublishSuccess uses this and presenceAgent only when this is non-null.
     */
    private ContactListAgent contactListAgent;
    private DelayedTask registerTask = null;
    /**
     * Used both as the local SIP port in sessionConfig and as the port of the contact URI.
     */
    private int sipPort = 5060;
    /**
     * Makes the heartbeat in onPublishSuccess get scheduled once, however many successes are
     * reported.
     */
    private boolean sessionStarted = false;
    private boolean ready = true;
    private Context context = null;
    /**
     * Makes refreshContacts run its phone-book match only once per engine.
     */
    private boolean contactsSynced = false;
    /**
     * Set once a contact list has been applied, so onDirectory and fetchResourceListIfNeeded do
     * not fetch it again.
     */
    private boolean resourceListLoaded = false;
    /**
     * Contacts collected from contact-list events and written to the store in one batch by
     * onListEnd.
     */
    private List pendingContacts = new ArrayList();
    /**
     * Groups built up by onGroupMember, keyed by name, and flushed by onListEnd.
     */
    private List pendingGroups = new ArrayList();
    /**
     * Dirty flags: onListEnd writes a buffer only when its flag is set, then clears the flag.
     */
    private boolean contactsChanged = false;
    private boolean groupsChanged = false;
    /**
     * Created lazily by onContactRemoved; onListEnd marks each entry with flag 1.
     */
    private List pendingBlockedContacts = null;
    /**
     * Static, so it outlives this engine. onError advances it and the next constructor passes it
     * to refreshLocalAddresses.
     */
    private static int serverIndex = 0;
    /**
     * Static domain taken from the login name; appendDomainToContacts and group deletion add it to
     * bare identifiers.
     */
    private static String domain;

    /**
     * The order matters: local addresses and sessionConfig are filled in before the transport is
     * built from them, and the transport must exist before the agents that take it.
     */
    public PoCEngineImpl(String loginName, String password, ServiceCallback service, Context context) throws SocketException {
        SipLog.info("PoC", "Debug >>>> PoCEngineImpl >> loginName >> " + loginName);
        this.context = context;

        // The server index chosen after an earlier register timeout only takes effect here, when a
        // new engine is built.
        IpAddress.refreshLocalAddresses(serverIndex);
        this.service = service;
        this.sessionConfig = new SessionConfig();
        this.sessionConfig.host = IpAddress.localAddress;
        this.sessionConfig.port = this.sipPort;
        // Static SIP setting, set before the SessionManager is created.
        SipSettings.transportMode = 0x00;

        SipLog.info("PoC", "Debug >>>> IpAddress.localIpAddress >> " + IpAddress.localAddress);
        this.sessionConfig.identityUri = loginName.trim();
        domain = this.sessionConfig.identityUri.substring(this.sessionConfig.identityUri.indexOf('@') + 1);
        String tmpUserAccount = new SipUri(this.sessionConfig.identityUri).getUser();
        this.sessionConfig.userName = this.sessionConfig.identityUri;
        // Contact URI made from the user part of the identity plus the local address and SIP port.
        this.sessionConfig.contactAddress = new SipUri(tmpUserAccount, IpAddress.localAddress, this.sipPort).toString();
        // The server host from preferences is copied into the static AppConfig and used for both
        // the SIP proxy and the XCAP host.
        AppConfig.serverHost = PrefsStore.getServerHost(context);
        this.sessionConfig.proxyAddress = AppConfig.serverHost + ":5060";
        this.sessionConfig.xcapHost = AppConfig.serverHost;
        this.sessionConfig.xcapPort = 0x4E1E;
        this.sessionConfig.authPassword = password;
        this.sessionConfig.realm = "PoC Service C1.0";
        this.scheduler = new TaskScheduler();
        this.scheduler.initialize();
        // The pools are filled before start(). onPublishSuccess later takes one DelayedTask and
        // one RegisterHeartbeatTask from them.
        this.scheduler.fillPool(RegisterHeartbeatTask.class, 1);
        this.scheduler.fillPool(DelayedTask.class, 3);
        this.scheduler.fillPool(RtpHeartbeatTask.class, 1);
        this.scheduler.start();
        try {
            this.transport = new SessionManager(this.sessionConfig);
        }
        catch (UnknownHostException unknownHost) {
            // On this failure only the stack trace is printed and construction goes on.
            unknownHost.printStackTrace();
        }
        this.registration = new RegistrationAgent(this.transport, this.sessionConfig, this);
        this.session = new GroupCallManager(this.transport, this.sessionConfig, this);
        // Gets the identity as a SIP URI string plus the XCAP host and port, with this object as
        // its response listener.
        this.presenceClient = new XcapClient(new SipUri(this.sessionConfig.identityUri).toString(), this.sessionConfig.xcapHost, this.sessionConfig.xcapPort, this);
        this.connection = this.transport.getUserAgent();
        this.groupSubscriber = new PocSessionAgent(this.connection, this.sessionConfig, this, this);
        this.sessionStarted = false;
    }

    @Override
    public final boolean joinGroup(String groupId) {
        // Accepts an incoming call for the group. The boolean comes straight from the call
        // manager.
        return this.session.acceptCall(groupId);
    }

    @Override
    public final boolean sendAdhoc(String uri, Vector numbers) {
        AccountManager accountManager = null;
        String displayNameAlt;
        try {
            accountManager = new AccountManager(this.context).open();
            ContactModel contactModel = accountManager.findContact((String)numbers.firstElement());
            displayNameAlt = contactModel.name;
        }
        catch (Exception e) {
            SipLog.debug("PoCEngineImpl", e.getLocalizedMessage());
            displayNameAlt = null;
        }
        return this.session.initiateCall(uri, numbers, displayNameAlt);
    }

    @Override
    public final GroupModel createGroup(String name, String ownerNumber) {
        AccountManager accountManager = new AccountManager(this.context).open();
        PocGroup group = new PocGroup();
        group.displayName = name;
        // Group id is the current time in milliseconds, '&', then the owner, e.g. "12345&bob@d".
        group.uri = System.currentTimeMillis() + "&" + ownerNumber;
        GroupMember tmp = new GroupMember(group);
        tmp.setDisplayName("Owner");
        tmp.setUri(ownerNumber);
        group.owner = ownerNumber;
        group.getMembers().add(tmp);
        GroupModel model = null;
        try {
            int rst = this.presenceClient.uploadGroup(group);
            // XCAP document path of the new group; its last segment is the id before '@', so
            // "12345&bob@d" ends in "/12345&bob".
            String path = "http://" + this.sessionConfig.xcapHost + ":" + this.sessionConfig.xcapPort + "/services/org.openmobilealliance.poc-groups/users/" + new SipUri(this.sessionConfig.identityUri).toString() + "/" + group.uri.split("@")[0];
            if (rst == 200 || rst == 201) {
                model = new GroupModel(name, group.uri);
                List contactList = accountManager.getContacts();
                String displayName = null;
                // The owner's display name is the first local contact with that exact number, else
                // "Owner".
                for (ContactModel contact : (List<ContactModel>)contactList) {
                    if (!contact.number.equals(ownerNumber)) continue;
                    displayName = contact.name;
                    break;
                }
                if (displayName == null) {
                    displayName = "Owner";
                }
                // Local rows go in this order: the directory entry for the path, then the group
                // pointing at it, then the owner as a member.
                accountManager.addDirectory(path, "sos", 5);
                accountManager.addGroup(name, group.uri, path);
                accountManager.addGroupMember(group.uri, displayName, ownerNumber, path);
                model.members.add(new ContactModel(displayName, ownerNumber));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    @Override
    public final void subscribeGroupMembers(String groupId) {
        this.session.subscribeGroupMember(groupId);
    }

    @Override
    public final void logout() {
        SipLog.info("PoC", "*******Run PoCEngineImpl shutdown");
        if (this.groupSubscriber != null) {
            this.groupSubscriber.logout();
        }
    }

    @Override
    public final int deleteGroup(String address) {
        AccountManager accountManager = new AccountManager(this.context).open();
        int result = 0;
        try {
            result = this.presenceClient.deleteGroup(address);
            if (result == 200 || result == 201) {
                // Local group URIs are XCAP paths, so they are matched on the id before '@' and
                // not on the full address.
                String key = address.split("@")[0];
                List groups = accountManager.listGroups();
                SipLog.info("PoC", "*****Delete Group*****");
                // only the first matching local group is removed
                for (GroupRecord gr : (List<GroupRecord>)groups) {
                    if (!gr.getUri().contains(key)) continue;
                    boolean rst = accountManager.deleteDirectory(gr.getId());
                    SipLog.info("PoC", "*****delete directory:" + rst);
                    rst = accountManager.deleteGroup(address);
                    SipLog.info("PoC", "*****delete Group:" + rst);
                    rst = accountManager.deleteMembers(address);
                    SipLog.info("PoC", "*****delete GpMem" + rst);
                    break;
                }
            }
        }
        catch (Exception e) {
            SipLog.debug("PoCEngineImpl", e.getLocalizedMessage());
        }
        return result;
    }

    @Override
    public final void start() {
        // Registers with an expiry of 3600. The outcome arrives later through the listener
        // callbacks, and both onPublishSuccess and onError report a login result to the service.
        this.registration.register(3600);
    }

    @Override
    public final int renameGroup(String groupUri, String name) {
        AccountManager accountManager = new AccountManager(this.context).open();
        int result = 0;
        try {
            result = this.presenceClient.setGroupDisplayName(groupUri, name);
            if (result == 200 || result == 201) {
                accountManager.updateName(groupUri, name);
            }
        }
        catch (Exception tmp) {
            SipLog.errorNoThrowable("PoC", tmp.getLocalizedMessage());
        }
        return result;
    }

    @Override
    public final int removeGroupMember(String number, String groupUri) {
        AccountManager accountManager = new AccountManager(this.context).open();
        int result = 0;
        try {
            result = this.presenceClient.removeGroupMember(number, groupUri);
            if (result == 200 || result == 201) {
                accountManager.removeMember(number, groupUri);
            }
        }
        catch (Exception tmp) {
            SipLog.errorNoThrowable("POCEngineIMpl", tmp.getLocalizedMessage());
        }
        return result;
    }

    @Override
    public final int addGroupMember(PocGroup group) {
        AccountManager accountManager = new AccountManager(this.context).open();
        int result = this.presenceClient.addGroupMember(group);
        if (result == 200 || result == 201) {
            GroupMember member = group.getMembers().get(0);
            // The new member row reuses the directory path already stored for this group.
            String dir = accountManager.groupDirectory(group.uri);
            accountManager.addGroupMember(group.uri, member.getDisplayName(), member.getUri(), dir);
        }
        return result;
    }

    @Override
    public final List renameContacts(List list) {
        List failList = null;
        PoCEngineImpl.appendDomainToContacts(list);
        AccountManager accountManager = new AccountManager(this.context).open();
        try {
            for (ContactModel contact : (List<ContactModel>)list) {
                ResourceLists resourceLists = new ResourceLists();
                ListEntry tmp = new ListEntry(resourceLists);
                tmp.displayName = contact.name;
                tmp.uri = contact.number;
                resourceLists.getEntries().add(tmp);
                int result = this.presenceClient.uploadDisplayName(resourceLists);
                if (result == 200 || result == 201) {
                    accountManager.updateDisplayName(contact.number, contact.name);
                    continue;
                }
                if (failList == null) {
                    failList = new ArrayList();
                }
                failList.add(contact);
            }
        }
        catch (Exception tmp) {
            // An exception ends the loop. Contacts after it are neither updated nor listed as
            // failed.
            SipLog.errorNoThrowable("TLV", tmp.getLocalizedMessage());
        }
        return failList;
    }

    @Override
    public final List addContacts(List contacts) {
        AccountManager accountManager = new AccountManager(this.context).open();
        List rejected = null;
        try {
            PoCEngineImpl.appendDomainToContacts(contacts);
            if (this.lastNotification.hasResourceLists) {
                // With five contacts or fewer, each one not already stored is uploaded alone.
                // Larger batches replace the whole server list in a single request.
                if (contacts.size() <= 5) {
                    for (ContactModel contact : (List<ContactModel>)contacts) {
                        if (accountManager.hasContact(contact.name, contact.number)) continue;
                        ResourceLists list = new ResourceLists();
                        ListEntry entry = new ListEntry(list);
                        entry.displayName = contact.name;
                        entry.uri = contact.number;
                        list.getEntries().add(entry);
                        int status = this.presenceClient.uploadDisplayName(list);
                        if (status == 200 || status == 201) {
                            accountManager.insertContact(contact.name, contact.number);
                            continue;
                        }
                        if (rejected == null) {
                            rejected = new ArrayList();
                        }
                        rejected.add(contact);
                    }
                    return rejected;
                } else {
                    // The new contacts are appended to the list of stored contacts, so the upload
                    // holds old and new contacts together.
                    List allContacts = accountManager.getContacts();
                    List toUpload = null;
                    if (allContacts != null) {
                        for (ContactModel contact2 : (List<ContactModel>)contacts) {
                            allContacts.add(contact2);
                        }
                        toUpload = allContacts;
                    } else {
                        toUpload = contacts;
                    }
                    ResourceLists resourceLists = new ResourceLists();
                    List newContacts = new ArrayList();
                    for (ContactModel contact2 : (List<ContactModel>)toUpload) {
                        // each contact once: the document replaces the whole list on the server
                        if (newContacts.contains(contact2)) {
                            continue;
                        }
                        newContacts.add(contact2);
                        ListEntry entry = new ListEntry(resourceLists);
                        entry.displayName = contact2.name;
                        entry.uri = contact2.number;
                        resourceLists.getEntries().add(entry);
                    }
                    int status = this.presenceClient.uploadContactList(resourceLists);
                    // On success every contact in the merged list is inserted, including those
                    // already stored.
                    if (status == 201 || status == 200) {
                        for (ContactModel contact : (List<ContactModel>)toUpload) {
                            accountManager.insertContact(contact.name, contact.number);
                        }
                        return null;
                    } else {
                        return contacts;
                    }
                }
            } else {
                // No resource list exists on the server yet. rls-services is created first if the
                // directory lacks it, and only then is the list uploaded.
                int status = 200;
                if (!this.lastNotification.hasRlsServices) {
                    status = this.presenceClient.createRlsServices();
                }
                if (status == 200 || status == 201) {
                    ResourceLists resourceLists = new ResourceLists();
                    for (ContactModel contact : (List<ContactModel>)contacts) {
                        ListEntry entry = new ListEntry(resourceLists);
                        entry.displayName = contact.name;
                        entry.uri = contact.number;
                        resourceLists.getEntries().add(entry);
                    }
                    status = this.presenceClient.uploadContactList(resourceLists);
                    if (status == 200 || status == 201) {
                        // Updates the cached directory so the next call takes the per-contact or
                        // merge branch instead of creating the list again.
                        this.lastNotification.hasResourceLists = true;
                        for (ContactModel contact : (List<ContactModel>)contacts) {
                            accountManager.insertContact(contact.name, contact.number);
                        }
                        return null;
                    }
                    return contacts;
                } else {
                    return contacts;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return contacts;
        }
    }

    @Override
    public final void callGroup(String groupId) {
        // Starts a call to an existing group through the call manager.
        this.session.callGroup(groupId);
    }

    @Override
    public final void releaseFloor(String groupId) {
        // Gives up the floor in the group's call; sendSpeech requests it.
        this.session.releaseFloor(groupId);
    }

    @Override
    public final void leaveGroup(String groupId) {
        // Hangs up this side of the group's call.
        this.session.hangup(groupId);
    }

    @Override
    public final boolean inviteToCall(String groupId, Vector numbers) {
        // Invites more numbers into a running group call. The boolean comes from the call manager.
        return this.session.addMemberToGroup(groupId, numbers);
    }

    @Override
    public final boolean blockContact(String number) {
        AccountManager accountManager = new AccountManager(this.context).open();
        boolean result = false;
        try {
            int code = this.presenceClient.addRejectedContact(number);
            if (code == 200 || code == 201) {
                accountManager.setFlag(number, 1);
                result = true;
            }
        }
        catch (Exception tmp) {
            SipLog.errorNoThrowable("PoC", tmp.getLocalizedMessage());
        }
        return result;
    }

    @Override
    public final void cancelCall() {
        try {
            // Cancels the current outgoing call; any failure is only printed.
            this.session.cancelCurrentCall();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean unblockContact(String number) {
        AccountManager accountManager = new AccountManager(this.context).open();
        boolean result = false;
        try {
            int code = this.presenceClient.deleteRejectedContact(number);
            if (code == 200 || code == 201) {
                accountManager.setFlag(number, 0);
                result = true;
            }
        }
        catch (Exception tmp) {
            SipLog.errorNoThrowable("PoC", tmp.getLocalizedMessage());
        }
        return result;
    }

    @Override
    public final void sendSpeech(String uri) {
        // Asks for the floor in the call identified by uri.
        this.session.requestFloor(uri);
    }

    @Override
    public final List deleteContacts(List list) {
        AccountManager accountManager = new AccountManager(this.context).open();
        List rejected = null;
        try {
            for (ContactModel contact : (List<ContactModel>)list) {
                String number = contact.number;
                int status = this.presenceClient.deleteContact(number);
                if (status == 200 || status == 201) {
                    accountManager.removeContactNumber(number);
                    continue;
                }
                if (rejected == null) {
                    rejected = new ArrayList();
                }
                rejected.add(contact);
            }
        }
        catch (Exception e) {
            SipLog.errorNoThrowable("TLV", e.getLocalizedMessage());
        }
        return rejected;
    }

    @Override
    public final boolean hasCall(String uri) {
        // True when the call manager has an active call for this group.
        return this.session.isGroupActive(uri);
    }

    @Override
    public final void onResourceLists(ResourceLists list) {
        List entries = list.getEntries();
        AccountManager accountManager = new AccountManager(this.context).open();
        try {
            if (entries.size() > 0) {
                String members = "";
                Iterator idx = entries.iterator();
                boolean first = true;
                while (idx.hasNext()) {
                    ListEntry entry = (ListEntry)idx.next();
                    // Entry URIs carry a scheme: "sip:bob@d" yields "bob@d".
                    String number = entry.uri.split(":")[1];
                    String name = accountManager.findName(number);
                    if (name == null || name.length() == 0) {
                        accountManager.insertContact(entry.displayName, number);
                    } else if (!name.equals(entry.displayName)) {
                        accountManager.updateDisplayName(number, entry.displayName);
                    }
                    String prefix = members;
                    if (!first) {
                        prefix = String.valueOf(members) + ", ";
                    }
                    // Builds a comma-separated list of SQL-quoted numbers, e.g. 'a@d', 'b@d'.
                    // Quoting each number keeps a quote inside a number from breaking that list.
                    members = String.valueOf(prefix) + DatabaseUtils.sqlEscapeString(number);
                    first = false;
                }
                // drop local contacts that are no longer on the server list
                if (members != null && members.length() > 0) {
                    accountManager.removeStale(members);
                }
                // Each URI in the server's poc-rules policy gets flag 1, the value blockContact
                // sets.
                if (this.lastNotification.hasPocRules) {
                    AuthPolicy policy = this.presenceClient.fetchPocRules();
                    if (policy != null) {
                        List rules = policy.getRules();
                        if (rules.size() > 0) {
                            for (AuthRule rule : (List<AuthRule>)rules) {
                                accountManager.setFlag(rule.getUri(), 1);
                            }
                        }
                    }
                }
                // Marks the list as loaded, so later directory notifications do not fetch it
                // again.
                this.resourceListLoaded = true;
                this.service.onGroupListUpdated(true);
            }
            SipLog.debug("PoC", "------Insert ResourceSize:" + entries.size());
        }
        catch (Exception tmp) {
            SipLog.errorNoThrowable("PoC", tmp.getLocalizedMessage());
        }
    }

    @Override
    public final void onAuthPolicy(AuthPolicy tmp) {
        // The policy's rules are only logged.
        for (AuthRule rule : tmp.getRules()) {
            SipLog.info("PoC", rule.getUri());
        }
    }

    @Override
    public final void onGroups(GroupsListing tmp) {
        tmp.getPresenceMap().size();
        // Group presence snapshots go to the service unchanged, like onPresenceUpdate.
        this.service.onPresenceChanged(tmp);
    }

    @Override
    public final void onPresenceUpdate(GroupsListing tmp) {
        this.service.onPresenceChanged(tmp);
    }

    public final void refreshSession() {
        // Restarts the subscriber's keep-alive; does nothing when there is no subscriber.
        if (this.groupSubscriber != null) {
            this.groupSubscriber.startKeepAlive();
        }
    }

    public final void checkSubscription() {
        // Pulls the directory synchronously and handles it as if it had been pushed. A null result
        // is ignored here, while onDirectory(null) tells the service nothing changed.
        XcapDirectory dir = this.presenceClient.fetchDirectory();
        if (dir != null) {
            this.onDirectory(dir);
        }
    }

    @Override
    public final void onIncomingCall(String groupId) {
        SipLog.info("PoC", "onReceiveCall");
        // The call callbacks below pass events through to the service and turn reason strings into
        // app text with ReasonMapper.
        this.service.onIncomingCall(groupId);
    }

    @Override
    public final void onSpeechReceived(String groupId, String uri, String username) {
        SipLog.info("PoC", "onListenSpeech");
        this.service.onSpeechReceived(groupId, uri, username);
    }

    @Override
    public final void onSpeechStarted(String groupId) {
        SipLog.info("PoC", "onStartSpeach");
        this.service.onStartSpeech(groupId);
    }

    @Override
    public final void onCallFailed(String groupId, String reason) {
        SipLog.info("PoC", "onCallFailed");
        // Call setup failed; reported as a negative group-call result with the mapped reason.
        this.service.onGroupCallResult(false, groupId, ReasonMapper.mapReason(reason, this.service.getAppResources()));
    }

    @Override
    public final void onCallEnded(String groupId) {
        // The group's call has ended; reported to the service as leaving the call.
        this.service.onLeaveCall(groupId);
    }

    @Override
    public final void onCallConnected(String groupId) {
        SipLog.info("PoC", "onCallSucc");
        // Call setup succeeded; reported as a positive result with no reason.
        this.service.onGroupCallResult(true, groupId, null);
    }

    @Override
    public final void onCallWarning(String groupId, String reason) {
        SipLog.info("PoC", "OnSpeechFailed" + reason);
        // A warning during a call is reported to the service as a failed speech request.
        this.service.onSpeechFailed(groupId, ReasonMapper.mapReason(reason, this.service.getAppResources()));
    }

    @Override
    public final void onReset() {
        // A session reset is reported as a cancelled call.
        this.service.onCallCancelled();
    }

    @Override
    public final void onSessionEnd() {
        SipLog.info("PoC", "*******Run PoCEngineImpl Logout");
        if (this.session != null) {
            this.session.shutdown();
        }
        if (this.registration != null) {
            this.registration.register(0);
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.registration.cancel();
        }
        if (this.keepAliveThread != null && this.keepAliveThread.isAlive()) {
            this.keepAliveThread.stop();
            this.keepAliveThread = null;
        }
        if (this.scheduler != null && this.scheduler.isAlive()) {
            this.scheduler.shutdown();
        }
        if (this.transport != null) {
            this.transport.close();
        }
        this.session = null;
        this.registration = null;
        this.transport = null;
        this.service.onLogout();
    }

    @Override
    public final void onSpeechStopped(String groupId) {
        SipLog.info("PoC", "onStopSpeech");
        // The speaker has stopped; forwarded as the end of speech for the group.
        this.service.onStopSpeech(groupId);
    }

    @Override
    public final void onCallUpdate(String groupId, String uri, boolean online) {
        // A member's online state in a group call changed; forwarded as is.
        this.service.onGroupMemberChanged(groupId, uri, online);
    }

    @Override
    public final void shutdown() {
        if (this.registration != null) {
            this.registration.cancel();
            this.registration = null;
        }
        if (this.session != null) {
            this.session.shutdown();
        }
        this.session = null;
        if (this.keepAliveThread != null && this.keepAliveThread.isAlive()) {
            this.keepAliveThread.stop();
            this.keepAliveThread = null;
        }
        if (this.scheduler != null && this.scheduler.isAlive()) {
            this.scheduler.shutdown();
        }
        if (this.transport != null) {
            this.transport.close();
        }
        this.transport = null;
    }

    @Override
    public final void onError(String rejectReason) {
        // Every error is reported as a failed login before any server switch.
        this.service.onLoginResult(false, ReasonMapper.mapReason(rejectReason, this.service.getAppResources()));
        // on a register timeout, switch to the next configured server
        if (rejectReason.equals("REGISTER Timeout")) {
            // With more than one known address the index wraps round: with 3 addresses, index 2
            // goes back to 0. With a single address it stays 0.
            if (IpAddress.addressCount > 1) {
                if (serverIndex + 1 < IpAddress.addressCount) {
                    serverIndex = serverIndex + 1;
                } else {
                    serverIndex = 0;
                }
            }
        }
    }

    @Override
    public final void onPublishSuccess() {
        this.service.onLoginResult(true, null);
        if (this.keepAliveThread == null) {
            this.keepAliveThread = new RefreshThread(this);
            this.keepAliveThread.start();
        }
        this.session.startListening();
        if (!this.sessionStarted) {
            this.sessionStarted = true;
            // repeating task bound to the call session and the registration
            DelayedTask delayedTask = (DelayedTask)this.scheduler.obtain(DelayedTask.class);
            delayedTask.bind(this.scheduler, this.session, this.registration);
            // The delayed task repeats with a period of 30 and carries a RegisterHeartbeatTask
            // taken from the same pool.
            delayedTask.enableRepeat(30L);
            delayedTask.setup(this.scheduler.obtain(RegisterHeartbeatTask.class), 30L);
            this.scheduler.enqueueTimer(delayedTask);
            if (this.contactListAgent != null) {
                this.contactListAgent.requestContactList();
                this.presenceAgent.sendPublish();
            }
        }
    }

    @Override
    public final void onContactAdded(String data1, String data2) {
        this.pendingContacts.add(new ContactModel(data1, data2));
        this.contactsChanged = true;
    }

    @Override
    public final void onContactRemoved(String data1, String data2) {
        if (this.pendingBlockedContacts == null) {
            this.pendingBlockedContacts = new ArrayList();
        }
        this.pendingBlockedContacts.add(new ContactModel(data1, data2));
        this.contactsChanged = true;
    }

    @Override
    public final void onListEnd() {
        if (this.contactsChanged) {
            AccountManager accountManager = new AccountManager(this.context).open();
            try {
                SipLog.debug("PoCEngineImp", "Insert into contact list<<<");
                for (ContactModel wc : (List<ContactModel>)this.pendingContacts) {
                    accountManager.insertContact(wc.name, wc.number);
                }
                if (this.pendingBlockedContacts != null) {
                    for (ContactModel wc : (List<ContactModel>)this.pendingBlockedContacts) {
                        accountManager.setFlag(wc.number, 1);
                    }
                    this.pendingBlockedContacts.clear();
                }
                // Buffers are cleared only after all writes succeed. If an insert throws, they
                // stay and are written again with the next batch, yet the flag is still reset.
                this.pendingContacts.clear();
            }
            catch (Exception tmp) {
                SipLog.errorNoThrowable("TLV", tmp.getLocalizedMessage());
            }
            this.service.onGroupListUpdated(true);
            this.contactsChanged = false;
        }
        if (this.groupsChanged) {
            AccountManager accountManager = new AccountManager(this.context).open();
            try {
                for (GroupModel gp : (List<GroupModel>)this.pendingGroups) {
                    // Groups from this agent are stored with "TLV" in place of an XCAP path, for
                    // their members as well.
                    accountManager.addGroup(gp.name, gp.code, "TLV");
                    for (ContactModel wc : (List<ContactModel>)gp.members) {
                        // A name already in the local contacts takes precedence over the name sent
                        // with the event.
                        String member = accountManager.findName(wc.number);
                        if (member != null) {
                            accountManager.addGroupMember(gp.code, member, wc.number, "TLV");
                            continue;
                        }
                        accountManager.addGroupMember(gp.code, wc.name, wc.number, "TLV");
                    }
                }
                this.pendingGroups.clear();
            }
            catch (Exception tmp) {
                SipLog.errorNoThrowable("LTV", tmp.getLocalizedMessage());
            }
            this.service.onGroupListUpdated(true);
            this.groupsChanged = false;
        }
    }

    @Override
    public final void onGroupMember(String groupName, String groupCode, String memberName, String memberNumber) {
        int size = this.pendingGroups.size();
        for (int i = 0; i < size; ++i) {
            if (!((GroupModel)this.pendingGroups.get(i)).name.equals(groupName)) continue;
            if (memberNumber != null) {
                if (((GroupModel)this.pendingGroups.get(i)).members == null) {
                    ((GroupModel)this.pendingGroups.get(i)).members = new ArrayList();
                }
                ((GroupModel)this.pendingGroups.get(i)).members.add(new ContactModel(memberName, memberNumber));
                this.groupsChanged = true;
            }
            return;
        }
        GroupModel newGroup = new GroupModel(groupName, groupCode);
        if (memberNumber != null) {
            newGroup.members = new ArrayList();
            newGroup.members.add(new ContactModel(memberName, memberNumber));
        }
        this.pendingGroups.add(newGroup);
        this.groupsChanged = true;
    }

    // Compares the server's group entries with the local ones and sorts them into deleted, renamed and new groups.
    private static void syncGroupLists(List servers, List local, List toDelete, List toChange, List toAdd) {
        boolean isExist;
        GroupRecord group;
        for (ServiceEntry serviceEntry : (List<ServiceEntry>)servers) {
            isExist = false;
            Iterator localGroups = local.iterator();
            while (localGroups.hasNext()) {
                group = (GroupRecord)localGroups.next();
                if (!group.getUri().equals(serviceEntry.getUri())) continue;
                isExist = true;
                if (group.getName().equals(serviceEntry.getEtag())) continue;
                group.setName(serviceEntry.getEtag());
                toChange.add(group);
            }
            if (isExist) continue;
            group = new GroupRecord();
            group.setName(serviceEntry.getEtag());
            group.setUri(serviceEntry.getUri());
            group.markNew();
            toAdd.add(group);
        }
        for (GroupRecord tmpGroup : (List<GroupRecord>)local) {
            isExist = false;
            for (ServiceEntry serviceEntry : (List<ServiceEntry>)servers) {
                if (!serviceEntry.getUri().equals(tmpGroup.getUri())) continue;
                isExist = true;
            }
            if (isExist) continue;
            toDelete.add(tmpGroup);
        }
    }

    // Normalizes numbers to SIP addresses in the service domain, stripping dial prefixes.
    private static void appendDomainToContacts(List contacts) {
        for (ContactModel contact : (List<ContactModel>)contacts) {
            String number = contact.number;
            if (!number.contains("@" + domain)) {
                number = number + "@" + domain;
                if (number.contains("+86")) {
                    number = number.substring(3, number.length());
                }
                if (number.startsWith("17951")) {
                    number = number.substring(5, number.length());
                }
            }
            contact.number = number;
        }
    }

    @Override
    public final void onDirectory(XcapDirectory dir) {
        if (dir != null) {
            this.lastNotification = dir;
            AccountManager accountManager = new AccountManager(this.context).open();
            if (!dir.hasPocRules) {
                this.presenceClient.uploadDefaultRules();
            }
            if (dir.hasResourceLists && dir.resourceListsOk) {
                // The stored contact-list row keeps the server etag in its name. The list is
                // fetched when no row exists yet, or when it has not been loaded yet, whether or
                // not the etag changed.
                GroupRecord selectGroup = accountManager.contactListEntry();
                if (selectGroup != null) {
                    ServiceEntry serviceEntry = dir.getServices().get("resource-lists").getEntries().get(0);
                    if (!selectGroup.getName().equals(serviceEntry.getEtag())) {
                        accountManager.updateDirectory(selectGroup.getId(), selectGroup.getUri(), serviceEntry.getEtag());
                        if (!this.resourceListLoaded) {
                            this.fetchResourceListIfNeeded();
                            this.resourceListLoaded = true;
                        }
                    } else if (!this.resourceListLoaded){
                        this.fetchResourceListIfNeeded();
                        this.resourceListLoaded = true;
                    }

                } else {
                    ServiceEntry serviceEntry = dir.getServices().get("resource-lists").getEntries().get(0);
                    // First sight of the contact list: its row is stored with the etag and the
                    // list is fetched only if the insert returned a positive id.
                    long rst = accountManager.addDirectory(serviceEntry.getUri(), serviceEntry.getEtag(), 1);

                    if (rst > 0) {
                        this.fetchResourceListIfNeeded();
                    }

                }
            }
            if (dir.hasPocGroups) {
                DirectoryService groupService = dir.getServices().get("org.openmobilealliance.poc-groups");
                if (groupService != null) {
                    String path;
                    PocGroup poc;
                    List allGroups = accountManager.listGroups();
                    // With no local groups, every server group is fetched and stored whole.
                    // Otherwise the lists are compared and only changed groups are applied.
                    if (allGroups.size() == 0) {
                        SipLog.info("PoC", "*****The first Logon.....");
                        for (ServiceEntry serviceEntry : groupService.getEntries()) {
                            poc = this.presenceClient.fetchGroup(serviceEntry.getUri());
                            if (poc == null) continue;
                            // The group's local key is its URI without the scheme, with &amp;
                            // unescaped: "sip:123&amp;bob@d" becomes "123&bob@d", the form
                            // createGroup stores.
                            path = poc.uri.split(":")[1];
                            if (path.contains("&amp;")) {
                                path = path.replace("&amp;","&");
                            }
                            accountManager.addDirectory(serviceEntry.getUri(), serviceEntry.getEtag(), 5);
                            accountManager.addGroup(poc.displayName, path, serviceEntry.getUri());
                            SipLog.info("PoC", "*****Inser Group " + poc.displayName);
                            List members = poc.getMembers();
                            int size_a = members.size();
                            if (size_a > 0) {
                                for (GroupMember member : (List<GroupMember>)members) {
                                    // On first logon, any member with a local contact name takes
                                    // that name.
                                    String displayName = accountManager.findName(member.getUri());
                                    if (displayName != null) {
                                        member.setDisplayName(displayName);
                                    }
                                    accountManager.addGroupMember(path, member.getDisplayName(), member.getUri(), serviceEntry.getUri());
                                }
                            }
                            SipLog.info("PoC", "*****Insert into Group Member:" + size_a);
                        }
                        this.service.onGroupListUpdated(true);
                    } else {
                        SipLog.info("PoC", "******The ReLogon..........");
                        List deleteGroups = new ArrayList();
                        List modifyGroups = new ArrayList();
                        List addGroups = new ArrayList();
                        PoCEngineImpl.syncGroupLists(groupService.getEntries(), allGroups, deleteGroups, modifyGroups, addGroups);
                        int size_b = deleteGroups.size();
                        int size_m = modifyGroups.size();
                        int size_a = addGroups.size();
                        SipLog.info("PoC", "******DeleteGroupSize:" + size_b + "  ModifyGroupSize:" + size_m + "  AddGroupSize:" + size_a);
                        if (size_b > 0) {
                            for (GroupRecord group : (List<GroupRecord>)deleteGroups) {
                                try {
                                    // The key is rebuilt from the last segment of the XCAP path
                                    // plus the domain. Members are deleted only if the group row
                                    // went, and the directory only if the members went.
                                    String[] rst = group.getUri().split("/");
                                    String gid = rst[rst.length - 1];
                                    gid = gid + "@" + domain;
                                    if (gid.contains("&amp;")) {
                                        gid = gid.replace("&amp;","&");
                                    }
                                    boolean delGroup = accountManager.deleteGroup(gid);
                                    boolean delGpMember = false;
                                    boolean delDir = false;
                                    if (delGroup) {
                                        delGpMember = accountManager.deleteMembers(gid);
                                        if (delGpMember) {
                                            delDir = accountManager.deleteDirectory(group.getId());
                                        }
                                    }
                                    SipLog.info("PoC", "******Delete Group " + group.getUri() + "   " + gid);
                                    SipLog.info("PoCEngineImpl", "******Delete Group " + delGroup + "   " + delGpMember + "   " + delDir);
                                }
                                catch (Exception exe) {
                                    SipLog.errorNoThrowable("PoCEngineImpl", exe.getLocalizedMessage());
                                }
                            }

                        }
                        if (size_m > 0) {
                            for (GroupRecord group : (List<GroupRecord>)modifyGroups) {
                                try {
                                    // The new etag goes into the directory row, then the old group
                                    // and member rows are cleared and rebuilt from a fresh fetch.
                                    accountManager.updateName(group.getId(), group.getName());
                                    accountManager.deleteDirectoryGroups(group.getUri());
                                    accountManager.clearGroupMembers(group.getUri());
                                    poc = this.presenceClient.fetchGroup(group.getUri());
                                    if (poc == null) continue;
                                    path = poc.uri.split(":")[1];
                                    if (path.contains("&amp;")) {
                                        path = path.replace("&amp;","&");
                                    }
                                    accountManager.addGroup(poc.displayName, path, group.getUri());
                                    List members = poc.getMembers();
                                    SipLog.debug("PoC", "*****Update Group " + poc.displayName);
                                    for (GroupMember member : (List<GroupMember>)members) {
                                        // Here only placeholder names "me" and "Owner" are
                                        // replaced with local contact names.
                                        if (member.getDisplayName().equals("me") || member.getDisplayName().equals("Owner")) {
                                            String displayName = accountManager.findName(member.getUri());
                                            if (displayName != null) {
                                                member.setDisplayName(displayName);
                                            }
                                        }
                                        accountManager.addGroupMember(path, member.getDisplayName(), member.getUri(), group.getUri());
                                    }
                                }
                                catch (Exception exe) {
                                    SipLog.errorNoThrowable("PoCEngineImpl", exe.getLocalizedMessage());
                                }
                            }

                        }
                        if (size_a > 0) {
                            for (GroupRecord group : (List<GroupRecord>)addGroups) {
                                try {
                                    // The directory row is stored with the etag before the fetch,
                                    // so it remains even if fetchGroup returns null.
                                    accountManager.addDirectory(group.getUri(), group.getName(), 5);
                                    poc = this.presenceClient.fetchGroup(group.getUri());
                                    if (poc == null) continue;
                                    path = poc.uri.split(":")[1];
                                    if (path.contains("&amp;")) {
                                        path = path.replace("&amp;","&");
                                    }
                                    accountManager.addGroup(poc.displayName, path, group.getUri());
                                    List members = poc.getMembers();
                                    SipLog.info("PoC", "******Add Group:" + poc.displayName);
                                    for (GroupMember member : (List<GroupMember>)members) {
                                        if (member.getDisplayName().equals("me") || member.getDisplayName().equals("Owner")) {
                                            String displayName = accountManager.findName(member.getUri());
                                            if (displayName != null) {
                                                member.setDisplayName(displayName);
                                            }
                                        }
                                        accountManager.addGroupMember(path, member.getDisplayName(), member.getUri(), group.getUri());
                                    }
                                }
                                catch (Exception exe) {
                                    SipLog.errorNoThrowable("PoCEngineImpl", exe.getLocalizedMessage());
                                }
                            }

                        }
                        // The service learns whether any group was deleted, changed or added
                        // during this pass.
                        if (size_b > 0 || size_m > 0 || size_a > 0) {
                            this.service.onGroupListUpdated(true);
                        } else {
                            this.service.onGroupListUpdated(false);
                        }
                    }
                }
            }
            // Presence rules are uploaded when the directory lacks them, after the contact and
            // group handling.
            if (!dir.hasPresRules) {
                this.presenceClient.uploadPresRules();
            }
        } else {
            this.service.onGroupListUpdated(false);
        }
    }

    private void fetchResourceListIfNeeded() {
        // Fetches the contact list only while none has been loaded. A null answer leaves the flag
        // unset, so the fetch can happen again.
        if (!this.resourceListLoaded) {
            ResourceLists lists = this.presenceClient.fetchContactList();
            if (lists != null) {
                this.onResourceLists(lists);
            }
        }
    }

    @Override
    public final void refreshContacts() {
        if (!this.contactsSynced) {
            AccountManager accountManager = new AccountManager(this.context).open();
            try {
                List contacts = accountManager.listAccounts(0);
                List tmpContacts = null;
                if (contacts != null) {
                    tmpContacts = AccountService.matchPhoneBook(contacts);
                    if (tmpContacts != null) {
                        for (ContactModel contact : (List<ContactModel>)tmpContacts) {
                            accountManager.markSynced(contact.number);
                        }
                        SipLog.info("PoCEngineImpl", "BOOKPHONE" + "  UPDATE DB:" + tmpContacts.size());
                    } else {
                        SipLog.info("PoCEngineImpl", "No Mathc Phone");
                    }
                }
                // Set before addContacts, so an exception after this point does not rerun the
                // match on the next call.
                this.contactsSynced = true;
                if (tmpContacts != null) {
                    SipLog.info("PoCEngineImpl", "BEGIN CREATE CONTENT");
                    // the first directory sync is still 3 s away: addContacts needs the directory now
                    if (this.lastNotification == null) {
                        this.checkSubscription();
                    }
                    this.addContacts(tmpContacts);
                    this.service.onGroupListUpdated(true);
                }
                contacts = accountManager.listAccounts(1);
                AccountService.storeList(contacts);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
