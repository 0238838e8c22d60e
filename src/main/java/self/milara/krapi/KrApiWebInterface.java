package self.milara.krapi;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class KrApiWebInterface {
    Activity act;
    KrApiRendering rendering;
    
    KrApiWebInterface(Activity act, KrApiRendering rendering) {
        this.act = act;
        this.rendering = rendering;
    }
    
    /**
     * Called from JavaScript in a WebView, on its JavaBridge thread; only works if this object was
     * registered with addJavascriptInterface. Reads the rendering's listener at click time, since
     * a restored session is drawn before the listener is set.
     */
    @JavascriptInterface
    public void removeBlurred() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rendering.renderingListener.removeBlurredClicked();
            }
        });
    }
}
