package ch.idinfo.rest.fabrication;

import ch.idinfo.rest.ISyncable;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Détail d'un ordre de fabrication
 */
public class OFDetail implements ISyncable {

  /**
   * L'identifiant du détail
   */
  private int m_id;

  /**
   * La date de mutation du détail
   */
  private DateTime m_dateMutation;

  /**
   * la clé étrangère sur l'ordre de fabrication
   */
  private int m_ordreFabId;

  /**
   * La sequence de tri des détails
   */
  private int m_seqTri;

  /**
   * Le type de position
   */
  private String m_typePosition;

  /**
   * Le status d'avancement
   */
  private int m_status;

  /**
   * La clé étrangère sur le produit prévu
   */
  private int m_produitId;

  /**
   * La quantité prévue
   */
  private double m_qtePrevue;

  /**
   * La quantité réalisée
   */
  private double m_qteRealisee;

  /**
   * La clé étrangère sur l'unité de la quantité
   */
  private int m_uniteQteId;

  /**
   * Spécifie si la quantité réalisée doit être mise en stock
   */
  private boolean m_estMiseEnStock;

  /**
   * La section responsable de la fabrication
   */
  private Integer m_sectionId;

  /**
   * Le groupe homogène responsable de la fabrication
   */
  private Integer m_groupeHomogeneId;

  /**
   * Le nombre de machines nécessaire pour la fabrication de ce détail
   */
  private Integer m_nombreMachines;

  /**
   * Spécifie si le détail a un message opérateur
   */
  private boolean m_estMsgOperateur;

  /**
   * Le message opérateur
   */
  private String m_msgOperateur;

  /**
   * Spécifier si le détail a un message opérateur sous forme de question
   */
  private boolean m_estMsgQuestion;

  /**
   * La référence sur une règle de suivi opérateur qui sera utilisée pour ce détail.
   */
  private Integer m_regleSuiviOpId;

  /**
   * Les temps de mise en route et de fabrication
   */
  private List<OFDetailTemps> m_phases;

  /**
   * Leaves every field at its default: ids, status and quantities at 0, flags false, and the
   * nullable references and m_phases null.
   */
  public OFDetail() {
    // Constructeur vide
  }

  /**
   * Arguments are positional. Neighbouring int, double, boolean and Integer parameters share
   * types, so swapping two still compiles; keep call sites in field order. Phases are not taken
   * here and stay null until setPhases is called.
   */
  public OFDetail(int valId, DateTime valDateMutation, int valOrdreFabId, int valSeqTri, String valTypePosition, int valStatus, int valProduitId,
      double valQtePrevue, double valQteRealisee, int valUniteQteId, boolean valEstMiseEnStock, Integer valSectionId, Integer valGroupeHomogeneId,
      Integer valNombreMachines, boolean valEstMsgOperateur, String valMsgOperateur, boolean valEstMsgQuestion, Integer valFichePhaseId) {

    m_id = valId;
    m_dateMutation = valDateMutation;
    m_ordreFabId = valOrdreFabId;
    m_seqTri = valSeqTri;
    m_typePosition = valTypePosition;
    m_status = valStatus;
    m_produitId = valProduitId;
    m_qtePrevue = valQtePrevue;
    m_qteRealisee = valQteRealisee;
    m_uniteQteId = valUniteQteId;
    m_estMiseEnStock = valEstMiseEnStock;
    m_sectionId = valSectionId;
    m_groupeHomogeneId = valGroupeHomogeneId;
    m_nombreMachines = valNombreMachines;
    m_estMsgOperateur = valEstMsgOperateur;
    m_msgOperateur = valMsgOperateur;
    m_estMsgQuestion = valEstMsgQuestion;
    // The last argument, valFichePhaseId, fills m_regleSuiviOpId, which is what getRegleSuiviOpId
    // returns.
    m_regleSuiviOpId = valFichePhaseId;
  }

  @Override
  public int getId() {
    return m_id;
  }

  public void setId(int valId) {
    m_id = valId;
  }

  @Override
  public DateTime getDateMutation() {
    return m_dateMutation;
  }

