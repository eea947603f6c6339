package ch.idinfo.rest.work;

/**
 * Une livraison dont est constitué l'ordre-bon
 */
public class WkBonOrdreProduit
{
    public WkBonOrdreProduit()
    {

    }

    /** Ce lien concerne une livraison de l'ordre */
    private int m_ordreProduitLinkId;

    /**
     * An int, so an unset link reads as 0. Each entry should refer to one delivery of the order.
     */
    public int getOrdreProduitLinkId()
    {
        return m_ordreProduitLinkId;
    }

    public void setOrdreProduitLinkId( int ordreProduitLinkId )
    {
        m_ordreProduitLinkId = ordreProduitLinkId;
    }

    /** La quantité de produit à livrer */
    private double m_quantite;

    /**
     * Stored as a double, so fractional quantities are allowed and totals can carry binary
     * rounding: 0.1 + 0.2 gives 0.30000000000000004.
     */
    public double getQuantite()
    {
        return m_quantite;
    }

    public void setQuantite( double quantite )
    {
        m_quantite = quantite;
    }

    /** Où pèse-t-on ce produit ? null si ce n'est pas applicable */
    private Integer m_lieuPesageId;

    /**
     * When not null, this overrides the bon-level lieuPesageId for this delivery.
     */
    public Integer getLieuPesageId()
    {
        return m_lieuPesageId;
    }

    public void setLieuPesageId( Integer lieuPesageId )
    {
        m_lieuPesageId = lieuPesageId;
    }

    /** Numéro du bon de pesage */
    private String m_numeroBonPesage;

    public String getNumeroBonPesage()
    {
        return m_numeroBonPesage;
    }

    public void setNumeroBonPesage( String numeroBonPesage )
    {
        m_numeroBonPesage = numeroBonPesage;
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
}
