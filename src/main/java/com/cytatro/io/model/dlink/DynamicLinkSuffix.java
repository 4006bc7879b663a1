/*
 * Wraps one option string for a link suffix. SHORT and UNGUESSABLE are the two named values
 * offered, but setOption accepts any string, including null.
 */
package com.cytatro.io.model.dlink;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DynamicLinkSuffix {
  public static final String SHORT = "SHORT";
  public static final String UNGUESSABLE = "UNGUESSABLE";

  private String option;

  /**
   * The Companion has no members, and the two constants live on the outer class.
   */
  public static final DynamicLinkSuffix.Companion Companion = new DynamicLinkSuffix.Companion(null);

  public final String getOption() {
    return this.option;
  }

  public final void setOption(String option) {
    this.option = option;
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
