/*
 * Acts on the contact menu opened by a long press, choosing by item index. 0 opens the edit dialog
 * for the contact. 1 asks for confirmation before deleting. 2 toggles the blocked flag on the
 * server and then on the row. Any other index does nothing.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import orange.poc.client.android.R;
import orange.poc.client.android.domain.ContactModel;

final class ContactMenuListener implements DialogInterface.OnClickListener {
	final ContactLongClickListener owner;
	private final ContactModel contact;
	private final List contacts;
	private final int position;
	private final View itemView;

	ContactMenuListener(ContactLongClickListener owner, ContactModel contact, List contacts, int position, View itemView) {
                this.owner = owner;
		this.contact = contact;
		this.contacts = contacts;
		this.position = position;
		this.itemView = itemView;
	}

	public final void onClick(final DialogInterface dialog, final int i) {
		switch (i) {
		case 0: // edit contact
			Main.createContactDialog(this.owner.activity, R.string.menu_edit_contact, this.contact).show();
			break;
		case 1: // delete contact
			// The prompt names the contact by replacing $username. Deletion runs only from the OK
			// button, which is given the shown list and position.
			new AlertDialogBuilder(owner.activity).setMessage(owner.activity.getString(R.string.alert_delete_contact).replace("$username", ((ContactModel) contacts.get(position)).name))
			.setPositiveButton(R.string.alert_dialog_ok, new DeleteContactOkListener(this, contacts, position)).setNegativeButton(R.string.alert_dialog_cancel, new DeleteContactCancelListener(this)).create().show();
			break;
		case 2: // toggle the contact's flag
			// If the service reports failure, only a toast is shown and the local flag and icon
			// stay unchanged.
			if (!owner.activity.service.toggleBlocked(this.contact)) {
				Toast.makeText(this.owner.activity, R.string.operator_failure, Toast.LENGTH_SHORT).show();
				break;
			}
			ContactModel item = (ContactModel) this.owner.activity.contactAdapter.getItem(this.position);
			ContactViewHolder holder = (ContactViewHolder) this.itemView.getTag();
			// The flag is flipped only after the server succeeds. The icon's background level is
			// then set from the new display type, so the row updates without a reload.
			item.blocked = !item.blocked;
			holder.statusIcon.getBackground().setLevel(item.getDisplayType());

			break;
		}
	}
}
