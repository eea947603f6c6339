/*
 * Holds one activity line of a work slip: the task, subject and optional result text, real and
 * billed durations, price and tracking references, billing flags, a billing remark and an expenses
 * flag. The task id is a primitive int, while the optional price and tracking references use
 * Integer so they can be null. Durations are plain ints with no unit stated here, and real and
 * billed durations are stored independently, so the billed time can differ from the time spent.
 */
package ch.idinfo.rest.work;

/**
 * Une activité sur un bon, le résultat n'est pas obligatoire
 */
public class WkBonActivite
{
    public WkBonActivite()
    {
    }

    /** La tache concernée (obligatoire) */
    private int m_tacheId;

    /**
     * The task id is an int, so an unset value reads as 0 rather than null.
     */
    public int getTacheId()
    {
        return m_tacheId;
    }

    public void setTacheId( int tacheId )
    {
        m_tacheId = tacheId;
    }

    /** Objet de l'activité (obligatoire) */
    private String m_objet;

    public String getObjet()
    {
        return m_objet;
    }

    public void setObjet( String objet )
    {
        m_objet = objet;
    }

    /** Texte du résultat (optionnel) */
    private String m_resume;

    public String getResume()
    {
        return m_resume;
    }

    public void setResume( String resume )
    {
        m_resume = resume;
    }

    /**
     * Set separately from m_dureeFacturee; no relation between the two is enforced, so for example
     * 90 real and 60 billed are both accepted.
     */
    private int m_dureeReelle;

    public int getDureeReelle()
    {
        return m_dureeReelle;
    }

    public void setDureeReelle( int dureeReelle )
    {
        m_dureeReelle = dureeReelle;
    }

    private int m_dureeFacturee;

    public int getDureeFacturee()
    {
        return m_dureeFacturee;
    }

    public void setDureeFacturee( int dureeFacturee )
    {
        m_dureeFacturee = dureeFacturee;
    }

    private Integer m_mentionPrixId;

    /**
     * Null when no price reference is set.
     */
    public Integer getMentionPrixId()
    {
        return m_mentionPrixId;
    }

    public void setMentionPrixId( Integer mentionPrixId )
    {
        m_mentionPrixId = mentionPrixId;
    }

    /** Facultatif */
    private Integer m_codeSuiviId;

    public Integer getCodeSuiviId()
    {
        return m_codeSuiviId;
    }

    public void setCodeSuiviId( Integer codeSuiviId )
    {
        m_codeSuiviId = codeSuiviId;
    }

    /**
     * The flags facturable, garantie, contrat and offert are independent booleans that all start
     * false; nothing here stops several of them from being true at once.
     */
    private boolean m_facturable;

    public boolean isFacturable()
    {
        return m_facturable;
    }

    public void setFacturable( boolean facturable )
    {
        m_facturable = facturable;
    }

    /** Sous garantie */
    private boolean m_garantie;

    public boolean isGarantie()
    {
        return m_garantie;
    }

    /**
     * The parameter sousGarantie is stored in m_garantie and read back through isGarantie.
     */
    public void setGarantie( boolean sousGarantie )
    {
        m_garantie = sousGarantie;
    }

    private boolean m_contrat;

    public boolean isContrat()
    {
        return m_contrat;
    }

    public void setContrat( boolean contrat )
    {
        m_contrat = contrat;
    }

    private boolean m_offert;

    public boolean isOffert()
    {
        return m_offert;
    }

    public void setOffert( boolean offert )
    {
        m_offert = offert;
    }

    /** Ne compte pas dans le pourcentage d'activité */
    private boolean m_nonDecompteActivite;

    public boolean isNonDecompteActivite()
    {
        return m_nonDecompteActivite;
    }

    public void setNonDecompteActivite( boolean nonDecompteActivite )
    {
        m_nonDecompteActivite = nonDecompteActivite;
    }

    /**
     * Free text that stays null until set.
     */
    private String m_remarqueFacturation;

    public String getRemarqueFacturation()
    {
        return m_remarqueFacturation;
    }

    public void setRemarqueFacturation( String remarqueFacturation )
    {
        m_remarqueFacturation = remarqueFacturation;
    }

    /**
     * Same expenses flag as WkBonProduit.isFrais, here for an activity; false by default.
     */
    private boolean m_frais;

    public boolean isFrais()
    {
        return m_frais;
    }

    public void setFrais( boolean frais )
    {
        m_frais = frais;
    }
}
