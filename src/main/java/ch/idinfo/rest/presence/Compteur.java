/*
 * Holds one counter entry for syncing through ISyncable. It carries an id and dateMutation, a nom,
 * a value both as a Joda Duration and optionally in days as a Double, a value date, a format
 * string, a timbreur id, two flags and four compteurEnt fields. The accessors store and return
 * fields unchanged. Nothing keeps valeur and valeurJ in agreement, so a caller that sets one has
 * to set the other itself.
 */
package ch.idinfo.rest.presence;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

public class Compteur implements ISyncable {
    private int id;
    private DateTime dateMutation;
    private String nom;
    /**
     * A Joda Duration is a length of time in milliseconds with no start point; it is null until
     * set.
     */
    private Duration valeur;
    
    // valeur exprimée en jours, peut être nulle
    private Double valeurJ;
    
    /**
     * False until set.
     */
    private boolean compteurEntVisibleTimbreuse;
    
    /**
     * A primitive int, so it reads 0 when unset, unlike the nullable timbreur id in AffecBadge.
     */
    private int timbreurId;
    
    private boolean boucle;
    
    /**
     * Stored as given; this class never applies it to valeur or valeurJ.
     */
    private String formatValeur;

    /**
     * A date-only LocalDate, null until set.
     */
    private LocalDate dateValeur;
    
    /**
     * compteurEntType and compteurEntCi are nullable strings, while compteurEntId and
     * compteurEntSeqTri are ints that default to 0.
     */
    private String compteurEntType;
    private String compteurEntCi;
    private int compteurEntId;
    private int compteurEntSeqTri;
    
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

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public Duration getValeur() {
        return valeur;
    }

    public void setValeur(Duration valeur) {
        this.valeur = valeur;
    }

    /**
     * Returns null when no day value was set. A caller unboxing the result into a double must
     * check for null first, or it gets a NullPointerException.
     */
    public Double getValeurJ() {
        return valeurJ;
    }

    public void setValeurJ(Double valeurJ) {
        this.valeurJ = valeurJ;
    }
    
    public LocalDate getDateValeur() {
        return dateValeur;
    }
    
    public void setDateValeur(LocalDate dateValeur) {
        this.dateValeur = dateValeur;
    }
    
    public String getFormatValeur() {
        return formatValeur;
    }

    public void setFormatValeur(String formatValeur) {
        this.formatValeur = formatValeur;
    }

    public boolean isCompteurEntVisibleTimbreuse() {
        return compteurEntVisibleTimbreuse;
    }

    public void setCompteurEntVisibleTimbreuse(boolean compteurEntVisibleTimbreuse) {
        this.compteurEntVisibleTimbreuse = compteurEntVisibleTimbreuse;
    }

    public int getTimbreurId() {
        return timbreurId;
    }

    public void setTimbreurId(int timbreurId) {
        this.timbreurId = timbreurId;
    }

    public boolean isBoucle() {
        return boucle;
    }

    public void setBoucle(boolean boucle) {
        this.boucle = boucle;
    }

    public String getCompteurEntType() {
        return compteurEntType;
    }

    public void setCompteurEntType(String compteurEntType) {
        this.compteurEntType = compteurEntType;
    }

    public String getCompteurEntCi() {
        return compteurEntCi;
    }

    public void setCompteurEntCi(String compteurEntCi) {
        this.compteurEntCi = compteurEntCi;
    }

    public int getCompteurEntId() {
        return compteurEntId;
    }

    public void setCompteurEntId(int compteurEntId) {
        this.compteurEntId = compteurEntId;
    }

    public int getCompteurEntSeqTri() {
        return compteurEntSeqTri;
    }

    public void setCompteurEntSeqTri(int compteurEntSeqTri) {
        this.compteurEntSeqTri = compteurEntSeqTri;
    }
}
