/*
 * Carries one activity record across the REST layer. It holds the employee, the folder with its
 * third-party id, the open and due dates, the product, the event type with its name and colour,
 * remarks, good and scrap quantities, and a list of attachments. The id and the mutation date
 * satisfy ISyncable, and the sync code reads them through the overridden accessors. Every other
 * member is a plain getter/setter pair with no checks, so any field may be null.
 */
package ch.idinfo.rest.travdom;

import ch.idinfo.rest.ISyncable;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Apart from id, every field is a wrapper type or a reference, so null can mean "not provided" as
 * distinct from zero.
 */
public class Activite implements ISyncable {

    /**
     * The id defaults to 0 until setId is called, and the mutation date starts as null.
     */
    private int m_id;
    private DateTime m_dateMutation;

    // identité employé
    private Integer m_employeIdentiteId;		
    
    // noRole
    private String m_employeNoRole;		
    
    // nom de l'employé
    private String m_employeNomAffiche;		
    
    // dossier
    private Integer m_dossierId;		
    
    // nom du dossier
    private String m_dossierNom;		
    
    // numéro du dossier
    private String m_dossierNumero;		
    
    /**
     * Id of the third party attached to the folder; null when no folder or party is set.
     */
    private Integer m_dossierTiersId;		
    
    // date début de l'activité
    private DateTime m_dateOuverture;		
    
    // date de fin
    private DateTime m_dateEcheance;
    
    // id du produit concerné
    private Integer m_produitId;	 
    
    // nom du produit concerné
    private String m_produitNom;		
    
    // type d'événement de l'activité
    private Integer m_typeEvtId;		
    
    // type d'événement de l'activité
    private String m_typeEvtNom;
    
    // couleur du type d'événement
    private Integer m_typeEvtCouleur;				
    
    // remarques
    private String m_remarque;	
    
    // quantité bonne obtenue pour le produit
    private Double m_quantiteBonne;		
    
    // quantité de rebut obtenue pour le produit
    private Double m_quantiteRebut;			
    
    // liste des photos
    private List<ActiviteAttachment> m_attachments;

    /**
     * Id and mutation date are exposed through ISyncable, which is how generic sync code reads
     * this object without knowing its type.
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
    
    public Integer getTypeEvtId() {
        return m_typeEvtId;
    }
    
    public void setTypeEvtId(Integer typeEvtId) {
        m_typeEvtId = typeEvtId;
    }
    
    public String getTypeEvtNom() {
        return m_typeEvtNom;
    }
    
    public void setTypeEvtNom(String typeEvtNom) {
        m_typeEvtNom = typeEvtNom;
    }
    
    public Integer getTypeEvtCouleur() {
        return m_typeEvtCouleur;
    }
    
    public void setTypeEvtCouleur(Integer typeEvtCouleur) {
        m_typeEvtCouleur = typeEvtCouleur;
    }
    
    public Integer getDossierTiersId() {
        return m_dossierTiersId;
    }
    
    public void setDossierTiersId(Integer dossierTiersId) {
        m_dossierTiersId = dossierTiersId;
    }
    
    public String getDossierNumero() {
        return m_dossierNumero;
    }
    
    public void setDossierNumero(String dossierNumero) {
        m_dossierNumero = dossierNumero;
    }
    
    public DateTime getDateOuverture() {
        return m_dateOuverture;
    }
    
    public void setDateOuverture(DateTime dateOuverture) {
        m_dateOuverture = dateOuverture;
    }
    
    public DateTime getDateEcheance() {
        return m_dateEcheance;
    }
    
    public void setDateEcheance(DateTime dateEcheance) {
        m_dateEcheance = dateEcheance;
    }
    
    public String getRemarque() {
        return m_remarque;
    }
    
    public void setRemarque(String remarque) {
        m_remarque = remarque;
    }
    
    public Integer getDossierId() {
        return m_dossierId;
    }
    
    public void setDossierId(Integer dossierId) {
        m_dossierId = dossierId;
    }
    
    public String getDossierNom() {
        return m_dossierNom;
    }
    
    public void setDossierNom(String dossierNom) {
        m_dossierNom = dossierNom;
    }
    
    /**
     * Null here means no product is linked, unlike a primitive int, which could not express that.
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
    
    public Integer getEmployeIdentiteId() {
        return m_employeIdentiteId;
    }
    
    public void setEmployeIdentiteId(Integer employeIdentiteId) {
        m_employeIdentiteId = employeIdentiteId;
    }
    
    public String getEmployeNomAffiche() {
        return m_employeNomAffiche;
    }
    
    public void setEmployeNomAffiche(String employeNomAffiche) {
        m_employeNomAffiche = employeNomAffiche;
    }
    
    public String getEmployeNoRole() {
        return m_employeNoRole;
    }
    
    public void setEmployeNoRole(String employeNoRole) {
        m_employeNoRole = employeNoRole;
    }
    
    /**
     * Quantities are Double rather than double so that "not entered" (null) stays distinct from
     * 0.0.
     */
    public Double getQuantiteBonne() {
        return m_quantiteBonne;
    }
    
    public void setQuantiteBonne(Double quantiteBonne) {
        m_quantiteBonne = quantiteBonne;
    }
    
    public Double getQuantiteRebut() {
        return m_quantiteRebut;
    }
    
    public void setQuantiteRebut(Double quantiteRebut) {
        m_quantiteRebut = quantiteRebut;
    }
    
    /**
     * Returns the stored list itself, so changes made by the caller show up in this activity.
     */
    public List<ActiviteAttachment> getAttachments() {
        return m_attachments;
    }
    
    /**
     * Keeps the caller's list reference without copying it; null leaves the activity without
     * attachments.
     */
    public void setAttachments(List<ActiviteAttachment> attachments) {
        m_attachments = attachments;
    }
}
