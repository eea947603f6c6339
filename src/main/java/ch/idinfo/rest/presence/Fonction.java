/*
 * An ISyncable item made of an id, seqTri, dateMutation, nom, a terminal code string and an int
 * array of rubrique ids. Every field is reached through accessors that do no checking.
 */
package ch.idinfo.rest.presence;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class Fonction implements ISyncable {
    private int id;
    /**
     * Defaults to 0; this class does not sort anything by it itself.
     */
    private int seqTri;
    private DateTime dateMutation;
    private String nom;
    private String codeTerminalSaisie;
    /**
     * A primitive int array stored and returned by reference. Its entries cannot be null, but the
     * array itself can.
     */
    private int[] rubriqueIds;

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

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getCodeTerminalSaisie() {
        return codeTerminalSaisie;
    }

    public void setCodeTerminalSaisie(String codeTerminalSaisie) {
        this.codeTerminalSaisie = codeTerminalSaisie;
    }

    public int[] getRubriqueIds() {
        return rubriqueIds;
    }

    public void setRubriqueIds(int[] rubriqueIds) {
        this.rubriqueIds = rubriqueIds;
    }
}
