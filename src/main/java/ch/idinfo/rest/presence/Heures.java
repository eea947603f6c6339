/*
 * A result holder pairing two Joda Durations, presence and travail, with an int error code.
 */
package ch.idinfo.rest.presence;

import org.joda.time.Duration;

public class Heures {
    /**
     * The only named error code, 1. The error field is 0 by default, and setError accepts any int.
     */
    public static final int BAD_ENTREE_SORTIE_SEQUENCE = 1;

    private Duration presence;
    private Duration travail;
    private int error;

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public Duration getPresence() {
        return presence;
    }

    public void setPresence(Duration presence) {
        this.presence = presence;
    }

    public Duration getTravail() {
        return travail;
    }

    public void setTravail(Duration travail) {
        this.travail = travail;
    }
}
