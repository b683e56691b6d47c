/*
 * Static factories that each call one Android framework constructor and return the new object,
 * with no shared state and no required call order.
 */
package com.android.billingclient.api;

import android.media.MediaCodec;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;

import dalvik.system.DelegateLastClassLoader;

/** Helper class for API level gated model */
public final class zzj$$ExternalSyntheticApiModelOutline0 {
  public static MediaCodec.CryptoInfo.Pattern m(int blocksToEncrypt, int blocksToSkip) {
    return new MediaCodec.CryptoInfo.Pattern(blocksToEncrypt, blocksToSkip);
  }

  /**
   * The returned loader searches dexPath before asking parent, reversing the usual parent-first
   * lookup.
   */
  public static DelegateLastClassLoader m(
      String dexPath, ClassLoader parent) {
    return new DelegateLastClassLoader(dexPath, parent);
  }

  public static NetworkEvent.Builder m() {
    return new NetworkEvent.Builder();
  }

  /**
   * Suffixed names are needed here because a second no-argument method called m would clash with
   * the one above.
   */
  public static PlaybackErrorEvent.Builder m_2() {
    return new PlaybackErrorEvent.Builder();
  }

  public static PlaybackStateEvent.Builder m_3() {
    return new PlaybackStateEvent.Builder();
  }

  /**
   * The type value goes to the builder unchanged, with no range check here.
   */
  public static TrackChangeEvent.Builder m(int type) {
    return new TrackChangeEvent.Builder(type);
  }

  // No-op placeholder.
  public static void m_4() {}

  // No-op placeholder.
  public static void m$1() {}
}
