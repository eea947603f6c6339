/*
 * A syncable sample record with fields of several kinds: strings, a boolean, dates, a primitive
 * and a boxed number, a character code and an optional link id. The char constants list the
 * allowed values for the code field. Id and mutation date serve ISyncable, and the other members
 * only get and set.
 */
package ch.idinfo.rest.tutorial;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class Tutorial implements ISyncable {	
	
	/**
	 * Each constant's char is the first letter of its name; these are the values meant for m_code.
	 */
	public final static char ALPHA = 'A';
	public final static char BRAVO = 'B';
	public final static char CHARLIE = 'C';
	public final static char DELTA = 'D';
	public final static char ECHO = 'E';
	public final static char JAVAMEETING = 'J';

	private int m_id;
	
	// date d'enregistrement
	private DateTime m_dateMutation;
	
	// nom
	private String m_nom;
	
	// description
	private String m_description;
	
	/**
	 * Primitive boolean, false until set.
	 */
	private boolean m_gentil;
	
	private DateTime m_dateJour;
	
	/**
	 * nombre1 is a primitive int and defaults to 0, while nombre2 below is an Integer that stays
	 * null when absent.
	 */
	private int m_nombre1;
	
	private Integer m_nombre2;
	
	// un des codes ALPHA à JAVAMEETING
	private char m_code;

	/**
	 * Nullable id of another record, null when there is no link.
	 */
	private Integer m_copainId;
	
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
	
	public String getDescription() {
		return m_description;
	}
	
	public void setDescription(String description) {
		m_description = description;
	}
	
	public boolean isGentil() {
		return m_gentil;
	}
	
	public void setGentil(boolean gentil) {
		m_gentil = gentil;
	}
	
	public DateTime getDateJour() {
		return m_dateJour;
	}
	
	public void setDateJour(DateTime dateJour) {
		m_dateJour = dateJour;
	}
	
	public int getNombre1() {
		return m_nombre1;
	}
	
	public void setNombre1(int nombre1) {
		m_nombre1 = nombre1;
	}
	
	public Integer getNombre2() {
		return m_nombre2;
	}
	
	public void setNombre2(Integer nombre2) {
		m_nombre2 = nombre2;
	}
	
	public char getCode() {
		return m_code;
	}
	
	/**
	 * Any char is accepted; nothing checks it against the constants, and the field starts as the
	 * zero char, not ALPHA.
	 */
	public void setCode(char code) {
		m_code = code;
	}

	public Integer getCopainId() {
		return m_copainId;
	}

	public void setCopainId(Integer copainId) {
		this.m_copainId = copainId;
	}

}
