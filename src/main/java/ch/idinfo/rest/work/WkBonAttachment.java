package ch.idinfo.rest.work;

/**
 * Une pièce jointe (photo ou document) du bon
 */
public class WkBonAttachment
{
    public WkBonAttachment()
    {
    }

    /** Nom de cette image */
    private String m_nom;

    public String getNom()
    {
        return m_nom;
    }

    public void setNom( String nom )
    {
        m_nom = nom;
    }

    /**
     * Free text. Nothing here checks it against the bytes held in photo.
     */
    private String m_format;

    public String getFormat()
    {
        return m_format;
    }

    public void setFormat( String format )
    {
        m_format = format;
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

    /** Contenu : un document ou une photo */
    private byte[] m_photo;

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getPhoto()
    {
        return m_photo;
    }

    public void setPhoto( byte[] photo )
    {
        m_photo = photo;
    }
}
