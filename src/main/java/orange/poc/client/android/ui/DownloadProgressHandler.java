/*
 * Updates the Login screen's download progress dialog from posted messages. A start message sets
 * the maximum to the file size and the current progress, an update message refreshes the progress,
 * and an error message shows a download failure toast.
 */
package orange.poc.client.android.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import orange.poc.client.android.R;

final class DownloadProgressHandler extends Handler {
	private Login login;
	
	DownloadProgressHandler(Login login) {
		super();
		
		this.login = login;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		// Messages are ignored once the handling thread has been interrupted.
		if(!Thread.currentThread().isInterrupted()) {
			switch (msg.what) {
			// 更新进度
			case Login.progressStart:
				this.login.downloadDialog.setMax(this.login.fileSize);
				this.login.downloadDialog.setProgress(this.login.downloadedSize);
				break;
			case Login.progressUpdate:
				this.login.downloadDialog.setProgress(this.login.downloadedSize);
				break;
			case Login.progressError:
				Toast.makeText(this.login, R.string.version_download_failure, 
						3).show();
				break;
			}
		}
		super.handleMessage(msg);
	}
}
