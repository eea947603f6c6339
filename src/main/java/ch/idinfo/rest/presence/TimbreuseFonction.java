/*
 * Pairs an ISyncable record, known by its own id and mutation date, with a separate fonctionId and
 * a nom. It is the element type of the fonctions list held by Timbreuse, and every accessor is a
 * plain read or write.
 */
package ch.idinfo.rest.presence;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class TimbreuseFonction implements ISyncable {
	private int m_id;
	private DateTime m_dateMutation;
	
	/**
	 * Distinct from m_id: getId returns m_id, not this value.
	 */
	private int m_fonctionId;
	private String m_nom;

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

	public int getFonctionId() {
		return m_fonctionId;
	}

	public void setFonctionId(int fonctionId) {
		m_fonctionId = fonctionId;
	}

	public String getNom() {
		return m_nom;
	}

	public void setNom(String nom) {
		m_nom = nom;
	}
}
