/*
 * Holds one identity as a mutable ISyncable bean: a type number, identification number, last and
 * first name, display name, abbreviation, birth date and main Adresse, plus a separate database
 * element id. Role extends it, so roles carry all these values too.
 */
package ch.idinfo.rest.identite;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class Identite implements ISyncable
{
	/**
	 * Four type codes, 1 to 4; m_typeIdentite is a plain int not restricted to them, and it reads
	 * 0, matching none, until set.
	 */
	public static final int TYPE_IDENTITE_MO   = 1;
	public static final int TYPE_IDENTITE_PH_NS = 2;
	public static final int TYPE_IDENTITE_PH_M  = 3;
	public static final int TYPE_IDENTITE_PH_F  = 4;

	private int m_id;
	private DateTime m_dateMutation;

	/**
	 * Kept apart from m_id; the two are independent ints and both default to 0.
	 */
	private int m_dbElementId;
	private int m_typeIdentite;
	private String m_noIdentification;
	private String m_nom;
	private String m_prenom;
	private String m_nomAffiche;
	private String m_abrege;
	/**
	 * Joda LocalDate holds a calendar day with no time or zone, unlike the DateTime mutation
	 * stamp; null until set.
	 */
	private LocalDate m_dateNaissance;
    private Adresse m_adressePrincipale;

	@Override
	public int getId()
	{
		return m_id;
	}

	public void setId(int id)
	{
		m_id = id;
	}

	public int getDbElementId()
	{
		return m_dbElementId;
	}

	public void setDbElementId(int dbElementId)
	{
		m_dbElementId = dbElementId;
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

	public String getNoIdentification()
	{
		return m_noIdentification;
	}

	public void setNoIdentification(String noIdentification)
	{
		m_noIdentification = noIdentification;
	}

	public String getNom()
	{
		return m_nom;
	}

	public void setNom(String nom)
	{
		m_nom = nom;
	}

	public String getPrenom()
	{
		return m_prenom;
	}

	public void setPrenom(String prenom)
	{
		m_prenom = prenom;
	}

	public String getNomAffiche()
	{
		return m_nomAffiche;
	}

	public void setNomAffiche(String nomAffiche)
	{
		m_nomAffiche = nomAffiche;
	}

	public String getAbrege()
	{
		return m_abrege;
	}

	public void setAbrege(String abrege)
	{
		m_abrege = abrege;
	}

	public LocalDate getDateNaissance()
	{
		return m_dateNaissance;
	}

	public void setDateNaissance(LocalDate dateNaissance)
	{
		m_dateNaissance = dateNaissance;
	}

    public Adresse getAdressePrincipale()
    {
        return m_adressePrincipale;
    }

    /**
     * Stores the given Adresse by reference, so edits made to it through another holder show up
     * here.
     */
    public void setAdressePrincipale(Adresse adressePrincipale)
    {
        m_adressePrincipale = adressePrincipale;
    }
}
