/*
 * Describes the deployment of a maintenance on one server: the server name, webapp hostname, start
 * and end times, a status string, a message and the addresses to notify. ClusterMaintenance keeps
 * an array of these and finds them by server name. Equality and hashing take every field into
 * account, including the notification addresses.
 */
package ch.idinfo.rest.cluster;

import java.io.Serializable;

import org.joda.time.DateTime;

public class ClusterMaintenanceDeploiement implements Serializable {
	
	private static final long serialVersionUID = -1L;
	
	private Integer m_id;
	
	private int m_dbElementId;
	
	private DateTime m_dateMutation;

	/**
	 * This is the key ClusterMaintenance.getDeploiement matches against. That lookup calls equals
	 * on this value for every stored entry, so stored entries are expected to have a server set.
	 */
	private String m_serveur;
	
	private String m_webappHostname;
	
	private DateTime m_debut;
	
	private DateTime m_fin;
	
	private String m_statut;

	private String m_message;
	
	/**
	 * A null or empty value is replaced with a fixed default address the first time
	 * getEmailsANotifier is called.
	 */
	private String m_emailsANotifier;
	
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

	public String getServeur() {
		return m_serveur;
	}

	public void setServeur(final String serveur) {
		this.m_serveur = serveur;
	}
	
	public String getWebappHostname() {
		return m_webappHostname;
	}

	public void setWebappHostname(final String webappHostname) {
		m_webappHostname = webappHostname;
	}

	public DateTime getDebut() {
		return m_debut;
	}

	public void setDebut(final DateTime debut) {
		this.m_debut = debut;
	}

	public DateTime getFin() {
		return m_fin;
	}

	public void setFin(final DateTime fin) {
		this.m_fin = fin;
	}

	public String getStatut() {
		return m_statut;
	}

	public void setStatut(final String statut) {
		this.m_statut = statut;
	}
	
	public String getMessage() {
		return m_message;
	}
	
	public void setMessage(final String message) {
		this.m_message = message;
	}
	
	/**
	 * Stores the default in the field rather than only returning it. After this call, equals and
	 * hashCode see the default, so an entry whose getter ran and an otherwise identical entry
	 * still holding null compare unequal.
	 */
	public String getEmailsANotifier() {
		if (m_emailsANotifier == null || m_emailsANotifier.length() == 0) {
			m_emailsANotifier = "maintenance@mail.example";
		}
		return m_emailsANotifier;
	}

	public void setEmailsANotifier(final String emailsANotifier) {
		m_emailsANotifier = emailsANotifier;
	}

	@Override
	public String toString() {
		return "ClusterMaintenanceDeploiement[serveur=" + m_serveur
				+ ", webapp=" + getWebappHostname()
				+ ", autoDeployStageType=" + m_statut
				+ "]";
	}

	/**
	 * Reads every field directly, so the default notification address only counts once the getter
	 * has stored it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((m_dateMutation == null) ? 0 : m_dateMutation.hashCode());
		result = prime * result + m_dbElementId;
		result = prime * result + ((m_debut == null) ? 0 : m_debut.hashCode());
		result = prime * result + ((m_emailsANotifier == null) ? 0 : m_emailsANotifier.hashCode());
		result = prime * result + ((m_fin == null) ? 0 : m_fin.hashCode());
		result = prime * result + ((m_id == null) ? 0 : m_id.hashCode());
		result = prime * result + ((m_message == null) ? 0 : m_message.hashCode());
		result = prime * result + ((m_serveur == null) ? 0 : m_serveur.hashCode());
		result = prime * result + ((m_statut == null) ? 0 : m_statut.hashCode());
		result = prime * result +((m_webappHostname == null) ? 0 : m_webappHostname.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Each field is compared null-safely. The same fields are used in hashCode, so equal
		// entries hash alike.
		ClusterMaintenanceDeploiement other = (ClusterMaintenanceDeploiement) obj;
		if (m_dateMutation == null) {
			if (other.m_dateMutation != null)
				return false;
		} else if (!m_dateMutation.equals(other.m_dateMutation))
			return false;
		if (m_dbElementId != other.m_dbElementId)
			return false;
		if (m_debut == null) {
			if (other.m_debut != null)
				return false;
		} else if (!m_debut.equals(other.m_debut))
			return false;
		if (m_emailsANotifier == null){
			if (other.m_emailsANotifier != null) {
				return false;
			}
		} else if (!m_emailsANotifier.equals(other.m_emailsANotifier)) {
				return false;
		}
		if (m_fin == null) {
			if (other.m_fin != null)
				return false;
		} else if (!m_fin.equals(other.m_fin))
			return false;
		if (m_id == null) {
			if (other.m_id != null)
				return false;
		} else if (!m_id.equals(other.m_id))
			return false;
		if (m_message == null) {
			if (other.m_message != null)
				return false;
		} else if (!m_message.equals(other.m_message))
			return false;
		if (m_serveur == null) {
			if (other.m_serveur != null)
				return false;
		} else if (!m_serveur.equals(other.m_serveur))
			return false;
		if (m_statut == null) {
			if (other.m_statut != null)
				return false;
		} else if (!m_statut.equals(other.m_statut))
			return false;
		if (m_webappHostname == null) {
			if (other.m_webappHostname != null)
				return false;
		} else if (!m_webappHostname.equals(other.m_webappHostname))
			return false;
		return true;
	}

}
