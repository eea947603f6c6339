/*
 * Holds one phase record tied to an operation id and implements ISyncable. Values enter only
 * through the full constructor or the setters and leave through the matching getters, with no
 * validation and no derived state.
 */
package ch.idinfo.rest.fabrication;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class OperationPhase implements ISyncable
{
	private int m_id;
	private DateTime m_dateMutation;
	private int m_operationId;
	private int m_seqTri;
	private int m_typePhaseId;
	private int m_uniteId;
	/**
	 * This is a boxed Double, unlike the int fields, so it can be null. A caller that unboxes the
	 * getter's result into a double throws NullPointerException when the value was never set.
	 */
	private Double m_nbreUnitesMo;
	
	/**
	 * Leaves every int at 0 and the DateTime and Double at null until the setters run.
	 */
	public OperationPhase()
	{
	}
	
	public OperationPhase(int id, DateTime dateMutation, int operationId, int seqTri, int typePhaseId, int uniteId, Double nbreUnitesMo)
	{
		m_id = id;
		m_dateMutation = dateMutation;
		m_operationId = operationId;
		m_seqTri = seqTri;
		m_typePhaseId = typePhaseId;
		m_uniteId = uniteId;
		m_nbreUnitesMo = nbreUnitesMo;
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
	
	public int getOperationId()
	{
		return m_operationId;
	}
	
	public void setOperationId(int operationId)
	{
		m_operationId = operationId;
	}
	
	public int getSeqTri()
	{
		return m_seqTri;
	}
	
	public void setSeqTri(int seqTri)
	{
		m_seqTri = seqTri;
	}
	
	public int getTypePhaseId()
	{
		return m_typePhaseId;
	}
	
	public void setTypePhaseId(int typePhaseId)
	{
		m_typePhaseId = typePhaseId;
	}
	
	public int getUniteId()
	{
		return m_uniteId;
	}
	
	public void setUniteId(int uniteId)
	{
		m_uniteId = uniteId;
	}
		
	public Double getNbreUnitesMo()
	{
		return m_nbreUnitesMo;
	}
	
	public void setNbreUnitesMo(Double nbreUnitesMo)
	{
		m_nbreUnitesMo = nbreUnitesMo;
	}
}
