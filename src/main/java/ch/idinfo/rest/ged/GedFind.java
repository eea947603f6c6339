package ch.idinfo.rest.ged;

/**
 * Permet de rechercher des éléments dans le GED
 */
public class GedFind
{
    /** Nom (LIKE) de l'élément */
    private String m_nomLike;
    /** Extension du fichier */
    private String m_extension;
    /** ID du maître du GED */
    private Integer m_identiteId;
    /** ID du classement */
    private Integer m_classementId;
    /** ID du lien GED/élément maître (DB) */
    private Integer m_elementId;

    /**
     * The pattern is returned exactly as stored; nothing adds wildcards here.
     */
    public String getNomLike()
    {
        return m_nomLike;
    }

    public void setNomLike(String nomLike)
    {
        this.m_nomLike = nomLike;
    }

    public String getExtension()
    {
        return m_extension;
    }

    public void setExtension(String extension)
    {
        this.m_extension = extension;
    }

    /**
     * All criteria start null. Boxed IDs keep an unset filter distinct from an ID of 0.
     */
    public Integer getIdentiteId()
    {
        return m_identiteId;
    }

    public void setIdentiteId(Integer identiteId)
    {
        this.m_identiteId = identiteId;
    }

    public Integer getClassementId()
    {
        return m_classementId;
    }

    /**
     * Any Integer is stored, including null or negative values; nothing is checked here.
     */
    public void setClassementId(Integer classementId)
    {
        this.m_classementId = classementId;
    }

    public Integer getElementId()
    {
        return m_elementId;
    }

    public void setElementId(Integer elementId)
    {
        m_elementId = elementId;
    }

}
