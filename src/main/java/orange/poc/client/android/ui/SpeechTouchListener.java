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
                        org.d.u.b("PoC", "Debug >>>> onTouch >> speach");
                        talk.service.requestSpeech(talk.service.getCurrentSession());
                        talk.speakingView.setText(talk.getString(R.string.call_status_grantee_processing));
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        org.d.u.b("PoC", "Debug >>>> onTouch >> releaseSpeach");
                        talk.service.releaseSpeech(talk.service.getCurrentSession());
                        result = true;
                        break;
                }

		return result;
	}
}
