/*
 * Holds one telecom entry as a mutable ISyncable bean with a type code, a type name and the
 * telecom value itself, all strings.
 */
package ch.idinfo.rest.identite;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class Telecom implements ISyncable
{
	private int m_id;
	private DateTime m_dateMutation;
	private String m_typeCi;
	private String m_typeNom;
	/**
	 * Free-form string with no format check, so any number or address text is kept as given; null
	 * until set.
	 */
	private String m_telecom;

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

	public String getTypeCi()
	{
		return m_typeCi;
	}

	public void setTypeCi(String typeCi)
	{
		m_typeCi = typeCi;
	}

	public String getTypeNom()
	{
		return m_typeNom;
	}

	public void setTypeNom(String typeNom)
	{
		m_typeNom = typeNom;
	}

	public String getTelecom()
	{
		return m_telecom;
	}

	public void setTelecom(String telecom)
	{
		m_telecom = telecom;
	}
}
