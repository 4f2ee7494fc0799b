package orange.poc.client.android.ui;

import android.content.Context;
import android.widget.Button;

import orange.poc.client.android.R;
import org.wellador.util.SipLog;

/**
 * <p>Title: StatusButton</p>
 * <p>Description: talkSession row group button</p>
 */
public final class StatusButton extends Button {
	/*
	 * state corresponding to drawable/talk_session_button.xml.
	 */
	private static int STATE_1 = 1;
	private static int STATE_2 = 2;
	private static int STATE_3 = 3;
	private static int STATE_4 = 4;
	private static int STATE_5 = 5;
	private static int STATE_6 = 6;
	/*
	 * current status, selects the background level.
	 */
	private int status = STATE_4;
	/*
	 * state between focus and no focus.
	 */
	boolean focused;

	public String identifier;
	private String label;

	/**
	 * Constructor.
	 * @param context  context
	 * @param text     label of button
	 * @param id       identify id of button
	 */
	public StatusButton(final Context context, final String text,
						final String id) {
		super(context);

		this.label = text;
		this.identifier = id;

		this.setText(this.label);
		this.setBackgroundResource(R.drawable.talk_session_button);
		this.getBackground().setLevel(STATE_2);
		this.setOnFocusChangeListener(new ButtonFocusListener(this));
	}

	/**
	 * Reset state,level alter.
	 */
	final void refreshLevel() {
		switch (this.status) {
			case 1 :
			case 3 :
			if (this.focused) {
				this.getBackground().setLevel(STATE_6);
			} else {
				this.getBackground().setLevel(STATE_3);
			}
			break;
			case 2 :
			case 4 :
			if (this.focused) {
				this.getBackground().setLevel(STATE_5);
			} else {
				this.getBackground().setLevel(STATE_2);
			}
			break;
			default:
			SipLog.errorNoThrowable("PoC", "Unknown status value : "
					+ this.status);
			break;
		}
	}

	public final void setStatus(int newStatus) {
		this.status = newStatus;
		this.refreshLevel();
	}
}
