package orange.poc.client.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import orange.poc.client.android.R;

/**
 * Builds the app's dialogs on AlertDialog.Builder, in two call forms (setX/create and x/build).
 * The dialogs are plain AlertDialogs, whose direct superclass is Dialog, so that
 * DialogUtils.setDialogShowing can keep a dialog open after a button click.
 */
public final class AlertDialogBuilder {
	private final Context context;
	private final AlertDialog.Builder builder;

	public AlertDialogBuilder(Context context) {
		this.context = context;
		this.builder = new AlertDialog.Builder(context);
	}

	public AlertDialogBuilder setTitle(int titleId) {
		this.builder.setTitle(titleId);
		return this;
	}

	public AlertDialogBuilder setTitle(CharSequence title) {
		this.builder.setTitle(title);
		return this;
	}

	public AlertDialogBuilder setMessage(int messageId) {
		this.builder.setMessage(messageId);
		return this;
	}

	public AlertDialogBuilder setMessage(CharSequence message) {
		this.builder.setMessage(message);
		return this;
	}

	public AlertDialogBuilder setAlertIcon() {
		this.builder.setIcon(android.R.drawable.ic_dialog_alert);
		return this;
	}

	public AlertDialogBuilder setNotCancelable() {
		this.builder.setCancelable(false);
		return this;
	}

	public AlertDialogBuilder setView(View view) {
		this.builder.setView(view);
		return this;
	}

	public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		this.builder.setPositiveButton(textId, listener);
		return this;
	}

	public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		this.builder.setNegativeButton(textId, listener);
		return this;
	}

	/** The only button, or the cancel button beside a positive one. */
	public AlertDialogBuilder setButton(int textId, DialogInterface.OnClickListener listener) {
		this.builder.setNegativeButton(textId, listener);
		return this;
	}

	public AlertDialogBuilder setItems(int itemsId, DialogInterface.OnClickListener listener) {
		this.builder.setItems(itemsId, listener);
		return this;
	}

	/** A list of contacts with check boxes; each change of the selection is reported to the listener. */
	public AlertDialogBuilder setMultiChoiceItems(List contacts, SelectionListener listener) {
		ListView listView = new ListView(this.context);
		listView.setAdapter(new ContactAdapter(this.context, contacts, listener));
		listView.setOnItemClickListener(new ContactRowClickListener(this));
		this.builder.setView(listView);
		return this;
	}

	/** The group owner's "add member" button. */
	public AlertDialogBuilder setOwnerAction(DialogInterface.OnClickListener listener) {
		this.builder.setNeutralButton(R.string.menu_add_group_member, listener);
		return this;
	}

	public AlertDialog create() {
		return this.builder.create();
	}

	AlertDialogBuilder title(int titleId) {
		return setTitle(titleId);
	}

	AlertDialogBuilder message(CharSequence message) {
		return setMessage(message);
	}

	AlertDialogBuilder view(View view) {
		return setView(view);
	}

	AlertDialogBuilder positiveButton(int textId, DialogInterface.OnClickListener listener) {
		return setPositiveButton(textId, listener);
	}

	AlertDialogBuilder negativeButton(int textId, DialogInterface.OnClickListener listener) {
		return setNegativeButton(textId, listener);
	}

	AlertDialogBuilder items(int itemsId, DialogInterface.OnClickListener listener) {
		return setItems(itemsId, listener);
	}

	AlertDialogBuilder contactItems(List contacts, SelectionListener listener) {
		return setMultiChoiceItems(contacts, listener);
	}

	CustomDialog build() {
		return new CustomDialog(create());
	}
}
