/*
 * Carries a set of optional values as one mutable object: token, hash and error strings, a user, a
 * single Bzzz or an array of them, a verified flag, a timestamp and an auto-delete day count. Each
 * value is read and written through plain final getters and setters that do no checks.
 */
package com.cytatro.io.model;

public final class BZResponse {

    /**
     * Every field is a reference or boxed type, so any value never set reads back as null rather
     * than 0 or false; callers must check before unboxing getVerified, getTimestamp or
     * getAutoDeleteDays.
     */
    private String token, hash, error;
    private User user;
    private Bzzz bzzz;
    private Bzzz[] bzzzs;
    private Boolean verified;
    private Long timestamp;
    private Integer autoDeleteDays;

    public final Integer getAutoDeleteDays() {
        return autoDeleteDays;
    }

    public final Bzzz getBzzz() {
        return bzzz;
    }

    public final Bzzz[] getBzzzs() {
        return bzzzs;
    }

    public final String getError() {
        return error;
    }

    public final String getHash() {
        return hash;
    }

    public final Long getTimestamp() {
        return timestamp;
    }

    public final String getToken() {
        return token;
    }

    public final User getUser() {
        return user;
    }

    public final Boolean getVerified() {
        return verified;
    }

    public final void setAutoDeleteDays(Integer autoDeleteDays) {
        this.autoDeleteDays = autoDeleteDays;
    }

    public final void setBzzz(Bzzz bzzz) {
        this.bzzz = bzzz;
    }

    /**
     * The array reference is stored as given, so later changes the caller makes to its elements
     * show through getBzzzs.
     */
    public final void setBzzzs(Bzzz[] bzzzs) {
        this.bzzzs = bzzzs;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final void setHash(String hash) {
        this.hash = hash;
    }

    public final void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setUser(User user) {
        this.user = user;
    }

    public final void setVerified(Boolean verified) {
        this.verified = verified;
    }
}
