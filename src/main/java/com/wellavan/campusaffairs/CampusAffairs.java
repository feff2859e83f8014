/*
 * Application object that holds process-wide shared services: a Volley request queue, an image
 * loader backed by an in-memory bitmap cache, display preferences, the cache database controller
 * and the file downloader, each created on first request. onCreate publishes the instance for
 * static access and registers two broadcast receivers on the application context, one for
 * connectivity changes and one for boot, screen, phone-state, connectivity and registration
 * events.
 */
package com.wellavan.campusaffairs;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.support.v4.util.LruCache;
import android.telephony.TelephonyManager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.cache.DisplaySettings;
import com.wellavan.campusaffairs.gcm.RestartServiceReceiver;
import com.wellavan.campusaffairs.util.FileDownloader;
import com.wellavan.campusaffairs.util.NetworkChangeReceiver;

public class CampusAffairs extends Application {

  private static CampusAffairs instance;

  /**
   * Returns null until onCreate has run.
   */
  public static CampusAffairs getInstance() {
    return instance;
  }

  private RequestQueue requestQueue;
  private DisplaySettings popupPreferences;
  private ImageLoader imageLoader;
  private CacheController databaseHelper;
  private FileDownloader syncHelper;

  private NetworkChangeReceiver connectivityReceiver;
  private RestartServiceReceiver restartReceiver;

  // In-memory bitmap cache, sized by bitmap byte count
  private final ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {
    // 30 * 1024 * 1024 bytes, 30 MB. sizeOf reports each entry as its bitmap's byte count, so this
    // limit is in bytes.
    private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(30 * 1024 * 1024) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        // Counting bytes rather than entries means a few large bitmaps can evict many small ones.
        return bitmap.getByteCount();
      }
    };

    @Override
    public Bitmap getBitmap(String url) {
      return bitmapCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
      bitmapCache.put(url, bitmap);
    }
  };

  public RequestQueue getRequestQueue() {
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(this);
    }
    return requestQueue;
  }

  public DisplaySettings getPopupPreferences() {
    if (popupPreferences == null) {
      popupPreferences = new DisplaySettings(getApplicationContext());
    }
    return popupPreferences;
  }

  /**
   * The loader shares the queue from getRequestQueue and the LRU cache above, so every caller
   * reuses the same cached bitmaps.
   */
  public ImageLoader getImageLoader() {
    if (imageLoader == null) {
      imageLoader = new ImageLoader(getRequestQueue(), imageCache);
    }
    return imageLoader;
  }

  /**
   * Synchronized so two threads calling at once cannot create two CacheController instances; the
   * queue, preferences and image loader getters are not synchronized.
   */
  public synchronized CacheController getDatabaseHelper() {
    if (databaseHelper == null) {
      databaseHelper = new CacheController(getApplicationContext());
    }
    return databaseHelper;
  }

  public synchronized FileDownloader getSyncHelper() {
    if (syncHelper == null) {
      syncHelper = new FileDownloader(getApplicationContext(), 2);
    }
    return syncHelper;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Assigned before anything else so getInstance works for everything started from onCreate.
    instance = this;

    connectivityReceiver = new NetworkChangeReceiver();
    IntentFilter connectivityFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
    connectivityFilter.addAction("com.wellavan.campusaffairs.CONNECTIVITY_CHANGE");
    getApplicationContext().registerReceiver(connectivityReceiver, connectivityFilter);
    // Sends the custom action the connectivity receiver also listens for, so it runs once at
    // startup even without a real network change.
    getApplicationContext().sendBroadcast(new Intent("com.wellavan.campusaffairs.CONNECTIVITY_CHANGE"));

    restartReceiver = new RestartServiceReceiver();
    IntentFilter restartFilter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
    restartFilter.addAction(Intent.ACTION_SCREEN_ON);
    restartFilter.addAction(Intent.ACTION_SCREEN_OFF);
    restartFilter.addAction(Intent.ACTION_USER_PRESENT);
    restartFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    restartFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    // Prefixed with getPackageName(), so the action string differs for each application package.
    restartFilter.addAction(getPackageName() + ".gcm.action.REGISTER");
    getApplicationContext().registerReceiver(restartReceiver, restartFilter);

    com.facebook.appevents.AppEventsLogger.activateApp(this);
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    // Unregisters both receivers that onCreate registered on the same application context.
    getApplicationContext().unregisterReceiver(connectivityReceiver);
    getApplicationContext().unregisterReceiver(restartReceiver);
  }
}
