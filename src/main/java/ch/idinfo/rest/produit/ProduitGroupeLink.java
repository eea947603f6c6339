/*
 * Holds one link between a product id and a group id, plus the id and mutation timestamp that
 * ISyncable requires. Equality and hash code use only the two linked ids. Two links with different
 * m_id or m_dateMutation therefore still compare equal. The static hashCode lets callers compute
 * the same hash from raw ids without building an object.
 */
package ch.idinfo.rest.produit;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class ProduitGroupeLink implements ISyncable {
    private int m_id;
    private DateTime m_dateMutation;
    private int m_produitId;
    private int m_groupeId;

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
        m_dateMutation = dateMutation;
    }

    public int getProduitId() {
        return m_produitId;
    }

    public void setProduitId(int produitId) {
        this.m_produitId = produitId;
    }

    public int getGroupeId() {
        return m_groupeId;
    }

    public void setGroupeId(int groupeId) {
        this.m_groupeId = groupeId;
    }

    @Override
    public int hashCode() {
        // Delegates to the static helper so an instance and its raw ids always hash the same.
        return hashCode(m_produitId, m_groupeId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison rather than instanceof, so a subclass instance never equals a
        // ProduitGroupeLink.
        if (getClass() != obj.getClass())
            return false;
        ProduitGroupeLink other = (ProduitGroupeLink) obj;
        if (m_groupeId != other.m_groupeId)
            return false;
        if (m_produitId != other.m_produitId)
            return false;
        return true;
    }

    /**
     * Uses the usual 31-based combination. For produitId 5 and groupeId 7: 31*1+5=36, then
     * 31*36+7=1123. Order matters: with the ids swapped, 31*1+7=38 and 31*38+5=1183. Large ids
     * wrap silently under int overflow.
     */
    public static int hashCode(int produitId, int groupeId) {
        final int prime = 31;
        int result = 1;
        result = prime * result + produitId;
        result = prime * result + groupeId;
        return result;
    }
}
