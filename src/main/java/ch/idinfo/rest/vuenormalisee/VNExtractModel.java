/*
 * Bean for one extract model and the company it belongs to, with getter/setter pairs for each
 * value; JAXB maps it to an XML root element named extractModel.
 */
package ch.idinfo.rest.vuenormalisee;

import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="extractModel")
public class VNExtractModel
{
	/**
	 * JAXB needs a public no-argument constructor to create instances when unmarshalling.
	 */
	public VNExtractModel()
	{
		super();
	}
	
	/**
	 * The company is stored flat as id, abbreviation and name, the same three values Societe
	 * holds, rather than as a nested object.
	 */
	private int m_societeId;
	
	public int getSocieteId()
	{
		return m_societeId;
	}

	public void setSocieteId( int societeId )
	{
		m_societeId = societeId;
	}
	
	private String m_societeAbrege;
	
	public String getSocieteAbrege()
	{
		return m_societeAbrege;
	}

	public void setSocieteAbrege( String societeAbrege )
	{
		m_societeAbrege = societeAbrege;
	}

	private String m_societeNom;
	
	public String getSocieteNom()
	{
		return m_societeNom;
	}

	public void setSocieteNom( String societeNom )
	{
		m_societeNom = societeNom;
	}

	/**
	 * The int ids default to 0 and every reference field to null until set, so a 0 id can mean
	 * unset.
	 */
	private int m_id;

	public int getId()
	{
		return m_id;
	}

	public void setId( int id )
	{
		m_id = id;
	}
	
	/**
	 * Identifier kept apart from the int m_id; it stays null until set.
	 */
	private UUID m_uuid;

	public UUID getUuid()
	{
		return m_uuid;
	}

	public void setUuid( UUID uuid )
	{
		m_uuid = uuid;
	}
	
	private String m_nom;

	public String getNom()
	{
		return m_nom;
	}

	public void setNom( String nom )
	{
		m_nom = nom;
	}
	
	private String m_description;

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription( String description )
	{
		m_description = description;
	}
	
	private String m_wsNom;

	public String getWsNom()
	{
		return m_wsNom;
	}

	public void setWsNom( String wsNom )
	{
		m_wsNom = wsNom;
	}

	private String m_viewNom;

	public String getViewNom()
	{
		return m_viewNom;
	}

	public void setViewNom( String viewNom )
	{
		m_viewNom = viewNom;
	}
	
	private String m_packageNom;

	public String getPackageNom()
	{
		return m_packageNom;
	}

	public void setPackageNom( String packageNom )
	{
		m_packageNom = packageNom;
	}
}
