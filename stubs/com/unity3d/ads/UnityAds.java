// Stand-in for the Unity Ads SDK (an ad service, served by no registry here): it shows no ad and
// only answers each call's listener, on the main thread, as a successful SDK would.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {

    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    public enum UnityAdsLoadError { INTERNAL_ERROR }

    public enum UnityAdsShowError { INTERNAL_ERROR }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private UnityAds() {}

    /**
     * Every call here succeeds on a later main-loop turn whatever its arguments, whereas the SDK
     * can report failure.
     */
    public static void initialize(Context context, String gameId, boolean testMode,
                                  IUnityAdsInitializationListener listener) {
        handler.post(listener::onInitializationComplete);
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        handler.post(() -> listener.onUnityAdsAdLoaded(placementId));
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options,
                            IUnityAdsShowListener listener) {
        handler.post(() -> {
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }
}
