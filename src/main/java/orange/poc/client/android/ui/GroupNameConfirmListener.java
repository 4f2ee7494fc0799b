/*
 * Validates the group name typed into the dialog, then either renames the given group or creates a
 * new one when the group is null. Invalid input sets an error on the field and passes false to
 * DialogUtils.setDialogShowing. After a server attempt it passes true and clears the field, and
 * groups are reloaded only on success.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import orange.poc.client.android.R;
import orange.poc.client.android.util.DialogUtils;
import orange.poc.client.android.domain.GroupModel;

final class GroupNameConfirmListener implements DialogInterface.OnClickListener {
	private final GroupModel group;
	private final View view;
        private Main activity;

	GroupNameConfirmListener(Main activity, final View view, final GroupModel group) {
                this.activity = activity;
		this.view = view;
		this.group = group;
	}

	public final void onClick(final DialogInterface dialog, final int i) {
		final TextView groupNameEdit = (TextView) this.view.findViewById(R.id.contact_groupname_edit);
		String name = groupNameEdit.getText().toString();
		if (name != null) name = name.trim();

		boolean ok = true;
		// The name is trimmed first, so "   " counts as empty. "  Team  " becomes "Team" (4
		// characters) and passes, while a 21-character name fails the 20 limit.
		if (name == null || name.length() == 0) {
			groupNameEdit.setError(this.activity.getString(R.string.error_group_name_required));
			ok = false;
		} else if (name.length() > 20) {
			groupNameEdit.setError(this.activity.getString(R.string.error_nickname_length).replace("$length", String.valueOf(20)));
			ok = false;
		}
		if (!ok) {
			DialogUtils.setDialogShowing(dialog, false);
		} else {
			ok = true;
			if(this.group != null){
				// Rename succeeds only on HTTP status 200 or 201. Any other code shows the failure
				// toast.
				int status = this.activity.service.renameGroup(group.code, name);
				if(status != 200 && status != 201){
					ok = false;
					Toast.makeText(this.activity, R.string.operator_failure, Toast.LENGTH_SHORT).show();
				}
			} else {
				if(this.activity.service.createGroup(name) == null){
					ok = false;
					Toast.makeText(this.activity, R.string.operator_failure, Toast.LENGTH_SHORT).show();
				}
			}
			// On failure the list is not reloaded, but the field is still cleared.
			if(ok)
				this.activity.loadGroups();

			DialogUtils.setDialogShowing(dialog, true);
			groupNameEdit.setText("");
		}
	}
}
