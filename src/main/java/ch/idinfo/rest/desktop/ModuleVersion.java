/*
 * Holds a module's name, version string and stage. The two constants give the stage values DEBUG
 * and RELEASE, but setStage stores any string unchecked.
 */
package ch.idinfo.rest.desktop;

public class ModuleVersion
  {
  public static final String STAGE_DEBUG = "DEBUG";
  public static final String STAGE_RELEASE = "RELEASE";
  private String m_name;
  private String m_version;
  private String m_stage;

  public String getName()
    {
    return m_name;
    }
  
  public void setName(String moduleName)
    {
    m_name = moduleName;
    }

  public String getVersion()
    {
    return m_version;
    }

  public void setVersion(String version)
    {
    m_version = version;
    }
  
  public String getStage()
    {
    return m_stage;
    }

  public void setStage(String stage)
    {
    m_stage = stage;
    }
  }
