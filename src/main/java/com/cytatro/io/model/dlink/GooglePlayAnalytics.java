package com.cytatro.io.model.dlink;

/**
 * Mutable bean of six string fields: utmSource, utmMedium, utmCampaign, gclid, utmContent and
 * utmTerm. Each starts null and its setter stores the value exactly as given, with no trimming,
 * encoding or validation, so callers are responsible for the content.
 */
public final class GooglePlayAnalytics {
  private String utmSource;
  private String utmMedium;
  private String utmCampaign;
  /**
   * gclid has the same null default as the utm fields, and none of the six depends on another
   * being set.
   */
  private String gclid;
  private String utmContent;
  private String utmTerm;

  public final String getUtmSource() {
    return this.utmSource;
  }

  public final void setUtmSource(String utmSource) {
    this.utmSource = utmSource;
  }

  public final String getUtmMedium() {
    return this.utmMedium;
  }

  public final void setUtmMedium(String utmMedium) {
    this.utmMedium = utmMedium;
  }

  public final String getUtmCampaign() {
    return this.utmCampaign;
  }

  public final void setUtmCampaign(String utmCampaign) {
    this.utmCampaign = utmCampaign;
  }

  public final String getGclid() {
    return this.gclid;
  }

  public final void setGclid(String gclid) {
    this.gclid = gclid;
  }

  public final String getUtmContent() {
    return this.utmContent;
  }

  public final void setUtmContent(String utmContent) {
    this.utmContent = utmContent;
  }

  public final String getUtmTerm() {
    return this.utmTerm;
  }

  public final void setUtmTerm(String utmTerm) {
    this.utmTerm = utmTerm;
  }
}
