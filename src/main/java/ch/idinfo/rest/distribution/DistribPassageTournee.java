/*
 * Mutable record for one passage of a tournee, covering its identity, order value, position,
 * status and building access details. It also holds the time and geohash captured for it. Status
 * and access type are plain ints meant to hold the STATUS_ and TYPE_ACCES_BATIMENT_ constants, but
 * the setters accept any value. Nothing in the class ties fields together or enforces consistency
 * between them.
 */
package ch.idinfo.rest.distribution;

import java.util.Date;

public class DistribPassageTournee
  {
  /**
   * Status codes are not consecutive, and the default 0 of an unset field matches none of them.
   */
  public static final int STATUS_EN_ATTENTE = 2;
  public static final int STATUS_PROCHAIN = 5;
  public static final int STATUS_CALIBRE = 6;
  public static final int STATUS_VISITE = 8;

  /**
   * Access type codes run from 1 to 4, so an unset field, which is 0, matches none of them.
   */
  public static final int TYPE_ACCES_BATIMENT_BAL_EXT = 1;
  public static final int TYPE_ACCES_BATIMENT_DIGICODE = 2;
  public static final int TYPE_ACCES_BATIMENT_HORAIRE = 3;
  public static final int TYPE_ACCES_BATIMENT_CLE_ELECTR = 4;

  private int m_id;
  private int m_tourneeId;
  private String m_nom;
  private int m_seqTri;
  private int m_status;
  /**
   * Stored as plain ints with no range check and no check that horaireDe comes before horaireA.
   */
  private int m_horaireA;
  private int m_horaireDe;
  private String m_digicode;
  /**
   * Holds one of the TYPE_ACCES_BATIMENT_ values when set by callers, but any int is accepted.
   */
  private int m_typeAccesBatiment;
  private String m_typeBatimentNom;
  /**
   * Defaults to false when never set.
   */
  private boolean m_accessibleVhc;
  /**
   * Geohash strings are stored as given: m_geohash for the passage and m_geohashCaptured for the
   * captured one. Neither is parsed or compared here.
   */
  private String m_geohash;
  private String m_remarque;
  /**
   * Plain int with no range enforced.
   */
  private int m_precisionMatch;
  /**
   * java.util.Date is mutable and kept by reference, so later changes to the caller's Date show
   * through this object.
   */
  private Date m_datePassage;
  private String m_geohashCaptured;

  public int getId()
    {
    return m_id;
    }
  
  public void setId(int id)
    {
    m_id = id;
    }
  
  public int getStatus()
    {
    return m_status;
    }
  
  /**
   * Accepts any int, not only the STATUS_ constants.
   */
  public void setStatus(int status)
    {
    m_status = status;
    }
  
  public String getNom()
    {
    return m_nom;
    }
  
  public void setNom(String nom)
    {
    m_nom = nom;
    }

  public String getGeohash()
    {
    return m_geohash;
    }

  public void setGeohash(String geohash)
    {
    m_geohash = geohash;
    }
  
  public String getRemarque()
    {
    return m_remarque;
    }

  public void setRemarque(String remarque)
    {
    m_remarque = remarque;
    }
  
  public int getTypeAccesBatiment()
    {
    return m_typeAccesBatiment;
    }

  public void setTypeAccesBatiment(int typeAccesBatiment)
    {
    m_typeAccesBatiment = typeAccesBatiment;
    }

  public String getTypeBatimentNom()
    {
    return m_typeBatimentNom;
    }

  public void setTypeBatimentNom(String typeBatimentNom)
    {
    m_typeBatimentNom = typeBatimentNom;
    }
  
  public boolean isAccessibleVhc()
  {
    return m_accessibleVhc;
  }

  public void setAccessibleVhc(boolean accessibleVhc)
  {
    m_accessibleVhc = accessibleVhc;
  }

  public String getDigicode()
  {
    return m_digicode;
  }

  public void setDigicode(String digicode)
  {
    m_digicode = digicode;
  }

  public int getHoraireDe()
  {
    return m_horaireDe;
  }
  
  public void setHoraireDe(int horaireDe)
  {
    m_horaireDe = horaireDe;
  }
  
  public int getHoraireA()
  {
    return m_horaireA;
  }
  
  public void setHoraireA(int horaireA)
  {
    m_horaireA = horaireA;
  }
  
  public int getTourneeId()
    {
    return m_tourneeId;
    }
  
  public void setTourneeId(int tourneeId)
    {
    m_tourneeId = tourneeId;
    }
  
  public int getSeqTri()
    {
    return m_seqTri;
    }
  
  public void setSeqTri(int seqTri)
    {
    m_seqTri = seqTri;
    }
  
  
  public int getPrecisionMatch()
	{
	  return m_precisionMatch;
	}

	public void setPrecisionMatch(int precisionMatch)
	{
	  this.m_precisionMatch = precisionMatch;
	}
	
	public Date getDatePassage()
    {
    return m_datePassage;
    }
  
  public void setDatePassage(Date datePassage)
    {
    m_datePassage = datePassage;
    }
  
  public String getGeohashCaptured()
	{
	  return m_geohashCaptured;
	}

	public void setGeohashCaptured(String geohashCaptured)
	{
	  this.m_geohashCaptured = geohashCaptured;
	}
  
  }
