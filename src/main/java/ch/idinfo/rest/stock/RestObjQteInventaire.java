/*
 * Carries one inventory count: an article, an optional lot, a storage location id and a quantity.
 * It has no behaviour beyond its accessors.
 */
package ch.idinfo.rest.stock;

public class RestObjQteInventaire {
    private int m_articleId;
    /**
     * Null when no lot is given. The article and location ids are ints and read 0 when unset.
     */
    private Integer m_lotId;
    private int m_magCasId;
    /**
     * A Double, so null can mean no quantity entered, distinct from a counted 0.0.
     */
    private Double m_quantite;

    public int getArticleId() {
        return m_articleId;
    }

    public void setArticleId(int articleId) {
        this.m_articleId = articleId;
    }

    public Integer getLotId() {
        return m_lotId;
    }

    public void setLotId(Integer lotId) {
        this.m_lotId = lotId;
    }

    public int getMagCasId() {
        return m_magCasId;
    }

    public void setMagCasId(int magCasId) {
        this.m_magCasId = magCasId;
    }

    public Double getQuantite() {
        return m_quantite;
    }

    public void setQuantite(Double quantite) {
        this.m_quantite = quantite;
    }
}
