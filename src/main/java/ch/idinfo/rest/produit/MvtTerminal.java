/*
 * Carries one movement record: a long client id, a nullable server id, nullable Integer links to
 * other records, a DateTime date and optional duree, nombre and montant values. Besides its
 * accessors it formats itself: toStringDuree reads duree as minutes and prints it as HH:mm,
 * toStringHistoRub joins the non-zero duree, nombre and montant into a bracketed suffix, and
 * toStringDebug prints most fields on one line. The formatting methods go through the getters, so
 * they always reflect the current field values.
 */
package ch.idinfo.rest.produit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class MvtTerminal {
	// Identifiants d'un mouvement
	private long m_clientId;
	/**
	 * A Long rather than a long, so it can be null, unlike m_clientId, which reads 0 when unset.
	 */
	private Long m_serverId;
	private int m_dbElementId;
	private int m_status;

	// Identifiants d'autres objets
	private Integer m_idRoleEmp;
	private Integer m_idRolePat;
	private Integer m_idProduit;
	private Integer m_idTache;
	private DateTime m_datePrestation;
	/**
	 * A count of minutes, as toStringDuree reads it; null when there is none.
	 */
	private Integer m_duree;
	/**
	 * Nullable Double; toStringHistoRub skips it when it is null or 0.0.
	 */
	private Double m_nombre;
	private Double m_montant;
	private LocalDate m_dateNaissancePat;

	// Propriétés
	private boolean m_saisieDifferee;
	private boolean m_saisieRepartie;
	private boolean m_patSaisiParRef;
	private String m_remarque;
	private boolean m_main;

	private boolean m_saisieDirecte;
	private Integer m_idLocalTache;

	/**
	 * Plain Integer id; this class holds no CodeCumul object for it.
	 */
	private Integer m_codeCumulId;
	
	public long getClientId() {
		return m_clientId;
	}
	public void setClientId(long clientId) {
		m_clientId = clientId;
	}
	public Long getServerId() {
		return m_serverId;
	}
	public void setServerId(Long serverId) {
		m_serverId = serverId;
	}
	public int getDbElementId() {
		return m_dbElementId;
	}
	public void setDbElementId(int dbElementId) {
		m_dbElementId = dbElementId;
	}
	public int getStatus() {
		return m_status;
	}
	public void setStatus(int status) {
		m_status = status;
	}
	public Integer getIdRoleEmp() {
		return m_idRoleEmp;
	}
	public void setIdRoleEmp(Integer idRoleEmp) {
		m_idRoleEmp = idRoleEmp;
	}
	public Integer getIdRolePat() {
		return m_idRolePat;
	}
	public void setIdRolePat(Integer idRolePat) {
		m_idRolePat = idRolePat;
	}
	public Integer getIdProduit() {
		return m_idProduit;
	}
	public void setIdProduit(Integer idProduit) {
		m_idProduit = idProduit;
	}
	public Integer getIdTache() {
		return m_idTache;
	}
	public void setIdTache(Integer idTache) {
		m_idTache = idTache;
	}
	public DateTime getDatePrestation() {
		return m_datePrestation;
	}
	public void setDatePrestation(DateTime datePrestation) {
		m_datePrestation = datePrestation;
	}
	public Integer getDuree() {
		return m_duree;
	}
	public void setDuree(Integer duree) {
		m_duree = duree;
	}
	public Double getNombre() {
		return m_nombre;
	}
	public void setNombre(Double nombre) {
		m_nombre = nombre;
	}
	public Double getMontant() {
		return m_montant;
	}
	public void setMontant(Double montant) {
		m_montant = montant;
	}
	public LocalDate getDateNaissancePat() {
		return m_dateNaissancePat;
	}
	public void setDateNaissancePat(LocalDate dateNaissancePat) {
		m_dateNaissancePat = dateNaissancePat;
	}
	public boolean isSaisieDifferee() {
		return m_saisieDifferee;
	}
	public void setSaisieDifferee(boolean saisieDifferee) {
		m_saisieDifferee = saisieDifferee;
	}
	public boolean isSaisieRepartie() {
		return m_saisieRepartie;
	}
	public void setSaisieRepartie(boolean saisieRepartie) {
		m_saisieRepartie = saisieRepartie;
	}
	public boolean isPatSaisiParRef() {
		return m_patSaisiParRef;
	}
	public void setPatSaisiParRef(boolean patSaisiParRef) {
		m_patSaisiParRef = patSaisiParRef;
	}
	public String getRemarque() {
		return m_remarque;
	}
	public void setRemarque(String remarque) {
		m_remarque = remarque;
	}
	public boolean isMain() {
		return m_main;
	}
	public void setMain(boolean main) {
		m_main = main;
	}
	public Integer getIdLocalTache() {
		return m_idLocalTache;
	}
	public void setIdLocalTache(Integer idLocalTache) {
		m_idLocalTache = idLocalTache;
	}
	public Integer getCodeCumulId() {
		return m_codeCumulId;
	}
	public void setCodeCumulId(Integer codeCumulId) {
		m_codeCumulId = codeCumulId;
	}
	public boolean isSaisieDirecte() {
		return m_saisieDirecte;
	}
	public void setSaisieDirecte(boolean saisieDirecte) {
		m_saisieDirecte = saisieDirecte;
	}
	
	public String toStringDuree() {
		// A null duree yields an empty string, so callers can append the result without checking.
		if (m_duree==null) {
			return "";
        }
        // Minutes become milliseconds within the day, so 135 gives 8,100,000 ms and prints 02:15;
        // UTC keeps the default time zone from shifting the hour, and a day or more wraps, so 1500
        // minutes prints 01:00.
        return new LocalTime(m_duree*60*1000, DateTimeZone.UTC).toString("HH:mm");
	}
	
	// retourne " (durée/nombre/montant)" avec les valeurs non nulles, ou "" si aucune
	public String toStringHistoRub() {
		// Each part starts with " (" while the builder is still empty and with "/" after that, so
		// duree 90, nombre 2.0 and a null montant give " (01:30/2.0)", and a montant of 15.5 alone
		// gives " (15.5)".
		StringBuilder sb = new StringBuilder();
		// Zero counts as absent just like null, so a 0 or 0.0 value adds nothing to the text.
		if (getDuree()!=null && getDuree()!=0) {
			sb.append(" (");
			sb.append(toStringDuree());
		}
        if (getNombre()!=null && getNombre()!=0) {
        	sb.append(sb.length()==0 ?" (" : "/");
            sb.append(getNombre());
        }
        if (getMontant()!=null && getMontant()!=0) {
        	sb.append(sb.length()==0 ?" (" : "/");
            sb.append(getMontant());
        }
        // The bracket is closed only when some part was written, so with no values the result
        // stays "".
        if (sb.length()>0) {
        	sb.append(")");
        }
        return sb.toString();
	}

	/**
	 * Prints fields in a fixed order that differs from declaration order, labels codeCumulId as
	 * cumul, and leaves out idRoleEmp, status, saisieRepartie and idLocalTache; null values print
	 * as "null".
	 */
	public String toStringDebug() {
		StringBuilder sb = new StringBuilder();
		sb.append("MvtTerminal[");
	    sb.append("idRolePat=").append(getIdRolePat()).append(",");
	    sb.append("idProduit=").append(getIdProduit()).append(",");
	    sb.append("datePrestation=").append(getDatePrestation()).append(",");
	    sb.append("duree=").append(getDuree()).append(",");
	    sb.append("nombre=").append(getNombre()).append(",");
	    sb.append("montant=").append(getMontant()).append(",");
	    sb.append("cumul=").append(getCodeCumulId()).append(",");
	    sb.append("saisieDirecte=").append(isSaisieDirecte()).append(",");
	    sb.append("saisieDifferee=").append(isSaisieDifferee()).append(",");
	    sb.append("patSaisiParRef=").append(isPatSaisiParRef()).append(",");
	    sb.append("dateNaisPat=").append(getDateNaissancePat()).append(",");
	    sb.append("remarque=").append(getRemarque()).append(",");
	    sb.append("dbElementId=").append(getDbElementId()).append(",");
	    sb.append("serverId=").append(getServerId()).append(",");
	    sb.append("idTache=").append(getIdTache()).append(",");
	    sb.append("clientId=").append(getClientId()).append(",");
	    sb.append("main=").append(isMain()?"true":"false").append("]");
		return sb.toString();
	}
}
