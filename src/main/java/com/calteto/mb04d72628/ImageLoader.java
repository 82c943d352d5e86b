/*
 * Shows an image for an ImageView from a URL. DisplayImage sets a cached bitmap at once; otherwise
 * it shows the placeholder, downloads on a pool of three threads, caches the result in MemoryCache
 * and posts it to the main thread. The map from each view to its latest URL is the shared state
 * that lets a late download skip a view that now wants another image.
 */
package com.calteto.mb04d72628;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows list images: a placeholder at once, then the downloaded bitmap, cached by URL.
 */
public class ImageLoader {

    private final MemoryCache memoryCache = new MemoryCache();
    // The URL each view wants now; a recycled row may have moved on before its download ends.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholderRes) {
        // Recorded before the cache check, so even a cache hit replaces any older request this
        // view was waiting on.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(placeholderRes);
        // An empty URL keeps the placeholder, and nothing is fetched or cached.
        if (url.isEmpty())
            return;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap downloaded;
                try (InputStream input = new URL(url).openStream()) {
                    downloaded = BitmapFactory.decodeStream(input);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // decodeStream gives null for data it cannot decode; such a URL is not cached, so
                // a later call tries again.
                if (downloaded == null)
                    return;
                memoryCache.put(url, downloaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageViews.get(imageView)))
                            imageView.setImageBitmap(downloaded);
                    }
                });
            }
        });
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
