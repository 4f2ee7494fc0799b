/*
 * Opens a registration dialog when clicked. It inflates the register layout and wires OK and
 * Cancel to submit and cancel listeners that receive this listener. It also gives the
 * terms-of-service link inside that view its own click handler.
 */
package orange.poc.client.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import orange.poc.client.android.R;

final class RegisterClickListener implements View.OnClickListener {
	final Login login;

	RegisterClickListener(Login login) {
		this.login = login;
	}

	@Override
	public final void onClick(View bar) {
		View registerView = LayoutInflater.from(this.login).inflate(
				R.layout.dialog_register, null);
		new AlertDialogBuilder(this.login)
				.setTitle(R.string.register_dialog_title)
				.setView(registerView)
				.setPositiveButton(R.string.alert_dialog_ok,
						new RegisterSubmitClickListener(this, registerView))
				.setNegativeButton(R.string.alert_dialog_cancel,
						new RegisterCancelListener(this)).create().show();
		// Looked up in the same inflated view handed to the dialog, so the handler attaches to the
		// link actually displayed.
		TextView accpetTermsOfServiceLinkText = (TextView) registerView
				.findViewById(R.id.register_terms_of_service_link);
		accpetTermsOfServiceLinkText
				.setOnClickListener(new TermsOfServiceClickListener(this));
	}
}
