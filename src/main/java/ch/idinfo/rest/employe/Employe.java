package ch.idinfo.rest.employe;

import ch.idinfo.rest.identite.Role;

/**
 * Employé : un Role qui se rapporte à l'employé correspondant.
 */
public class Employe extends Role {

  /**
   * Primitive, so it reads as 0 until setEmployeId is called.
   */
  private int m_employeId;

  public int getEmployeId() {
    return m_employeId;
  }

  public void setEmployeId(int employeId) {
    m_employeId = employeId;
  }

}
