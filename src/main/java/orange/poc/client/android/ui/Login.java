/*
 * Login screen that also runs a startup version check: onCreate records the screen height and
 * server host, compares the installed versionCode with one fetched over HTTP, and offers an update
 * download before any automatic login. Logging in saves the credentials, starts and binds
 * PoCService, and registers for a login result broadcast. downloadApk starts a worker thread, and
 * downloadFile reports progress through uiHandler with the progress codes, while fileSize and
 * downloadedSize hold the byte counts. Back exits the whole app by stopping the service and
 * killing the process.
 */
package orange.poc.client.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

import orange.poc.client.android.AppConfig;
import orange.poc.client.android.R;
import orange.poc.client.android.util.AccountService;
import orange.poc.client.android.util.DialogUtils;
import orange.poc.client.android.util.PrefsStore;
import orange.poc.client.android.service.PoCService;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.wellador.util.SipLog;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Login extends Activity {
	
	private static final String DOWNLOADTAG="DOWNLOADAPK";
    /**
     * Codes posted by sendProgress: start before the first chunk, update after each chunk, done
     * after the file is written.
     */
    static final int progressStart=0;
    static final int progressUpdate=1;
	private static final int progressDone=2;
	static final int progressError=-1;
	
	PoCService pocService;
	/**
	 * Total length from the Content-Length header and bytes written so far; downloadFile sets
	 * them, and progress messages carry only a code.
	 */
	int fileSize;
	int downloadedSize;
	
	ProgressDialog progressDialog = null;
	public ProgressDialog downloadDialog=null;
	
    private AlertDialog failureDialog = null;
    String dialogMessage;
    private ServiceConnection serviceConnection;
    /**
     * URL of the previous downloadApk call; repeating the same URL also runs downloadFile
     * directly.
     */
    private String currentUrl="";
    String fileExtension="";
    String fileName="";
    String apkUrl="";
    private String versionUrl=":8000/terminal/selectVersion";
    private AccountService pocClient = new AccountService();
    
    /**
     * Registered in onCreate and unregistered only in exitApp.
     */
    BroadcastReceiver loginReceiver = new LoginResultReceiver(this);

    
	private Handler uiHandler=new DownloadProgressHandler(this);  
    
    /**
     * Shows the download dialog, then starts ApkDownloadRunnable on a new thread. It returns 0, or
     * -1 if any step here throws, such as the direct downloadFile run for a repeated URL.
     */
    int downloadApk(String url){
    	int result=0;	
		downloadDialog.show();
    	try{
	    	if (url.equals(currentUrl)){
	    		downloadFile(url);
	    	}
	    	
	    	currentUrl=url;

	    	Runnable runnable=new ApkDownloadRunnable(this,url);
	    	new Thread(runnable).start();
    	}catch(Exception e){
    		e.printStackTrace();
    		Log.e(DOWNLOADTAG, e.getMessage(), e);
    		result=-1;
    	}
    	return result;
    }

	/**
	 * Tears everything down in order: shuts down and unbinds the service if connected, stops it,
	 * drops the login receiver, then finishes and kills the process. Unbind and unregister
	 * failures are swallowed because either may not be registered.
	 */
	private void exitApp(){
		if (pocService != null) {

			pocService.shutdown();
			try {
				unbindService(serviceConnection);
			} catch (Exception e) {
			}
			
		}
		stopService(new Intent(this, PoCService.class));
		try {			
			unregisterReceiver(loginReceiver);
		} catch (IllegalArgumentException e1) {
		}

		finish();	
		android.os.Process.killProcess(android.os.Process.myPid());  
		System.exit(0);
		
    }
	/**
	 * Wraps the code in a fresh Message and sends it to uiHandler; no size data travels with it.
	 */
	void sendProgress(int process){
		Message msg=new Message();
		msg.what=process;
		uiHandler.sendMessage(msg);
	}
	final void login(String phoneNumber, String pwd, boolean quitFromMain) {
		PrefsStore.saveLoginPhoneNumber(getApplicationContext(),
				phoneNumber);
		PrefsStore.saveLoginPassword(getApplicationContext(), pwd);
		final String telAddr = phoneNumber + "@ptt.com";
		if (!DialogUtils.isNetworkAvailable(this)) {
			showNoNetworkDialog();
		} else {
			progressDialog = ProgressDialog.show(Login.this, "", getString(R.string.login_waiting), 
						false, true, new LoginCancelListener(this));
			
			// If a service is already connected and this is not a quit, the client starts
			// directly; otherwise the service is started by its action name and bound with a
			// connection that carries the address and password.
			if(!quitFromMain&&null!=pocService){
				try {
					pocService.startClient(telAddr, pwd);
				} catch (SocketException  e) {
					Log.e("PoC", e.getMessage(), e);
				}
			}else{
				startService(new Intent("orange.poc.client.android."+
						"service.PoCService.POC_SERVICE"));
				serviceConnection=new LoginServiceConnection(this, telAddr, pwd);
				bindService(new Intent(Login.this, PoCService.class),serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
			SipLog.debug("PoC", "doLogin:" + telAddr);
		}
	}
	
	final void showNoNetworkDialog(){
		new AlertDialogBuilder(this)
		.setMessage(R.string.no_network_is_available)
		.setAlertIcon()
		.setPositiveButton(R.string.alert_dialog_ok,
					new NetworkOkListener(this))
		.setNegativeButton(R.string.alert_dialog_cancel,
					new NoNetworkCancelListener(this)).setNotCancelable().create()
					.show();
	}
	
    /**
     * Streams the URL into a file named fileName.fileExtension in the app files directory, then
     * opens it with ACTION_VIEW. Non-network URLs are only logged, and a null stream or a missing
     * length throws.
     */
    final void downloadFile(String url) throws IOException{

    	if (URLUtil.isNetworkUrl(url)){
    		URL fileUrl=new URL(url);
			URLConnection urlConn = fileUrl.openConnection();
			urlConn.connect();
			
			InputStream is = urlConn.getInputStream();
			if (is == null) {
				Log.e(DOWNLOADTAG, "get input stream error");
				throw new RuntimeException("Get input stream error");
			} 
		
			fileSize=urlConn.getContentLength();
			// getContentLength returns -1 when the header is absent, so a download without a known
			// size fails here.
			if (fileSize<=0){
				Log.e(DOWNLOADTAG, "get file size error");
				throw new RuntimeException("get file size error");
			}
			Log.d(DOWNLOADTAG, "whole file size(byte):"+fileSize);
			
			FileOutputStream fos=null;
			File tempfile=null;
			
			fos=openFileOutput(fileName+"."+fileExtension,Context.MODE_WORLD_READABLE);		

			File files=this.getFilesDir();
			tempfile=new File(files,this.fileName+"."+this.fileExtension);
			
			
			// Reads in 256-byte chunks and posts one progress update per read; a 1,024-byte file
			// whose reads each fill the buffer posts 4 updates.
			int sizeOnce=256;
			int current=0; 	
			byte buf[] = new byte[sizeOnce];
			downloadedSize=0;					
			sendProgress(progressStart);
			
			// The loop ends when read returns -1 at end of stream.
			while ((current=is.read(buf)) > 0) { 
				downloadedSize += current;
				fos.write(buf,0, current);
				sendProgress(progressUpdate);
			}
			fos.close();
			Log.d(DOWNLOADTAG, "file size(byte):"+downloadedSize);	
								
			sendProgress(progressDone);
			downloadDialog.cancel();
			
			// Open the downloaded file with a viewer chosen by its extension
			Intent viewIntent = new Intent();
			viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			viewIntent.setAction(android.content.Intent.ACTION_VIEW);  
			String name = tempfile.getName();
			String end=name.substring(name.lastIndexOf(".") + 1,name.length()).toLowerCase();
				
			String type="";
			if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") ||
						end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
					type = "audio";
			} else if (end.equals("3gp") || end.equals("mp4")) {
					type = "video";
			} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") ||
						end.equals("jpeg") || end.equals("bmp")) {
					type = "image";
			} else if(end.equals("apk")) {
					type = "application/vnd.android.package-archive";
			} else {
					type = "*";
			}
			if(end.equals("apk")) {
					
			} else {
					type +="/*";
			}
			viewIntent.setDataAndType(Uri.fromFile(tempfile), type);							 
			startActivity(viewIntent);	
			
			// The input stream is closed only after the viewer starts; a close failure is just
			// logged.
			try {
				is.close();
			} catch (Exception e) {
				Log.e(DOWNLOADTAG, "close input stream error");
				Log.e(DOWNLOADTAG, "error: " + e.getMessage(), e);
			}
    	}else{
    	    Log.e(DOWNLOADTAG, "invalid url error:" + url);
    	}
    }

    /**
     * Returns the installed versionCode as a string, or "0" if the package lookup fails.
     */
    private String getLocalVersion(){
    	PackageManager pm=this.getPackageManager();
        PackageInfo packageInfo; 
    	int versionCode=0;
    	try {
    		
    		packageInfo =pm.getPackageInfo(this.getPackageName(), 0);
			versionCode=packageInfo.versionCode;
			Log.d(DOWNLOADTAG, "versionCode:"+versionCode+"   versionName:"+packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(DOWNLOADTAG, e.getMessage(), e);
		}
		return String.valueOf(versionCode);
    }
    
    /**
     * Fetches the version XML with a 3 s connect timeout and a 5 s read timeout, then pull-parses
     * it: the versionCode text is returned and the apkUrl text is stored in the apkUrl field. Any
     * failure shows a toast and returns an empty string, which onCreate treats as no update.
     */
    private String getRemoteVersion(){
    	String versionNo="";
    	try{
    		String path="http://" + AppConfig.serverHost + versionUrl;
    		StringBuilder sb=new StringBuilder();
    		String entry;
    		
	    	HttpClient httpClient=new DefaultHttpClient();
	    	HttpParams httpParameters=httpClient.getParams();
	    	HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
	    	HttpConnectionParams.setSoTimeout(httpParameters, 5000);
	    	
	    	HttpGet httpGet = new HttpGet(path);
	    	HttpResponse response=httpClient.execute(httpGet);
	    	
	    	HttpEntity entity=response.getEntity();
	    	if (entity!=null){
	    		InputStream is=entity.getContent();
	    		BufferedReader reader=new BufferedReader(new InputStreamReader(is,"UTF-8"),8192);
	    		while((entry=reader.readLine())!=null){
	    			// Lines are rejoined with newlines before the whole body is handed to the
	    			// parser.
	    			sb.append(entry+"\n");
	    		}                  
	    		reader.close();
	    		
	    	}
    		String xml=sb.toString();
    		Log.d(DOWNLOADTAG, "verson xml:"+xml);
    		
    		XmlPullParserFactory factory=XmlPullParserFactory.newInstance();
    		XmlPullParser parse=factory.newPullParser();
    		parse.setInput(new ByteArrayInputStream(xml.getBytes()), "UTF-8");
    		int eventType=parse.getEventType();
    		while(eventType!=XmlPullParser.END_DOCUMENT){
    			String nodeName=parse.getName();
    			switch(eventType){
    			case XmlPullParser.START_DOCUMENT:
    				break;
    			case XmlPullParser.START_TAG:
    				if ("versionCode".equals(nodeName)){
    					versionNo=parse.nextText();
    					Log.d(DOWNLOADTAG, "NowVersion:"+versionNo);
    				}else if("apkUrl".equals(nodeName)){
    					apkUrl=parse.nextText();
    					Log.d(DOWNLOADTAG, "apk Url:"+apkUrl);
    				}
    				break;
    			}
    			eventType=parse.next();
    		}   		
    		
    	}catch(Exception e){
    		Toast.makeText(this, R.string.version_get_failure, 3).show();   
    		
    		e.printStackTrace();
    		Log.e(DOWNLOADTAG, e.getMessage(), e);
    	}
    	return versionNo;
    }
    
	/**
	 * Builds the update prompt, where OK goes to ProgressDownloadListener and Cancel to
	 * CancelDialogListener; it always returns false and only logs errors.
	 */
	private boolean showUpdateDialog() {

		try{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
	    			 .setTitle(R.string.version_confirm_dialog_tile)		
	    		   	 .setMessage(R.string.version_confirm_dialog_message)
	    		   			.setPositiveButton(R.string.version_confirm_dialog_ok, 
	    		   					new ProgressDownloadListener(this));
	    		   	builder.setNegativeButton(R.string.version_confirm_dialog_cancel, 
	    		   			new CancelDialogListener(this));
	    		   	
	    		   	Dialog updateDialog = builder.create();
	    		   	
	    		updateDialog.show();
		}catch(Exception e){
			e.printStackTrace();
			Log.e(DOWNLOADTAG, e.getMessage(), e);
		}

		return false;
	}
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is caught on key-down here, ahead of onKeyDown, and exits the whole app.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			exitApp();
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean quitFromMain=this.getIntent().getBooleanExtra("quitFromMain", false);
		DisplayMetrics metric = new DisplayMetrics();  
		  getWindowManager().getDefaultDisplay().getMetrics(metric);  
		  
		  // Screen height and server host are stored globally; Base.getGroupMemberLayout and
		  // getRemoteVersion read them, so they must be set before the version check.
		  AppConfig.screenHeight=metric.heightPixels;
		  AppConfig.serverHost = PrefsStore.getServerHost(this);
		int loginID=R.layout.login;

		// Pick the login layout for the screen height
		switch(AppConfig.screenHeight){
		case 320:
		  loginID=R.layout.login_320;
		  break;
		case 800:
			loginID=R.layout.login_854;
			break;
		case 854:
		  loginID=R.layout.login_854;
		  break;
		case 960:
			loginID=R.layout.login_960;
			break;
		}
		
		setContentView(loginID);

		
		// exitApp kills the process, so a quit request ends here.
		if (quitFromMain){
			exitApp();
		}

		boolean autoLogin = PrefsStore
							.isAutoLoginChecked(getApplication());
	
		
        String pastVersion=this.getLocalVersion();

        String nowVersion=this.getRemoteVersion();
        
        boolean update=false;       
        Log.d(DOWNLOADTAG, "pastVersion:"+pastVersion+"&&nowversion:"+nowVersion);	

        // Compares versionCodes as integers: local 12 and remote 13 set update, while an empty
        // remote result skips the check.
        if(pastVersion!=null&&nowVersion!=null&&nowVersion.length()>0){
	        int localVersion=Integer.parseInt(pastVersion);
	        int networkVersion=Integer.parseInt(nowVersion);
	        
	        if(networkVersion>localVersion){
	       		Log.d(DOWNLOADTAG, "need update the version");
        		update=true;
	        }
        }

        // A pending update forces autoLogin off, so no automatic login starts while the update
        // prompt is shown; the checkbox shows this forced value.
        if(update){
        	this.showUpdateDialog();	
        	autoLogin=false;	
        }	
		
		
		

		CheckBox autoLoginCheckBox = (CheckBox) findViewById(R.id.remember_me);
		autoLoginCheckBox.setChecked(autoLogin);
		autoLoginCheckBox
				.setOnCheckedChangeListener(new AutoLoginCheckListener(this));

		final TextView  telNumber = (TextView)findViewById(R.id.telNumber);

		final TextView  password = (TextView)findViewById(R.id.password);

		String tel = PrefsStore.getLoginPhoneNumber(getApplication());

		SharedPreferences preferences = getApplication()
						.getSharedPreferences("poc_client", Context.MODE_PRIVATE);
		// The password is read directly from the poc_client preferences key login_password_cache.
		String pwd_saved = preferences.getString("login_password_cache", null);

		// With no saved number, it falls back to the device line number, which may be null or
		// empty.
		if (tel == null || tel.length() == 0) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			tel = telephonyManager.getLine1Number();
		}
		if (tel != null && tel.length() > 0) {
			telNumber.setText(tel);
		}
		if (pwd_saved != null && pwd_saved.length() > 0) {
			password.setText(pwd_saved);
		}

		// Automatic login needs a number, a saved password, no quit request and the auto-login
		// flag; otherwise the user must press submit.
		if (tel != null && tel.length() > 0 && pwd_saved != null
				&& pwd_saved.length() > 0 && !quitFromMain) {
			if (autoLogin) {
				if (!DialogUtils.isNetworkAvailable(Login.this)) {
					showNoNetworkDialog();
				} else {
					login(tel, pwd_saved, quitFromMain);
				} 

			}
			
		}

		Button submit =(Button) findViewById(R.id.login_submit);
		submit.setOnClickListener(new LoginClickListener(this,telNumber,password,quitFromMain));
		registerReceiver(loginReceiver, new IntentFilter("orange.poc.client.android.Login"));
		
		TextView registLink = (TextView) findViewById(R.id.login_register_link);
		registLink.setOnClickListener(new RegisterClickListener(this));
		
		TextView forgetPwdLink = (TextView) findViewById(R.id.login_forgot_password_link);
		forgetPwdLink
				.setOnClickListener(new ForgotPasswordClickListener(this));
		
	}

	/**
	 * Id 1 builds the failure alert with the dialogMessage current at creation, id 2 builds a
	 * cancelable progress dialog, and any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			this.failureDialog = new AlertDialog.Builder(this)
					.setPositiveButton(R.string.alert_dialog_ok,
							new LoginNoOpDialogListener(this)).create();
			this.failureDialog.setMessage(this.dialogMessage);
			dialog = this.failureDialog;

			break;
		case 2:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this
					.getString(R.string.login_waiting));
			progressDialog.setCancelable(true);
			progressDialog.setButton2(getText(R.string.alert_dialog_cancel),
					new LoginNoOpClickListener(this));

			dialog = progressDialog;

			break;
		}
		return dialog;
	}
	@Override
	protected void onDestroy() {
		// Dismisses the login progress dialog and unbinds if a service was connected; an
		// IllegalArgumentException for a connection that is not bound is ignored.
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (pocService != null) {
			try {
				unbindService(serviceConnection);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Consumes a non-repeated back press so the default finish does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the dialog but keeps the reference, so onDestroy dismisses it again.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

}
