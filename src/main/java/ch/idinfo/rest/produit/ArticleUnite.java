/*
 * Pairs an asProdId with a dbUniteId as two ints; the no-argument constructor leaves both at 0
 * until the setters fill them.
 */
package ch.idinfo.rest.produit;

public class ArticleUnite {
	private int m_asProdId;
	private int m_dbUniteId;
	
	public ArticleUnite() {}

	public ArticleUnite(int asProdId, int dbUniteId) {
		m_asProdId = asProdId;
		m_dbUniteId = dbUniteId;
	}

	public int getAsProdId() {
		return m_asProdId;
	}

	public void setAsProdId(int asProdId) {
		m_asProdId = asProdId;
	}

	public int getDbUniteId() {
		return m_dbUniteId;
	}

	public void setDbUniteId(int dbUniteId) {
		m_dbUniteId = dbUniteId;
	}
}
