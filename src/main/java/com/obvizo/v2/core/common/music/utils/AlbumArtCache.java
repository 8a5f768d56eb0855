/*
 * Singleton cache of decoded album art keyed by URL. getBigImage reads from it on any thread,
 * while fetch downloads and decodes on one background thread and then notifies on the main thread.
 * LruCache synchronizes its own methods, so the worker can write while the main thread reads.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-memory cache of album art by URL, filled by {@link #fetch}.
 */
public final class AlbumArtCache {

    private static final AlbumArtCache INSTANCE = new AlbumArtCache();

    /**
     * No sizeOf override, so the limit counts entries: at most 12 bitmaps, with the least recently
     * used dropped first.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<>(12);
    /**
     * One worker, so fetches run one at a time in the order they were requested.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private AlbumArtCache() {
    }

    public static AlbumArtCache getInstance() {
        return INSTANCE;
    }

    /**
     * The cached art of the URL, or null when it is not cached yet.
     */
    public Bitmap getBigImage(String artUrl) {
        return mCache.get(artUrl);
    }

    /**
     * Decodes the art at the URL off the main thread, caches it, then runs the listener on the
     * main thread. Art that cannot be read is logged and left out.
     */
    public void fetch(String artUrl, Runnable listener) {
        // Built on the caller's thread but bound to the main looper, so the listener always runs
        // on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mExecutor.execute(() -> {
            try (InputStream in = new URL(artUrl).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream gives null for data that is not an image. In that case, as on an
                // IOException, nothing is cached and the listener never runs.
                if (bitmap != null) {
                    mCache.put(artUrl, bitmap);
                    mainHandler.post(listener);
                }
            } catch (IOException e) {
                Log.w("AlbumArtCache", "Cannot fetch " + artUrl, e);
            }
        });
    }
}
