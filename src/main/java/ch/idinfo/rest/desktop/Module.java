/*
 * Enum mapping each desktop module to a package name, built by appending its suffix to a common
 * prefix. It also resolves an object's module from its class name.
 */
package ch.idinfo.rest.desktop;

public enum Module
  {
    IDDESKTOP(""), COMMON(".common"),FIRSTLAUNCH(".firstlaunch"), BRIDGE(".bridge"), GO(".go"), ISO20022(".iso20022"), PUBLISH(".publish"), SETUP(".setup"), TIMBREUSE(".timbreuse"), TIMBRPROD(".timbrprod");
  ;

  private final String m_package;


  private Module(String suffix)
    {
    m_package = "ch.idinfo.desktop" + suffix;
    }

  public String getPackage()
    {
    return m_package;
    }

  /**
   * Returns the first constant in declaration order whose package prefixes the object's class
   * name, or null. IDDESKTOP is skipped because its bare prefix would match every module. A null
   * obj throws NullPointerException.
   */
  public static Module moduleFor(Object obj)
    {
    Module[] vals = Module.values();
    for (Module module : vals)
      if (!Module.IDDESKTOP.equals(module))
        {
        String name = obj.getClass().getName();
        if (name.startsWith(module.getPackage()))
          {
          return module;
          }
       }
    return null;
    }

}
