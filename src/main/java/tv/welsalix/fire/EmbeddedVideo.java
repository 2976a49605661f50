/*
 * Hosts one WebView filling the frame and loads one of four kinds of page into it: a YouTube
 * playlist embed, a YouTube live embed for a channel, any given page, or a generated page holding
 * a single video element. The youtube flag records whether the last load was one of the two
 * embeds, so callers can ask through isShowingYoutube. When a page asks for full-screen video,
 * that view is laid over the WebView and the host is told through requestFullscreen. Links with
 * other schemes and new-window requests go to the host's openExternally. After close the WebView
 * is destroyed, so no other method should be called.
 */
package tv.welsalix.fire;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * The web page shown in the video frame: YouTube's embedded player, an official page, or a bare
 * video element for a stream that Media3 could not play. Creating the WebView throws a
 * RuntimeException on devices without one; MainActivity shows its own message then.
 */
public final class EmbeddedVideo extends FrameLayout {
    public interface Host {
        void requestFullscreen();
        void openExternally(String url);
    }

    private final WebView web;
    private final Host host;
    private boolean youtube = false;
    private View custom;

    public EmbeddedVideo(Context context, Host host) {
        super(context);
        this.host = host;
        web = new WebView(context);
        WebSettings settings = web.getSettings();
        // The embedded players need JavaScript and DOM storage, and playback can start without a
        // tap. With multiple windows enabled, a page's new-window requests reach onCreateWindow
        // below instead of replacing the current page.
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setMediaPlaybackRequiresUserGesture(false); settings.setSupportMultipleWindows(true);
        web.setBackgroundColor(Color.BLACK);
        // Pages stay inside while they move between web addresses; other schemes (apps, stores) leave.
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                // Returning false lets the WebView load http and https itself. Any other scheme,
                // such as an intent or a market link, goes to the host, and returning true cancels
                // the load.
                if ("https".equals(scheme) || "http".equals(scheme)) return false;
                host.openExternally(request.getUrl().toString()); return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Any earlier custom view is removed first, so at most one full-screen view sits on
            // top of the WebView.
            @Override public void onShowCustomView(View view, CustomViewCallback callback) { hideCustom(); custom = view; addView(view, new LayoutParams(-1, -1)); host.requestFullscreen(); }
            @Override public void onHideCustomView() { hideCustom(); }
            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message result) {
                // The new window's address is taken from the link under the last touch. If no link
                // was hit, nothing opens. Returning false refuses the window, so the page only
                // ever opens outside.
                WebView.HitTestResult hit = view.getHitTestResult(); String url = hit == null ? null : hit.getExtra();
                if (url != null) host.openExternally(url); return false;
            }
        });
        addView(web, new LayoutParams(-1, -1));
    }

    private void hideCustom() { if (custom != null) { removeView(custom); custom = null; } }

    public static boolean safeWebUrl(String url) { return url != null && url.startsWith("https://") && !TextUtils.isEmpty(Uri.parse(url).getHost()); }

    /**
     * Uri.encode escapes the id, so characters such as & or # cannot add query parameters.
     * autoplay=1 starts playback without a tap.
     */
    public void youtubePlaylist(String playlistId) { youtube = true; web.loadUrl("https://www.youtube.com/embed/videoseries?list=" + Uri.encode(playlistId) + "&autoplay=1"); }

    public void youtubeLiveChannel(String channelId) { youtube = true; web.loadUrl("https://www.youtube.com/embed/live_stream?channel=" + Uri.encode(channelId) + "&autoplay=1"); }

    public void officialPage(String url) { youtube = false; web.loadUrl(url); }

    public void hlsFallback(String streamUrl) {
        youtube = false;
        // htmlEncode escapes quotes and angle brackets, so the address cannot leave the src
        // attribute.
        String page = "<!DOCTYPE html><html><body style=\"margin:0;background:#000\"><video src=\"" + TextUtils.htmlEncode(streamUrl)
            + "\" autoplay controls playsinline style=\"width:100%;height:100vh\"></video></body></html>";
        // The stream address is used as the page's base URL, which gives the page that address's
        // origin.
        web.loadDataWithBaseURL(streamUrl, page, "text/html", "UTF-8", null);
    }

    public boolean isShowingYoutube() { return youtube; }

    /** Pauses the page's playing videos, or resumes them when all are paused. */
    public void pauseHtmlVideo() {
        // The first loop only checks whether any video is playing. The second then pauses all of
        // them, or plays all of them, so one call toggles the whole page. A page without video
        // elements is left as it is.
        web.evaluateJavascript("(function(){var v=document.querySelectorAll('video'),p=false;for(var i=0;i<v.length;i++)if(!v[i].paused)p=true;"
            + "for(var i=0;i<v.length;i++){if(p)v[i].pause();else v[i].play();}})()", null);
    }

    public void pauseWeb() { web.onPause(); }

    public void resumeWeb() { web.onResume(); }

    public void requestWebFocus() { web.requestFocus(); }

    /**
     * The custom view is removed, loading is stopped and the page is blanked before the views are
     * detached and the WebView is destroyed.
     */
    public void close() { hideCustom(); web.stopLoading(); web.loadUrl("about:blank"); removeAllViews(); web.destroy(); }
}
