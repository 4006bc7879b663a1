/*
 * Mutable bean of four independent strings, at, ct, mt and pt, each null until set and stored
 * unchanged by its setter.
 */
package com.cytatro.io.model.dlink;

public final class ItunesConnectAnalytics {
  private String at;
  private String ct;
  private String mt;
  private String pt;

  public final String getAt() {
    return this.at;
  }

  public final void setAt(String at) {
    this.at = at;
  }

  public final String getCt() {
    return this.ct;
  }

  public final void setCt(String ct) {
    this.ct = ct;
  }

  public final String getMt() {
    return this.mt;
  }

  public final void setMt(String mt) {
    this.mt = mt;
  }

  public final String getPt() {
    return this.pt;
  }

  public final void setPt(String pt) {
    this.pt = pt;
  }
}
