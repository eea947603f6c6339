/*
 * A syncable activity type holding a name, an optional colour and an optional linked product. Id
 * and mutation date fulfil ISyncable. Activite carries the same kinds of values in its typeEvt and
 * produit fields.
 */
package ch.idinfo.rest.travdom;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class TypeActivite implements ISyncable {

    private int m_id;
    private DateTime m_dateMutation;
    
    private String m_nom;
    
    /**
     * Integer colour value; null means no colour was set.
     */
    private Integer m_couleur;
    
    // id du produit concerné
    private Integer m_produitId;	 
    
    // nom du produit
    private String m_produitNom;		
    
    /**
     * Primitive id, 0 until setId is called.
     */
    @Override
    public int getId() {
        return m_id;
    }
    
    public void setId(int id) {
        m_id = id;
    }
    
    @Override
    public DateTime getDateMutation() {
        return m_dateMutation;
    }
    
    @Override
    public void setDateMutation(DateTime dateMutation) {
        m_dateMutation = dateMutation;
    }
    
    public String getNom() {
        return m_nom;
    }
    
    public void setNom(String nom) {
        m_nom = nom;
    }
    
    public Integer getCouleur() {
        return m_couleur;
    }
    
    public void setCouleur(Integer couleur) {
        m_couleur = couleur;
    }
    
    /**
     * Null when the type is not tied to any product.
     */
    public Integer getProduitId() {
        return m_produitId;
    }
    
    public void setProduitId(Integer produitId) {
        m_produitId = produitId;
    }
    
    public String getProduitNom() {
        return m_produitNom;
    }
    
    public void setProduitNom(String produitNom) {
        m_produitNom = produitNom;
    }
}
