/*
 * Carries one planned task: server and local ids, an intervention id, a typePlanif code, start and
 * end instants, text fields, a recurrence rule, a colour string, role and label id arrays, and a
 * nested PrestationIni array with a few extra fields. The three static constants name int values
 * for typePlanif, but setTypePlanif accepts any int, so nothing limits the field to them. Every
 * field is filled and read only through its own setter and getter, so no call order is required.
 */
package ch.idinfo.rest.planif;

import org.joda.time.DateTime;

public class Tache {
    /**
     * The named typePlanif codes are 2, 3 and 5. A task built without calling setTypePlanif reads
     * 0, which is none of these.
     */
    public static final int TYPE_STANDARD = 2;
    public static final int TYPE_OSIRIS = 3;
    public static final int TYPE_HORAIRE = 5;

    /**
     * A static nested class, so an instance exists without any Tache; a Tache refers to instances
     * only through its prestationInis array.
     */
    public static class PrestationIni {
        private int prestationId;
        /**
         * A bare int with no unit given in this code; it defaults to 0, like prestationId.
         */
        private int duree;
        private String description;
        private String libelle;
        /**
         * Boxed so it can be null, unlike prestationId and duree, which read 0 when unset.
         */
        private Integer codeCumulId;

        public int getPrestationId() {
            return prestationId;
        }

        public void setPrestationId(int prestationId) {
            this.prestationId = prestationId;
        }

        public int getDuree() {
            return duree;
        }

        public void setDuree(int duree) {
            this.duree = duree;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getLibelle() {
            return libelle;
        }

        public void setLibelle(String libelle) {
            this.libelle = libelle;
        }

        public Integer getCodeCumulId() {
            return codeCumulId;
        }

        public void setCodeCumulId(Integer codeCumulId) {
            this.codeCumulId = codeCumulId;
        }
    }

    /**
     * serverId and localId are separate primitive ints that both default to 0, so an id of 0
     * cannot be told apart from one never set.
     */
    private int serverId;
    private int localId;
    private int dbElementId;
    private int interventionId;
    private int typePlanif;
    /**
     * The start and end instants are independent Joda DateTime values. The class does not relate
     * them, and either may be null.
     */
    private DateTime dateDebut;
    private DateTime dateFin;
    private String libelle;
    private String description;
    /**
     * Kept as an opaque string; nothing in this class parses or validates it.
     */
    private String recurrenceRule;
    /**
     * The colour is kept as a string and is never parsed here.
     */
    private String colorHexa;
    /**
     * roleIds is a primitive int array and labelIds a boxed Integer array, so only labelIds
     * entries can be null. Both arrays are stored and returned by reference.
     */
    private int[] roleIds;
    private Integer[] labelIds;

    // informations liees a la tache prestation
    private PrestationIni[] prestationInis;
    /**
     * Boxed, so null means no movement id, unlike the int ids above, which read 0.
     */
    private Integer prestationMvtId;
    // prochaine visite osiris
    private String prochVisite;
    // nombre d'employes supplementaires
    private int nbEmpPlus;

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getDbElementId() {
        return dbElementId;
    }

    public void setDbElementId(int dbElementId) {
        this.dbElementId = dbElementId;
    }

    public int getTypePlanif() {
        return typePlanif;
    }

    public void setTypePlanif(int typePlanif) {
        this.typePlanif = typePlanif;
    }

    public DateTime getDateDebut() {
        return dateDebut;
    }

    public void setDateDebut(DateTime dateDebut) {
        this.dateDebut = dateDebut;
    }

    public DateTime getDateFin() {
        return dateFin;
    }

    public void setDateFin(DateTime dateFin) {
        this.dateFin = dateFin;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    public void setRecurrenceRule(String recurrenceRule) {
        this.recurrenceRule = recurrenceRule;
    }

    public String getColorHexa() {
        return colorHexa;
    }

    public void setColorHexa(String colorHexa) {
        this.colorHexa = colorHexa;
    }

    public int[] getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(int[] roleIds) {
        this.roleIds = roleIds;
    }

    public Integer[] getLabelIds() {
        return labelIds;
    }

    public void setLabelIds(Integer[] labelIds) {
        this.labelIds = labelIds;
    }

    public int getInterventionId() {
        return interventionId;
    }

    public void setInterventionId(int interventionId) {
        this.interventionId = interventionId;
    }

    /**
     * Returns the stored array itself, so a caller that changes its entries changes this task's
     * data.
     */
    public PrestationIni[] getPrestationInis() {
        return prestationInis;
    }

    public void setPrestationInis(PrestationIni[] prestationInis) {
        this.prestationInis = prestationInis;
    }

    public Integer getPrestationMvtId() {
        return prestationMvtId;
    }

    public void setPrestationMvtId(Integer prestationMvtId) {
        this.prestationMvtId = prestationMvtId;
    }

    public String getProchVisite() {
        return prochVisite;
    }

    public void setProchVisite(String prochVisite) {
        this.prochVisite = prochVisite;
    }

    public int getNbEmpPlus() {
        return nbEmpPlus;
    }

    public void setNbEmpPlus(int nbEmpPlus) {
        this.nbEmpPlus = nbEmpPlus;
    }
}