  @Override
  public void setDateMutation(DateTime valDateMutation) {
    m_dateMutation = valDateMutation;
  }

  public int getOrdreFabId() {
    return m_ordreFabId;
  }

  public void setOrdreFabId(int valOrdreFabId) {
    m_ordreFabId = valOrdreFabId;
  }

  public int getSeqTri() {
    return m_seqTri;
  }

  public void setSeqTri(int valSeqTri) {
    m_seqTri = valSeqTri;
  }

  public String getTypePosition() {
    return m_typePosition;
  }

  public void setTypePosition(String valTypePosition) {
    m_typePosition = valTypePosition;
  }

  /**
   * Plain int; no range check is made here.
   */
  public int getStatus() {
    return m_status;
  }

  public void setStatus(int valStatus) {
    m_status = valStatus;
  }

  public int getProduitId() {
    return m_produitId;
  }

  public void setProduitId(int valProduitId) {
    m_produitId = valProduitId;
  }

  /**
   * Planned and realised quantities are independent doubles. Nothing here keeps m_qteRealisee at
   * or below m_qtePrevue, or either of them non-negative.
   */
  public double getQtePrevue() {
    return m_qtePrevue;
  }

  public void setQtePrevue(double valQtePrevue) {
    m_qtePrevue = valQtePrevue;
  }

  public double getQteRealisee() {
    return m_qteRealisee;
  }

  public void setQteRealisee(double valQteRealisee) {
    m_qteRealisee = valQteRealisee;
  }

  public int getUniteQteId() {
    return m_uniteQteId;
  }

  public void setUniteQteId(int valUniteQteId) {
    m_uniteQteId = valUniteQteId;
  }

  public boolean isEstMiseEnStock() {
    return m_estMiseEnStock;
  }

  public void setEstMiseEnStock(boolean valEstMiseEnStock) {
    m_estMiseEnStock = valEstMiseEnStock;
  }

  /**
   * Section, group and machine count are nullable; unboxing a null one throws
   * NullPointerException.
   */
  public Integer getSectionId() {
    return m_sectionId;
  }

  public void setSectionId(Integer valSectionId) {
    m_sectionId = valSectionId;
  }

  public Integer getGroupeHomogeneId() {
    return m_groupeHomogeneId;
  }

  public void setGroupeHomogeneId(Integer valGroupeHomogeneId) {
    m_groupeHomogeneId = valGroupeHomogeneId;
  }

  public Integer getNombreMachines() {
    return m_nombreMachines;
  }

  /**
   * Package-private, unlike the other setters, so only code in ch.idinfo.rest.fabrication can
   * change the machine count directly.
   */
  void setNombreMachines(Integer valNombreMachines) {
    m_nombreMachines = valNombreMachines;
  }

  public boolean isEstMsgOperateur() {
    return m_estMsgOperateur;
  }

  public void setEstMsgOperateur(boolean valEstMsgOperateur) {
    m_estMsgOperateur = valEstMsgOperateur;
  }

  public String getMsgOperateur() {
    return m_msgOperateur;
  }

  public void setMsgOperateur(String valMsgOperateur) {
    m_msgOperateur = valMsgOperateur;
  }

  public boolean isEstMsgQuestion() {
    return m_estMsgQuestion;
  }

  public void setEstMsgQuestion(boolean valEstMsgQuestion) {
    m_estMsgQuestion = valEstMsgQuestion;
  }

  public Integer getRegleSuiviOpId() {
    return m_regleSuiviOpId;
  }

  /**
   * The parameter is named valFichePhaseId but it sets m_regleSuiviOpId.
   */
  public void setRegleSuiviOpId(Integer valFichePhaseId) {
    m_regleSuiviOpId = valFichePhaseId;
  }

  /**
   * Held as given, not copied. It is null until setPhases is called, so callers must check it
   * before iterating.
   */
  public List<OFDetailTemps> getPhases() {
    return m_phases;
  }

  public void setPhases(List<OFDetailTemps> valPhases) {
    m_phases = valPhases;
  }

}
