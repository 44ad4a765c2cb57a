/*
 * Shows network images in ImageViews. A hit in the memory map is set at once; a miss clears the
 * view and downloads on one of three pool threads. Each bitmap is cached and then handed to the
 * main thread. The view's tag holds the last requested url, so a finished download is applied only
 * if the view still wants that url.
 */
package db.ghapp.ImageLoader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//在后台线程加载网络图片，并缓存在内存中
public class ImageLoader {

    /**
     * Synchronized because pool threads write while the main thread reads; entries are only
     * removed by clearCache.
     */
    private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private ExecutorService executorService = Executors.newFixedThreadPool(3);
    /**
     * Bound to the thread that constructs the loader, which must be the main thread for the posted
     * setImageBitmap.
     */
    private Handler handler = new Handler();

    public void displayImage(final String url, final ImageView imageView) {
        // Set first so that, if a row showing A is reused for B, the tag becomes B and A's late
        // result is ignored.
        imageView.setTag(url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // Clears the old picture so a reused view doesn't show the wrong image while loading.
        imageView.setImageDrawable(null);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    // An undecodable response is not cached, so the next display of that url tries
                    // again.
                    if (bmp == null) {
                        return;
                    }
                    memoryCache.put(url, bmp);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //列表项已被复用来显示别的图片时不再设置
                            if (url.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bmp);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
