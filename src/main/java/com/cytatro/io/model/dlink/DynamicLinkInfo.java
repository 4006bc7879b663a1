/*
 * Top-level description of a link: a domain, a link string, and nested DynamicLinkAndroidInfo,
 * DynamicLinkIosInfo and DynamicLinkAnalyticsInfo objects. Every field starts null and the setters
 * store references as given. A getter hands back that same nested object, so editing it through
 * the getter changes this instance.
 */
package com.cytatro.io.model.dlink;

public final class DynamicLinkInfo {
  private String dynamicLinkDomain;
  private String link;
  /**
   * Any of the three nested sections may stay null, since nothing here creates them on demand.
   */
  private DynamicLinkAndroidInfo androidInfo;
  private DynamicLinkIosInfo iosInfo;
  private DynamicLinkAnalyticsInfo analyticsInfo;

  public final String getDynamicLinkDomain() {
    return this.dynamicLinkDomain;
  }

  public final void setDynamicLinkDomain(String dynamicLinkDomain) {
    this.dynamicLinkDomain = dynamicLinkDomain;
  }

  public final String getLink() {
    return this.link;
  }

  public final void setLink(String link) {
    this.link = link;
  }

  public final DynamicLinkAndroidInfo getAndroidInfo() {
    return this.androidInfo;
  }

  public final void setAndroidInfo(DynamicLinkAndroidInfo androidInfo) {
    this.androidInfo = androidInfo;
  }

  public final DynamicLinkIosInfo getIosInfo() {
    return this.iosInfo;
  }

  public final void setIosInfo(DynamicLinkIosInfo iosInfo) {
    this.iosInfo = iosInfo;
  }

  public final DynamicLinkAnalyticsInfo getAnalyticsInfo() {
    return this.analyticsInfo;
  }

  public final void setAnalyticsInfo(DynamicLinkAnalyticsInfo analyticsInfo) {
    this.analyticsInfo = analyticsInfo;
  }
}
