/*
 * Describes one GED entry as a mutable ISyncable bean: its name and extension, the identity it
 * belongs to with that identity's display name, and a file size and checksum.
 */
package ch.idinfo.rest.ged;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class GedResult implements ISyncable
{
    private int m_id;
    /**
     * Read and replaced through the ISyncable accessors; null until set.
     */
    private DateTime m_dateMutation;

    private String m_nom;
    private String m_extension;
    /**
     * Boxed Integer, so it stays null when no identity id is set, unlike the primitive id.
     */
    private Integer m_identiteId;

    private String m_identiteNomAffiche;
    /**
     * A long, so sizes above 2147483647 still fit; it reads 0 until set.
     */
    private long m_filesize;
    /**
     * Kept as an opaque string with no format check.
     */
    private String m_checksum;

    @Override public int
    getId()
    {
        return m_id;
    }

    public void setId(int id)
    {
        this.m_id = id;
    }

    public String getNom()
    {
        return m_nom;
    }

    public void setNom(String nom)
    {
        this.m_nom = nom;
    }

    public String getExtension()
    {
        return m_extension;
    }

    public void setExtension(String extension)
    {
        this.m_extension = extension;
    }

    public Integer getIdentiteId()
    {
        return m_identiteId;
    }

    public void setIdentiteId(Integer identiteId)
    {
        this.m_identiteId = identiteId;
    }

    public String getIdentiteNomAffiche()
    {
        return m_identiteNomAffiche;
    }

    public void setIdentiteNomAffiche(String identiteNomAffiche)
    {
        this.m_identiteNomAffiche = identiteNomAffiche;
    }

    @Override
    public DateTime getDateMutation()
    {
        return m_dateMutation;
    }

    @Override
    public void setDateMutation(DateTime dateMutation)
    {
        this.m_dateMutation = dateMutation;
    }

    public long getFilesize()
    {
        return m_filesize;
    }

    public void setFilesize(long filesize)
    {
        m_filesize = filesize;
    }

    public String getChecksum() { return m_checksum; }

    public void setChecksum(String checksum) { m_checksum = checksum; }
}
