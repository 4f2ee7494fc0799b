/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.address;

import java.text.ParseException;

import javax.sip.address.Address;

import org.stack.sip.core.SipProvider;

/**
 * A SIP name-address: display name and URI.
 */
public final class NameAddress
{
	private Address address;

	public NameAddress(Address address)
	{
		this.address = address;
	}

	public NameAddress(String address)
	{
		try {
			this.address = SipProvider.addressFactory.createAddress(SipUri.withScheme(address));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public NameAddress(SipUri uri)
	{
		this.address = SipProvider.addressFactory.createAddress(uri.getJainUri());
	}

	public Address getJainAddress()
	{
		return address;
	}

	public SipUri getAddress()
	{
		return new SipUri(address.getURI());
	}

	/** The display name, "" if none. */
	public String getDisplayName()
	{
		return address.getDisplayName() == null ? "" : address.getDisplayName();
	}

	@Override
	public String toString()
	{
		return address.toString();
	}
}
