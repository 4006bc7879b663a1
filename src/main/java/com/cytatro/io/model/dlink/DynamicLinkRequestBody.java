/*
 * Request holder with three optional parts: a structured DynamicLinkInfo, a ready-made long link
 * string and a DynamicLinkSuffix. Nothing here requires one of them or stops both the structured
 * info and the long link from being set at once.
 */
package com.cytatro.io.model.dlink;

public final class DynamicLinkRequestBody {
  private DynamicLinkInfo dynamicLinkInfo;
  private String longDynamicLink;
  private DynamicLinkSuffix suffix;

  public final DynamicLinkInfo getDynamicLinkInfo() {
    return this.dynamicLinkInfo;
  }

  public final void setDynamicLinkInfo(DynamicLinkInfo dynamicLinkInfo) {
    this.dynamicLinkInfo = dynamicLinkInfo;
  }

  public final String getLongDynamicLink() {
    return this.longDynamicLink;
  }

  public final void setLongDynamicLink(String longDynamicLink) {
    this.longDynamicLink = longDynamicLink;
  }

  public final DynamicLinkSuffix getSuffix() {
    return this.suffix;
  }

  public final void setSuffix(DynamicLinkSuffix suffix) {
    this.suffix = suffix;
  }
}
