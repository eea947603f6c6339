package ch.idinfo.rest.fabrication;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

/**
 * Temps de mise en route et de fabrication associée à un détail d'ordre de fabrication
 */
public class OFDetailTemps implements ISyncable {

  /**
   * L'identifiant
   */
  private int m_id;

  /**
   * La date de mutation
   */
  private DateTime m_dateMutation;

  /**
   * La clé étrangère vers le détail de l'ordre de fabrication
   */
  private int m_ofDetailId;

  /**
   * La sequence de tri
   */
  private int m_seqTri;

  /**
   * La clé étrangère sur le type de phase
   */
  private int m_typePhaseId;

  /**
   * L'unité de temps
   */
  private int m_uniteTempsId;

  /**
   * Le nombre de fois l'unité de temps
   */
  private Double m_nbreUnitesMo;

  /**
   * Leaves the ids and m_seqTri at 0, and the date and m_nbreUnitesMo null.
   */
  public OFDetailTemps() {
    // Constructeur vide
  }

  /**
   * Four int parameters in a row (detail, sequence, phase type, time unit) can be swapped without
   * a compile error, so keep call sites in field order.
   */
  public OFDetailTemps(int valId, DateTime valDateMutation, int valOfDetailId, int valSeqTri, int valTypePhaseId, int valUniteTempsId,
      Double valNbreUnitesMo) {

    m_id = valId;
    m_dateMutation = valDateMutation;
    m_ofDetailId = valOfDetailId;
    m_seqTri = valSeqTri;
    m_typePhaseId = valTypePhaseId;
    m_uniteTempsId = valUniteTempsId;
    m_nbreUnitesMo = valNbreUnitesMo;
  }

  @Override
  public int getId() {
    return m_id;
  }

  public void setId(int valId) {
    m_id = valId;
  }

  @Override
  public DateTime getDateMutation() {
    return m_dateMutation;
  }

  @Override
  public void setDateMutation(DateTime valDateMutation) {
    m_dateMutation = valDateMutation;
  }

  public int getOfDetailId() {
    return m_ofDetailId;
  }

  public void setOfDetailId(int valOfDetailId) {
    m_ofDetailId = valOfDetailId;
  }

  public int getSeqTri() {
    return m_seqTri;
  }

  public void setSeqTri(int valSeqTri) {
    m_seqTri = valSeqTri;
  }

  public int getTypePhaseId() {
    return m_typePhaseId;
  }

  public void setTypePhaseId(int valTypePhaseId) {
    m_typePhaseId = valTypePhaseId;
  }

  public int getUniteTempsId() {
    return m_uniteTempsId;
  }

  public void setUniteTempsId(int valUniteTempsId) {
    m_uniteTempsId = valUniteTempsId;
  }

  /**
   * Nullable Double, so a missing count stays null instead of reading as 0.0. The time is this
   * count multiplied by the unit of m_uniteTempsId; for example, 1.5 with a unit of one hour gives
   * 90 minutes.
   */
  public Double getNbreUnitesMo() {
    return m_nbreUnitesMo;
  }

  public void setNbreUnitesMo(Double valNbreUnitesMo) {
    m_nbreUnitesMo = valNbreUnitesMo;
  }

}
