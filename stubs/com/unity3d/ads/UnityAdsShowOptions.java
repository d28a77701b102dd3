// Stand-in for the Unity Ads SDK's show options (see UnityAds in this folder); it holds none.
package com.unity3d.ads;

/**
 * Holds no options in this stub, unlike the SDK class, which takes settable values.
 */
public class UnityAdsShowOptions {
}
