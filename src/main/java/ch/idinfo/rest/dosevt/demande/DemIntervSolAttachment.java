/*
 * Pairs a file name with its raw bytes. The no-argument constructor leaves both fields null.
 */
package ch.idinfo.rest.dosevt.demande;

public class DemIntervSolAttachment {

  private String m_nom;

  /**
   * The array is stored and returned as the same reference, not as a copy.
   */
  private byte[] m_contenu;

  public DemIntervSolAttachment() {
    // Constructeur par défaut vide
  }

  public DemIntervSolAttachment(String nom, byte[] contenu) {
    m_nom = nom;
    m_contenu = contenu;
  }

  public String getNom() {
    return m_nom;
  }

  public void setNom(String valeur) {
    m_nom = valeur;
  }

  public byte[] getContenu() {
    return m_contenu;
  }

  public void setContenu(byte[] valeur) {
    m_contenu = valeur;
  }

}
