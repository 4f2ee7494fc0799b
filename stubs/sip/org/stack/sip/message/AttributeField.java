/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sdp).
 */
package org.stack.sip.message;

import javax.sdp.Attribute;
import javax.sdp.SdpFactory;

/**
 * An SDP a= field.
 */
public final class AttributeField
{
	private String name;
	private String value;

	public AttributeField(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	Attribute create()
	{
		return SdpFactory.getInstance().createAttribute(name, value);
	}
}
