/*
 * Holds one step record as a mutable bean with an id, a mutation date, an ordering sequence, a
 * name and four hour counts. Each value is read and written through its own accessor pair.
 */
package ch.idinfo.rest.dosevt;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class Etape implements ISyncable {

  private int m_id;

  /**
   * Separate from m_id and outside the ISyncable overrides.
   */
  private int m_dbElementId;

  private DateTime m_dateMutation;

  /**
   * Primitive, so an unset sequence reads as 0 rather than null.
   */
  private int m_seq;

  private String m_nom;

  /**
   * The four hour fields are nullable Integers set one by one. Nothing here computes the remaining
   * or performed hours from the others, so a caller changing one must update the rest itself.
   */
  private Integer m_heuresInitiales;

  private Integer m_heuresSupplementaires;

  private Integer m_heuresRestantes;

  private Integer m_heuresEffectuees;

  @Override
  public int getId() {
    return m_id;
  }

  public void setId(int id) {
    m_id = id;
  }

  public int getDbElementId() {
    return m_dbElementId;
  }

  public void setDbElementId(int dbElementId) {
    m_dbElementId = dbElementId;
  }

  @Override
  public DateTime getDateMutation() {
    return m_dateMutation;
  }

  @Override
  public void setDateMutation(DateTime dateMutation) {
    m_dateMutation = dateMutation;
  }

  public int getSeq() {
    return m_seq;
  }

  public void setSeq(int seq) {
    m_seq = seq;
  }

  public String getNom() {
    return m_nom;
  }

  public void setNom(String nom) {
    m_nom = nom;
  }

  public Integer getHeuresInitiales() {
    return m_heuresInitiales;
  }

  public void setHeuresInitiales(Integer heuresInitiales) {
    m_heuresInitiales = heuresInitiales;
  }

  public Integer getHeuresSupplementaires() {
    return m_heuresSupplementaires;
  }

  public void setHeuresSupplementaires(Integer heuresSupplementaires) {
    m_heuresSupplementaires = heuresSupplementaires;
  }

  public Integer getHeuresRestantes() {
    return m_heuresRestantes;
  }

  public void setHeuresRestantes(Integer heuresRestantes) {
    m_heuresRestantes = heuresRestantes;
  }

  public Integer getHeuresEffectuees() {
    return m_heuresEffectuees;
  }

  public void setHeuresEffectuees(Integer heuresEffectuees) {
    m_heuresEffectuees = heuresEffectuees;
  }

}
