package orange.poc.client.android.util;

import android.content.DialogInterface;

/**
 * 点击“取消”的监听器
 */
final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
