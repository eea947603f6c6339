/*
 * Unchecked wrapper for a failed account lookup, keeping the original cause.
 */
package ch.idinfo.android.lib.authenticator;

public class AccountNotFoundException extends RuntimeException {
    public AccountNotFoundException(Throwable cause) {
        super(cause);
    }
}
