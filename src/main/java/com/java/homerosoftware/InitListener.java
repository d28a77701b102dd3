/*
 * Turns the result of UnityAds initialization into service state: success marks the service
 * initialized, resets the shared retry counter and starts the first interstitial load, while
 * failure schedules another initialize call with backoff.
 */
package com.java.homerosoftware;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

class InitListener implements IUnityAdsInitializationListener {
    final UnityAdsService service;
    final UnityAdsService.UnityAdsInitCallback callback;


    public InitListener(UnityAdsService service, UnityAdsService.UnityAdsInitCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void onInitializationComplete() {
        service.getAdInitialized().set(true);
        // The counter is shared with load retries, so clearing it here makes the first later load
        // failure back off from 2 s again.
        service.getLoadRetryCount().set(0);

        if (callback != null) callback.onInitialized();

        service.runPreloadRetry();
    }

    @Override
    public final void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        service.getAdInitialized().set(false);
        if (callback != null) callback.onInitializationFailed(message);

        // getAndIncrement passes the old count, so the first retry waits 2 s, the next 4 s, and so
        // on up to 30 s.
        service.getHandler().postDelayed(() -> retryInitialize(callback),
                service.getRetryDelay(service.getLoadRetryCount().getAndIncrement()));
    }

    private void retryInitialize(UnityAdsService.UnityAdsInitCallback callback) {
        service.initialize(callback);
    }

}
