/*
 * Holds the stock settings sent over the REST layer: integer codes for the stock movement types
 * and usage types, a map from integers to strings, and three on/off flags. It has no logic of its
 * own. Each getter returns exactly what its setter last stored, and the getters and setters can be
 * called in any order.
 */
package ch.idinfo.rest.stock;

import java.util.Map;

public class RestObjStockConf {

    /**
     * Codes 1 to 5 name the stock movement types: entry, exit, transfer, inventory and return.
     */
    public static final int MVT_TYPE_ENTREE = 1;
    public static final int MVT_TYPE_SORTIE = 2;
    public static final int MVT_TYPE_TRANSFERT = 3;
    public static final int MVT_TYPE_INVENTAIRE = 4;
    public static final int MVT_TYPE_RETOUR = 5;

    /**
     * Usage codes form a separate set that starts at 0, so a value such as 1 means ENTREE or TIERS
     * depending on which field it is compared with.
     */
    public static final int MVT_TYPE_UTILISATION_PROPRE = 0;
    public static final int MVT_TYPE_UTILISATION_TIERS = 1;
    public static final int MVT_TYPE_UTILISATION_COMMUNE = 2;

    /**
     * The map is stored and returned as the same reference, not a copy, and it stays null until a
     * setter call.
     */
    private Map<Integer, String> m_typesMvtsCodesBarres;

    // true si la quantité doit être masquée sur les mouvements d'inventaire
    private boolean m_hideQuantiteInventaire;

    /**
     * Like the other flags, this is false until set.
     */
    private boolean m_hidePrelevementComposant;

    /**
     * Si true, un dossier doit être choisi pour tout mouvement stock.
     */
    private boolean m_dossierMandatory;

    public Map<Integer, String> getTypesMvtsCodesBarres() {
        return m_typesMvtsCodesBarres;
    }

    public void setTypesMvtsCodesBarres(Map<Integer, String> typesMvtsCodesBarres) {
        m_typesMvtsCodesBarres = typesMvtsCodesBarres;
    }

    public boolean isHideQuantiteInventaire() {
        return m_hideQuantiteInventaire;
    }
    
    public void setHideQuantiteInventaire(boolean hideQuantiteInventaire) {
        m_hideQuantiteInventaire = hideQuantiteInventaire;
    }
    
    public boolean isHidePrelevementComposant() {
        return m_hidePrelevementComposant;
    }
    
    public void setHidePrelevementComposant(boolean hidePrelevementComposant) {
        m_hidePrelevementComposant = hidePrelevementComposant;
    }
    
    public boolean isDossierMandatory() {
        return m_dossierMandatory;
    }
    
    public void setDossierMandatory(boolean dossierMandatory) {
        m_dossierMandatory = dossierMandatory;
    }
    
}
