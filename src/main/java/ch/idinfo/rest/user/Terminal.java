package ch.idinfo.rest.user;

public class Terminal {

    /**
     * Values for m_typeTerminal. A new Terminal is TYPE_TERMINAL_UNKNOWN because the int field
     * defaults to 0. The setter does not check the range.
     */
    public static final int TYPE_TERMINAL_UNKNOWN = 0;
    public static final int TYPE_TERMINAL_ANDROID = 1;
    public static final int TYPE_TERMINAL_DESKTOP = 2;
    public static final int TYPE_TERMINAL_HSA = 3;

    private int m_typeTerminal;
    private String m_reference;
    private String m_model;
    private String m_name;
    private String m_osVersion;
    private String m_idmobilityVersion;
    /**
     * Both flags are false on a new instance, so an unset terminal reads as having no SIM card and
     * not being a tablet.
     */
    private boolean m_simCard;
    private boolean m_tablet;
    private String m_telNo;

    /**
     * Leaves out m_typeTerminal and m_name, so two terminals that differ only in those fields
     * print the same. Null fields print as the text null.
     */
    @Override
    public String toString() {
        return "Terminal [m_model=" + m_model + ", m_osVersion=" + m_osVersion
                + ", m_idmobilityVersion=" + m_idmobilityVersion + ", m_reference=" + m_reference +
                ", m_simCard=" + m_simCard + ", m_tablet=" + m_tablet + ", m_telNo=" + m_telNo + "]";
    }

    /** Get type terminal (cf TYPE_TERMINAL_*) */
    public int getTypeTerminal() {
        return m_typeTerminal;
    }

    /** Set type terminal (cf TYPE_TERMINAL_*) */
    public void setTypeTerminal( int typeTerminal ) {
        m_typeTerminal = typeTerminal;
    }

    /** Get référence du terminal */
    public String getReference() { return m_reference; }

    /** Set référence du terminal */
    public void setReference( String reference ) { m_reference = reference; }

    /** Get modele du terminal */
    public String getModel() {
        return m_model;
    }

    /** Set modele du terminal */
    public void setModel( String model ) {
        m_model = model;
    }

    /** Get nom du terminal */
    public String getName() {
        return m_name;
    }

    /** Set nom du terminal */
    public void setName( String name ) {
        m_name = name;
    }

    /** Get version de l'os du terminal */
    public String getOsVersion() {
        return m_osVersion;
    }

    /** Set version de l'os du terminal */
    public void setOsVersion( String osVersion ) {
        m_osVersion = osVersion;
    }

    /** Get version de l'application */
    public String getIdmobilityVersion() {
        return m_idmobilityVersion;
    }

    /** Set version de l'application */
    public void setIdmobilityVersion( String idmobilityVersion ) {
        m_idmobilityVersion = idmobilityVersion;
    }

    /** Retourne si le téléphone possède un carte téléphonique */
    public boolean isSimCard() {
        return m_simCard;
    }

    /** Set si le téléphone possède un carte téléphonique */
    public void setSimCard( boolean simCard ) {
        m_simCard = simCard;
    }

    /** Retourne si le terminal est une tablette ou un smartphone */
    public boolean isTablet() { return m_tablet; }

    /** Set si le terminal est une tablette ou un smartphone */
    public void setTablet( boolean tablet ) { m_tablet = tablet; }

    /** Retourne le numéro de téléphone du terminal */
    public String getTelNo() { return m_telNo; }

    /** Set le numéro de téléphone du terminal */
    public void setTelNo(String telNo ) { m_telNo = telNo; }
}
