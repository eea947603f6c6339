/*
 * Plain holder for a web app's name, flow name and icon bytes.
 */
package ch.idinfo.rest.core;

public class AppWeb
  {
  private String m_nom;
  private String m_flowName;
  private byte[] m_icon48;

  public String getFlowName()
    {
    return m_flowName;
    }

  public void setFlowName(String flowName)
    {
    m_flowName = flowName;
    }

  public String getNom()
    {
    return m_nom;
    }

  public void setNom(String nom)
    {
    m_nom = nom;
    }

  /**
   * Returns the stored array itself, so callers share it with this object.
   */
  public byte[] getIcon48()
    {
    return m_icon48;
    }

  /**
   * Keeps the caller's array reference rather than copying it.
   */
  public void setIcon48(byte[] iconeData)
    {
    m_icon48 = iconeData;
    }
  }
