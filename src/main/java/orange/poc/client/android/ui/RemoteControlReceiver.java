package orange.poc.client.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.KeyEvent;

import orange.poc.client.android.AppConfig;
import orange.poc.client.android.util.PrefsStore;
import orange.poc.client.android.domain.GroupModel;
import orange.poc.client.android.service.PoCBinder;
import orange.poc.client.android.service.PoCService;

/**
 * Turns media-button key events into push-to-talk while the app is not in the foreground.
 */
public class RemoteControlReceiver extends BroadcastReceiver
{
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    // Ignored while AppConfig.foreground is set.
    if (AppConfig.foreground) {
      return;
    }
    if ("android.intent.action.MEDIA_BUTTON".equals(paramIntent.getAction()))
    {
      // peekService only returns a binder for a service that is already bound; it never starts
      // one, so keys do nothing otherwise.
      IBinder localIBinder = peekService(paramContext, 
        new Intent(paramContext, PoCService.class));
      if ((localIBinder != null) && ((localIBinder instanceof PoCBinder)))
      {
        PoCService localPoCService = ((PoCBinder)localIBinder).getService();

        KeyEvent localKeyEvent = (KeyEvent)paramIntent.getParcelableExtra("android.intent.extra.KEY_EVENT");
        // Headset-hook and camera keys always count as talk keys; the volume keys count only when
        // the setting is on.
        boolean volumeKeyChecked = PrefsStore.isVolumeKeyChecked(paramContext);
        // Volume keys act as talk keys only when enabled in the settings.
        if ((((volumeKeyChecked) && ((localKeyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) || (localKeyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP))) || 
          (localKeyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) || 
          (localKeyEvent.getKeyCode() == KeyEvent.KEYCODE_CAMERA))
          && (localKeyEvent.getAction() == KeyEvent.ACTION_DOWN))
      {
          org.wellador.util.SipLog.debug("PoC", "Debug >>>> RemoteControlReceiver >> speach");
          String url=localPoCService.getCurrentUrl();
          GroupModel g= (GroupModel)localPoCService.getGroups().get(url);
          
          // Key down asks to speak on the current group, except when that group's status is 1.
          if(g.status!=1){
             org.wellador.util.SipLog.debug("PoC", "Debug >>>> RemoteControlReceiver >> speach");
           localPoCService.sendSpeech(url);
          }
          
        }else if( ((volumeKeyChecked && ((localKeyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) || (localKeyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)))
            || (localKeyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) ||(localKeyEvent.getKeyCode() == KeyEvent.KEYCODE_CAMERA))
            && localKeyEvent.getAction() == KeyEvent.ACTION_UP){
           org.wellador.util.SipLog.debug("PoC", "Debug >>>> RemoteControlReceiver >> releaseSpeach");
          // Key up releases the floor on the current group, with no status check.
          localPoCService.releaseFloor(localPoCService.getCurrentUrl());
        }
       
      }
    }
  }
}
