/*
 * Callbacks the host gets for a load's outcome, a show and a dismissal.
 */
package com.garvivik;

public interface AdListener {
    void OnAdLoaded(boolean success, String message);
    void OnAdShowed();
    void OnAdDismissed();
}
