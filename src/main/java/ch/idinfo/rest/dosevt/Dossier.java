/*
 * Holds one dossier record as a plain mutable bean, with private fields and a getter and setter
 * for each, and no validation or derived values. Its id and mutation date are exposed through the
 * ISyncable overrides, while every other property is a plain accessor pair.
 */
package ch.idinfo.rest.dosevt;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class Dossier implements ISyncable {

  private int m_id;

  /**
   * Kept apart from m_id and outside the ISyncable overrides. The two ids are set independently,
   * and nothing here ties them together.
   */
  private int m_dbElementId;

  private DateTime m_dateMutation;

  private String m_numero;

  private DateTime m_dateOuverture;

  private String m_titre;

  private String m_designationHtml;

  /**
   * Integer rather than int, so a dossier with no linked tiers holds null. m_tiersNomAffiche is
   * stored separately and is not kept in step with this id.
   */
  private Integer m_tiersId;

  private String m_tiersNomAffiche;

  private Integer m_contactId;

  /**
   * Defaults to false until setActivite is called, as a primitive boolean field does.
   */
  private boolean m_activite;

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

  public String getNumero() {
    return m_numero;
  }

  public void setNumero(String numero) {
    m_numero = numero;
  }

  public DateTime getDateOuverture() {
    return m_dateOuverture;
  }

  public void setDateOuverture(DateTime dateOuverture) {
    m_dateOuverture = dateOuverture;
  }

  public String getTitre() {
    return m_titre;
  }

  public void setTitre(String titre) {
    m_titre = titre;
  }

  public String getDesignationHtml() {
    return m_designationHtml;
  }

  public void setDesignationHtml(String designationHtml) {
    m_designationHtml = designationHtml;
  }

  public Integer getTiersId() {
    return m_tiersId;
  }

  public void setTiersId(Integer tiersId) {
    m_tiersId = tiersId;
  }

  public String getTiersNomAffiche() {
    return m_tiersNomAffiche;
  }

  public void setTiersNomAffiche(String tiersNomAffiche) {
    m_tiersNomAffiche = tiersNomAffiche;
  }

  public Integer getContactId() {
    return m_contactId;
  }

  public void setContactId(Integer contactId) {
    m_contactId = contactId;
  }

  public boolean isActivite() {
    return m_activite;
  }

  public void setActivite(boolean activite) {
    m_activite = activite;
  }

}
