/*
 * Pairs a storage location id with an article id. The class has no behaviour beyond its accessors,
 * and both ids read 0 when unset.
 */
package ch.idinfo.rest.stock;

public class RestObjMagCasHabituel {
    private int m_magCasId;
    private int m_articleId;

    public int getArticleId() {
        return m_articleId;
    }

    /**
     * The argument is stored as m_articleId.
     */
    public void setArticleId(int produitId) {
        this.m_articleId = produitId;
    }

    public int getMagCasId() {
        return m_magCasId;
    }

    public void setMagCasId(int magCasId) {
        this.m_magCasId = magCasId;
    }
}
