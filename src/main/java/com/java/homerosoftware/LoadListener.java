/*
 * Handles the outcome of each interstitial load request. A successful load cancels the 45 s
 * watchdog, marks the ad ready, resets the retry counter and lets the service show any ad
 * requested before one was loaded; a failed load clears the flags and schedules another preload
 * with backoff.
 */
package com.java.homerosoftware;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;

class LoadListener implements IUnityAdsLoadListener {
        final UnityAdsService service;

        public LoadListener(UnityAdsService service) {
            this.service = service;
        }

        @Override
        public final void onUnityAdsAdLoaded(String placementId) {
            // Cancelling the watchdog first stops it from starting a second load after this one
            // has already finished.
            service.stopLoadTimeout();

            service.getInterstitialLoaded().set(true);
            service.getIsLoadingAd().set(false);
            service.getLoadRetryCount().set(0);

            service.runPendingCallback();
        }

        @Override
        public final void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            service.stopLoadTimeout();
            service.getInterstitialLoaded().set(false);
            service.getIsLoadingAd().set(false);

            // Worked values: counts 0 to 3 give 2, 4, 8 and 16 s; from count 4 the backoff cap
            // already yields 30 s.
            int currentRetry = service.getLoadRetryCount().getAndIncrement();

            // Up to 8 retries use exponential backoff, afterwards a fixed 30 s delay
            long retryDelay = currentRetry < UnityAdsService.MAX_LOAD_RETRIES
                    ? service.getRetryDelay(currentRetry) : UnityAdsService.MAX_RETRY_DELAY;
            service.getHandler().postDelayed(() -> retryPreload(service), retryDelay);
        }

        static void retryPreload(UnityAdsService service) {
            service.runPreloadRetry();
        }
    }
