/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.header;

import org.stack.sip.core.SipProvider;

/**
 * CSeq header field.
 */
public final class CSeqHeader extends Header
{
	public CSeqHeader(javax.sip.header.Header header)
	{
		super(header);
	}

	/** The next sequence number for the same method. */
	public CSeqHeader increment()
	{
		javax.sip.header.CSeqHeader cseq = (javax.sip.header.CSeqHeader) header;
		try {
			return new CSeqHeader(SipProvider.headerFactory.createCSeqHeader(cseq.getSeqNumber() + 1, cseq.getMethod()));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
