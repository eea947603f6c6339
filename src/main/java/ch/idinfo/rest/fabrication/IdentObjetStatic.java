/*
 * Holds one object description: its id, an ident string, an object type and object id, codes and
 * names, a mandatory-child flag and an optional parent id. The ISyncable mutation date has no
 * field of its own and is mapped onto m_dateMutationObjet.
 */
package ch.idinfo.rest.fabrication;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

/**
 * Ident objet de production.
 */
public class IdentObjetStatic implements ISyncable {

  private int m_id;

  private String m_ident;

  private String m_typeObjet;

  private int m_idObjet;

  /**
   * Backs both accessor pairs. getDateMutation returns it through getDateMutationObjet and
   * setDateMutation writes it directly, so setting through either pair changes what the other
   * reads.
   */
  private DateTime m_dateMutationObjet;

  private String m_codeInterne;

  private String m_abrege;

  private String m_nom;

  private boolean m_estSaisieEnfantOblig;

  /**
   * Integer so that an object with no parent can hold null. Nothing here checks that the id refers
   * to an existing object.
   */
  private Integer m_parentId;

  @Override
  public DateTime getDateMutation() {
    return getDateMutationObjet();
  }

  @Override
  public void setDateMutation(DateTime dateMutation) {
    m_dateMutationObjet = dateMutation;
  }

  @Override
  public int getId() {
    return m_id;
  }

  /**
   * The parameter shares the field's name, so this. is required. Without it, the assignment would
   * overwrite only the parameter and leave the field unchanged.
   */
  public void setId(int m_id) {
    this.m_id = m_id;
  }

  public String getIdent() {
    return m_ident;
  }

  public void setIdent(String m_ident) {
    this.m_ident = m_ident;
  }

  public String getTypeObjet() {
    return m_typeObjet;
  }

  public void setTypeObjet(String m_typeObjet) {
    this.m_typeObjet = m_typeObjet;
  }

  public int getIdObjet() {
    return m_idObjet;
  }

  public void setIdObjet(int m_idObjet) {
    this.m_idObjet = m_idObjet;
  }

  public DateTime getDateMutationObjet() {
    return m_dateMutationObjet;
  }

  public void setDateMutationObjet(DateTime m_dateMutationObjet) {
    this.m_dateMutationObjet = m_dateMutationObjet;
  }

  public String getCodeInterne() {
    return m_codeInterne;
  }

  public void setCodeInterne(String m_codeInterne) {
    this.m_codeInterne = m_codeInterne;
  }

  public String getAbrege() {
    return m_abrege;
  }

  public void setAbrege(String m_abrege) {
    this.m_abrege = m_abrege;
  }

  public String getNom() {
    return m_nom;
  }

  public void setNom(String _nom) {
    m_nom = _nom;
  }

  public boolean isEstSaisieEnfantOblig() {
    return m_estSaisieEnfantOblig;
  }

  public void setEstSaisieEnfantOblig(boolean _estSaisieEnfantOblig) {
    m_estSaisieEnfantOblig = _estSaisieEnfantOblig;
  }

  public Integer getParentId() {
    return m_parentId;
  }

  public void setParentId(Integer m_parentId) {
    this.m_parentId = m_parentId;
  }

}
