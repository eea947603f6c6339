/*
 * Holds a snapshot of stock quantities for one combination of three int ids. It stores physical,
 * inventory and usable quantities, a series of further committed or expected quantities, and a
 * theoretical available figure. Nothing here computes one quantity from another. Each value is
 * stored exactly as set, so any relation between them must already hold where the object is
 * filled.
 */
package ch.idinfo.rest.stock;

public class RestObjPositionStock {
    /**
     * The three ids are primitive ints, so an unset id reads 0 rather than null.
     */
    private int m_dbUniteStockId;
    private int m_asLotprodId;
    private int m_asMagcasId;
    /**
     * Every quantity from here to m_qteDisponibleTheorique is a primitive double. An unset one
     * reads 0.0 and cannot be told apart from a real zero.
     */
    private double m_qteStockPhysique;
    private double m_qteStockInventaire;
    private double m_qteStockUtilisable;
    private double m_qteConsignation;
    private double m_qteSousTraitance;
    private double m_qteOffrePrevue;
    private double m_qteCdeInterne;
    private double m_qteCdeClient;
    private double m_qteReserveeClient;
    private double m_qteFournPreparation;
    private double m_qteFournEnvoyee;
    private double m_qteFournConfirmee;
    private double m_qteEnPreparation;
    private double m_qteEnFabrication;
    private double m_qteReserveeFab;
    /**
     * Stored, not derived. Changing any other quantity through its setter leaves this value as it
     * was.
     */
    private double m_qteDisponibleTheorique;
    /**
     * The three thresholds are Double wrappers, so null can mean not defined. They are the only
     * nullable fields here.
     */
    private Double m_qteMinimum;
    private Double m_qtePointCommande;
    private Double m_qteMaximum;

    public int getDbUniteStockId() {
        return m_dbUniteStockId;
    }

    public void setDbUniteStockId(int value) {
        this.m_dbUniteStockId = value;
    }

    public int getAsLotprodId() {
        return m_asLotprodId;
    }

    public void setAsLotprodId(int value) {
        this.m_asLotprodId = value;
    }

    public int getAsMagcasId() {
        return m_asMagcasId;
    }

    public void setAsMagcasId(int value) {
        this.m_asMagcasId = value;
    }

    public double getQteStockPhysique() {
        return m_qteStockPhysique;
    }

    public void setQteStockPhysique(double value) {
        this.m_qteStockPhysique = value;
    }

    public double getQteStockInventaire() {
        return m_qteStockInventaire;
    }

    public void setQteStockInventaire(double value) {
        this.m_qteStockInventaire = value;
    }

    public double getQteStockUtilisable() {
        return m_qteStockUtilisable;
    }

    public void setQteStockUtilisable(double value) {
        this.m_qteStockUtilisable = value;
    }

    public double getQteConsignation() {
        return m_qteConsignation;
    }

    public void setQteConsignation(double value) {
        this.m_qteConsignation = value;
    }

    public double getQteSousTraitance() {
        return m_qteSousTraitance;
    }

    public void setQteSousTraitance(double value) {
        this.m_qteSousTraitance = value;
    }

    public double getQteOffrePrevue() {
        return m_qteOffrePrevue;
    }

    public void setQteOffrePrevue(double value) {
        this.m_qteOffrePrevue = value;
    }

    public double getQteCdeInterne() {
        return m_qteCdeInterne;
    }

    public void setQteCdeInterne(double value) {
        this.m_qteCdeInterne = value;
    }

    public double getQteCdeClient() {
        return m_qteCdeClient;
    }

    public void setQteCdeClient(double value) {
        this.m_qteCdeClient = value;
    }

    public double getQteReserveeClient() {
        return m_qteReserveeClient;
    }

    public void setQteReserveeClient(double value) {
        this.m_qteReserveeClient = value;
    }

    public double getQteFournPreparation() {
        return m_qteFournPreparation;
    }

    public void setQteFournPreparation(double value) {
        this.m_qteFournPreparation = value;
    }

    public double getQteFournEnvoyee() {
        return m_qteFournEnvoyee;
    }

    public void setQteFournEnvoyee(double value) {
        this.m_qteFournEnvoyee = value;
    }

    public double getQteFournConfirmee() {
        return m_qteFournConfirmee;
    }

    public void setQteFournConfirmee(double value) {
        this.m_qteFournConfirmee = value;
    }

    public double getQteEnPreparation() {
        return m_qteEnPreparation;
    }

    public void setQteEnPreparation(double value) {
        this.m_qteEnPreparation = value;
    }

    public double getQteEnFabrication() {
        return m_qteEnFabrication;
    }

    public void setQteEnFabrication(double value) {
        this.m_qteEnFabrication = value;
    }

    public double getQteReserveeFab() {
        return m_qteReserveeFab;
    }

    public void setQteReserveeFab(double value) {
        this.m_qteReserveeFab = value;
    }

    public double getQteDisponibleTheorique() {
        return m_qteDisponibleTheorique;
    }

    public void setQteDisponibleTheorique(double value) {
        this.m_qteDisponibleTheorique = value;
    }

    /**
     * Returns the wrapper. Assigning it to a double, or comparing it arithmetically, unboxes it
     * and throws NullPointerException when no minimum was set.
     */
    public Double getQteMinimum() {
        return m_qteMinimum;
    }

    public void setQteMinimum(Double value) {
        this.m_qteMinimum = value;
    }

    /**
     * Same null rule as the minimum. A comparison such as available below order point must test
     * for null before unboxing.
     */
    public Double getQtePointCommande() {
        return m_qtePointCommande;
    }

    public void setQtePointCommande(Double value) {
        this.m_qtePointCommande = value;
    }

    /**
     * Nullable like the other two thresholds. Nothing checks that minimum, order point and maximum
     * are in increasing order.
     */
    public Double getQteMaximum() {
        return m_qteMaximum;
    }

    public void setQteMaximum(Double value) {
        this.m_qteMaximum = value;
    }
}
