/*
 * Holds one serializable cluster maintenance record: flags and messages for the maintenance notice
 * and forced disconnection, a workers string, and an array of per-server deployment entries. The
 * array is never resized in place; each add or remove builds a new array and stores it through
 * setDeploiements. getDeploiement looks an entry up by server name and builds a detached one when
 * none matches. Equality and hashing cover every field, with the deployment array compared element
 * by element, while toString shows only two fields.
 */
package ch.idinfo.rest.cluster;

import java.io.Serializable;
import java.util.Arrays;

import org.joda.time.DateTime;

public class ClusterMaintenance implements Serializable {

	private static final long serialVersionUID = -1L;
	
	private Integer m_id;
	
	private int m_dbElementId;
	
	private DateTime m_dateMutation;	
	
	private boolean m_activerMsgMaintenance;
	
	private boolean m_forcerDeconnexion;
	
	private String m_msgAvantMaintenance;
	
	private String m_msgApresDeconnexion;
	
	private String m_tomcatWorkers;
	
	/**
	 * May be null until getDeploiements or setDeploiements runs. The lookup, add and remove
	 * methods read it through getDeploiements, so they see an empty array instead.
	 */
	private ClusterMaintenanceDeploiement[] m_deploiements;
	
	public ClusterMaintenance()
	{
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
	
	public boolean isActiverMsgMaintenance() {
		return m_activerMsgMaintenance;
	}

	public void setActiverMsgMaintenance(final boolean activerMsgMaintenance) {
		this.m_activerMsgMaintenance = activerMsgMaintenance;
	}

	public boolean isForcerDeconnexion() {
		return m_forcerDeconnexion;
	}

	public void setForcerDeconnexion(final boolean forcerDeconnexion) {
		this.m_forcerDeconnexion = forcerDeconnexion;
	}

	public String getMsgAvantMaintenance() {
		return m_msgAvantMaintenance;
	}

	public void setMsgAvantMaintenance(final String msgAvantMaintenance) {
		this.m_msgAvantMaintenance = msgAvantMaintenance;
	}

	public String getMsgApresDeconnexion() {
		return m_msgApresDeconnexion;
	}

	public void setMsgApresDeconnexion(final String msgApresDeconnexion) {
		this.m_msgApresDeconnexion= msgApresDeconnexion;
	}

	public String getTomcatWorkers() {
		return m_tomcatWorkers;
	}

	public void setTomcatWorkers(final String tomcatWorkers) {
		this.m_tomcatWorkers = tomcatWorkers;
	}

	/**
	 * Replaces a null array with an empty one in the field itself, so after the first call the
	 * object no longer holds null. equals and hashCode read the field directly and see this
	 * change. The internal array is returned as is, so writing into it changes this maintenance.
	 */
	public ClusterMaintenanceDeploiement[] getDeploiements() {
		if (m_deploiements == null)
		{
			m_deploiements = new ClusterMaintenanceDeploiement[0];
		}
		
		return m_deploiements;
	}

	/**
	 * Retourne le déploiement associé au serveur fourni.
	 * Si le déploiement n'existe pas encore, créé un nouveau déploiement avec les valeurs
	 * initiales stipulées pour le serveur / hostname, sans l'ajouter aux déploiements
	 * de cette maintenance.
	 * @param serveur serveur dont on veut le déploiement
	 * @param webappHostname hostname de la webapp utilisé pour un nouveau déploiement
	 * @return le déploiement, existant ou non, associé au serveur
	 */
	public ClusterMaintenanceDeploiement getDeploiement(final String serveur, final String webappHostname)
	{
		// Linear scan by server name using String equality. If two entries share a name, the
		// earlier one wins.
		for (final ClusterMaintenanceDeploiement deploiement : this.getDeploiements())
		{
			if (deploiement.getServeur().equals(serveur))
			{
				return deploiement;
			}		
		}

		// When nothing matches, the new entry carries only the server and hostname. It stays
		// outside the array until the caller passes it to addDeploiement.
		final ClusterMaintenanceDeploiement deploiement = new ClusterMaintenanceDeploiement();
		deploiement.setServeur(serveur);
		deploiement.setWebappHostname(webappHostname);
		
		return deploiement;		
	}
	
	public void setDeploiements(final ClusterMaintenanceDeploiement... deploiements) {
		this.m_deploiements = deploiements;
	}
	
	/**
	 * Copies the current entries into an array one longer and puts the new one last. For example,
	 * 2 entries become a 3-slot array with the new entry at index 2. There is no check for a
	 * server name already present, so duplicates can be added.
	 */
	public void addDeploiement(final ClusterMaintenanceDeploiement deploiement) {
		final ClusterMaintenanceDeploiement[] deploiements = new ClusterMaintenanceDeploiement[getDeploiements().length + 1];
		
		int i = 0;
		for (final ClusterMaintenanceDeploiement preexistingDeploiement : getDeploiements())
		{
			deploiements[i++] = preexistingDeploiement;
		}
		// The old length is exactly the one slot the copy loop left empty.
		deploiements[getDeploiements().length] = deploiement;
		
		setDeploiements(deploiements);
	}
	
	/**
	 * Removal compares by reference, not equals, so the caller must pass the very instance held in
	 * the array. The new array is one shorter, so that instance is expected to appear exactly
	 * once.
	 */
	public void removeDeploiement(final ClusterMaintenanceDeploiement deploiement) {
		final ClusterMaintenanceDeploiement[] deploiements = new ClusterMaintenanceDeploiement[getDeploiements().length - 1];
		
		int i = 0;
		for (final ClusterMaintenanceDeploiement preexistingDeploiement : getDeploiements())
		{
			if (preexistingDeploiement != deploiement)
			{
				deploiements[i++] = preexistingDeploiement;
			}				
		}	
		
		setDeploiements(deploiements);
	}	

	@Override
	public String toString() {
		return "ClusterMaintenance[activerMsgMaintenance=" + m_activerMsgMaintenance
				+ ", tomcatWorkers=" + m_tomcatWorkers
				+ "]";
	}

	/**
	 * 1231 and 1237 are the values Boolean.hashCode uses for true and false. The field set matches
	 * equals, so equal maintenances hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (m_activerMsgMaintenance ? 1231 : 1237);
		result = prime * result
				+ ((m_dateMutation == null) ? 0 : m_dateMutation.hashCode());
		result = prime * result + m_dbElementId;
		result = prime * result + Arrays.hashCode(m_deploiements);
		result = prime * result + (m_forcerDeconnexion ? 1231 : 1237);
		result = prime * result + ((m_id == null) ? 0 : m_id.hashCode());
		result = prime
				* result
				+ ((m_msgApresDeconnexion == null) ? 0 : m_msgApresDeconnexion
						.hashCode());
		result = prime
				* result
				+ ((m_msgAvantMaintenance == null) ? 0 : m_msgAvantMaintenance
						.hashCode());
		result = prime * result
				+ ((m_tomcatWorkers == null) ? 0 : m_tomcatWorkers.hashCode());
		return result;
	}

	/**
	 * The getClass check means an instance of a subclass never equals a plain ClusterMaintenance.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClusterMaintenance other = (ClusterMaintenance) obj;
		if (m_activerMsgMaintenance != other.m_activerMsgMaintenance)
			return false;
		if (m_dateMutation == null) {
			if (other.m_dateMutation != null)
				return false;
		} else if (!m_dateMutation.equals(other.m_dateMutation))
			return false;
		if (m_dbElementId != other.m_dbElementId)
			return false;
		if (!Arrays.equals(m_deploiements, other.m_deploiements))
			return false;
		if (m_forcerDeconnexion != other.m_forcerDeconnexion)
			return false;
		if (m_id == null) {
			if (other.m_id != null)
				return false;
		} else if (!m_id.equals(other.m_id))
			return false;
		if (m_msgApresDeconnexion == null) {
			if (other.m_msgApresDeconnexion != null)
				return false;
		} else if (!m_msgApresDeconnexion.equals(other.m_msgApresDeconnexion))
			return false;
		if (m_msgAvantMaintenance == null) {
			if (other.m_msgAvantMaintenance != null)
				return false;
		} else if (!m_msgAvantMaintenance.equals(other.m_msgAvantMaintenance))
			return false;
		if (m_tomcatWorkers == null) {
			if (other.m_tomcatWorkers != null)
				return false;
		} else if (!m_tomcatWorkers.equals(other.m_tomcatWorkers))
			return false;
		return true;
	}
		
}
