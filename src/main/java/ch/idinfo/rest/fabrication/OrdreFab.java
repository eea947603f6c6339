/*
 * Holds one order record implementing ISyncable, with a list of OFDetail entries attached
 * separately from the scalar fields. The constructor fills only the scalar fields and setDetails
 * supplies the list, so code that reads the details needs both steps to have happened. Getters and
 * setters pass values straight through without checks.
 */
package ch.idinfo.rest.fabrication;

import ch.idinfo.rest.ISyncable;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class OrdreFab implements ISyncable
{
	private int m_id;
	private DateTime m_dateMutation;
	private String m_numero;
	private int m_produitId;
	private int m_status;
	private double m_qteOrdre;
	private int m_uniteQteId;
	/**
	 * May be null. LocalDate carries no time of day, unlike the DateTime held in m_dateMutation.
	 */
	private LocalDate m_dateCloture;
	private boolean m_estSttClient;
	/**
	 * Neither constructor sets this field, so it stays null until setDetails is called.
	 */
	private List<OFDetail> m_details;
	
	public OrdreFab()
	{
	}
	
	/**
	 * The uniteId argument is stored in m_uniteQteId and read back through getUniteQteId.
	 */
	public OrdreFab(int id, DateTime dateMutation, String numero, int produitId, int status, double qteOrdre, int uniteId, LocalDate dateCloture, boolean estSttClient)
	{
		m_id = id;
		m_dateMutation = dateMutation;
		m_numero = numero;
		m_produitId = produitId;
		m_status = status;
		m_qteOrdre = qteOrdre;
		m_uniteQteId = uniteId;
		m_dateCloture = dateCloture;
		m_estSttClient = estSttClient;
	}
	
	public int getId()
	{
		return m_id;
	}
	
	public void setId(int id)
	{
		m_id = id;
	}
	
	public DateTime getDateMutation()
	{
		return m_dateMutation;
	}
	
	public void setDateMutation(DateTime dateMutation)
	{
		m_dateMutation = dateMutation;
	}
	
	public String getNumero()
	{
		return m_numero;
	}

	public void setNumero(String numero)
	{
		m_numero = numero;
	}
	
	public int getProduitId()
	{
		return m_produitId;
	}
	
	public void setProduitId(int produitId)
	{
		m_produitId = produitId;
	}
	
	public int getStatus()
	{
		return m_status;
	}
	
	public void setStatus(int status)
	{
		m_status = status;
	}
	
	public double getQteOrdre()
	{
		return m_qteOrdre;
	}
	
	public void setQteOrdre(double qteOrdre)
	{
		m_qteOrdre = qteOrdre;
	}
	
	public int getUniteQteId()
	{
		return m_uniteQteId;
	}
	
	public void setUniteQteId(int uniteQteId)
	{
		m_uniteQteId = uniteQteId;
	}
	
	public LocalDate getDateCloture()
	{
		return m_dateCloture;
	}
	
	public void setDateCloture(LocalDate dateCloture)
	{
		m_dateCloture = dateCloture;
	}
	
	public boolean isEstSttClient()
	{
		return m_estSttClient;
	}
	
	public void setEstSttClient(boolean estSttClient)
	{
		m_estSttClient = estSttClient;
	}

	public List<OFDetail> getDetails()
	{
		return m_details;
	}

	/**
	 * Stores the caller's list reference as given, so later changes to that list show through
	 * getDetails. Passing null clears the details.
	 */
	public void setDetails(List<OFDetail> details)
	{
		m_details = details;
	}
}
