/*
 * Flat mutable bean of integer ids and boolean flags, each with a plain getter and setter and no
 * annotations, so any mapping follows bean naming. Required ids are primitive ints, optional ids
 * are nullable Integer, and flags are primitive booleans.
 */
package ch.idinfo.rest.osimobile;

public class OsimobileConf {

	/**
	 * Primitive ints default to 0, so an unset id reads as 0, unlike the Integer fields below,
	 * which stay null.
	 */
	private int m_id;
	private int m_dbElementId;
	private Integer m_prestDeplId;
	private Integer m_prestFinActId;
	private Integer m_prestKmId;
	/**
	 * Four independent numbered slots; nothing links them or checks for the same id across them.
	 */
	private Integer m_prestFav1Id;
	private Integer m_prestFav2Id;
	private Integer m_prestFav3Id;
	private Integer m_prestFav4Id;
	/**
	 * Booleans default to false and expose is-prefixed getters, which bean tools map to the
	 * property names impression, saisieDirecte and so on.
	 */
	private boolean m_impression;
	private boolean m_saisieDirecte;
	private boolean m_dosSoinsWeb;
	private Integer m_dbClassementId;
	private boolean m_creaRealise;
	private boolean m_employe;
	private boolean m_demarreAuto;

	public int getId() {
		return m_id;
	}

	/**
	 * Setters store values unchecked, so zero or negative ids are accepted.
	 */
	public void setId(int m_id) {
		this.m_id = m_id;
	}

	public int getDbElementId() {
		return m_dbElementId;
	}

	public void setDbElementId(int m_dbElementId) {
		this.m_dbElementId = m_dbElementId;
	}

	/**
	 * Returns null when never set, so a caller unboxing into int gets a NullPointerException.
	 */
	public Integer getPrestDeplId() {
		return m_prestDeplId;
	}

	public void setPrestDeplId(Integer m_prestDeplId) {
		this.m_prestDeplId = m_prestDeplId;
	}

	public Integer getPrestFinActId() {
		return m_prestFinActId;
	}

	public void setPrestFinActId(Integer m_prestFinActId) {
		this.m_prestFinActId = m_prestFinActId;
	}

	public Integer getPrestKmId() {
		return m_prestKmId;
	}

	public void setPrestKmId(Integer m_prestKmId) {
		this.m_prestKmId = m_prestKmId;
	}

	public Integer getPrestFav1Id() {
		return m_prestFav1Id;
	}

	public void setPrestFav1Id(Integer m_prestFav1Id) {
		this.m_prestFav1Id = m_prestFav1Id;
	}

	public Integer getPrestFav2Id() {
		return m_prestFav2Id;
	}

	public void setPrestFav2Id(Integer m_prestFav2Id) {
		this.m_prestFav2Id = m_prestFav2Id;
	}

	public Integer getPrestFav3Id() {
		return m_prestFav3Id;
	}

	public void setPrestFav3Id(Integer m_prestFav3Id) {
		this.m_prestFav3Id = m_prestFav3Id;
	}

	public Integer getPrestFav4Id() {
		return m_prestFav4Id;
	}

	public void setPrestFav4Id(Integer m_prestFav4Id) {
		this.m_prestFav4Id = m_prestFav4Id;
	}

	public boolean isImpression() {
		return m_impression;
	}

	public void setImpression(boolean m_impression) {
		this.m_impression = m_impression;
	}

	public boolean isSaisieDirecte() {
		return m_saisieDirecte;
	}

	public void setSaisieDirecte(boolean m_saisieDirecte) {
		this.m_saisieDirecte = m_saisieDirecte;
	}

	public boolean isDosSoinsWeb() {
		return m_dosSoinsWeb;
	}

	public void setDosSoinsWeb(boolean m_dosSoinsWeb) {
		this.m_dosSoinsWeb = m_dosSoinsWeb;
	}

	public Integer getDbClassementId() {
		return m_dbClassementId;
	}

	public void setDbClassementId(Integer m_dbClassementId) {
		this.m_dbClassementId = m_dbClassementId;
	}

	public boolean isCreaRealise() {
		return m_creaRealise;
	}

	public void setCreaRealise(boolean m_creaRealise) {
		this.m_creaRealise = m_creaRealise;
	}

	public boolean isEmploye() {
		return m_employe;
	}

	public void setEmploye(boolean m_employe) {
		this.m_employe = m_employe;
	}

	public boolean isDemarreAuto() {
		return m_demarreAuto;
	}

	public void setDemarreAuto(boolean m_demarreAuto) {
		this.m_demarreAuto = m_demarreAuto;
	}
}
