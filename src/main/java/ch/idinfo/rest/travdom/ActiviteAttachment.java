/*
 * Describes one file attached to an activity: its name, format, description and raw bytes.
 * Activite holds a list of these. The accessors only store and return values.
 */
package ch.idinfo.rest.travdom;

public class ActiviteAttachment {

    // nom du fichier
	private String m_nom;
    
    // format du fichier
    private String m_format;
    
    // remarques
    private String m_description;	

    // photo
    private byte[] m_finalPhoto;

    public String getNom() {
        return m_nom;
    }
    
    public void setNom(String nom) {
        this.m_nom = nom;
    }
    public String getFormat() {
        return m_format;
    }
    
    public void setFormat(String format) {
        this.m_format = format;
    }
    
    public String getDescription() {
        return m_description;
    }
    
    public void setDescription(String description) {
        this.m_description = description;
    }
    
    /**
     * The bytes live in m_finalPhoto; the same array is returned, not a copy.
     */
    public byte[] getPhoto() {
        return m_finalPhoto;
    }
    
    /**
     * The parameter has the field's own name, so this. is required to assign the field rather than
     * the parameter.
     */
    public void setPhoto(byte[] m_finalPhoto) {
        this.m_finalPhoto = m_finalPhoto;
    }
}
