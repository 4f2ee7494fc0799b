package orange.poc.client.android.service;

import android.os.Binder;

import org.wellador.util.SipLog;

/**
 * Our binder which exposes business service to other components.
 */
public final class PoCBinder extends Binder{

	private PoCService service;
	
	public PoCBinder(PoCService service) {
		super();
		this.service = service;
	}
	
	public final PoCService getService() {
		SipLog.info("PoCService","getService");
		return service;
	}

}
