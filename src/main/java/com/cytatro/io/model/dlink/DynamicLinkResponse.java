/*
 * Result holder with a short link, a preview link and a DynamicLinkError. All three start null and
 * nothing here ties them together, so a reader must check each one, error included, for null.
 */
package com.cytatro.io.model.dlink;

public final class DynamicLinkResponse {
  private String shortLink;
  private String previewLink;
  private DynamicLinkError error;

  public final String getShortLink() {
    return this.shortLink;
  }

  public final void setShortLink(String shortLink) {
    this.shortLink = shortLink;
  }

  public final String getPreviewLink() {
    return this.previewLink;
  }

  public final void setPreviewLink(String previewLink) {
    this.previewLink = previewLink;
  }

  public final DynamicLinkError getError() {
    return this.error;
  }

  public final void setError(DynamicLinkError error) {
    this.error = error;
  }
}
