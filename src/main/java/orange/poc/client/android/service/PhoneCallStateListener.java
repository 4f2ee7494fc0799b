/*
 * Mirrors telephony call-state changes into the shared AppConfig.inCall flag and logs each known
 * transition; other state values leave the flag unchanged.
 */
package orange.poc.client.android.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import orange.poc.client.android.AppConfig;

import org.wellador.util.SipLog;

public final class PhoneCallStateListener extends PhoneStateListener
{

    @Override
    public final void onCallStateChanged(int state, String incomingNumber)
    {
        super.onCallStateChanged(state, incomingNumber);
        switch(state)
        {
            // Only idle clears the flag.
            case TelephonyManager.CALL_STATE_IDLE:
                SipLog.debug("PoCPhoneStateListener", "DEB  CALL_STATE_IDLE");
                AppConfig.inCall = false;
                break;
            // A ringing incoming call sets the flag before it is answered, so the flag is already
            // true when the state moves on to off-hook.
            case TelephonyManager.CALL_STATE_RINGING:
                SipLog.debug("PoCPhoneStateListener", "DEB  CALL_STATE_RINGING");
                AppConfig.inCall = true;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                SipLog.debug("PoCPhoneStateListener", "DEB  CALL_STATE_OFFHOOK");
                AppConfig.inCall = true;
                break;
            default:
                break;
        }
    }
}
