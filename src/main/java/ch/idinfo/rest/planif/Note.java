/*
 * Mutable holder for a note: three int ids, the titre and valeur strings, and a validity range
 * made of two Joda LocalDate fields. The accessors store and return values without any checks.
 */
package ch.idinfo.rest.planif;

import org.joda.time.LocalDate;

public class Note {
    private int id;
    private int dbElementId;
    /**
     * A primitive int, so an unset parent id reads as 0, never as null.
     */
    private int parentId;
    private String titre;
    private String valeur;
    /**
     * valideDu and valideAu are date-only values with no time or zone. The class keeps no ordering
     * between them, and either stays null until it is set.
     */
    private LocalDate valideDu;
    private LocalDate valideAu;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDbElementId() {
        return dbElementId;
    }

    public void setDbElementId(int dbElementId) {
        this.dbElementId = dbElementId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getTitre() {
        return titre;
    }

    public void setTitre(String titre) {
        this.titre = titre;
    }

    public String getValeur() {
        return valeur;
    }

    public void setValeur(String valeur) {
        this.valeur = valeur;
    }

    public LocalDate getValideDu() {
        return valideDu;
    }

    public void setValideDu(LocalDate valideDu) {
        this.valideDu = valideDu;
    }

    public LocalDate getValideAu() {
        return valideAu;
    }

    public void setValideAu(LocalDate valideAu) {
        this.valideAu = valideAu;
    }
}
