/*
 * Callback interface that receives a subscription information string.
 */
package org.wellador.util;

public interface SipNotifier
{
	public abstract void subscribe(String info);
}
