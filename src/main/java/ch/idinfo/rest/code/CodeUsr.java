/*
 * Mutable data holder for a user code record, identified and timestamped through the ISyncable id
 * and mutation date. Every other field is a plain value with a matching getter and setter. Nothing
 * is validated or derived.
 */
package ch.idinfo.rest.code;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

/**
 * Code utilisateur.
 */
public class CodeUsr implements ISyncable
  {
  /**
   * Primitive int, so an id that was never set reads as 0 rather than null.
   */
  private int m_id;
  /**
   * Stays null until setDateMutation is called, since a DateTime reference has no default value.
   */
  private DateTime m_dateMutation;
  private int m_seqTri;
  private String m_abrege;
  private String m_nom;
  private String m_description;
  /** Désignation pour l'utilisateur final */
  private String m_designation;
  /**
   * Primitive, so a language id that was never set reads as 0.
   */
  private int m_langueId;
  private String m_codeInterneUsrSys;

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

  public String getDescription()
    {
    return m_description;
    }

  public void setDescription(String description)
    {
    m_description = description;
    }

  public String getDesignation()
    {
    return m_designation;
    }

  /** Designation pour l'utilisateur final */
  public void setDesignation(String designation)
    {
    m_designation = designation;
    }

  public int getLangueId()
    {
    return m_langueId;
    }

  public void setLangueId(int langueId)
    {
    m_langueId = langueId;
    }

  public String getCodeInterneUsrSys()
    {
    return m_codeInterneUsrSys;
    }

  public void setCodeInterneUsrSys(String codeInterneUsrSys)
    {
    m_codeInterneUsrSys = codeInterneUsrSys;
    }
  }
