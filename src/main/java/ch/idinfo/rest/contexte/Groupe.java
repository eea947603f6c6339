/*
 * Minimal ISyncable record holding an id, a mutation timestamp and a name, each with a plain
 * getter and setter and no checks.
 */
package ch.idinfo.rest.contexte;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class Groupe implements ISyncable
  {
  private int m_id;
  /**
   * Null until setDateMutation is called.
   */
  private DateTime m_dateMutation;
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

  public String getNom()
    {
    return m_nom;
    }

  public void setNom(String nom)
    {
    m_nom = nom;
    }
  }
