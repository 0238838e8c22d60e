/*
 * Callback that receives the Bitmap a KrApiImageLoader downloaded.
 */
package self.milara.krapi;

import android.graphics.Bitmap;

public interface KrApiImageLoaderListener {
    public void onComplete(Bitmap imgBitmap);
}
