/*
 * An ISyncable item with an id, seqTri, dateMutation, the abrege and nom strings, a terminal id
 * and an optional fonction id. The accessors do no checks, so any combination of values can be
 * stored.
 */
package ch.idinfo.rest.presence;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class TermFct implements ISyncable {
    private int id;
    private int seqTri;
    private DateTime dateMutation;
    private String abrege;
    private String nom;
    /**
     * A primitive int, so it always has a value (0 by default). The fonctionId below is a boxed
     * Integer that can be null.
     */
    private int terminalSaisieId;
    /**
     * Null means no fonction is linked. Compare Timbrage and TimbragePres, whose fonctionId is a
     * primitive int and cannot be null.
     */
    private Integer fonctionId;

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSeqTri() {
        return seqTri;
    }

    public void setSeqTri(int seqTri) {
        this.seqTri = seqTri;
    }

    @Override
    public DateTime getDateMutation() {
        return dateMutation;
    }

    @Override
    public void setDateMutation(DateTime dateMutation) {
        this.dateMutation = dateMutation;
    }

    public String getAbrege() {
        return abrege;
    }

    public void setAbrege(String abrege) {
        this.abrege = abrege;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public int getTerminalSaisieId() {
        return terminalSaisieId;
    }

    public void setTerminalSaisieId(int terminalSaisieId) {
        this.terminalSaisieId = terminalSaisieId;
    }

    public Integer getFonctionId() {
        return fonctionId;
    }

    public void setFonctionId(Integer fonctionId) {
        this.fonctionId = fonctionId;
    }
}
