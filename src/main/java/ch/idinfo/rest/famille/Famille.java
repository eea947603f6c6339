/*
 * Holds one family record as a mutable ISyncable bean with an id, a mutation timestamp, a name and
 * an optional parent id.
 */
package ch.idinfo.rest.famille;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class Famille implements ISyncable
{
	private int m_id;
	private DateTime m_dateMutation;

	/**
	 * Boxed Integer, so the parent id can stay null, which the primitive id field cannot.
	 */
	private Integer m_parentId;
	private String m_nom;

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

	public Integer getParentId()
	{
		return m_parentId;
	}

	public void setParentId(Integer parentId)
	{
		m_parentId = parentId;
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
