package org.evdatix.tlv;

/**
 * One user node of a TLV push list.
 */
public final class ContactEntry {
	public String name;
	public String number;

	ContactEntry(TlvMessage message) {
	}
}
