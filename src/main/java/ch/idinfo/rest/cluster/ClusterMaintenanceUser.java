/*
 * Serializable record linking a user id to a flag saying whether the maintenance message is shown
 * to that user. It also carries the id, element id and mutation date found on the other records in
 * this package. It has only accessors and does not override equals or hashCode, so two instances
 * are equal only when they are the same object.
 */
package ch.idinfo.rest.cluster;

import java.io.Serializable;

import org.joda.time.DateTime;

public class ClusterMaintenanceUser implements Serializable {

	private static final long serialVersionUID = -1L;
	
	private Integer m_id;
	
	private int m_dbElementId;
	
	private DateTime m_dateMutation;
	
	/**
	 * Boxed, so it can stay null when no user is set.
	 */
	private Integer m_utilisateurId;	
	
	private boolean m_afficherMsgMaintenance;
	
	public ClusterMaintenanceUser() {		
		super();
	}
	
	public Integer getId() {
		return m_id;
	}

	public void setId(final Integer id) {
		this.m_id = id;
	}

	public int getDbElementId() {
		return m_dbElementId;
	}

	public void setDbElementId(final int dbElementId) {
		this.m_dbElementId = dbElementId;
	}
	
	public DateTime getDateMutation() {
		return m_dateMutation;
	}

	public void setDateMutation(final DateTime dateMutation) {
		this.m_dateMutation = dateMutation;
	}

	public boolean isAfficherMsgMaintenance() {
		return m_afficherMsgMaintenance;
	}

	public void setAfficherMsgMaintenance(final boolean afficherMsgMaintenance) {
		this.m_afficherMsgMaintenance = afficherMsgMaintenance;
	}

	public Integer getUtilisateurId() {
		return m_utilisateurId;
	}

	public void setUtilisateurId(final Integer utilisateurId) {
		this.m_utilisateurId = utilisateurId;
	}

	
}
