/*
 * Holds one product line planned for an order as mutable fields, with a getter and setter each,
 * and exposes its id and mutation date through ISyncable. The line refers to its order through
 * ordreId and may name no product, in which case produitId stays null while the reference and name
 * fields can still hold text.
 */
package ch.idinfo.rest.work;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

/**
 * Un produit prévu pour un ordre (/work/ordres/{id}/produits et produits_complementaires)
 */
public class WkOrdreProduitLink implements ISyncable
{
    public WkOrdreProduitLink()
    {
    }

    private int m_id;

    @Override
    public int getId()
    {
        return m_id;
    }

    public void setId( int id )
    {
        m_id = id;
    }

    private DateTime m_dateMutation;

    @Override
    public DateTime getDateMutation()
    {
        return m_dateMutation;
    }

    @Override
    public void setDateMutation( DateTime dateMutation )
    {
        m_dateMutation = dateMutation;
    }

    /**
     * A plain int that reads 0 until set.
     */
    private int m_ordreId;

    public int getOrdreId()
    {
        return m_ordreId;
    }

    public void setOrdreId( int ordreId )
    {
        m_ordreId = ordreId;
    }

    /** Le produit, null si la ligne n'en désigne pas */
    private Integer m_produitId;

    /**
     * Unboxing a null product id to int throws NullPointerException, so test for null first.
     */
    public Integer getProduitId()
    {
        return m_produitId;
    }

    public void setProduitId( Integer produitId )
    {
        m_produitId = produitId;
    }

    private String m_produitRef1;

    public String getProduitRef1()
    {
        return m_produitRef1;
    }

    public void setProduitRef1( String produitRef1 )
    {
        m_produitRef1 = produitRef1;
    }

    private String m_produitNom;

    public String getProduitNom()
    {
        return m_produitNom;
    }

    public void setProduitNom( String produitNom )
    {
        m_produitNom = produitNom;
    }

    /**
     * A double, so a fractional quantity such as 1.5 fits; the unit fields give it its meaning,
     * and nothing here checks that it is positive.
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

    private String m_uniteAbr;

    public String getUniteAbr()
    {
        return m_uniteAbr;
    }

    public void setUniteAbr( String uniteAbr )
    {
        m_uniteAbr = uniteAbr;
    }

    private String m_uniteNom;

    public String getUniteNom()
    {
        return m_uniteNom;
    }

    public void setUniteNom( String uniteNom )
    {
        m_uniteNom = uniteNom;
    }
}
