/*
 * Holds one rule record implementing ISyncable: an id, a mutation DateTime, seqTri, nom,
 * controleSaisie and two boolean flags. Values enter through the full constructor or the setters
 * and leave through the getters unchanged, with no validation.
 */
package ch.idinfo.rest.fabrication;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class RegleSuiviOper implements ISyncable
{
	private int m_id;
	private DateTime m_dateMutation;
	private int m_seqTri;
	private String m_nom;
	private String m_controleSaisie;
	/**
	 * Both flags are primitive booleans, so they are false after the no-arg constructor and can
	 * never be null, unlike the String fields.
	 */
	private boolean m_estQteEcarteeActif;
	private boolean m_estClotureTimbreuseInterdite;
	
	/**
	 * Leaves the Strings and the DateTime null and seqTri at 0 until the setters fill them.
	 */
	public RegleSuiviOper()
	{
	}
	
	/**
	 * Arguments follow the field order. The two adjacent boolean parameters, like the two adjacent
	 * String ones, can be swapped without a compile error.
	 */
	public RegleSuiviOper(int id, DateTime dateMutation, int seqTri, String nom, String controleSaisie, boolean estQteEcarteeActif,
			boolean estClotureTimbreuseInterdite)
	{
		m_id = id;
		m_dateMutation = dateMutation;
		m_seqTri = seqTri;
		m_nom = nom;
		m_controleSaisie = controleSaisie;
		m_estQteEcarteeActif = estQteEcarteeActif;
		m_estClotureTimbreuseInterdite = estClotureTimbreuseInterdite;
	}
	
	public int getId()
	{
		return m_id;
	}
	
	public void setId(int id)
	{
		m_id = id;
	}
	
	public DateTime getDateMutation()
	{
		return m_dateMutation;
	}
	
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
	
	public String getNom()
	{
		return m_nom;
	}
	
	public void setNom(String nom)
	{
		m_nom = nom;
	}
	
	public String getControleSaisie()
	{
		return m_controleSaisie;
	}
	
	public void setControleSaisie(String controleSaisie)
	{
		m_controleSaisie = controleSaisie;
	}
	
	public boolean isEstQteEcarteeActif()
	{
		return m_estQteEcarteeActif;
	}

	public void setEstQteEcarteeActif(boolean estQteEcarteeActif)
	{
		m_estQteEcarteeActif = estQteEcarteeActif;
	}
	
	public boolean isEstClotureTimbreuseInterdite()
	{
		return m_estClotureTimbreuseInterdite;
	}

	public void setEstClotureTimbreuseInterdite(boolean estClotureTimbreuseInterdite)
	{
		m_estClotureTimbreuseInterdite = estClotureTimbreuseInterdite;
	}	
}
