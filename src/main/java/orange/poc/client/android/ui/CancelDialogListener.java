/*
 * Dialog click listener that keeps a reference to the Login activity; its onClick returns without
 * acting, whichever button was pressed.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener
{
	private Login loginActivity;
	
	CancelDialogListener(Login login)
	{
		loginActivity = login;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
