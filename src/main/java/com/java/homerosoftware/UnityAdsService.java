/*
 * Manages a single interstitial placement through the UnityAds SDK for the whole app.
 * Initialization, loading and showing run as a chain: initialize hands off to InitListener, which
 * starts a preload; LoadListener either shows a request parked while nothing was loaded or leaves
 * the ad ready; showAd posts the show through the main-thread handler, and ShowListener or the
 * failure path queues the next preload. State lives in atomic flags and a retry counter shared by
 * all three listeners, and retries, timeouts and delayed shows are posted on one handler, so
 * shutdown can drop them in one call and resume restarts the chain.
 */
package com.java.homerosoftware;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.security.ProviderInstaller;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class UnityAdsService {

    // ========== COMMON CONSTANTS ==========
    private static final String UNITY_GAME_ID = "YOUR_UNITY_GAME_ID";
    private static final String INTERSTITIAL_AD_ID = "Interstitial_Android";
    /**
     * A load still pending after 45 s is abandoned and restarted by the watchdog.
     */
    private static final long LOAD_TIMEOUT = 45000;
    private static final long INITIAL_RETRY_DELAY = 2000;
    /**
     * LoadListener switches to the fixed 30 s delay from this many failed attempts onward.
     */
    static final int MAX_LOAD_RETRIES = 8;
    static final long MAX_RETRY_DELAY = 30000;

    /**
     * Show delay used on devices picked by shouldApplyOptimizations; all others wait 50 ms.
     */
    private static final long OPTIMIZED_SHOW_DELAY = 600;

    // Singleton instance
    private static UnityAdsService instance;

    /**
     * onInitializationFailed may be called once per failed attempt, because InitListener reports
     * each failure before scheduling the next retry.
     */
    public interface UnityAdsInitCallback {
        void onInitialized();
        void onInitializationFailed(String error);
    }

    /**
     * A request parked until loading finishes reports only once it is shown, and not at all if its
     * activity is gone by then.
     */
    public interface AdCallback {
        void onAdShowComplete();
        void onAdShowFailure();
    }

    private final Context context;
    private final Handler handler;

    // State management
    private boolean testMode = false;
    private final AtomicBoolean interstitialLoaded = new AtomicBoolean(false);
    private final AtomicBoolean isShowingAd = new AtomicBoolean(false);
    private final AtomicBoolean adInitialized = new AtomicBoolean(false);
    /**
     * Set only while a load request is outstanding; it blocks a second concurrent load and tells
     * the watchdog whether its load is still pending.
     */
    private final AtomicBoolean isLoadingAd = new AtomicBoolean(false);
    /**
     * Set by shutdown and cleared by resume; while set, initialize, preload and showAd refuse to
     * start work.
     */
    private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);

    /**
     * Shared by init and load retries; reset on successful init, successful load and
     * forcePreloadAd.
     */
    private final AtomicInteger loadRetryCount = new AtomicInteger(0);
    /**
     * A show requested before an ad was loaded; the activity below is held weakly so a parked
     * request does not keep a finished activity alive.
     */
    private AdCallback pendingCallback = null;
    private WeakReference<Activity> pendingActivityRef = null;
    /**
     * The current load watchdog; at most one is posted at a time because setupLoadTimeout cancels
     * the previous one.
     */
    private Runnable loadTimeoutRunnable = null;
    // Fails the show that is posted but not yet handed to the SDK, if shutdown drops it.
    private Runnable queuedShowFailure = null;

    private UnityAdsService(Context context) {
        // Keeping the application context rather than the caller's activity avoids holding an
        // activity in the long-lived singleton.
        this.context = context.getApplicationContext();
        // Main-looper handler, so posted retries, timeouts and shows run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized UnityAdsService getInstance(Context context) {
        if (instance == null) {
            instance = new UnityAdsService(context);
        }
        return instance;
    }

    // Accessors for the listener classes
    AtomicBoolean getAdInitialized() {
        return adInitialized;
    }

    AtomicBoolean getInterstitialLoaded() {
        return interstitialLoaded;
    }

    AtomicBoolean getIsLoadingAd() {
        return isLoadingAd;
    }

    AtomicBoolean getIsShowingAd() {
        return isShowingAd;
    }

    AtomicInteger getLoadRetryCount() {
        return loadRetryCount;
    }

    Handler getHandler() {
        return handler;
    }

    long getRetryDelay(int retryCount) {
        return calculateExponentialBackoff(retryCount);
    }

    void stopLoadTimeout() {
        cancelLoadTimeout();
    }

    void runPreloadRetry() {
        preloadInterstitialWithRetry();
    }

    void runPendingCallback() {
        handlePendingCallback();
    }

    void handleShowFailure(AdCallback callback) {
        handleAdShowFailure(callback);
    }

    /**
     * A failure reading the power service counts as not in saver mode.
     */
    private boolean isBatterySaverMode() {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isPowerSaveMode();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The exponent is capped at 6 and the result at 30 s: counts 0, 1, 2, 3 give 2, 4, 8, 16 s,
     * and count 4 gives 32 s, clamped to 30 s, as does every higher count.
     */
    private long calculateExponentialBackoff(int retryCount) {
        long exponentialDelay = (long) (INITIAL_RETRY_DELAY * Math.pow(2, Math.min(retryCount, 6)));
        return Math.min(exponentialDelay, MAX_RETRY_DELAY);
    }

    /**
     * Chooses the longer show delay for API 33 and later, for devices the system reports as
     * low-RAM, and for certain model-name matches from one manufacturer.
     */
    private boolean shouldApplyOptimizations() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || // Android 13+
                isLowRamDevice() ||
                isSamsungLowEnd();
    }

    /**
     * True for low-RAM devices or when the lowercased model or manufacturer contains any of the
     * listed substrings.
     */
    private boolean isLowEndDevice() {
        String deviceName = Build.MODEL.toLowerCase();
        String manufacturer = Build.MANUFACTURER.toLowerCase();

        return isLowRamDevice() ||
                deviceName.contains("a0") ||
                deviceName.contains("m0") ||
                deviceName.contains("j") ||
                (manufacturer.contains("xiaomi") && deviceName.contains("redmi"));
    }

    /**
     * Errors querying the activity service count as not low-RAM instead of propagating.
     */
    private boolean isLowRamDevice() {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return am != null && am.isLowRamDevice();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isSamsungLowEnd() {
        String model = Build.MODEL.toLowerCase();
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        return manufacturer.contains("samsung") && (
                model.contains("a0") || model.contains("m0") || model.contains("j")
        );
    }

    /**
     * The watchdog acts only if the load is still in flight; isLoadingAd must be cleared before
     * calling preload, or its guard would see a load in progress and do nothing.
     */
    private void setupLoadTimeout() {
        cancelLoadTimeout();
        loadTimeoutRunnable = () -> {
            if (isLoadingAd.get()) {
                isLoadingAd.set(false);
                preloadInterstitialWithRetry();
            }
        };
        handler.postDelayed(loadTimeoutRunnable, LOAD_TIMEOUT);
    }

    /**
     * Does nothing to the handler when no watchdog is armed.
     */
    private void cancelLoadTimeout() {
        if (loadTimeoutRunnable != null) {
            handler.removeCallbacks(loadTimeoutRunnable);
        }
        loadTimeoutRunnable = null;
    }

    private boolean isActivityValid(Activity activity) {
        return activity != null &&
                !activity.isFinishing() &&
                !activity.isDestroyed();
    }

    /**
     * Called after a load succeeds. The parked slot is cleared before showAd so the request is
     * consumed once; if its activity is gone, the request is dropped without calling its callback.
     */
    private void handlePendingCallback() {
        if (pendingCallback != null && pendingActivityRef != null) {
            Activity activity = pendingActivityRef.get();
            if (isActivityValid(activity)) {
                AdCallback callback = pendingCallback;
                clearPendingAds();
                showAd(activity, callback);
                return;
            }
            clearPendingAds();
        }
    }

    /**
     * Each guard stops a redundant or premature load: shutting down, a load already in flight, an
     * ad on screen, the SDK not initialized, or an ad already loaded.
     */
    private void preloadInterstitialWithRetry() {
        if (isShuttingDown.get() || isLoadingAd.get() || isShowingAd.get() ||
                !adInitialized.get() || interstitialLoaded.get()) {
            return;
        }

        // Setting the flag before calling load keeps any other caller from starting a second load
        // in the meantime.
        isLoadingAd.set(true);
        setupLoadTimeout();

        try {
            UnityAds.load(INTERSTITIAL_AD_ID, new LoadListener(this));
        } catch (Exception e) {
            isLoadingAd.set(false);
            cancelLoadTimeout();
        }
    }


    /**
     * Reports success at once when already initialized; otherwise posts the SDK call to the main
     * thread, with InitListener carrying the result and any retries.
     */
    public void initialize(UnityAdsInitCallback callback) {
        if (isShuttingDown.get() || !isUnityAdsAvailable()) {
            // Here the caller receives an empty error string.
            if (callback != null) callback.onInitializationFailed("");
            return;
        }

        if (adInitialized.get()) {
            if (callback != null) callback.onInitialized();
            return;
        }

        // Below API 23 the Play services security provider is updated first; a failure there does
        // not stop initialization.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                ProviderInstaller.installIfNeeded(context);
            } catch (Exception e) {
                // Continue anyway
            }
        }

        handler.post(() -> {
            try {
                UnityAds.initialize(context, UNITY_GAME_ID, testMode, new InitListener(this, callback));
            } catch (Exception e) {
                // A throw leaves the service uninitialized, and resume calls initialize again when
                // it sees that.
                adInitialized.set(false);
            }
        });
    }


    /**
     * Read when the SDK initialize call is made, so it only takes effect if set before initialize
     * succeeds.
     */
    public void setTestMode(boolean enabled) {
        this.testMode = enabled;
    }

    /**
     * Restarting the counter makes the next failed load back off from 2 s; the preload guards
     * still apply.
     */
    public void forcePreloadAd() {
        loadRetryCount.set(0);
        preloadInterstitialWithRetry();
    }

    /**
     * Fails at once if shut down, the activity cannot host a show, the SDK is not ready, or
     * another show is in progress. With nothing loaded, the request is parked, replacing any
     * earlier parked request, and a load is started; handlePendingCallback calls back into here
     * when it completes.
     */
    public void showAd(Activity activity, AdCallback callback) {
        if (isShuttingDown.get() || !isActivityValid(activity) ||
                !adInitialized.get() || isShowingAd.get()) {
            if (callback != null) callback.onAdShowFailure();
            return;
        }

        if (!interstitialLoaded.get()) {
            pendingActivityRef = new WeakReference<>(activity);
            pendingCallback = callback;

            preloadInterstitialWithRetry();
        } else {
            // Marking the show busy before posting makes a second showAd fail fast;
            // queuedShowFailure lets shutdown report this request as failed if the posted work is
            // dropped.
            isShowingAd.set(true);
            queuedShowFailure = () -> {
                isShowingAd.set(false);
                if (callback != null) callback.onAdShowFailure();
            };
            handler.post(() -> doShowAd(activity, callback));
        }
    }

    /**
     * Rechecks the activity because it may have finished between posting and running; this path
     * disarms queuedShowFailure itself and reports the failure.
     */
    private void doShowAd(Activity activity, AdCallback callback) {
        if (!isActivityValid(activity)) {
            queuedShowFailure = null;
            isShowingAd.set(false);
            if (callback != null) callback.onAdShowFailure();
            return;
        }

        // Worked case: on API 33 the show waits 600 ms; a non-low-RAM device on an older API with
        // no model match waits 50 ms. queuedShowFailure stays armed during this wait.
        long delay = shouldApplyOptimizations() ? OPTIMIZED_SHOW_DELAY : 50;
        handler.postDelayed(() -> showAdInternal(activity, callback), delay);
    }

    private void showAdInternal(Activity activity, AdCallback callback) {
        // Disarmed once the show reaches the SDK, since ShowListener or the catch below now
        // reports the outcome.
        queuedShowFailure = null;
        try {
            UnityAds.show(activity, INTERSTITIAL_AD_ID,
                    new UnityAdsShowOptions(),
                    new ShowListener(this, callback));
        } catch (Exception e) {
            handleAdShowFailure(callback);
        }
    }

    /**
     * Shared by SDK show errors and throws from show: resetting both flags keeps later shows and
     * preloads from being blocked, then failure is reported and a preload follows after 3 s.
     */
    private void handleAdShowFailure(AdCallback callback) {
        isShowingAd.set(false);
        interstitialLoaded.set(false);

        if (callback != null) callback.onAdShowFailure();

        handler.postDelayed(() -> preloadInterstitialWithRetry(), 3000);
    }

    public void showAdBeforePlayer(Activity activity, String dataSource,
                                   String title, AdCallback callback) {
        showAd(activity, callback);
    }

    /**
     * True only when the SDK is initialized and an interstitial is loaded.
     */
    public boolean isPlacementReady() {
        return interstitialLoaded.get() && adInitialized.get();
    }

    public boolean isAdLoaded() {
        return interstitialLoaded.get();
    }

    public boolean isAdShowing() {
        return isShowingAd.get();
    }

    public boolean isInitialized() {
        return adInitialized.get();
    }

    /**
     * Probes for the SDK class by name so initialize reports failure through its callback when the
     * class is absent.
     */
    public boolean isUnityAdsAvailable() {
        try {
            Class.forName("com.unity3d.ads.UnityAds");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Compares identity with the parked activity so destroying an unrelated activity leaves the
     * parked request alone.
     */
    public void onActivityDestroyed(Activity activity) {
        if (pendingActivityRef != null && pendingActivityRef.get() == activity) {
            clearPendingAds();
        }
    }


    /**
     * Drops any parked request without calling its callback.
     */
    public void clearPendingAds() {
        pendingActivityRef = null;
        pendingCallback = null;
    }

    /**
     * Lifts the shutdown block, then reinitializes with no callback if initialization never
     * succeeded, or restarts loading when no ad is loaded or loading.
     */
    public void resume() {
        isShuttingDown.set(false);
        if (!adInitialized.get()) {
            initialize(null);
        } else if (!interstitialLoaded.get() && !isLoadingAd.get()) {
            preloadInterstitialWithRetry();
        }
    }

    /**
     * Setting the flag first makes any initialize, preload or showAd that runs afterwards return
     * early. Retries posted by InitListener and LoadListener are dropped too, so only resume
     * restarts the chain.
     */
    public void shutdown() {
        isShuttingDown.set(true);
        cancelLoadTimeout();
        clearPendingAds();
        // This drops every pending retry, timeout and delayed show posted on the handler; a
        // dropped show fails.
        handler.removeCallbacksAndMessages(null);
        // Taking and clearing the field before running it means the failure is reported at most
        // once.
        Runnable failure = queuedShowFailure;
        queuedShowFailure = null;
        if (failure != null) failure.run();
    }
}
