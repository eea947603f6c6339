/*
 * Serializable value object pairing an application identifier with a version number and a flag for
 * a forced update.
 */
package ch.idinfo.rest.core;

import java.io.Serializable;

public class AppVersion implements Serializable
  {
  private String m_app;
  private int m_num;
  /**
   * Defaults to false when never set.
   */
  private boolean m_forceUpdate;

  public String getApp()
    {
    return m_app;
    }

  public void setApp(String app)
    {
    m_app = app;
    }

  public int getNum()
    {
    return m_num;
    }

  public void setNum(int num)
    {
    m_num = num;
    }

  public boolean isForceUpdate()
    {
    return m_forceUpdate;
    }

  public void setForceUpdate(boolean forceUpdate)
    {
    m_forceUpdate = forceUpdate;
    }
  }
