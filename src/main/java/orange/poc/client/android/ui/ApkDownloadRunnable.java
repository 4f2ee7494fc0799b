/*
 * Wraps a call to Login.downloadFile so the APK download can run as a Runnable; any exception is
 * logged, the activity's download dialog is cancelled and Login.progressError is sent through
 * sendProgress.
 */
package orange.poc.client.android.ui;

import android.util.Log;

final class ApkDownloadRunnable implements Runnable
{
	private Login loginActivity;
	private final String apkUrl;
	
	ApkDownloadRunnable(Login login, String apkUrl)
	{
		loginActivity      = login;
		this.apkUrl = apkUrl;
	}
	
	@Override
	public final void run()
	{
		try
        {
        	loginActivity.downloadFile(apkUrl);
        }
        catch(Exception e)
        {
            Log.e("DOWNLOADAPK", e.getMessage(), e);
            loginActivity.downloadDialog.cancel();
            loginActivity.sendProgress(Login.progressError);
        }
	}
}
