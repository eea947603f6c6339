/*
 * Holds one work order as plain mutable state: a public no-argument constructor and a getter and
 * setter per field, with no checks, so an instance can be filled field by field. Through ISyncable
 * it exposes its id and its mutation date, whose setter also belongs to that interface, while
 * setId does not. The ids that may be absent are Integer, so absence stays null instead of 0,
 * whereas int and boolean fields read 0 and false until they are set.
 */
package ch.idinfo.rest.work;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

/**
 * Un ordre de travail confié à l'employé, tel que le serveur le livre (/work/ordres)
 */
public class WkOrdre implements ISyncable
{
    /**
     * Kept empty and public so that an instance can be built before any value is known and then
     * filled through the setters.
     */
    public WkOrdre()
    {
    }

    /**
     * Reads 0 until setId is called; getId hands this value out through ISyncable.
     */
    private int m_id;

    @Override
    public int getId()
    {
        return m_id;
    }

    public void setId( int id )
    {
        m_id = id;
    }

    /**
     * Null until set; getDateMutation returns it through ISyncable as the time of the order's last
     * change.
     */
    private DateTime m_dateMutation;

    @Override
    public DateTime getDateMutation()
    {
        return m_dateMutation;
    }

    @Override
    public void setDateMutation( DateTime dateMutation )
    {
        m_dateMutation = dateMutation;
    }

    /** Statut de l'ordre : 1 refusé, 3 transmis, 4 transmis lu, 5 actif, 6 terminé */
    private int m_status;

    /**
     * Returns the raw code with no mapping; before setStatus is called it returns 0, which is not
     * one of the listed statuses.
     */
    public int getStatus()
    {
        return m_status;
    }

    /**
     * Any int is accepted and stored as given, including codes outside the listed ones.
     */
    public void setStatus( int status )
    {
        m_status = status;
    }

    private String m_numero;

    public String getNumero()
    {
        return m_numero;
    }

    public void setNumero( String numero )
    {
        m_numero = numero;
    }

    private String m_libelle;

    public String getLibelle()
    {
        return m_libelle;
    }

    public void setLibelle( String libelle )
    {
        m_libelle = libelle;
    }

    private DateTime m_dateDebut;

    public DateTime getDateDebut()
    {
        return m_dateDebut;
    }

    public void setDateDebut( DateTime dateDebut )
    {
        m_dateDebut = dateDebut;
    }

    private DateTime m_dateFin;

    public DateTime getDateFin()
    {
        return m_dateFin;
    }

    public void setDateFin( DateTime dateFin )
    {
        m_dateFin = dateFin;
    }

    private String m_description;

    public String getDescription()
    {
        return m_description;
    }

    public void setDescription( String description )
    {
        m_description = description;
    }

    /**
     * A plain int, so an order whose client was never set reads as 0 rather than null.
     */
    private int m_clientId;

    public int getClientId()
    {
        return m_clientId;
    }

    public void setClientId( int clientId )
    {
        m_clientId = clientId;
    }

    private String m_clientNomAffiche;

    public String getClientNomAffiche()
    {
        return m_clientNomAffiche;
    }

    public void setClientNomAffiche( String clientNomAffiche )
    {
        m_clientNomAffiche = clientNomAffiche;
    }

    private int m_employeId;

    public int getEmployeId()
    {
        return m_employeId;
    }

    public void setEmployeId( int employeId )
    {
        m_employeId = employeId;
    }

    private String m_employeNomAffiche;

    public String getEmployeNomAffiche()
    {
        return m_employeNomAffiche;
    }

    public void setEmployeNomAffiche( String employeNomAffiche )
    {
        m_employeNomAffiche = employeNomAffiche;
    }

    /** La machine concernée, null si aucune */
    private Integer m_articleUniqueId;

    /**
     * Callers must test for null first, since unboxing a null Integer to int throws
     * NullPointerException.
     */
    public Integer getArticleUniqueId()
    {
        return m_articleUniqueId;
    }

    public void setArticleUniqueId( Integer articleUniqueId )
    {
        m_articleUniqueId = articleUniqueId;
    }

    private String m_adresseLivraison;

    public String getAdresseLivraison()
    {
        return m_adresseLivraison;
    }

    public void setAdresseLivraison( String adresseLivraison )
    {
        m_adresseLivraison = adresseLivraison;
    }

    private String m_adresseOrigine;

    public String getAdresseOrigine()
    {
        return m_adresseOrigine;
    }

    public void setAdresseOrigine( String adresseOrigine )
    {
        m_adresseOrigine = adresseOrigine;
    }

    private String m_remarque;

    public String getRemarque()
    {
        return m_remarque;
    }

    public void setRemarque( String remarque )
    {
        m_remarque = remarque;
    }

    /** Le dossier de l'ordre, null si aucun */
    private Integer m_dossierId;

    /**
     * As with the machine, unboxing a null dossier id to int throws NullPointerException, so test
     * for null first.
     */
    public Integer getDossierId()
    {
        return m_dossierId;
    }

    public void setDossierId( Integer dossierId )
    {
        m_dossierId = dossierId;
    }

    private String m_dossierNumero;

    public String getDossierNumero()
    {
        return m_dossierNumero;
    }

    public void setDossierNumero( String dossierNumero )
    {
        m_dossierNumero = dossierNumero;
    }

    private String m_dossierTitre;

    public String getDossierTitre()
    {
        return m_dossierTitre;
    }

    public void setDossierTitre( String dossierTitre )
    {
        m_dossierTitre = dossierTitre;
    }

    /**
     * Kept as a plain string; nothing here escapes or checks the HTML it holds.
     */
    private String m_dossierDesignationHtml;

    public String getDossierDesignationHtml()
    {
        return m_dossierDesignationHtml;
    }

    public void setDossierDesignationHtml( String dossierDesignationHtml )
    {
        m_dossierDesignationHtml = dossierDesignationHtml;
    }

    /** Le contact du dossier, null si aucun */
    private Integer m_dossierContactId;

    public Integer getDossierContactId()
    {
        return m_dossierContactId;
    }

    public void setDossierContactId( Integer dossierContactId )
    {
        m_dossierContactId = dossierContactId;
    }

    /**
     * False until set.
     */
    private boolean m_activite;

    public boolean isActivite()
    {
        return m_activite;
    }

    public void setActivite( boolean activite )
    {
        m_activite = activite;
    }
}
