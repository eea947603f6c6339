/*
 * Holds one task planned for an order as mutable fields, with a getter and setter each, and
 * exposes its id and mutation date through ISyncable. Every field is a primitive or a String, so
 * unset numbers read 0 and unset flags read false. The five flags are set independently, and
 * nothing here stops several of them from being true at once.
 */
package ch.idinfo.rest.work;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

/**
 * Une tâche prévue pour un ordre (/work/ordres/{id}/taches)
 */
public class WkOrdreTacheLink implements ISyncable
{
    public WkOrdreTacheLink()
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

    private int m_ordreId;

    public int getOrdreId()
    {
        return m_ordreId;
    }

    public void setOrdreId( int ordreId )
    {
        m_ordreId = ordreId;
    }

    private int m_tacheId;

    public int getTacheId()
    {
        return m_tacheId;
    }

    public void setTacheId( int tacheId )
    {
        m_tacheId = tacheId;
    }

    private String m_tacheNom;

    public String getTacheNom()
    {
        return m_tacheNom;
    }

    public void setTacheNom( String tacheNom )
    {
        m_tacheNom = tacheNom;
    }

    /** Durée prévue en secondes */
    private int m_dureePrevue;

    /**
     * Returns seconds, so a planned duration of 1 h 30 reads 5400 (90 × 60); an int holds up to
     * about 68 years of seconds.
     */
    public int getDureePrevue()
    {
        return m_dureePrevue;
    }

    /**
     * No range check is made: a negative value is stored as given.
     */
    public void setDureePrevue( int dureePrevue )
    {
        m_dureePrevue = dureePrevue;
    }

    private boolean m_facturable;

    public boolean isFacturable()
    {
        return m_facturable;
    }

    public void setFacturable( boolean facturable )
    {
        m_facturable = facturable;
    }

    private boolean m_garantie;

    public boolean isGarantie()
    {
        return m_garantie;
    }

    public void setGarantie( boolean garantie )
    {
        m_garantie = garantie;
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

    /**
     * Like the other flags, false until set.
     */
    private boolean m_nonDecompteActivite;

    public boolean isNonDecompteActivite()
    {
        return m_nonDecompteActivite;
    }

    public void setNonDecompteActivite( boolean nonDecompteActivite )
    {
        m_nonDecompteActivite = nonDecompteActivite;
    }
}
