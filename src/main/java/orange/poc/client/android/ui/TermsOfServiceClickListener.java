/*
 * Shows the terms of service in a web view inside a dialog. The dialog layout is chosen by screen
 * height.
 */
package orange.poc.client.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import orange.poc.client.android.AppConfig;
import orange.poc.client.android.R;

final class TermsOfServiceClickListener implements View.OnClickListener {
    private RegisterClickListener registerHost;

    TermsOfServiceClickListener(RegisterClickListener registerHost) {
        this.registerHost = registerHost;
    }

    @Override
    public final void onClick(View v) {
        LayoutInflater factory = LayoutInflater.from(v.getContext());
        int viewId;
        // Heights 320, 800 and 854 each have their own layout; any other height, such as 480,
        // falls to the default dialog_help.
        switch (AppConfig.screenHeight) {
            case 320:
                viewId = R.layout.dialog_help_320;
                break;
            case 800:
                viewId = R.layout.dialog_help_800;
                break;
            case 854:
                viewId = R.layout.dialog_help_854;
                break;
            default :
                viewId = R.layout.dialog_help;
                break;
        }
        View view = factory.inflate(viewId, null);
        WebView webview = (WebView) view.findViewById(R.id.dialog_web_view);
        // A color of 0 is fully transparent in ARGB, so the dialog background shows behind the
        // page.
        webview.setBackgroundColor(0);
        webview.getSettings().setSupportZoom(true);
        new AlertDialogBuilder(v.getContext()).setTitle(R.string.register_terms_of_service).setView(view).setButton(R.string.alert_dialog_close, new CloseDialogListener(this)).create().show();
        // The page comes from the app's bundled assets, not from the network.
        webview.loadUrl("file:///android_asset/terms_of_service.html");
    }
}
