/*
 * Mutable bean holding an error's status, code and message, all null until set.
 */
package com.cytatro.io.model.dlink;

public final class DynamicLinkError {
  private String status;
  /**
   * Boxed Integer, so an absent code stays null; unboxing getCode() into an int would throw a
   * NullPointerException in that case.
   */
  private Integer code;
  private String message;

  public final String getStatus() {
    return this.status;
  }

  public final void setStatus(String status) {
    this.status = status;
  }

  public final Integer getCode() {
    return this.code;
  }

  public final void setCode(Integer code) {
    this.code = code;
  }

  public final String getMessage() {
    return this.message;
  }

  public final void setMessage(String message) {
    this.message = message;
  }
}
