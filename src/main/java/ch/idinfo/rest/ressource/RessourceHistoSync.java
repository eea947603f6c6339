/*
 * Data holder for one history entry of a resource. It holds creation and mutation audit fields, a
 * status, optional links to a request and a client, version text, an author, a title and body
 * text, and two flags. The two DateTime getters carry a Jackson annotation that writes them as
 * numbers rather than text. The remaining members are plain accessors.
 */
package ch.idinfo.rest.ressource;

import com.fasterxml.jackson.annotation.JsonFormat;

import org.joda.time.DateTime;

public class RessourceHistoSync {
    private int m_id;
    private DateTime m_dateCreation;
    private String m_userCreation;
    private DateTime m_dateMutation;
    private String m_userMutation;
    /**
     * Raw int status with no constants defined here; it reads 0 when never set.
     */
    private int m_status;
    private String m_ressource;
    /**
     * Integer rather than int, so null can mean no linked request, unlike the int id that defaults
     * to 0.
     */
    private Integer m_demande;
    /**
     * Stored separately from m_demande; nothing here keeps the number and the id consistent.
     */
    private String m_demandeNo;
    /**
     * Nullable for the same reason as m_demande: an entry need not belong to a client.
     */
    private Integer m_client;
    private String m_version;
    private String m_author;
    /**
     * Both flags are primitive booleans and read false until set.
     */
    private boolean m_intervSupport;
    private String m_titre;
    private String m_texte;
    private boolean m_bug;

    /**
     * JsonFormat shape NUMBER makes Jackson serialize this timestamp as a numeric value instead of
     * a formatted string.
     */
    @JsonFormat(shape = JsonFormat.Shape.NUMBER)
    public DateTime getDateCreation() {
        return m_dateCreation;
    }

    public void setDateCreation(DateTime dateCreation) {
        this.m_dateCreation = dateCreation;
    }

    public String getUserCreation() {
        return m_userCreation;
    }

    public void setUserCreation(String userCreation) {
        this.m_userCreation = userCreation;
    }

    /**
     * Same numeric shape as the creation date, so both timestamps share one wire format.
     */
    @JsonFormat(shape = JsonFormat.Shape.NUMBER)
    public DateTime getDateMutation() {
        return m_dateMutation;
    }

    public void setDateMutation(DateTime dateMutation) {
        this.m_dateMutation = dateMutation;
    }

    public String getUserMutation() {
        return m_userMutation;
    }

    public void setUserMutation(String userMutation) {
        this.m_userMutation = userMutation;
    }

    public int getStatus() {
        return m_status;
    }

    /**
     * The parameter has the same name as the field, so the this qualifier is required. Without it
     * the parameter would be assigned to itself and the field would never change. The same holds
     * for every setter below.
     */
    public void setStatus(int m_status) {
        this.m_status = m_status;
    }

    public int getId() {
        return m_id;
    }

    public void setId(int m_id) {
        this.m_id = m_id;
    }

    public String getRessource() {
        return m_ressource;
    }

    public void setRessource(String m_ressource) {
        this.m_ressource = m_ressource;
    }

    public Integer getDemande() {
        return m_demande;
    }

    public void setDemande(Integer m_demande) {
        this.m_demande = m_demande;
    }

    public String getDemandeNo() {
        return m_demandeNo;
    }

    public void setDemandeNo(String m_demandeNo) {
        this.m_demandeNo = m_demandeNo;
    }

    public Integer getClient() {
        return m_client;
    }

    public void setClient(Integer m_client) {
        this.m_client = m_client;
    }

    public String getVersion() {
        return m_version;
    }

    public void setVersion(String m_version) {
        this.m_version = m_version;
    }

    public String getAuthor() {
        return m_author;
    }

    public void setAuthor(String m_author) {
        this.m_author = m_author;
    }

    public boolean isIntervSupport() {
        return m_intervSupport;
    }

    public void setIntervSupport(boolean m_intervSupport) {
        this.m_intervSupport = m_intervSupport;
    }

    public String getTitre() {
        return m_titre;
    }

    public void setTitre(String m_titre) {
        this.m_titre = m_titre;
    }

    public String getTexte() {
        return m_texte;
    }

    public void setTexte(String m_texte) {
        this.m_texte = m_texte;
    }

    public boolean isBug() {
        return m_bug;
    }

    public void setBug(boolean m_bug) {
        this.m_bug = m_bug;
    }
}
