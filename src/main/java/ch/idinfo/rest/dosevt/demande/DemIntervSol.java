/*
 * Carries one request as a mutable bean: a numeric type, an optional client number, a sender, a
 * subject, a description, a stack trace text and a list of attachments, each with its own accessor
 * pair.
 */
package ch.idinfo.rest.dosevt.demande;

import java.util.List;

public class DemIntervSol {

  /**
   * The only type constant defined here. m_type is an int that defaults to 0, so a request reports
   * TYPE_ERROR only after setType(TYPE_ERROR).
   */
  public static final int TYPE_ERROR = 1;

  private int m_type;

  private Integer m_noClient;

  private String m_utilisateurAtSociete;

  private String m_objet;

  private String m_description;

  private String m_stackTrace;

  /**
   * getAttachments returns this same list instance, or null if no list was ever set. Changes a
   * caller makes through that list show up in this object.
   */
  private List<DemIntervSolAttachment> m_attachments;

  public int getType() {
    return m_type;
  }

  public void setType(int type) {
    m_type = type;
  }

  public Integer getNoClient() {
    return m_noClient;
  }

  public void setNoClient(Integer valeur) {
    m_noClient = valeur;
  }

  public String getUtilisateurAtSociete() {
    return m_utilisateurAtSociete;
  }

  public void setUtilisateurAtSociete(String valeur) {
    m_utilisateurAtSociete = valeur;
  }

  public String getObjet() {
    return m_objet;
  }

  public void setObjet(String valeur) {
    m_objet = valeur;
  }

  public String getDescription() {
    return m_description;
  }

  public void setDescription(String valeur) {
    m_description = valeur;
  }

  public String getStackTrace() {
    return m_stackTrace;
  }

  public void setStackTrace(String valeur) {
    m_stackTrace = valeur;
  }

  public List<DemIntervSolAttachment> getAttachments() {
    return m_attachments;
  }

  public void setAttachments(List<DemIntervSolAttachment> valeur) {
    m_attachments = valeur;
  }

}
