/*
 * Builds and parses binary messages made of a 12-byte header followed by TLV attributes. The
 * header holds two fixed bytes, a length in 4-byte words at offset 2, the ssrc at 4, the type at
 * 8, a zero byte and a 16-bit sequence at 10. Each build method runs writeHeader, then
 * appendAttribute once per TlvAttribute, then finishLength, and only then sets complete, which
 * getBytes, getLength and getType check. parse reads the header fields and hands the rest to
 * parseAttributes, which recurses into container attributes and fills the public fields, a contact
 * list for notify requests and a ContactEntry list for push-list requests. Response types have the
 * high bit of the type byte set.
 */
package org.evdatix.tlv;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import orange.poc.client.android.domain.ContactModel;

import org.stack.sip.message.SipMessage;
import org.dalravik.RtcpCodec;
import org.wellador.util.SipLog;

/**
 * 
 * This class support create and parse tlv(type length value) msg.
 * 
 * 
 */
public final class TlvMessage extends SipMessage {
    /**
     * Set by parseAttributes from the auid attribute: true only when its value is 2.
     */
    private boolean isAuidTwo;
    
    /**
     * Set back to false after each user node is parsed.
     */
    private boolean inUserNode;
    
    /**
     * Set by parse before the attributes are walked; while true, sip uri attributes add contacts
     * instead of setting sipUri.
     */
    private boolean isNotify;
    
    /**
     * Non-null only while a user node of a push-list request is being parsed, which sends sip uri
     * and user name values into this entry instead of the message fields.
     */
    private ContactEntry currentUser;
    

    /** true after a successful build or parse */
    private boolean complete;

    /**
     * Next free index in buffer; after a build it equals the message length in bytes.
     */
    private int writePos;
    /**
     * For requests it comes from the shared counter in writeHeader; for responses it keeps the
     * value read by parse, so a reply carries the sequence of the request it answers.
     */
    private short sequence;

    /** message type */
    public byte type;

    /**
     * The maximum length of an attribute.
     */
    static int maxAttributeLength;

    /**
     * Filled from attribute 82; nothing shown reads it back.
     */
    private String etag;

    private static byte defaultRole = 1;

    private static byte defaultMode = 1;

    private static byte defaultLevel = 2;

    private static byte defaultFlag = 0;

    private static byte defaultSecurity = 1;

    private static byte defaultEncoding = 2;

    private static byte defaultCount = 5;

    private static byte defaultRoleValue = 1;

    private static byte defaultOff = 0;

    private static byte defaultPresence = 1;

    private static byte defaultPolicy = 0;

    private static byte defaultPriorityValue = 0;

    private static byte defaultSession = 1;

    private static byte defaultAudioMode = 0;

    private static byte defaultCallType = 1;

    private static String resourceListsType = "resource-lists";

    private static String rulesNamespace = "org.openmobilealliance.poc-rules";

    private static String groupsNamespace = "org.openmobilealliance.poc-groups";

    public static byte roleCaller = 1;

    public static byte roleCallee = 2;

    private static byte sipUriTag = 51;

    private static byte typeTable[];

    static {
        // Caps three things: the nested record built by TlvAttribute, the value length accepted by
        // parseAttributes (255 itself is rejected), and the packet buffer, which is allocated at
        // twice this size (510 bytes).
        maxAttributeLength = 255;
        typeTable = new byte[40];
        typeTable[0] = 3;
        typeTable[1] = 3;
        typeTable[2] = 3;
        typeTable[7] = 1;
        typeTable[8] = 1;
        typeTable[9] = 3;
        typeTable[10] = 3;
        typeTable[11] = 3;
        typeTable[17] = 3;
        typeTable[18] = 4;
        typeTable[19] = 1;
        typeTable[20] = 3;
        typeTable[24] = 2;
        typeTable[27] = 2;
        typeTable[29] = 1;
        typeTable[30] = 1;
        typeTable[31] = 3;
        typeTable[33] = 3;
        typeTable[34] = 4;
        typeTable[35] = 4;
        typeTable[37] = 4;
        typeTable[38] = 4;
        typeTable[39] = 4;
    }

