/*
 * Extends Produit with extra fields: a colour string, a duree with a dureeCalculee flag, family
 * and group names, a cumul code id, several boolean flags and two nullable function ids. It adds
 * no behaviour, so each method reads or writes one field. Id, nom, dateMutation and the other
 * Produit fields, together with the ISyncable contract, are inherited unchanged.
 */
package ch.idinfo.rest.produit;

public class Prestation extends Produit {
	/**
	 * Stored as given; no format check is made on the colour text.
	 */
	private String m_colorHexa;
	private boolean m_dureeCalculee;
	/**
	 * Nullable Integer held alongside the dureeCalculee flag; nothing in this class derives one
	 * from the other.
	 */
	private Integer m_duree;
	
	private String m_familleName;
	private String m_groupe;
	/**
	 * Plain Integer id, not a CodeCumul object; nothing here resolves it.
	 */
	private Integer m_codeCumulId;
	
	/**
	 * Primitive flags read false until set, while the two function ids below read null.
	 */
	private boolean m_interv;
	private boolean m_patient;
	private boolean m_employe;
	private boolean m_saisie;

	/**
	 * Nullable ids, so an unset one is null rather than 0.
	 */
	private Integer m_fctTpsReelId;
	private Integer m_fctDiffId;
	private boolean m_influenceDureeMvtPrec;
	private boolean m_raiHc;

	public boolean isInterv() {
		return m_interv;
	}

	public void setInterv(boolean interv) {
		m_interv = interv;
	}

	public boolean isPatient() {
		return m_patient;
	}

	public void setPatient(boolean patient) {
		m_patient = patient;
	}

	public boolean isEmploye() {
		return m_employe;
	}

	public void setEmploye(boolean employe) {
		m_employe = employe;
	}

	public String getColorHexa() {
		return m_colorHexa;
	}

	public void setColorHexa(String colorHexa) {
		m_colorHexa = colorHexa;
	}

	public boolean isSaisie() {
		return m_saisie;
	}

	public void setSaisie(boolean saisie) {
		m_saisie = saisie;
	}

	public Integer getFctTpsReelId() {
		return m_fctTpsReelId;
	}

	public void setFctTpsReelId(Integer fctTpsReelId) {
		m_fctTpsReelId = fctTpsReelId;
	}

	public boolean isInfluenceDureeMvtPrec() {
		return m_influenceDureeMvtPrec;
	}

	public void setInfluenceDureeMvtPrec(boolean influenceDureeMvtPrec) {
		m_influenceDureeMvtPrec = influenceDureeMvtPrec;
	}

	public boolean isDureeCalculee() {
		return m_dureeCalculee;
	}

	public void setDureeCalculee(boolean dureeCalculee) {
		m_dureeCalculee = dureeCalculee;
	}

	public Integer getFctDiffId() {
		return m_fctDiffId;
	}

	public void setFctDiffId(Integer fctDiffId) {
		m_fctDiffId = fctDiffId;
	}

	public boolean isRaiHc() {
		return m_raiHc;
	}

	public void setRaiHc(boolean raiHc) {
		m_raiHc = raiHc;
	}

	public Integer getDuree() {
		return m_duree;
	}

	public void setDuree(Integer duree) {
		m_duree = duree;
	}

	public Integer getCodeCumulId() {
		return m_codeCumulId;
	}

	public void setCodeCumulId(Integer codeCumulId) {
		m_codeCumulId = codeCumulId;
	}

	public String getFamilleName() {
		return m_familleName;
	}

	public void setFamilleName(String familleName) {
		m_familleName = familleName;
	}

	public String getGroupe() {
		return m_groupe;
	}

	public void setGroupe(String groupe) {
		m_groupe = groupe;
	}
}
