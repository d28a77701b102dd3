/*
 * Reacts to the end of an interstitial show. Start and click events are ignored. Completion in any
 * completion state clears the showing and loaded flags, tells the caller, and queues the next
 * preload after 1.5 s, while a show error goes through the service's shared failure path, which
 * waits 3 s before preloading.
 */
package com.java.homerosoftware;

import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

class ShowListener implements IUnityAdsShowListener {
        final UnityAdsService service;
        final UnityAdsService.AdCallback callback;


        public ShowListener(UnityAdsService service, UnityAdsService.AdCallback callback) {
            this.service = service;
            this.callback = callback;
        }

        @Override
        public final void onUnityAdsShowStart(String placementId) {}

        @Override
        public final void onUnityAdsShowClick(String placementId) {}

        @Override
        public final void onUnityAdsShowComplete(String placementId,
                                           UnityAds.UnityAdsShowCompletionState state) {
            service.getIsShowingAd().set(false);
            // Clearing the loaded flag is what lets the later preload pass its already-loaded
            // guard.
            service.getInterstitialLoaded().set(false);

            if (callback != null) callback.onAdShowComplete();

            service.getHandler().postDelayed(() -> retryPreload(service), 1500);
        }

        @Override
        public final void onUnityAdsShowFailure(String placementId,
                                          UnityAds.UnityAdsShowError error, String message) {
            service.handleShowFailure(callback);
        }

        static void retryPreload(UnityAdsService service) {
            service.runPreloadRetry();
        }

    }
