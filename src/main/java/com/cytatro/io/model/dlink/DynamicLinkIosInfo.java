/*
 * Mutable bean of six iOS-side strings: bundle id, custom scheme, fallback link, a separate iPad
 * fallback link, an iPad bundle id and an app store id. Each field starts null and its setter
 * stores the value unchanged.
 */
package com.cytatro.io.model.dlink;

public final class DynamicLinkIosInfo {
  private String iosBundleId;
  private String iosCustomScheme;
  private String iosFallbackLink;
  /**
   * The iPad fields are independent of the general ones, and nothing here fills them from
   * iosFallbackLink or iosBundleId when they are left null.
   */
  private String iosIpadFallbackLink;
  private String iosIpadBundleId;
  /**
   * Held as a String, so no numeric parsing or range check is applied here.
   */
  private String iosAppStoreId;

  public final String getIosBundleId() {
    return this.iosBundleId;
  }

  public final void setIosBundleId(String iosBundleId) {
    this.iosBundleId = iosBundleId;
  }

  public final String getIosCustomScheme() {
    return this.iosCustomScheme;
  }

  public final void setIosCustomScheme(String iosCustomScheme) {
    this.iosCustomScheme = iosCustomScheme;
  }

  public final String getIosFallbackLink() {
    return this.iosFallbackLink;
  }

  public final void setIosFallbackLink(String iosFallbackLink) {
    this.iosFallbackLink = iosFallbackLink;
  }

  public final String getIosIpadFallbackLink() {
    return this.iosIpadFallbackLink;
  }

  public final void setIosIpadFallbackLink(String iosIpadFallbackLink) {
    this.iosIpadFallbackLink = iosIpadFallbackLink;
  }

  public final String getIosIpadBundleId() {
    return this.iosIpadBundleId;
  }

  public final void setIosIpadBundleId(String iosIpadBundleId) {
    this.iosIpadBundleId = iosIpadBundleId;
  }

  public final String getIosAppStoreId() {
    return this.iosAppStoreId;
  }

  public final void setIosAppStoreId(String iosAppStoreId) {
    this.iosAppStoreId = iosAppStoreId;
  }
}