    // Message fields
    public String sipUri;

    public String userName;

    public String password;

    public short rtpPort;

    public short rtcpPort;

    public String groupUrl;

    public String groupName;

    public Vector groupMembers;

    // Invite specific fields
    public byte callType;

    /**
     * Static, so all instances draw from one counter; as a short it goes from 32767 to -32768,
     * which writeHeader sends as 32768 after masking with 0xffff.
     */
    private static short nextSequence = 0;

    public short returnCode;

    public short expire;

    public byte memberCount;

    /**
     * Written into the header at offset 4 and read back from there by parse; buildGetAll
     * overwrites it with its seq argument.
     */
    public int ssrc;

    /**
     * Holds one ContactModel per sip uri in a notify request; stays null for other messages.
     */
    public List contacts;

    private String userStatus;

    private byte direction;

    private byte auid;

    /**
     * ContactEntry objects collected from the user nodes of a push-list request; returned by
     * getUsers.
     */
    private Vector users;

    /**
     * These option fields start at their defaults, and the build methods compare against those
     * same defaults to decide what to encode.
     */
    private byte mediaFlag = defaultOff;

    private byte policy = defaultPolicy;

    public short version = 1;

    private byte codecMode = 1;

    private byte audioMode = defaultOff;
    private byte codec = defaultAudioMode;

    private byte groupLock = defaultOff;

    private byte groupPriority = defaultPriorityValue;

    private byte userLevel = defaultOff;

    private byte serviceLevel = defaultOff;

    private byte mediaInfo = defaultOff;

    private byte callState = 1;

    /**
     * 99 and 8000 serve as the "not set" values tested in buildInvite and buildInviteResponse.
     */
    private byte timeoutSeconds = 99;

    private int port = 8000;

    private byte role = defaultRoleValue;

    /**
     * Allocated on the first build and reused by later builds on the same instance.
     */
    private byte[] buffer;

  

    /**
     * Writes the 12-byte header and leaves writePos at 12, ready for appendAttribute.
     */
    private void writeHeader(byte attrType) {
        if (buffer == null) {
            buffer = new byte[maxAttributeLength * 2];
            // These first two bytes are written only when the buffer is allocated; bytes 2 and 3
            // are filled later by finishLength.
            buffer[0] = -128;
            buffer[1] = -16;
            buffer[2] = 0;
            buffer[3] = 0;
        }
        writePos = 4;
        RtcpCodec.writeInt(buffer, writePos, ssrc);
        writePos += 4;
        buffer[writePos] = attrType;
        // Must be assigned before the isResponse check below, so that a type with the high bit set
        // reuses the parsed sequence instead of taking a new one.
        type = attrType;
        writePos++;
        buffer[writePos] = 0;
        writePos++;

        if (!isResponse()) {
            sequence = nextSequence;
            nextSequence++;

        }
        RtcpCodec.writeShort(buffer, writePos, sequence & 0xffff);

        writePos += 2;
    }

    /**
     * Precondition: the attributes appended for one message must fit within the 510-byte buffer,
     * because System.arraycopy throws if they run past it.
     */
    private void appendAttribute(TlvAttribute attribute) {
        System.arraycopy(attribute.getData(), 0, buffer, writePos, attribute.getLength());
        writePos += attribute.getLength();
    }

