/*
 * Extends Identite with a single Societe reference, stored and returned unchanged.
 */
package ch.idinfo.rest.presence;

import ch.idinfo.rest.identite.Identite;
import ch.idinfo.rest.user.Societe;

public class Timbreur extends Identite {
    private Societe societe;

    public Societe getSociete() {
        return societe;
    }

    public void setSociete(Societe societe) {
        this.societe = societe;
    }
}
