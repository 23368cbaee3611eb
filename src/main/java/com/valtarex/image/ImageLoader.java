package com.valtarex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images in ImageViews. With Sync true the string is a server URL: the image is
 * downloaded on a background thread, kept as a file under the cache dir and in memory, and set
 * on the main thread. With Sync false it is a local file path, decoded at once. Images are
 * scaled down to about REQUIRED_SIZE pixels. An empty or failed image shows stub_id (when set).
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    private static final String CACHE_DIR = "images";
    private static final int TIMEOUT_MS = 30000;

    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8,
                    Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    /** true: the string passed to DisplayImage is a URL; false: a local file path. */
    public boolean Sync = true;
    /** Target size in pixels; the image is halved while both sides stay at least this big. */
    public int REQUIRED_SIZE = 100;
    /** Drawable shown while loading and when there is no image; 0 leaves the view as it is. */
    public int stub_id = 0;

    /** Screens make their loader in a field initializer, before they have a context to ask. */
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The image each view should show now; list rows are recycled while downloads run. */
    private final Map<ImageView, String> wanted =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void DisplayImage(String url, ImageView imageView) {
        if (url == null || url.trim().length() == 0) {
            wanted.remove(imageView);
            showStub(imageView, stub_id);
            return;
        }
        final String key = url + "#" + REQUIRED_SIZE;
        wanted.put(imageView, key);
        if (!Sync) {
            // Local files are decoded every time, as a path may be rewritten with a new picture.
            Bitmap bitmap = decodeFile(new File(url), REQUIRED_SIZE);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                showStub(imageView, stub_id);
            }
            return;
        }
        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        showStub(imageView, stub_id);
        executor.execute(new Loader(url, key, REQUIRED_SIZE, stub_id, imageView));
    }

    /**
     * Drops the images held in memory and the downloaded files.
     */
    public void clearCache() {
        memoryCache.evictAll();
        File[] files = cacheDir().listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static void showStub(ImageView imageView, int stubId) {
        if (stubId != 0) {
            imageView.setImageResource(stubId);
        }
    }

    private class Loader implements Runnable {
        final String url;
        final String key;
        final int size;
        final int stubId;
        final ImageView imageView;

        Loader(String url, String key, int size, int stubId, ImageView imageView) {
            this.url = url;
            this.key = key;
            this.size = size;
            this.stubId = stubId;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            if (!key.equals(wanted.get(imageView))) {
                return;
            }
            final Bitmap bitmap = loadUrl(url, size);
            if (bitmap != null) {
                memoryCache.put(key, bitmap);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!key.equals(wanted.get(imageView))) {
                        return;
                    }
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        showStub(imageView, stubId);
                    }
                }
            });
        }
    }

    /**
     * Decodes the cached file for url, downloading it first when it is not cached yet.
     */
    private Bitmap loadUrl(String url, int size) {
        File file = new File(cacheDir(), fileName(url));
        if (file.exists()) {
            Bitmap bitmap = decodeFile(file, size);
            if (bitmap != null) {
                return bitmap;
            }
            file.delete();
        }
        try {
            download(url, file);
            return decodeFile(file, size);
        } catch (IOException e) {
            Log.w(TAG, "Download of " + url + " failed: " + e);
            return null;
        }
    }

    private File cacheDir() {
        return new File(context.getCacheDir(), CACHE_DIR);
    }

    private void download(String url, File file) throws IOException {
        File cacheDir = cacheDir();
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("Cannot create " + cacheDir);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        File part = File.createTempFile(file.getName() + ".part", null, cacheDir);
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(file)) {
                throw new IOException("Cannot rename " + part);
            }
        } finally {
            part.delete();
            conn.disconnect();
        }
    }

    /**
     * Decodes file with the largest power-of-two reduction that keeps both sides at least
     * size pixels. Returns null when the file is missing or not an image.
     */
    static Bitmap decodeFile(File file, int size) {
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int scale = 1;
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        while (width / 2 >= size && height / 2 >= size) {
            width /= 2;
            height /= 2;
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private static String fileName(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(url.hashCode());
        }
    }
}
