package ch.idinfo.rest.user;

/**
 * Plain data holder for a company. An unset id reads as 0 because the field is an int, while
 * abrege and nom stay null until set.
 */
public class Societe {

    private int m_id;
    private String m_abrege;
    private String m_nom;

    /**
     * Get identifiant de la société
     */
    public int getId() {
        return m_id;
    }

    /**
     * Set identifiant de la Société
     */
    public void setId( int id ) {
        m_id = id;
    }

    /**
     * Get du nom abrégé de la société
     * @return m_abrege
     */
    public String getAbrege() {
        return m_abrege;
    }

    /**
     * Set du nom abrégé de la société
     */
    public void setAbrege( String abrege ) {
        m_abrege = abrege;
    }

    /**
     * Get du nom de la société
     * @return m_nom
     */
    public String getNom() {
        return m_nom;
    }

    /**
     * Set du nom de la société
     */
    public void setNom( String nom ) {
        m_nom = nom;
    }
}
