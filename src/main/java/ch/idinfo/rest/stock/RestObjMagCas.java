/*
 * Represents one storage location with an optional parent, an internal code, a name, a barcode and
 * a third-party-stock flag. It also carries the id and mutation date for ISyncable. Locations can
 * nest through m_parentId, but this class stores the parent id without resolving or checking it.
 */
package ch.idinfo.rest.stock;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class RestObjMagCas implements ISyncable {
    private int m_id;
    private DateTime m_dateMutation;
    /**
     * Integer so that null can mark a location with no parent; an int would force 0.
     */
    private Integer m_parentId;
    private String m_codeInterne;
    private String m_nom;
    /**
     * Unlike RestObjLot, whose barcode is its number, this barcode is stored independently of the
     * code and the name.
     */
    private String m_codeBarres;
    /**
     * Primitive boolean, so it reads false until set.
     */
    private boolean m_stockTiers;

    @Override
    public int getId() {
        return m_id;
    }

    public void setId(int id) {
        m_id = id;
    }

    @Override
    public DateTime getDateMutation() {
        return m_dateMutation;
    }

    @Override
    public void setDateMutation(DateTime dateMutation) {
        this.m_dateMutation = dateMutation;
    }

    public Integer getParentId() {
        return m_parentId;
    }

    public void setParentId(Integer parentId) {
        this.m_parentId = parentId;
    }

    public String getCodeInterne() {
        return m_codeInterne;
    }

    public void setCodeInterne(String codeInterne) {
        this.m_codeInterne = codeInterne;
    }

    public String getNom() {
        return m_nom;
    }

    public void setNom(String nom) {
        this.m_nom = nom;
    }

    public String getCodeBarres() {
        return m_codeBarres;
    }

    public void setCodeBarres(String codeBarres) {
        this.m_codeBarres = codeBarres;
    }

    public boolean isStockTiers() {
        return m_stockTiers;
    }

    public void setStockTiers(boolean stockTiers) {
        this.m_stockTiers = stockTiers;
    }
}
