package org.wellador.util;

public interface SipNotifier
{
	public abstract void onNotify(String info);
}
