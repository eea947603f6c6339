/*
 * Describes one contact as a mutable ISyncable bean: an identity type number, a name, a list of
 * functions and an embedded Adresse with its own telecoms.
 */
package ch.idinfo.rest.identite;

import ch.idinfo.rest.ISyncable;

import java.util.List;

import org.joda.time.DateTime;

public class ContactOf implements ISyncable
{
	private int m_id;
	private DateTime m_dateMutation;

	/**
	 * Plain int with no check on its range; it reads 0 until set.
	 */
	private int m_typeIdentite;
	private String m_nom;
	private List<String> m_fonctions;
	private Adresse m_adresse;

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

	public int getTypeIdentite()
	{
		return m_typeIdentite;
	}

	public void setTypeIdentite(int typeIdentite)
	{
		m_typeIdentite = typeIdentite;
	}

	public String getNom()
	{
		return m_nom;
	}

	public void setNom(String nom)
	{
		m_nom = nom;
	}

	public List<String> getFonctions()
	{
		return m_fonctions;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so changes made through either reference
	 * are seen by both; the list may be null.
	 */
	public void setFonctions(List<String> fonctions)
	{
		m_fonctions = fonctions;
	}

	public Adresse getAdresse()
	{
		return m_adresse;
	}

	public void setAdresse(Adresse adresse)
	{
		m_adresse = adresse;
	}
}
