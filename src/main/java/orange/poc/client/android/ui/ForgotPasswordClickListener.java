/*
 * Opens the forgot-password dialog when its view is clicked. It inflates the dialog layout, then
 * builds an alert whose OK button goes to ForgotPasswordSubmitListener and whose Cancel button
 * goes to ForgotPasswordCancelListener, with this object as the owner of both.
 */
package orange.poc.client.android.ui;

import android.view.LayoutInflater;
import android.view.View;

import orange.poc.client.android.R;

final class ForgotPasswordClickListener implements View.OnClickListener {
    /**
     * Read by ForgotPasswordSubmitListener for its strings and messages.
     */
    final Login login;

    ForgotPasswordClickListener(Login login) {
        this.login = login;
    }

    @Override
    public final void onClick(View view) {
        // A fresh view is inflated on every click and handed to the submit handler, which reads
        // the mobile field from it.
        View forgetPasswordView = LayoutInflater.from(login)
                .inflate(R.layout.dialog_forgot_password, null);
        new AlertDialogBuilder(login)
                .setTitle(R.string.forgot_password_dialog_title)
                .setView(forgetPasswordView)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new ForgotPasswordSubmitListener(this, forgetPasswordView))
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new ForgotPasswordCancelListener(this))
                .create().show();
    }
}