    /**
     * Smallest value size each tag needs so that the fixed-width reads in parseAttributes
     * (readInt, readShort, value[0]) stay inside the value. Strings and containers return 0. For
     * example, a port attribute (75) declared with length 2 fails the parse.
     */
    private static int minValueLength(byte tag) {
        switch (tag) {
            case (byte) 75:
            case (byte) 78:
                return 4;
            case (byte) 58:
            case (byte) 59:
            case (byte) 70:
            case (byte) 80:
            case (byte) 81:
                return 2;
            case (byte) 54:
            case (byte) 55:
            case (byte) 56:
            case (byte) 57:
            case (byte) 63:
            case (byte) 64:
            case (byte) 65:
            case (byte) 66:
            case (byte) 67:
            case (byte) 72:
            case (byte) 73:
            case (byte) 74:
            case (byte) 76:
            case (byte) 77:
            case (byte) 79:
            case (byte) 83:
            case (byte) 87:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Walks the range from offset to length as tag byte, length byte, value. It copies each value
     * and assigns it according to its tag; container tags are parsed recursively on the copy,
     * using 0 and the value length as bounds. It returns true only when the attributes end exactly
     * at length. It returns false on a bad length, an unknown tag, a single leftover byte, or a
     * range too short to hold even one tag and length.
     */
    private boolean parseAttributes(byte[] data, int offset, int length) {
        while (offset >= 0 && offset + 2 <= length) {
            byte tag = data[offset];
            offset++;
            // Masked to 0-255, so a length byte of 0xC8 reads as 200, not -56.
            int valueLen = (data[offset] & 0xff);
            offset++;

            if (valueLen < 0 || valueLen >= maxAttributeLength || offset + valueLen > length
                    || valueLen < minValueLength(tag)) {
                return false;
            }

            // The value is copied so nested parsing can start at index 0 with the value length as
            // its end.
            byte[] value = new byte[valueLen];
            System.arraycopy(data, offset, value, 0, valueLen);
            offset += valueLen;

            switch (tag) {
                    // Basic fields
                case (byte) 51: // sip uri
                    // In a notify request each sip uri starts a new contact, and a user status
                    // attribute that follows updates the contact added last.
                    if (isNotify) {
                        if (contacts == null) {
                            contacts = new ArrayList();
                        }
                        contacts.add(new ContactModel(null, new String(value)));
                        break;
                    }

                    // Inside a push-list user node the number goes to the entry being built;
                    // everywhere else it overwrites sipUri.
                    if (currentUser != null) {
                        currentUser.number = new String(value);
                        SipLog.verbose("TLV", "SIP URL:" + currentUser.number);
                    } else {
                        sipUri = new String(value);
                        SipLog.verbose("TLV", "SIP URI:" + sipUri);
                    }
                    break;
                case (byte) 52: // userName

                    if (currentUser != null) {
                        currentUser.name = new String(value);
                        SipLog.verbose("TLV", "User Name:" + currentUser.name);
                    } else {
                        userName = new String(value);
                        SipLog.verbose("TLV", "User Name:" + userName);
                    }

                    break;
                case (byte) 53: // Psw
                    password = new String(value);
                    SipLog.verbose("TLV", "PSW:***");
                    break;
                case (byte) 54: // policy
                    policy = value[0];
                    break;
                case (byte) 55: // serviceLevel
                    serviceLevel = value[0];
                    break;
                case (byte) 56: // userLevel
                    userLevel = value[0];
                    break;
                case (byte) 57: // role
                    role = value[0];
                    break;
                case (byte) 58: // rtpPort
                    rtpPort = RtcpCodec.readShort(value, 0);
                    SipLog.verbose("TLV", "Rtp port:" + (rtpPort & 0xffff));
                    break;
                case (byte) 59: // rtcpPort
                    rtcpPort = RtcpCodec.readShort(value, 0);
                    SipLog.verbose("TLV", "Rtcp port:" + (rtcpPort & 0xffff));
                    break;
                case (byte) 60: // groupUri
                    groupUrl = new String(value);
                    SipLog.verbose("TLV", "Group Url:" + groupUrl);
                    break;
                case (byte) 61: // groupName
                    groupName = new String(value);
                    SipLog.verbose("TLV", "Group name:" + groupName);
                    break;
                case (byte) 62: // groupMember
                    if (groupMembers == null) {
                        groupMembers = new Vector();
                    }
                    groupMembers.add(new String(value));
                    break;
                case (byte) 63: // call type
                    callType = value[0];
                    SipLog.verbose("TLV", "Call type:" + callType);
                    break;
                case (byte) 64: // groupPriority
                    groupPriority = value[0];
                    SipLog.verbose("TLV", "Group Priority:" + groupPriority);
                    break;
                case (byte) 65: // groupLock
                    groupLock = value[0];
                    SipLog.verbose("TLV", "Group lock:" + groupLock);
                    break;
                case (byte) 66: // codec
                    codec = value[0];
                    SipLog.verbose("TLV", "Codec:" + codec);
                    break;
                case (byte) 67: // callState
                    callState = value[0];
                    break;
                case (byte) 68: // user status
                    userStatus = new String(value);
                    // "open" sets the last contact's type to 2 and any other status sets 1; this
                    // is skipped when no contact has been added yet.
                    if (contacts != null) {
                        if (userStatus.equals("open")) {
                            ((ContactModel) contacts.get(contacts.size() - 1)).type = 2;

                        } else {
                            ((ContactModel) contacts.get(contacts.size() - 1)).type = 1;
                        }
                    }

                    SipLog.verbose("TLV", "User Status:" + userStatus);
                    break;

                case (byte) 86: // user
                    SipLog.verbose("TLV", "User Node:");
                    // For push-list requests each user node fills a fresh ContactEntry that is
                    // then appended to users. For other types the node's attributes land in the
                    // message's own fields, such as userName and sipUri in a logon.
                    if (type == (byte) 34) {// PUSH list
                        currentUser = new ContactEntry(this);
                        parseAttributes(value, 0, valueLen);
                        if (users == null) {
                            users = new Vector();
                        }
                        users.add(currentUser);
                        currentUser = null;
                    } else {
                        parseAttributes(value, 0, valueLen);
                    }
                    inUserNode = false;
                    break;
                // Pure containers: their children are parsed into the same fields as if they sat
                // at the top level.
                case (byte) 69:
                case (byte) 85:
                case (byte) 88:// attributes
                case (byte) 89: // Member list
                case (byte) 90:
                    parseAttributes(value, 0, valueLen);
                    break;

                // Status
                case (byte) 70: // returnCode
                    returnCode = RtcpCodec.readShort(value, 0);
                    SipLog.verbose("TLV", "Return :" + (returnCode & 0xffff));
                    break;
                case (byte) 80: // expire
                    expire = RtcpCodec.readShort(value, 0);
                    SipLog.verbose("TLV", "Expire :" + (expire & 0xffff));
                    break;
                case (byte) 81: // version
                    version = RtcpCodec.readShort(value, 0);
                    SipLog.verbose("TLV", "Version :" + (version & 0xffff));
                    break;
                case (byte) 82: // etag
                    etag = new String(value);
                    SipLog.verbose("TLV", "Etag :" + etag);
                    break;
                case (byte) 83: // auid

                    auid = value[0];
                    if (auid == 2) {
                        isAuidTwo = true;
                    } else {
                        isAuidTwo = false;
                    }
                    
                    SipLog.verbose("TLV", "Auid :" + auid);
                    break;
                case (byte) 87: // member count
                    memberCount = value[0];
                    break;

                // Ignored attributes
                case (byte) 71:
                case (byte) 84:
                    break;
                case (byte) 72: // mediaInfo
                    mediaInfo = value[0];
                    break;
                case (byte) 73: // mediaFlag
                    mediaFlag = value[0];
                    break;
                case (byte) 74: // audioMode
                    audioMode = value[0];
                    break;
                case (byte) 75: // port
                    port = RtcpCodec.readInt(value, 0);
                    break;
                case (byte) 76: // timeout
                    timeoutSeconds = value[0];
                    break;
                case (byte) 77: // codec mode
                    codecMode = value[0];

                    break;
                case (byte) 78: // ssrc
                    ssrc = RtcpCodec.readInt(value, 0);
                    SipLog.verbose("TLV", "Ssrc :" + ssrc);
                    break;
                case (byte) 79: // direction
                    direction = value[0];

                    break;
                // One unknown tag makes the whole message fail to parse.
                default:

                    // Unknown type of attribute
                    return false;
            }

            // Stop once the last attribute has been handled
            if (offset >= length) {
                // Since offset + valueLen was checked against length, reaching here means the last
                // value ended exactly at length.
                return true;
            }
        }

        // Reached when fewer than two bytes remain, e.g. one trailing byte, or when the range was
        // empty from the start.
        return false;
    }

    private void finishLength() {
        RtcpCodec.writeShort(buffer, 2, (writePos / 4) - 1);
    }

    @Override
    public final boolean isNotifyRequest() {
        return type == (byte) 67;
    }

    /**
     * The sip uri is sent twice, under tag 62 and under the sip uri tag, followed by an expire of
     * 3600 encoded as a short.
     */
    public final boolean buildPublish(String sipUri) {

        complete = false;

        // Build attributes
        writeHeader((byte) 65);
        appendAttribute(new TlvAttribute((byte) 62, sipUri));
        appendAttribute(new TlvAttribute(sipUriTag, sipUri));
        appendAttribute(new TlvAttribute((byte) 80, (short) 3600));

        finishLength();
        complete = true;

        return complete;
    }

    /**
     * seq is stored as ssrc, so it goes into header bytes 4-7, not into an attribute.
     */
    public final boolean buildGetAll(String sipUri, int seq) {

        complete = false;

        // Build attributes
        ssrc = seq;
        writeHeader((byte) 33);
        appendAttribute(new TlvAttribute(sipUriTag, sipUri));
        finishLength();
        complete = true;
        return complete;
    }

    /**
     * Sends the resource under tag 62 and the subscriber under the sip uri tag, with expire 3600
     * and a direction byte of 2.
     */
    public final boolean buildSubscribe(String sipUri, String resourceUri) {

        complete = false;

        writeHeader((byte) 66);
        appendAttribute(new TlvAttribute((byte) 62, resourceUri));
        appendAttribute(new TlvAttribute(sipUriTag, sipUri));
        appendAttribute(new TlvAttribute((byte) 80, (short) 3600));
        appendAttribute(new TlvAttribute((byte) 79, (byte) 2));
        finishLength();
        complete = true;

        return complete;
    }

    /**
     * The type -126 is 0x82, i.e. 130, the response form of type 2. The status goes first; a
     * container 88 follows only when groupPriority differs from its default, since the list is
     * otherwise empty.
     */
    public final boolean buildInviteResponse(short statusCode) {

        complete = false;

        // Build attributes
        writeHeader((byte) -126);
        appendAttribute(new TlvAttribute((byte) 70, statusCode));

        // build attribute
        TlvAttribute[] param = new TlvAttribute[7];
        int ct = 0;

        // Priority

        if (groupPriority != defaultPriorityValue) {
            param[ct] = new TlvAttribute((byte) 64, groupPriority);
            ct++;
        }
        // only the priority goes into the list; these attributes are built but not sent
        if (codec != defaultAudioMode) {
            new TlvAttribute((byte) 66, codec);
        }
        if (callState != 1) {
            new TlvAttribute((byte) 67, callState);
        }
        if (audioMode != defaultOff) {
            new TlvAttribute((byte) 74, audioMode);
        }
        if (port != 8000) {
            new TlvAttribute((byte) 75, port);
        }
        if (timeoutSeconds != 99) {
            new TlvAttribute((byte) 76, timeoutSeconds);
        }
        if (codecMode != 0) {
            new TlvAttribute((byte) 77, codecMode);
        }

        if (ct > 0) {
            appendAttribute(new TlvAttribute((byte) 88, param));
        }

        finishLength();
        complete = true;

        return complete;
    }

    /**
     * Parse a tlv message from a byte array buffer.
     * 
     */
    public final boolean parse(byte[] buffer, int length) {
        // Checks the header through RtcpCodec before any fixed-offset read.
        if (!RtcpCodec.isValidHeader(buffer, length)) {
            return false;
        }
        ssrc = RtcpCodec.readSsrc(buffer);
        // Masking then casting back to byte leaves the raw byte, so response types read as
        // negative values that match the (byte) 129..195 cases.
        type = (byte) (buffer[8] & 0xff);
        sequence = RtcpCodec.readShort(buffer, 10);
        
        // typeName is used only for logging and for deciding isNotify.
        String typeName = "";
        switch (type) {
            // Request Type
            case (byte) 1:
                typeName = "PPI_logon_req";
                break;

            case (byte) 2:
                typeName = "PPI_invite_req";
                break;

            case (byte) 3:
                typeName = "PPI_bye_req";
                break;

            case (byte) 4:
                typeName = "PPI_refer_req";
                break;

            case (byte) 5:
                typeName = "PPI_t_hb_req";

                break;
            case (byte) 6:
                typeName = "PPI_c_hb_req";
                break;

            case (byte) 33:
                typeName = "PPI_get_all_req";
                break;

            case (byte) 34:
                typeName = "PPI_push_list_req";
                break;

            case (byte) 35:
                typeName = "PPI_update_user_req";
                break;

            case (byte) 36:
                typeName = "PPI_delete_user_req";
                break;

            case (byte) 37:
                typeName = "PPI_update_name_req";
                break;

            case (byte) 65:
                typeName = "PPI_publish_req";
                break;

            case (byte) 66:
                typeName = "PPI_subscribe_req";
                break;

            case (byte) 67:
                typeName = "PPI_notify_req";
                break;

            // Response Type
            case (byte) 129:
                typeName = "PPI_logon_rsp";
                break;

            case (byte) 130:
                typeName = "PPI_invite_rsp";
                break;

            case (byte) 131:
                typeName = "PPI_bye_rsp";
                break;

            case (byte) 132:
                typeName = "PPI_refer_rsp";
                break;

            case (byte) 133:
                typeName = "PPI_t_hb_rsp";

                break;
            case (byte) 134:
                typeName = "PPI_c_hb_rsp";
                break;

            case (byte) 161:
                typeName = "PPI_get_all_rsp";
                break;

            case (byte) 162:
                typeName = "PPI_push_list_rsp";
                break;

            case (byte) 163:
                typeName = "PPI_update_user_rsp";
                break;

            case (byte) 164:
                typeName = "PPI_delete_user_rsp";
                break;

            case (byte) 165:
                typeName = "PPI_update_name_rsp";
                break;

            case (byte) 193:
                typeName = "PPI_publish_rsp";
                break;

            case (byte) 194:
                typeName = "PPI_subscribe_rsp";
                break;

            case (byte) 195:
                typeName = "PPI_notify_rsp";

                break;

            default:
                break;
        }
        // isNotify has to be set before parseAttributes runs, because the sip uri case reads it.
        if (typeName.equals("PPI_notify_req")) {
            isNotify = true;
        } else {
            isNotify = false;
        }
        SipLog.verbose("TLV", "pk type:" + typeName);
        // Attributes begin right after the 12-byte header, and length is the absolute end of the
        // packet.
        complete = parseAttributes(buffer, 12, length);
        return complete;
    }

    @Override
    public final boolean isResponse() {
        // The byte is promoted to int, so 0x82 (-126) gives 0x80 and counts as a response.
        return (type & 0x80) > 0;
    }

    public final int getType() {
        // Unsigned type, or 0 until a build or parse has succeeded. TlvProvider uses this value as
        // the handler key, and registerHandler accepts only keys above 0.
        return complete ? (type & 0xff) : 0;
    }

    public final int getTransactionId() {
        // Puts the type without its response bit above the sequence, so a request and its response
        // share one id. For example, type 2 with sequence 5 gives 0x20005 = 131077. A negative
        // sequence adds with its sign (type 2, sequence -32768 gives 98304), which still matches
        // on both sides because both hold it as a short.
        return ((sequence + ((type & 0x7f) << 16)) & 0xFFFFFFFF);
    }

    public final boolean isPublishResponse() {
        return type == (byte) 193;
    }

    public final boolean isSubscribeResponse() {
        return type == (byte) 194;
    }

    public final boolean isGetAllResponse() {
        return type == (byte) 161;
    }

    public final boolean isPushListRequest() {
        return type == (byte) 34;
    }

    public final boolean isUpdateUserResponse() {
        return type == (byte) 163;
    }

    @Override
    public final boolean isInviteMessage() {
        return type == (byte) 2 || type == (byte) 130;
    }

    @Override
    public final boolean isByeMessage() {
        return type == (byte) 131 || type == (byte) 3;
    }

    public final byte getAuid() {
        return auid;
    }

    public final Vector getUsers() {
        return users;
    }

    /**
     * Meant to be called on a message filled by parse. It reuses the parsed type with the response
     * bit set, along with the parsed sequence and ssrc, and adds a return code of 200.
     */
    public final boolean buildResponse() {

        complete = false;
        writeHeader((byte) (type | 0x80));
        appendAttribute(new TlvAttribute((byte) 70, (short) 200));
        finishLength();
        complete = true;
        return complete;
    }

    public final boolean buildLogon() {

        complete = false;
        // If any credential is missing or empty it returns false before writing to the buffer.
        if (userName == null || userName.length() == 0 || sipUri == null || sipUri.length() == 0
                || password == null || password.length() == 0) {
            return complete;
        }

        // Build attributes
        writeHeader((byte) 1);

        // build userNode
        TlvAttribute[] userNode = new TlvAttribute[2];
        userNode[0] = new TlvAttribute((byte) 52, userName);
        userNode[1] = new TlvAttribute(sipUriTag, sipUri);
        // User node 86 wraps the user name and sip uri; the password follows as its own top-level
        // attribute.
        appendAttribute(new TlvAttribute((byte) 86, userNode));

        appendAttribute(new TlvAttribute((byte) 53, password));

        // build attribute
        TlvAttribute[] param = new TlvAttribute[6];
        int ct = 0;

        // Expire and version are always sent inside container 88; the options below are added only
        // when they differ from their defaults.
        param[ct] = new TlvAttribute((byte) 80, expire);
        ct++;
        param[ct] = new TlvAttribute((byte) 81, version);
        ct++;

        if (policy != defaultPolicy) {
            param[ct] = new TlvAttribute((byte) 54, policy);
            ct++;
        }
        if (userLevel != defaultOff) {
            param[ct] = new TlvAttribute((byte) 56, userLevel);
            ct++;
        }
        if (serviceLevel != defaultOff) {
            param[ct] = new TlvAttribute((byte) 55, serviceLevel);
            ct++;
        }
        if (role != defaultRoleValue) {
            param[ct] = new TlvAttribute((byte) 57, role);
        }

        appendAttribute(new TlvAttribute((byte) 88, param));

        finishLength();
        complete = true;
        return complete;
    }

    /**
     * sipUri and groupName must be non-null, since the String attribute constructor calls getBytes
     * on them.
     */
    public final boolean buildInvite() {

        complete = false;

        // Build attributes
        writeHeader((byte) 2);
        appendAttribute(new TlvAttribute(sipUriTag, sipUri));
        appendAttribute(new TlvAttribute((byte) 63, callType));

        appendAttribute(new TlvAttribute((byte) 61, groupName));

        // A group url gives a member list holding a count of 1 and that url. Otherwise the
        // explicit members are used, but only if memberCount matches their number (e.g. 3 and 3
        // members give count 3 followed by three tag-62 entries). Failing both, it returns false
        // with complete still false.
        if (groupUrl != null && groupUrl.length() > 0) {
            TlvAttribute[] member = new TlvAttribute[2];
            member[0] = new TlvAttribute((byte) 87, (byte) 1);
            member[1] = new TlvAttribute((byte) 62, groupUrl);
            appendAttribute(new TlvAttribute((byte) 89, member));
        }else if(groupMembers!=null&&memberCount==groupMembers.size()) {
            
            TlvAttribute[] members = new TlvAttribute[memberCount+1 ];
            members[0] = new TlvAttribute((byte) 87, memberCount);
            for (int i = 0; i < memberCount; i++) {
                members[i+1] = new TlvAttribute((byte) 62, (String)groupMembers.get(i));
            }
            appendAttribute(new TlvAttribute((byte) 89, members));
        } else {
            return false;
        }

        // build attribute
        TlvAttribute[] param = new TlvAttribute[10];
        int ct = 0;

        if (groupPriority != defaultPriorityValue) {
            param[ct] = new TlvAttribute((byte) 64, groupPriority);
            ct++;
        }
        if (groupLock != defaultOff) {
            param[ct] = new TlvAttribute((byte) 65, groupLock);
            ct++;
        }
        // only priority and lock go into the list; these attributes are built but not sent
        if (codec != defaultAudioMode) {
            new TlvAttribute((byte) 66, codec);
        }
        if (callState != 1) {
            new TlvAttribute((byte) 67, callState);
        }
        if (mediaInfo != defaultOff) {
            new TlvAttribute((byte) 72, mediaInfo);
        }
        if (mediaFlag != defaultOff) {
            new TlvAttribute((byte) 73, mediaFlag);
        }
        if (audioMode != defaultOff) {
            new TlvAttribute((byte) 74, audioMode);
        }
        if (port != 8000) {
            new TlvAttribute((byte) 75, port);
        }
        if (timeoutSeconds != 99) {
            new TlvAttribute((byte) 76, timeoutSeconds);
        }
        if (codecMode != 0) {
            new TlvAttribute((byte) 77, codecMode);
        }

        if (ct > 0) {
            appendAttribute(new TlvAttribute((byte) 88, param));
        }
        // The ssrc is also sent as a 4-byte attribute after the options container.
        appendAttribute(new TlvAttribute((byte) 78, ssrc));

        finishLength();
        complete = true;

        return complete;
    }

    /**
     * sipUri and groupUrl must be non-null for the same getBytes reason.
     */
    public final boolean buildBye() {

        complete = false;
        // build attributes
        writeHeader((byte) 3);
        appendAttribute(new TlvAttribute(sipUriTag, sipUri));

        // build group uri
        appendAttribute(new TlvAttribute((byte) 60, groupUrl));

        finishLength();
        complete = true;
        return complete;
    }

    public final boolean buildByeResponse() {

        complete = false;

        // -125 is 0x83, i.e. 131, the response form of bye type 3.
        writeHeader((byte) -125);
        // build group uri
        appendAttribute(new TlvAttribute((byte) 60, groupUrl));
        appendAttribute(new TlvAttribute((byte) 70, (short) 200));
        finishLength();
        complete = true;

        return complete;
    }

    /**
     * Returns the length of the message. Note that this is not the same as the array buffer's length.
     * 
     * @return the message's length.
     */
    public final int getLength() {
        // writePos is left at the end of the last build, so this is the number of bytes to send.
        return complete ? writePos : 0;
    }

    /**
     * Get the message's byte array buffer. Note that the buffer's length may be larger than the message's length.
     * 
     * @return the internal buffer used by the message.
     */
    public final byte[] getBytes() {
        // Returns the live internal array, so a later build on this instance overwrites bytes
        // already handed out.
        return complete ? buffer : null;
    }
}
