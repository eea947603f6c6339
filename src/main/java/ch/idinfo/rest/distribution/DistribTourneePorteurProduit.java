/*
 * Record for a product quantity linked to a tournee by id, with a flag for whether it was
 * received.
 */
package ch.idinfo.rest.distribution;

public class DistribTourneePorteurProduit
  {
  private int m_id;
  private int m_tourneeId;
  private String m_nomProduit;
  /**
   * Any int is accepted, including zero or negative values.
   */
  private int m_quantite;
  /**
   * False until setReceptionne(true) is called.
   */
  private boolean m_receptionne;
  
  
  
  public int getId()
    {
    return m_id;
    }
  
  public void setId(int id)
    {
    m_id = id;
    }
  
  
  public int getTourneeId()
    {
    return m_tourneeId;
    }
  
  public void setTourneeId(int tourneeId)
    {
    m_tourneeId = tourneeId;
    }
  
  public String getNomProduit()
    {
    return m_nomProduit;
    }
  public void setNomProduit(String nomProduit)
    {
    m_nomProduit = nomProduit;
    }

  public int getQuantite()
    {
    return m_quantite;
    }

  public void setQuantite(int quantite)
    {
    m_quantite = quantite;
    }
    
  public boolean isReceptionne()
    {
    return m_receptionne;
    }
  
  public void setReceptionne(boolean receptionne)
    {
    m_receptionne = receptionne;
    }
  }
