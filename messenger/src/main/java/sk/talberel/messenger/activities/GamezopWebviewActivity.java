/*
 * Plays a game full screen in a WebView that the code creates itself. The page address comes from
 * the "game_url" intent extra. JavaScript is enabled and a cookie is set for the game host before
 * the page is loaded.
 */
package sk.talberel.messenger.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class GamezopWebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sticky immersive full screen
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The WebView is created in code and set as the whole content view, so this screen has no
        // layout file or toolbar.
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        // The cookie is stored before loadUrl, so it is already in the cookie store when the first
        // page request is made.
        cookieManager.setCookie("www.gamezop.com", "cookie_enabled=true");
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("game_url"));
    }
}
