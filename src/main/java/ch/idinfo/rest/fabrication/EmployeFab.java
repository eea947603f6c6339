package ch.idinfo.rest.fabrication;

import ch.idinfo.rest.identite.Identite;

/**
 * Employé impliqué dans la saisie ou le suivi de la production.
 */
public class EmployeFab extends Identite {

  /**
   * Spécifie si employé est présent ou non.
   */
  private Boolean m_estPresent;

  /**
   * Returns a Boolean that may be null. Using an unset value in a boolean test throws
   * NullPointerException.
   */
  public Boolean isEstPresent() {
    return m_estPresent;
  }

  public void setEstPresent(Boolean estPresent) {
    m_estPresent = estPresent;
  }

}
