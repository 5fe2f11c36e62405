/*
 * Wraps one token string as a value object: equality and hash code are computed from the string
 * alone through null-tolerant helpers, so two instances with equal or both-null tokens compare
 * equal.
 */
package app.auth;

import com.google.android.gms.common.internal.Objects;

/**
 * Value holder for a token string.
 */
public class AuthToken {

    private String token;

    public AuthToken(String token) {
        this.token = token;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AuthToken)) return false;
        AuthToken another = (AuthToken) obj;
        return Objects.equal(token, another.token);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(token);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("token", token).toString();
    }
}
