/*
 * Push-to-talk button. Pressing down requests the floor for the current call URL and shows a
 * processing status. Lifting the finger, or a cancelled gesture, releases the floor.
 */
package orange.poc.client.android.ui;

import android.view.MotionEvent;
import android.view.View;

import orange.poc.client.android.R;

final class SpeechTouchListener implements View.OnTouchListener {
	private Talk talk;

	SpeechTouchListener(Talk talk) {
                this.talk = talk;
	}

	public boolean onTouch(View v, MotionEvent evt) {
		boolean result = false;
		switch (evt.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        org.wellador.util.SipLog.debug("PoC", "Debug >>>> onTouch >> speach");
                        talk.service.sendSpeech(talk.service.getCurrentUrl());
                        talk.speakingView.setText(talk.getString(R.string.call_status_grantee_processing));
                        // Consuming ACTION_DOWN is needed, because a touch listener that returns
                        // false there does not receive the later UP or CANCEL.
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        org.wellador.util.SipLog.debug("PoC", "Debug >>>> onTouch >> releaseSpeach");
                        talk.service.releaseFloor(talk.service.getCurrentUrl());
                        result = true;
                        break;
                }

		// Other actions, such as moves, return false and are left unhandled.
		return result;
	}
}
