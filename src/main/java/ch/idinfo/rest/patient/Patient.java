/*
 * Holds patient data on top of what Identite carries: two numeric ids, a noPatient string, an
 * array of label ids and an infos string. Each field is read and written through a plain getter
 * and setter pair that does no checking.
 */
package ch.idinfo.rest.patient;

import ch.idinfo.rest.identite.Identite;

public class Patient extends Identite {
    private int idPatient;
    private String noPatient;
    private int dbElementIdPatient;

    /**
     * A boxed Integer array, so the array and each entry may be null. The setter keeps the
     * caller's array reference and the getter returns that same reference, so a change made
     * through either side is seen by both.
     */
    private Integer[] labelIds;
    
    private String infos;

    public int getIdPatient() {
        return idPatient;
    }

    public void setIdPatient(int idPatient) {
        this.idPatient = idPatient;
    }

    public int getDbElementIdPatient() {
        return dbElementIdPatient;
    }

    public void setDbElementIdPatient(int dbElementIdPatient) {
        this.dbElementIdPatient = dbElementIdPatient;
    }

    public String getNoPatient() {
        return noPatient;
    }

    public void setNoPatient(String noPatient) {
        this.noPatient = noPatient;
    }

    public Integer[] getLabelIds() {
        return labelIds;
    }

    public void setLabelIds(Integer[] labelIds) {
        this.labelIds = labelIds;
    }
    
    public String getInfos() {
        return infos;
    }
    
    public void setInfos(String infos) {
        this.infos = infos;
    }
}
