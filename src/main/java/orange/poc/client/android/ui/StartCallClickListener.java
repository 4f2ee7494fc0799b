/*
 * Starts a call with the contacts selected in the adapter. It does nothing if the adapter does not
 * exist yet. It shows an alert if nothing is selected; otherwise it opens the Talk activity.
 */
package orange.poc.client.android.ui;

import android.content.Intent;
import android.view.View;

import orange.poc.client.android.R;

final class StartCallClickListener implements View.OnClickListener {
        private Main activity;

	StartCallClickListener(Main activity) {
                this.activity = activity;
	}

	public final void onClick(final View v) {
		if (this.activity.contactAdapter == null)
			return;

		if (this.activity.contactAdapter.getSelectedItems().isEmpty()) {
			new AlertDialogBuilder(this.activity).setMessage(this.activity.getString(R.string.error_contact_contact_required))
				.setPositiveButton(R.string.alert_dialog_ok, new NoOpDialogListener(this)).create().show();
		} else {
			final Intent intent = new Intent(this.activity, orange.poc.client.android.ui.Talk.class);
			// callType 2 marks a contact-list call, carried as a parcelable list.
			// GroupOptionsListener uses 1 for a group.
			intent.putExtra("callType", 2);
			intent.putParcelableArrayListExtra("callData", this.activity.contactAdapter.getSelectedItems());
			this.activity.startActivity(intent);
		}
	}
}
