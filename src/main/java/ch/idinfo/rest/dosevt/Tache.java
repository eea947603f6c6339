/*
 * Holds one task record as a mutable bean: an id and mutation date for the ISyncable overrides, a
 * sequence, a name and seven independent boolean flags. No setter checks or combines values, so
 * each flag means only what the caller stored in it.
 */
package ch.idinfo.rest.dosevt;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class Tache implements ISyncable {

  private int m_id;

  /**
   * Held apart from m_id. Only m_id is returned by the getId override.
   */
  private int m_dbElementId;

  private DateTime m_dateMutation;

  /**
   * Primitive int, so an unset sequence reads as 0.
   */
  private int m_seq;

  private String m_nom;

  /**
   * Primitive booleans default to false, so a freshly built task reports every flag as off until
   * its setter is called.
   */
  private boolean m_facturableGere;

  private boolean m_garantieGere;

  private boolean m_contratGere;

  private boolean m_offertGere;

  private boolean m_nonDecompteActiviteGere;

  private boolean m_remarqueFacturationGere;

  /**
   * Independent of the six flags above. Its setter touches no other field.
   */
  private boolean m_frais;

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

  public boolean isFacturableGere() {
    return m_facturableGere;
  }

  public void setFacturableGere(boolean facturableGere) {
    m_facturableGere = facturableGere;
  }

  public boolean isGarantieGere() {
    return m_garantieGere;
  }

  public void setGarantieGere(boolean garantieGere) {
    m_garantieGere = garantieGere;
  }

  public boolean isContratGere() {
    return m_contratGere;
  }

  public void setContratGere(boolean contratGere) {
    m_contratGere = contratGere;
  }

  public boolean isOffertGere() {
    return m_offertGere;
  }

  public void setOffertGere(boolean offertGere) {
    m_offertGere = offertGere;
  }

  public boolean isNonDecompteActiviteGere() {
    return m_nonDecompteActiviteGere;
  }

  public void setNonDecompteActiviteGere(boolean nonDecompteActiviteGere) {
    m_nonDecompteActiviteGere = nonDecompteActiviteGere;
  }

  public boolean isRemarqueFacturationGere() {
    return m_remarqueFacturationGere;
  }

  public void setRemarqueFacturationGere(boolean remarqueFacturationGere) {
    m_remarqueFacturationGere = remarqueFacturationGere;
  }

  public boolean isFrais() {
    return m_frais;
  }

  public void setFrais(boolean frais) {
    m_frais = frais;
  }

}
