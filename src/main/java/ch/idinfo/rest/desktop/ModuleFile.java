/*
 * Describes one module file by its relative path and MD5 string. The path is rewritten to forward
 * slashes when set.
 */
package ch.idinfo.rest.desktop;

public class ModuleFile
  {

  private String m_path;
  private String m_md5;

  
  /**
   * 
   * @return le lien relatif du fichier, par exemple "ch/idinfo/meterman/bin/debug/Persist.exe"
   */
  public String getPath()
    {
    return m_path;
    }
  
  public void setPath(String path)
    {
    m_path = normalizePath(path);
    }
  
  /**
   * Turns every backslash into a slash, e.g. "a\\b\\c.exe" becomes "a/b/c.exe". A null path throws
   * NullPointerException.
   */
  private static String normalizePath(String path)
    {
    return path.replace('\\', '/');
    }
  
  public String getMd5()
    {
    return m_md5;
    }
  
  public void setMd5(String md5)
    {
    m_md5 = md5;
    }
  }
