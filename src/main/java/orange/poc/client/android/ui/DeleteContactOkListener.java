package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import orange.poc.client.android.R;

final class DeleteContactOkListener implements DialogInterface.OnClickListener {
	private ContactMenuListener owner;
	private final List contacts;
	private final int position;

	DeleteContactOkListener(ContactMenuListener owner, List contacts, int position) {
		this.owner = owner;
		this.contacts = contacts;
		this.position = position;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		List deleted = new ArrayList();
		deleted.add(this.contacts.get(this.position));
		if (this.owner.owner.activity.service.deleteContacts(deleted) == null) {
			this.owner.owner.activity.loadContacts();
		} else {
			Toast.makeText(this.owner.owner.activity, R.string.operator_failure, Toast.LENGTH_SHORT).show();
		}
	}
}
