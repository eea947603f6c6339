/*
 * Holds an id, an abrege text and a seqTri order value; toString returns abrege, so it yields null
 * while abrege is unset.
 */
package ch.idinfo.rest.produit;

public class CodeCumul {
	private int m_id;
	private String m_abrege;
	private int m_seqTri;

	public int getId() {
		return m_id;
	}

	public void setId(int id) {
		m_id = id;
	}

	public String getAbrege() {
		return m_abrege;
	}

	public void setAbrege(String abrege) {
		m_abrege = abrege;
	}

	public int getSeqTri() {
		return m_seqTri;
	}

	public void setSeqTri(int seqTri) {
		m_seqTri = seqTri;
	}

	@Override
	public String toString() {
		return getAbrege();
	}
}
