/*
 * Data holder for one work slip: optional links to an order and a file, start and end times, mail
 * copy settings, a default weighing place, slip-only fields, a signature image and four lists of
 * child rows (order deliveries, added products, activities, attachments). Optional ids use Integer
 * so they can be null, while the mail-for-me flag is a primitive boolean that starts false.
 * Setters store the list and array references they receive and getters return them as stored, so
 * the caller and this object share the same instances.
 */
package ch.idinfo.rest.work;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Un bon "pour tout", correspond à BON/BONIDM et les parties liées
 */
public class WkBon
{
    public WkBon()
    {

    }

    /** Valeurs possibles d'intervention */
    public static final int INTERVENTION_SUR_SITE = 0;
    public static final int INTERVENTION_A_DISTANCE = 1;

    /** Id de l'ordre primaire (null-able) */
    private Integer m_ordreId;

    public Integer getOrdreId()
    {
        return m_ordreId;
    }

    public void setOrdreId( Integer ordreId )
    {
        m_ordreId = ordreId;
    }

    /**
     * Nullable like m_ordreId; null here means no file id was set.
     */
    private Integer m_dossierId;

    public Integer getDossierId()
    {
        return m_dossierId;
    }

    public void setDossierId( Integer dossierId )
    {
        m_dossierId = dossierId;
    }

    /** Numéro saisi par l'utilisateur, optionnel */
    private String m_numero;

    public String getNumero()
    {
        return m_numero;
    }

    public void setNumero( String numero )
    {
        m_numero = numero;
    }

    /**
     * Joda-Time value; start and end are set independently and nothing here checks that the start
     * comes before the end.
     */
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

    /** Informations email */
    private String m_copyByMailTo;

    /**
     * Kept as one string; this class neither splits nor checks the addresses.
     */
    public String getCopyByMailTo()
    {
        return m_copyByMailTo;
    }

    public void setCopyByMailTo( String copyByMailTo )
    {
        m_copyByMailTo = copyByMailTo;
    }

    private boolean m_copyByMailForMe;

    public boolean isCopyByMailForMe()
    {
        return m_copyByMailForMe;
    }

    public void setCopyByMailForMe( boolean copyByMailForMe )
    {
        m_copyByMailForMe = copyByMailForMe;
    }

    /**
     * Id du lieu de pesage par défaut (optionnel). Peut être surchargé pour chaque produit et
     * ordre-produit
     */
    private Integer m_lieuPesageId;

    /**
     * Null when no default weighing place is set; the product rows carry their own lieuPesageId
     * fields for per-row values.
     */
    public Integer getLieuPesageId()
    {
        return m_lieuPesageId;
    }

    public void setLieuPesageId( Integer lieuPesageId )
    {
        m_lieuPesageId = lieuPesageId;
    }

    /** Partie BONIDM-only */
    private Integer m_intervention;

    /**
     * Returns null when unset; the matching constants are INTERVENTION_SUR_SITE (0) and
     * INTERVENTION_A_DISTANCE (1), though the setter accepts any Integer.
     */
    public Integer getIntervention()
    {
        return m_intervention;
    }

    public void setIntervention( Integer intervention )
    {
        m_intervention = intervention;
    }

    /**
     * Slip-level weighing slip number; WkBonOrdreProduit and WkBonProduit each hold their own
     * numeroBonPesage as well.
     */
    private String m_numeroBonPesage;

    public String getNumeroBonPesage()
    {
        return m_numeroBonPesage;
    }

    public void setNumeroBonPesage( String numeroBonPesage )
    {
        m_numeroBonPesage = numeroBonPesage;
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

    /** Signature de l'utilisateur sous forme d'image */
    private byte[] m_signature;

    /**
     * Returns the stored array itself, so a change made by the caller shows up in this slip.
     */
    public byte[] getSignature()
    {
        return m_signature;
    }

    public void setSignature( byte[] signature )
    {
        m_signature = signature;
    }

    /** Livraisons de l'ordre qui se rattachent à ce bon */
    private List<WkBonOrdreProduit> m_ordreProduits;

    /**
     * Null until set, so this may return null rather than an empty list; the same holds for the
     * other three list getters.
     */
    public List<WkBonOrdreProduit> getOrdreProduits()
    {
        return m_ordreProduits;
    }

    public void setOrdreProduits( List<WkBonOrdreProduit> ordreProduits )
    {
        m_ordreProduits = ordreProduits;
    }

    /** Additions du bon */
    private List<WkBonProduit> m_produits;

    public List<WkBonProduit> getProduits()
    {
        return m_produits;
    }

    public void setProduits( List<WkBonProduit> produits )
    {
        m_produits = produits;
    }

    /** Activités réalisées (toutes) */
    private List<WkBonActivite> m_activites;

    public List<WkBonActivite> getActivites()
    {
        return m_activites;
    }

    public void setActivites( List<WkBonActivite> activites )
    {
        m_activites = activites;
    }

    /** Eventuelles photos du bon */
    private List<WkBonAttachment> m_attachments;

    public List<WkBonAttachment> getAttachments()
    {
        return m_attachments;
    }

    public void setAttachments( List<WkBonAttachment> attachments )
    {
        m_attachments = attachments;
    }
}
