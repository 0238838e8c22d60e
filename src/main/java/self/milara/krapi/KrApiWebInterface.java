package self.milara.krapi;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class KrApiWebInterface {
    Activity act;
    KrApiRenderingListener renderingListener;
    
    KrApiWebInterface(Activity act, KrApiRenderingListener rl) {
        this.act = act;
        this.renderingListener = rl;
    }
    
    /**
     * Called from JavaScript in a WebView; only works if this object was registered with
     * addJavascriptInterface.
     */
    @JavascriptInterface
    public void removeBlurred() {
        this.renderingListener.removeBlurredClicked();
    }
}
