/*
 * Mutable bean of four Android-side strings for a link: package name, fallback link, minimum
 * package version code and link. Each field starts null and its setter stores the value unchanged,
 * so any format check belongs to the caller.
 */
package com.cytatro.io.model.dlink;

public final class DynamicLinkAndroidInfo {
  private String androidPackageName;
  private String androidFallbackLink;
  /**
   * The version code is kept as a String rather than a number, so no parsing or range check
   * happens here.
   */
  private String androidMinPackageVersionCode;
  private String androidLink;

  public final String getAndroidPackageName() {
    return this.androidPackageName;
  }

  public final void setAndroidPackageName(String androidPackageName) {
    this.androidPackageName = androidPackageName;
  }

  public final String getAndroidFallbackLink() {
    return this.androidFallbackLink;
  }

  public final void setAndroidFallbackLink(String androidFallbackLink) {
    this.androidFallbackLink = androidFallbackLink;
  }

  public final String getAndroidMinPackageVersionCode() {
    return this.androidMinPackageVersionCode;
  }

  public final void setAndroidMinPackageVersionCode(String androidMinPackageVersionCode) {
    this.androidMinPackageVersionCode = androidMinPackageVersionCode;
  }

  public final String getAndroidLink() {
    return this.androidLink;
  }

  public final void setAndroidLink(String androidLink) {
    this.androidLink = androidLink;
  }
}
