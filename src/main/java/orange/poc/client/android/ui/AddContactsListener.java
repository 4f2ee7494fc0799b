/*
 * Dialog button handler that sends a list of chosen contacts to the activity's service. When that
 * call returns null, it appends them to a caller-supplied list; any non-null result shows a
 * failure toast instead. Either way, the dialog helper is then called with true.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import orange.poc.client.android.R;
import orange.poc.client.android.util.DialogUtils;
import orange.poc.client.android.domain.ContactModel;

final class AddContactsListener implements DialogInterface.OnClickListener {
        private Main activity;
	private final List selected;
	private final List target;

	AddContactsListener(Main activity, final List selected, final List target) {
                this.activity = activity;
		this.selected = selected;
		this.target = target;
	}

	public final void onClick(final DialogInterface dialog, final int i) {
		// An empty selection skips the service call entirely, and nothing is added.
		if (this.selected.size() > 0) {
			if (this.activity.service.addContacts(this.selected) == null) {
				// copy the added contacts into the target list
				for (final Iterator<ContactModel> j = this.selected.iterator(); j.hasNext();)
					this.target.add(j.next());
			} else
				Toast.makeText(this.activity, R.string.operator_failure, Toast.LENGTH_SHORT).show();
		}
		DialogUtils.setDialogShowing(dialog, true);
	}
}
