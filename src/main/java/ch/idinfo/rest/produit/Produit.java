/*
 * Serves as the base product record, subclassed by Prestation and ArticleUnique, and implements
 * ISyncable through its id and mutation date. Its fields are references, names and unit labels,
 * with familleId and nombre as nullable Integers. Accessors store and return values unchanged, so
 * a subclass instance can be passed anywhere a Produit or an ISyncable is expected.
 */
package ch.idinfo.rest.produit;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class Produit implements ISyncable {
	/**
	 * The identifier ISyncable exposes; separate from m_dbElementId, and both read 0 until set.
	 */
	private int m_id;

	private int m_dbElementId;
	private DateTime m_dateMutation;
	
	/**
	 * A free string kept apart from the Java subclass type; nothing here checks that the two
	 * agree.
	 */
	private String m_typeProduit;
	private String m_ref1;
	private String m_ref2;
	private Integer m_familleId;
	private String m_nom;
	private String m_description;
	private String m_uniteVenteAbr;
	private String m_uniteVenteNom;
	/**
	 * An Integer here, whereas MvtTerminal keeps its nombre as a Double.
	 */
	private Integer m_nombre;
	
	@Override
	public int getId() {
		return m_id;
	}

	public void setId(int id) {
		m_id = id;
	}

	public int getDbElementId() {
		return m_dbElementId;
	}

	public void setDbElementId(int dbElementId) {
		m_dbElementId = dbElementId;
	}

	@Override
	public DateTime getDateMutation() {
		return m_dateMutation;
	}

	@Override
	public void setDateMutation(DateTime dateMutation) {
		m_dateMutation = dateMutation;
	}

	public String getTypeProduit() {
		return m_typeProduit;
	}

	public void setTypeProduit(String typeProduit) {
		m_typeProduit = typeProduit;
	}

	public String getRef1() {
		return m_ref1;
	}

	public void setRef1(String ref1) {
		m_ref1 = ref1;
	}

	public String getRef2() {
		return m_ref2;
	}

	public void setRef2(String ref2) {
		m_ref2 = ref2;
	}

	public Integer getFamilleId() {
		return m_familleId;
	}

	public void setFamilleId(Integer familleId) {
		m_familleId = familleId;
	}

	public String getNom() {
		return m_nom;
	}

	public void setNom(String nom) {
		m_nom = nom;
	}

	public String getDescription() {
		return m_description;
	}

	public void setDescription(String description) {
		m_description = description;
	}

	public String getUniteVenteAbr() {
		return m_uniteVenteAbr;
	}

	public void setUniteVenteAbr(String uniteVenteAbr) {
		m_uniteVenteAbr = uniteVenteAbr;
	}

	public String getUniteVenteNom() {
		return m_uniteVenteNom;
	}

	public void setUniteVenteNom(String uniteVenteNom) {
		m_uniteVenteNom = uniteVenteNom;
	}

	public Integer getNombre() {
		return m_nombre;
	}

	public void setNombre(Integer nombre) {
		m_nombre = nombre;
	}
}
