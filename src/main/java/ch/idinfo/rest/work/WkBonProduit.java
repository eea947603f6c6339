/*
 * Holds one added product row on a work slip: product id, quantity, expenses flag, optional
 * weighing place and slip number, and a description. WkBon keeps these rows in the list returned
 * by getProduits.
 */
package ch.idinfo.rest.work;

/**
 * Un produit (addition) pour un bon spécifique
 */
public class WkBonProduit
{
    public WkBonProduit()
    {

    }

    /** Identifiant du produit */
    private int m_produitId;

    public int getProduitId()
    {
        return m_produitId;
    }

    public void setProduitId( int produitId )
    {
        m_produitId = produitId;
    }

    /**
     * Quantity is a double, so fractions such as 2.5 fit; no range check is made, so zero or
     * negative values are accepted.
     */
    private double m_quantite;

    public double getQuantite()
    {
        return m_quantite;
    }

    public void setQuantite( double quantite )
    {
        m_quantite = quantite;
    }

    private boolean m_frais;

    public boolean isFrais()
    {
        return m_frais;
    }

    public void setFrais( boolean frais )
    {
        m_frais = frais;
    }

    /** Où pèse-t-on ce produit ? null si ce n'est pas applicable */
    private Integer m_lieuPesageId;

    /**
     * Null when weighing does not apply; this is the per-row counterpart of the lieuPesageId on
     * WkBon.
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
