package ch.idinfo.rest.user;

public class Connection
{
    /**
     * Values for the connection type. A new Connection reads as WIFI, because the int field
     * defaults to 0. The setter accepts any int.
     */
    public static final int WIFI = 0;
    public static final int UMTS = 1;
    public static final int UNKNOWN = 2;

    /** Représente un type de connexion */
    private int m_typeConnexion;

    public int getTypeConnexion()
    {
        return m_typeConnexion;
    }

    public void setTypeConnexion( int type )
    {
        m_typeConnexion = type;
    }

    private String m_reference;

    public String getReference()
    {
        return m_reference;
    }

    public void setReference( String reference )
    {
        m_reference = reference;
    }

    /** Représente les données du terminal utilisé */
    private Terminal m_terminal;

    /**
     * Returns the stored Terminal itself, so changes made through it show on this connection.
     */
    public Terminal getTerminal()
    {
        return m_terminal;
    }

    public void setTerminal( Terminal terminal )
    {
        m_terminal = terminal;
    }

    /** Représente le nom du compte sous lequel est l'utilisateur de l'appareil */
    private String m_osUsername;

    public String getOsUsername()
    {
        return m_osUsername;
    }

    public void setOsUsername( String osUsername )
    {
        m_osUsername = osUsername;
    }


}
