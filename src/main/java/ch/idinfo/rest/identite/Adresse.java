/*
 * Holds one postal address as a mutable ISyncable bean: an address complement, street, postal
 * code, locality, country code and country name, plus the telecom entries attached to it.
 */
package ch.idinfo.rest.identite;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class Adresse implements ISyncable
{
	private int m_id;
	private DateTime m_dateMutation;
	private String m_complementAdr;
	private String m_rue;
	/**
	 * A String, so leading zeros and letters in the postal code are kept as written.
	 */
	private String m_codePostal;
	private String m_localite;
	private String m_codePays;
	private String m_pays;

	/**
	 * Array of Telecom, which is itself ISyncable; null until set, and it may be empty.
	 */
	private Telecom[] m_telecoms;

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

	public String getComplementAdr()
	{
		return m_complementAdr;
	}

	public void setComplementAdr(String complementAdr)
	{
		m_complementAdr = complementAdr;
	}

	public String getRue()
	{
		return m_rue;
	}

	public void setRue(String rue)
	{
		m_rue = rue;
	}

	public String getCodePostal()
	{
		return m_codePostal;
	}

	public void setCodePostal(String codePostal)
	{
		m_codePostal = codePostal;
	}

	public String getLocalite()
	{
		return m_localite;
	}

	public void setLocalite(String localite)
	{
		m_localite = localite;
	}

	public String getCodePays()
	{
		return m_codePays;
	}

	public void setCodePays(String codePays)
	{
		m_codePays = codePays;
	}

	public String getPays()
	{
		return m_pays;
	}

	public void setPays(String pays)
	{
		m_pays = pays;
	}

	public Telecom[] getTelecoms()
	{
		return m_telecoms;
	}

	/**
	 * Stores the caller's array reference without copying it, so later changes to that array, or
	 * to the one getTelecoms returns, change this address too.
	 */
	public void setTelecoms(Telecom[] telecoms)
	{
		m_telecoms = telecoms;
	}
}
