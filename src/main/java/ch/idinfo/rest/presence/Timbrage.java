/*
 * An ISyncable record of one timbrage: id and dateMutation for syncing, a timbreur id, the
 * jourHeure instant and a fonction id.
 */
package ch.idinfo.rest.presence;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class Timbrage implements ISyncable {
    private int id;
    private DateTime dateMutation;
    private int timbreurId;
    /**
     * Separate from dateMutation; setting one leaves the other unchanged.
     */
    private DateTime jourHeure;
    /**
     * A primitive int that defaults to 0; unlike fonctionId in TermFct, it can never be null.
     */
    private int fonctionId;

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public DateTime getDateMutation() {
        return dateMutation;
    }

    @Override
    public void setDateMutation(DateTime dateMutation) {
        this.dateMutation = dateMutation;
    }

    public int getTimbreurId() {
        return timbreurId;
    }

    public void setTimbreurId(int timbreurId) {
        this.timbreurId = timbreurId;
    }

    public DateTime getJourHeure() {
        return jourHeure;
    }

    public void setJourHeure(DateTime jourHeure) {
        this.jourHeure = jourHeure;
    }

    public int getFonctionId() {
        return fonctionId;
    }

    public void setFonctionId(int fonctionId) {
        this.fonctionId = fonctionId;
    }
}
