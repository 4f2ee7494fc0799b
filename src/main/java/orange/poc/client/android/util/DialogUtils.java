package orange.poc.client.android.util;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Field;

import orange.poc.client.android.R;
import orange.poc.client.android.ui.AlertDialogBuilder;

public final class DialogUtils {
    public static void showMessage(Context context, String message) {
        showMessage(context, message, null);
    }

    /**
     * 显示消息对话框
     * 
     * @param message
     *            需要提示的消息
     * @param listener
     *            点击“确定”后的监听器，如为null则什么也不做，继续关闭对话框
     */
    public static void showMessage(Context context, String message, DialogInterface.OnClickListener listener) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context).setMessage(message);
        if (listener == null) {
            builder.setPositiveButton(R.string.alert_dialog_ok, new OkClickListener());
        } else {
            builder.setPositiveButton(R.string.alert_dialog_ok, listener);
        }
        builder.create().show();
    }

    /**
     * 显示确认对话框
     * 
     * @param message
     *            需要确认的消息
     * @param okListener
     *            点击“确定”后的监听器
     * @param cancelListener
     *            点击“取消”后的监听器，如为null则什么也不做，继续关闭对话框
     */
    public static void showConfirm(Context context, String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener) {
        if (cancelListener == null) {
            new AlertDialogBuilder(context).setMessage(message).setPositiveButton(R.string.alert_dialog_ok, okListener)
                    .setNegativeButton(R.string.alert_dialog_cancel, new CancelClickListener()).create().show();
        } else {
            new AlertDialogBuilder(context).setMessage(message).setPositiveButton(R.string.alert_dialog_ok, okListener)
                    .setNegativeButton(R.string.alert_dialog_cancel, cancelListener).create().show();
        }
    }

    public static void setDialogShowing(DialogInterface dialog, boolean b) {
        try {
            Class<?> dc = dialog.getClass().getSuperclass();
            Field mShowing = dc.getDeclaredField("mShowing");
            mShowing.setAccessible(true);
            mShowing.set(dialog, b);
        } catch (Exception e) {
        }
    }

    /**
     * 返回是否有网络通道可用
     */
    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }
}
