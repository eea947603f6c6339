/*
 * Serializable record of one user session: hostname, session id, login code and start time. It
 * also carries the id, element id and mutation date shared with the other records here. The two
 * shorter constructors chain into the four-argument one, which stores each value through its
 * setter, and any argument left out becomes null. Only accessors follow, and equals and hashCode
 * are not overridden.
 */
package ch.idinfo.rest.cluster;

import java.io.Serializable;

import org.joda.time.DateTime;

public class UserSession implements Serializable {

	private static final long serialVersionUID = -1L;
	
	private Integer m_id;
	
	private int m_dbElementId;
	
	private DateTime m_dateMutation;
	
	private String m_hostname;
		
	private String m_sessionId;
    
    private String m_codeLogin;
    
    private DateTime m_startTime;		
		
	public UserSession() {
		// Every value passed down the chain is null. m_id and m_dateMutation also stay null, and
		// m_dbElementId stays 0, until their setters run.
		this(null, null, null, null);
	}
	
	public UserSession(final String hostname, final String sessionId, final String codeLogin) {
		// Leaves the start time null; a caller needing one must use the four-argument form or call
		// setStartTime.
		this(hostname, sessionId, codeLogin, null);
	}		
		
	public UserSession(final String hostname, final String sessionId, final String codeLogin, final DateTime startTime) {
		super();
		setHostname(hostname);
		setSessionId(sessionId);
		setCodeLogin(codeLogin);
		setStartTime(startTime);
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

	public String getHostname() {
		return m_hostname;
	}

	public void setHostname(final String hostname) {
		this.m_hostname = hostname;
	}

	public String getSessionId() {
		return m_sessionId;
	}

	public void setSessionId(final String sessionId) {
		this.m_sessionId = sessionId;
	}

	public String getCodeLogin() {
		return m_codeLogin;
	}
	
	public void setCodeLogin(final String codeLogin) {
		this.m_codeLogin = codeLogin;
	}
	
	public DateTime getStartTime() {
		return m_startTime;
	}
	
	public void setStartTime(final DateTime startTime) {
		this.m_startTime = startTime;
	}
	
}
