/*
 * Mutable holder for one GooglePlayAnalytics and one ItunesConnectAnalytics object. Both start
 * null, and each setter stores the reference it receives, null included, without any check.
 */
package com.cytatro.io.model.dlink;

public final class DynamicLinkAnalyticsInfo {
  private GooglePlayAnalytics googlePlayAnalytics;
  private ItunesConnectAnalytics itunesConnectAnalytics;

  public final GooglePlayAnalytics getGooglePlayAnalytics() {
    return this.googlePlayAnalytics;
  }

  public final void setGooglePlayAnalytics(GooglePlayAnalytics googlePlayAnalytics) {
    this.googlePlayAnalytics = googlePlayAnalytics;
  }

  public final ItunesConnectAnalytics getItunesConnectAnalytics() {
    return this.itunesConnectAnalytics;
  }

  public final void setItunesConnectAnalytics(ItunesConnectAnalytics itunesConnectAnalytics) {
    this.itunesConnectAnalytics = itunesConnectAnalytics;
  }
}
