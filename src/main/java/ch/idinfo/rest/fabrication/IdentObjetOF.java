/*
 * Links an id to an m_idOf value and an optional detail id, with a mutation date for the ISyncable
 * overrides. The fields can be filled all at once through the four-argument constructor or one by
 * one through the setters.
 */
package ch.idinfo.rest.fabrication;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class IdentObjetOF implements ISyncable {

  private int m_id;

  private DateTime m_dateMutation;

  private int m_idOf;

  /**
   * A nullable Integer, unlike m_idOf, so a link without a detail is stored as null. The
   * constructor passes it through unchanged.
   */
  private Integer m_idDetail;

  public IdentObjetOF() {
    // Constructeur vide
  }

  public IdentObjetOF(int id, DateTime dateMutation, int idOf, Integer idDetail) {
    m_id = id;
    m_dateMutation = dateMutation;
    m_idOf = idOf;
    m_idDetail = idDetail;
  }

  @Override
  public int getId() {
    return m_id;
  }

  public void setId(int valeur) {
    m_id = valeur;
  }

  @Override
  public DateTime getDateMutation() {
    return m_dateMutation;
  }

  @Override
  public void setDateMutation(DateTime valeur) {
    m_dateMutation = valeur;
  }

  public int getIdOf() {
    return m_idOf;
  }

  public void setIdOf(int valeur) {
    m_idOf = valeur;
  }

  public Integer getIdDetail() {
    return m_idDetail;
  }

  public void setIdDetail(Integer valeur) {
    m_idDetail = valeur;
  }

}
