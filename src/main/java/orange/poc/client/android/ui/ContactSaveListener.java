package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import orange.poc.client.android.R;
import orange.poc.client.android.util.DialogUtils;
import orange.poc.client.android.domain.ContactModel;

final class ContactSaveListener implements DialogInterface.OnClickListener {
	private final ContactModel contact;
	private final View view;
	private Main activity;

	ContactSaveListener(Main activity, final View view, final ContactModel contact) {
		this.activity = activity;
		this.view = view;
		this.contact = contact;
	}

	public final void onClick(final DialogInterface dialog, final int i) {
		final TextView nameEdit = (TextView) this.view.findViewById(R.id.contact_username_edit);
		final TextView numberEdit = (TextView) this.view.findViewById(R.id.contact_number_edit);
		String name = nameEdit.getText().toString().trim();
		String number = numberEdit.getText().toString().trim();

		boolean ok = true;
		if (name.length() == 0) {
			nameEdit.setError(MessageFormat.format(this.activity.getString(R.string.validate_required), this.activity.getString(R.string.username)));
			ok = false;
		} else if (name.length() > 20) {
			nameEdit.setError(MessageFormat.format(this.activity.getString(R.string.validate_nickname_maxlength_not_valid), 20));
			ok = false;
		}
		if (number.length() == 0) {
			numberEdit.setError(MessageFormat.format(this.activity.getString(R.string.validate_required), this.activity.getString(R.string.contact_number)));
			ok = false;
		} else if (!number.matches("\\+?[0-9]+")) {
			numberEdit.setError(MessageFormat.format(this.activity.getString(R.string.validate_not_valid), this.activity.getString(R.string.contact_number)));
			ok = false;
		}
		if (!ok) {
			DialogUtils.setDialogShowing(dialog, false);
		} else {
			List contacts = new ArrayList();
			List failed;
			if (this.contact != null) {
				// edit: the contact keeps its number and gets the new name
				contacts.add(new ContactModel(name, this.contact.number));
				failed = this.activity.service.renameContacts(contacts);
			} else {
				contacts.add(new ContactModel(name, number));
				failed = this.activity.service.addContacts(contacts);
			}
			if (failed == null) {
				this.activity.loadContacts();
			} else {
				Toast.makeText(this.activity, R.string.operator_failure, Toast.LENGTH_SHORT).show();
			}
			DialogUtils.setDialogShowing(dialog, true);
		}
	}
}
