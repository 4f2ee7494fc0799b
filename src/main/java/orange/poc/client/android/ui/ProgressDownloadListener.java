/*
 * On the dialog click, prepares a horizontal progress dialog on the Login activity, splits the
 * activity's apkUrl into file name and extension, and starts the download with downloadApk.
 */
package orange.poc.client.android.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import orange.poc.client.android.R;

final class ProgressDownloadListener implements DialogInterface.OnClickListener
{
	private Login loginActivity;
	
	ProgressDownloadListener(Login login)
	{
		loginActivity = login;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		loginActivity.downloadDialog = new ProgressDialog(loginActivity);
		loginActivity.downloadDialog.setTitle(R.string.version_progress_dialog_tile);
		loginActivity.downloadDialog.setMessage(loginActivity.getString(R.string.version_progress_dialog_message));
		loginActivity.downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so the user cannot dismiss it while the download runs;
		// ApkDownloadRunnable cancels it when the download throws.
		loginActivity.downloadDialog.setCancelable(false);
		
		loginActivity.fileExtension = loginActivity.apkUrl.substring(loginActivity.apkUrl.lastIndexOf(".") + 1, loginActivity.apkUrl.length()).toLowerCase();
		// For the same URL the text between the last slash and the last dot gives "App".
		loginActivity.fileName = loginActivity.apkUrl.substring(loginActivity.apkUrl.lastIndexOf("/") + 1, loginActivity.apkUrl.lastIndexOf("."));
		
		loginActivity.downloadApk(loginActivity.apkUrl);
	}
}
