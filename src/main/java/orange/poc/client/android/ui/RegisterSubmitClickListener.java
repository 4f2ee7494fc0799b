/*
 * Validates the registration form when its submit button is pressed and, if every field passes,
 * registers the account. The network check comes first; without a network only the no-network
 * dialog is shown. Each field is checked in turn without stopping early, so every invalid field
 * gets its own error at once. A valid form is sent to AccountService, and the outcome picks a
 * success message or a failure message.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.text.MessageFormat;
import java.util.regex.Pattern;

import orange.poc.client.android.R;
import orange.poc.client.android.util.AccountService;
import orange.poc.client.android.util.DialogUtils;

final class RegisterSubmitClickListener implements DialogInterface.OnClickListener{
 	final RegisterClickListener registerHost;
 	private final View view;
 	
 	RegisterSubmitClickListener(RegisterClickListener registerHost, View view){
 		this.registerHost = registerHost;
 		this.view = view;
 	}
 	
 	@Override
 	public final void onClick(DialogInterface dialog, int whichButton) {
		if (!DialogUtils.isNetworkAvailable(this.registerHost.login)) {
			this.registerHost.login.showNoNetworkDialog();
		} else {
			// Cleared by any failed check; registration runs only if it is still true after all
			// six checks.
			boolean validated = true;
			EditText editMobile = (EditText) view.findViewById(R.id.register_mobile);
			String mobile = editMobile.getText().toString();
			// The mobile number must be exactly 11 characters long; its length is the only format
			// check here.
			if (mobile == null || mobile.length() != 11) {
				editMobile.setError(MessageFormat.format(this.registerHost.login.getString(R.string.validate_phone_not_valid), 11));
				validated = false;
			} else if (AccountService.isPhoneRegistered(mobile)) {
				editMobile.setError(MessageFormat.format(this.registerHost.login.getString(R.string.validate_exists), this.registerHost.login.getString(R.string.contact_number)));
				validated = false;
			}
			EditText editNickname = (EditText) view.findViewById(R.id.register_nickname);
			String nickname = editNickname.getText().toString();
			if (nickname == null || nickname.length() == 0) {
				editNickname.setError(MessageFormat.format(this.registerHost.login.getString(R.string.validate_required), this.registerHost.login.getString(R.string.username)));
				validated = false;
			} else if (nickname.length() > 20) {
				editNickname.setError(MessageFormat.format(this.registerHost.login.getString(R.string.validate_nickname_maxlength_not_valid), 20));
				validated = false;
			}
			EditText editEmail = (EditText) view.findViewById(R.id.register_email);
			String email = editEmail.getText().toString();
			if (email == null || email.length() == 0) {
				editEmail.setError(MessageFormat.format(this.registerHost.login.getString(R.string.validate_required), this.registerHost.login.getString(R.string.register_email)));
				validated = false;
			} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				editEmail.setError(MessageFormat.format(this.registerHost.login.getString(R.string.validate_not_valid), this.registerHost.login.getString(R.string.register_email)));
				validated = false;
			}
			EditText editPass = (EditText) view.findViewById(R.id.register_password);
			String password = editPass.getText().toString();
			if (password == null || password.length() == 0) {
				editPass.setError(MessageFormat.format(this.registerHost.login.getString(R.string.validate_required), this.registerHost.login.getString(R.string.password)));
				validated = false;
			} else if (!Pattern.compile("[a-zA-Z0-9]{1,20}").matcher(password).matches()) {
				editPass.setError(MessageFormat.format(this.registerHost.login.getString(R.string.validate_password_not_valid), 20));
				validated = false;
			}
			EditText editConPass = (EditText) view.findViewById(R.id.register_confirm_password);
			String conpassword = editConPass.getText().toString();
			if (conpassword == null || conpassword.length() == 0) {
				editConPass.setError(MessageFormat.format(this.registerHost.login.getString(R.string.validate_required), this.registerHost.login.getString(R.string.register_confirm_password)));
				validated = false;
			} else if (!conpassword.equals(password)) {
				editConPass.setError(MessageFormat.format(this.registerHost.login.getString(R.string.validate_not_matched), this.registerHost.login.getString(R.string.register_confirm_password)));
				validated = false;
			}
			CheckBox readme = (CheckBox) view.findViewById(R.id.register_readme);
			// The terms-of-service box must be ticked.
			if (!readme.isChecked()) {
				readme.setError(MessageFormat.format(this.registerHost.login.getString(R.string.validate_required), this.registerHost.login.getString(R.string.register_terms_of_service)));
				validated = false;
			}
			if (validated) {
				// conpassword equals password at this point, because the form passed the match
				// check.
				if (AccountService.register(nickname, conpassword, mobile, email)) {
					DialogUtils.setDialogShowing(dialog, true);
					// The confirm listener gets the mobile number and password of the new account.
					DialogUtils.showMessage(this.registerHost.login, this.registerHost.login.getText(R.string.register_successs).toString(), new ConfirmClickListener(this, mobile, password));
				} else {
					DialogUtils.setDialogShowing(dialog, false);
					DialogUtils.showMessage(this.registerHost.login, this.registerHost.login.getText(R.string.register_failure).toString());
				}
			} else {
				DialogUtils.setDialogShowing(dialog, false);
			}
		}
	}
}
