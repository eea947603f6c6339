/*
 * Records a badge assignment as an ISyncable item. It holds an id and dateMutation, a main badge
 * id and number, an optional replacement badge id and number, an optional timbreur id and display
 * name, and two boolean flags. Of these methods, only getId, getDateMutation and setDateMutation
 * carry @Override; the other accessors belong to the class alone.
 */
package ch.idinfo.rest.presence;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class AffecBadge implements ISyncable {
    private int id;
    private DateTime dateMutation;

    /**
     * The main badge id is a primitive int, so it always holds a value (0 if unset). The
     * replacement badge id below is a boxed Integer that can be null.
     */
    private int badgePrincId;
    private String badgePrincNo;

    private Integer badgeRemplId;
    private String badgeRemplNo;

    /**
     * Boxed, so an assignment can exist with no timbreur id at all.
     */
    private Integer timbreurId;
    private String timbreurNomAffiche;

    /**
     * Two independent flags, both false until set; nothing here makes them exclusive.
     */
    private boolean timbrPresence;
    private boolean timbrProduction;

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

    public int getBadgePrincId() {
        return badgePrincId;
    }

    public void setBadgePrincId(int badgePrincId) {
        this.badgePrincId = badgePrincId;
    }

    public String getBadgePrincNo() {
        return badgePrincNo;
    }

    public void setBadgePrincNo(String badgePrincNo) {
        this.badgePrincNo = badgePrincNo;
    }

    public Integer getBadgeRemplId() {
        return badgeRemplId;
    }

    public void setBadgeRemplId(Integer badgeRemplId) {
        this.badgeRemplId = badgeRemplId;
    }

    public String getBadgeRemplNo() {
        return badgeRemplNo;
    }

    public void setBadgeRemplNo(String badgeRemplNo) {
        this.badgeRemplNo = badgeRemplNo;
    }

    public Integer getTimbreurId() {
        return timbreurId;
    }

    public void setTimbreurId(Integer timbreurId) {
        this.timbreurId = timbreurId;
    }

    public String getTimbreurNomAffiche() {
        return timbreurNomAffiche;
    }

    public void setTimbreurNomAffiche(String timbreurNomAffiche) {
        this.timbreurNomAffiche = timbreurNomAffiche;
    }

    public boolean isTimbrPresence() {
        return timbrPresence;
    }

    public void setTimbrPresence(boolean timbrPresence) {
        this.timbrPresence = timbrPresence;
    }

    public boolean isTimbrProduction() {
        return timbrProduction;
    }

    public void setTimbrProduction(boolean timbrProduction) {
        this.timbrProduction = timbrProduction;
    }
}
