package orange.poc.client.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import orange.poc.client.android.domain.CallRecord;

/**
 * 偏好设置和属性存取控制
 */
public final class PrefsStore {
    /**
     * 取得本机号码
     */
    public static String getLocalPhoneNumber(Context context) {
        SharedPreferences settings = context.getSharedPreferences("poc_client", 0);
        return settings.getString("local_telephone_number", null);
    }

    /**
     * 保存登录号码
     * 
     * @param number
     *            保存的号码
     */
    public static void saveLoginPhoneNumber(Context context, String number) {
        SharedPreferences settings = context.getSharedPreferences("poc_client", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("login_telephone_number_cache", number);
        editor.commit();
    }

    /**
     * 
     * @param record
     *            通话记录
     */
    public static void appendCallRecord(Context context, CallRecord record) {
        SharedPreferences sp = context.getSharedPreferences("record_list", 0);
        String recordList = sp.getString("record_list", "");
        StringBuffer sb = new StringBuffer(recordList);
        sb.append(new StringBuilder().append(record.number).append("|").append(record.time)
                .toString()).append(';');
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("record_list", sb.toString());
        editor.commit();
    }

    /**
     * 设置是否自动登录
     * 
     * @param autoLogin
     *            true表示自动登录
     */
    public static void setAutoLoginChecked(Context context, boolean autoLogin) {
        SharedPreferences settings = context.getSharedPreferences("poc_client", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("auto_login_checked", autoLogin);
        editor.commit();
    }

    /**
     * 返回最后保存的登录号码。如果不存在，则返回null
     */
    public static String getLoginPhoneNumber(Context context) {
        SharedPreferences settings = context.getSharedPreferences("poc_client", 0);
        return settings.getString("login_telephone_number_cache", null);
    }

    /**
     * 保存登录密码
     * 
     * @param password
     *            密码
     */
    public static void saveLoginPassword(Context context, String password) {
        SharedPreferences settings = context.getSharedPreferences("poc_client", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("login_password_cache", password);
        editor.commit();
    }

    /**
     * 设置应用退出标志
     * 
     * @param flag
     *            应用退出标志
     */
    public static void setAppExitFlag(Context context, String flag) {
        SharedPreferences settings = context.getSharedPreferences("poc_client", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("app_exit_flag", flag);
        editor.commit();
    }

    /**
     * 返回是否自动登录
     * 
     * @return true表示自动登录
     */
    public static boolean isAutoLoginChecked(Context context) {
        SharedPreferences settings = context.getSharedPreferences("poc_client", 0);
        return settings.getBoolean("auto_login_checked", true);
    }

    /**
     * 返回收到呼叫时是否自动应答
     * 
     * @return true表示收到呼叫时自动应答
     */
    public static boolean isAutoAcceptChecked(Context context) {
        SharedPreferences settings = context.getSharedPreferences("poc_client", 0);
        return settings.getBoolean("auto_accept_checked", false);
    }

    /**
     * 返回是否用硬件音量键来调整群组音量
     * 
     * @return true表示用硬件音量键来调整群组音量
     */
    public static boolean isVolumeKeyChecked(Context context) {
        SharedPreferences settings = context.getSharedPreferences("poc_client", 0);
        return settings.getBoolean("volume_key_checked", false);
    }

    /**
     * 返回服务器地址（SIP、XCAP和帐号服务器）
     */
    public static String getServerHost(Context context) {
        SharedPreferences settings = context.getSharedPreferences("poc_client", 0);
        return settings.getString("server_host", "203.0.113.10");
    }
}
