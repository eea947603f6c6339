/*
 * Holds two optional settings, a unit id and a coefficient. Both are boxed, so null means unset.
 */
package ch.idinfo.rest.presence;

public class TimbrProdParams {
    
    private Integer uniteTempsSaisieId;
    /**
     * Boxed Double, so unboxing a null value into a double throws a NullPointerException.
     */
    private Double coeffMaxQteSaisie;

    public Integer getUniteTempsSaisieId() {
        return uniteTempsSaisieId;
    }

    public void setUniteTempsSaisieId(Integer uniteTempsSaisieId) {
        this.uniteTempsSaisieId = uniteTempsSaisieId;
    }

    public Double getCoeffMaxQteSaisie() {
        return coeffMaxQteSaisie;
    }

    public void setCoeffMaxQteSaisie(Double coeffMaxQteSaisie) {
        this.coeffMaxQteSaisie = coeffMaxQteSaisie;
    }
}
