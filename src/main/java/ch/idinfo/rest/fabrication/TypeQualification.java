/*
 * Holds one qualification type record as a mutable bean that implements ISyncable through its id
 * and mutation timestamp, and adds a sort sequence, an internal code, an abbreviation and a name.
 */
package ch.idinfo.rest.fabrication;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class TypeQualification implements ISyncable
{
	private int m_id;
	private DateTime m_dateMutation;
	private int m_seqTri;
	private String m_codeInterne;
	private String m_abrege;
	private String m_nom;

	/**
	 * Leaves id and seqTri at 0 and every reference field null until the setters are called.
	 */
	public TypeQualification()
	{
	}

	/**
	 * Assigns all six fields in one step; no argument is checked, so null strings or dates are
	 * kept as given.
	 */
	public TypeQualification(int id, DateTime dateMutation, int seqTri, String codeInterne, String abrege, String nom)
	{
		m_id = id;
		m_dateMutation = dateMutation;

		m_seqTri = seqTri;
		m_codeInterne = codeInterne;
		m_abrege = abrege;
		m_nom = nom;
	}

	@Override
	public int getId()
	{
		return m_id;
	}

	public void setId(int id)
	{
		m_id = id;
	}

	@Override
	public DateTime getDateMutation()
	{
		return m_dateMutation;
	}

	@Override
	public void setDateMutation(DateTime dateMutation)
	{
		m_dateMutation = dateMutation;
	}

	public int getSeqTri()
	{
		return m_seqTri;
	}

	public void setSeqTri(int seqTri)
	{
		m_seqTri = seqTri;
	}

	public String getCodeInterne()
	{
		return m_codeInterne;
	}

	public void setCodeInterne(String codeInterne)
	{
		m_codeInterne = codeInterne;
	}

	public String getAbrege()
	{
		return m_abrege;
	}

	public void setAbrege(String abrege)
	{
		m_abrege = abrege;
	}

	public String getNom()
	{
		return m_nom;
	}

	public void setNom(String nom)
	{
		m_nom = nom;
	}
}
