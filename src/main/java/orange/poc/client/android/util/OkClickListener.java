package orange.poc.client.android.util;

import android.content.DialogInterface;

/**
 * 点击“确定”的监听器
 */
final class OkClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
