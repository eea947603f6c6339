/*
 * Holds one phase-type record implementing ISyncable, made of an id, a mutation DateTime and five
 * String fields. Values pass unchanged between the constructor, the setters and the getters.
 */
package ch.idinfo.rest.fabrication;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class TypePhase implements ISyncable
{
	private int m_id;
	private DateTime m_dateMutation;
	/**
	 * Both typeTemps fields are Strings rather than int ids, and like the other Strings they may
	 * be null.
	 */
	private String m_typeTempsHomme;
	private String m_typeTempsMachine;
	private String m_abrege;
	private String m_nom;
	private String m_controleSaisie;
	
	/**
	 * Leaves all five Strings and the DateTime null and the id at 0.
	 */
	public TypePhase()
	{
	}
	
	/**
	 * The five String parameters in a row follow the field order. Swapping two of them compiles
	 * but stores the values in the wrong fields.
	 */
	public TypePhase(int id, DateTime dateMutation, String typeTempsHomme, String typeTempsMachine, String abrege, String nom, String controleSaisie)
	{
		m_id = id;
		m_dateMutation = dateMutation;
		m_typeTempsHomme = typeTempsHomme;
		m_typeTempsMachine = typeTempsMachine;
		m_abrege = abrege;
		m_nom = nom;
		m_controleSaisie = controleSaisie;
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
	
	public String getTypeTempsHomme()
	{
		return m_typeTempsHomme;
	}
	
	public void setTypeTempsHomme(String typeTempsHorm)
	{
		m_typeTempsHomme = typeTempsHorm;
	}
	
	public String getTypeTempsMachine()
	{
		return m_typeTempsMachine;
	}
	
	public void setTypeTempsMachine(String typeTempsMachine)
	{
		m_typeTempsMachine = typeTempsMachine;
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
	
	public String getControleSaisie()
	{
		return m_controleSaisie;
	}
	
	public void setControleSaisie(String controleSaisie)
	{
		m_controleSaisie = controleSaisie;
	}
}
