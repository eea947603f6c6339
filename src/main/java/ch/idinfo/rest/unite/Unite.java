/*
 * Describes a unit of measure that can be synced: type, sort order, short and full names, format,
 * a time flag and an optional factor. It can be built empty and then filled through setters, or
 * built in one call with the full constructor. Id and mutation date fulfil ISyncable.
 */
package ch.idinfo.rest.unite;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class Unite implements ISyncable {

	private int m_id;
	private String m_typeUnite;
	private DateTime m_dateMutation;
	/**
	 * Sort position as a primitive int, 0 by default.
	 */
	private int m_seqTri;
	private String m_abrege;
	private String m_nom;
	private String m_format;
	private boolean m_estTime;
	/**
	 * Boxed so that a missing factor stays null rather than 0.0.
	 */
	private Double m_facteur;	
	
	/**
	 * Leaves every field at its default (0, false or null) so that the setters can fill them
	 * afterwards.
	 */
	public Unite() {}
	
	/**
	 * Sets every field at once, in the same order as the field declarations.
	 */
	public Unite(int id, String typeUnite, DateTime dateMutation, int seqTri, String abrege, String nom,
			String format, boolean estTime, Double facteur) {
		// Calls Object's constructor, the same as leaving the call out.
		super();
		m_id = id;
		m_typeUnite = typeUnite;
		m_dateMutation = dateMutation;
		m_seqTri = seqTri;
		m_abrege = abrege;
		m_nom = nom;
		m_format = format;
		m_estTime = estTime;
		m_facteur = facteur;
	}

	@Override
	public int getId() {
		return m_id;
	}

	public void setId(int id) {
		m_id = id;
	}

	public String getTypeUnite() {
		return m_typeUnite;
	}

	public void setTypeUnite(String typeUnite) {
		m_typeUnite = typeUnite;
	}

	@Override
	public DateTime getDateMutation() {
		return m_dateMutation;
	}

	@Override
	public void setDateMutation(DateTime dateMutation) {
		m_dateMutation = dateMutation;
	}

	public int getSeqTri() {
		return m_seqTri;
	}

	public void setSeqTri(int seqTri) {
		m_seqTri = seqTri;
	}

	public String getAbrege() {
		return m_abrege;
	}

	public void setAbrege(String abrege) {
		m_abrege = abrege;
	}

	public String getNom() {
		return m_nom;
	}

	public void setNom(String nom) {
		m_nom = nom;
	}

	public String getFormat() {
		return m_format;
	}

	public void setFormat(String format) {
		m_format = format;
	}

	public boolean isEstTime() {
		return m_estTime;
	}

	public void setEstTime(boolean estTime) {
		m_estTime = estTime;
	}

	public Double getFacteur() {
		return m_facteur;
	}

	public void setFacteur(Double facteur) {
		m_facteur = facteur;
	}

}
