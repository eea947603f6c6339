/*
 * Collects the values of one timbrage entry as mostly nullable fields. They are set one by one
 * through setters, since the class declares no constructor. toString joins them into labelled
 * lines. The class does not implement ISyncable, unlike TimbrageProd, and no setter validates a
 * field or relates one field to another.
 */
package ch.idinfo.rest.fabrication;

public class TimbrageScreen
{
	private Double m_duree;
	private Integer m_employeId;
	private Integer m_groupeHomId;
	private Integer m_machineId;
	/**
	 * The only primitive field, so it reads 0 rather than null when it was never set.
	 */
	private int m_numObjet;
	private Integer m_operDestObjet;
	private Double m_qteAQualifier;
	private Double m_qteARefaire;
	private Double m_qteBonne;
	private Double m_qteRebut;
	private String m_remarque;
	private Integer m_sectionId;
	/**
	 * Boxed Boolean, so getTermine can return null as a third state besides true and false.
	 */
	private Boolean m_termine;
	private Integer m_typeQualifId;
	private Integer m_typeTempsId;
	
	public int getNumObjet()
	{
		return m_numObjet;
	}

	public void setNumObjet(int numObjet)
	{
		m_numObjet = numObjet;
	}

	public Integer getTypeTempsId()
	{
		return m_typeTempsId;
	}
	
	public void setTypeTempsId(Integer typeTempsId)
	{
		m_typeTempsId = typeTempsId;
	}
	
	public Double getDuree()
	{
		return m_duree;
	}
	
	public void setDuree(Double duree)
	{
		m_duree = duree;
	}
	
	public Double getQteBonne()
	{
		return m_qteBonne;
	}

	public void setQteBonne(Double qteBonne)
	{
		m_qteBonne = qteBonne;
	}

	public Double getQteRebut()
	{
		return m_qteRebut;
	}

	public void setQteRebut(Double qteRebut)
	{
		m_qteRebut = qteRebut;
	}

	public Double getQteAQualifier()
	{
		return m_qteAQualifier;
	}

	public void setQteAQualifier(Double qteAQualifier)
	{
		m_qteAQualifier = qteAQualifier;
	}

	public Double getQteARefaire()
	{
		return m_qteARefaire;
	}

	public void setQteARefaire(Double qteARefaire)
	{
		m_qteARefaire = qteARefaire;
	}

	public Integer getOperDestObjet()
	{
		return m_operDestObjet;
	}

	public void setOperDestObjet(Integer operDestObjet)
	{
		m_operDestObjet = operDestObjet;
	}

	public Integer getTypeQualifId()
	{
		return m_typeQualifId;
	}

	public void setTypeQualifId(Integer typeQualifId)
	{
		m_typeQualifId = typeQualifId;
	}

	public Integer getEmployeId()
	{
		return m_employeId;
	}

	public void setEmployeId(Integer employeId)
	{
		m_employeId = employeId;
	}

	public Integer getSectionId()
	{
		return m_sectionId;
	}

	public void setSectionId(Integer sectionId)
	{
		m_sectionId = sectionId;
	}

	public Integer getGroupeHomId()
	{
		return m_groupeHomId;
	}

	public void setGroupeHomId(Integer groupeHomId)
	{
		m_groupeHomId = groupeHomId;
	}

	public Integer getMachineId()
	{
		return m_machineId;
	}

	public void setMachineId(Integer machineId)
	{
		m_machineId = machineId;
	}

	public Boolean getTermine()
	{
		return m_termine;
	}

	public void setTermine(Boolean termine)
	{
		m_termine = termine;
	}

	public String getRemarque()
	{
		return m_remarque;
	}

	public void setRemarque(String remarque)
	{
		m_remarque = remarque;
	}

	/**
	 * Builds one newline-terminated line per field in a fixed order, and null fields print as the
	 * text null. For example, a fresh instance with only setNumObjet(5) called yields "Objet: 5",
	 * then "Type temps: null", and so on down to "Remarque: null".
	 */
	@Override
	public String toString()
	{
		// The order here follows the getters rather than the field declarations, so a new field
		// needs its label added here by hand.
		return "Objet: " + m_numObjet + "\nType temps: " + m_typeTempsId + "\nDurée: " + m_duree + "\nQté bonne: " + m_qteBonne +
				"\nQté rebut: " + m_qteRebut + "\nQté à qual: " + m_qteAQualifier + "\nQté à refaire: " + m_qteARefaire +
				"\nObjet dest: " + m_operDestObjet + "\nType qualif: " + m_typeQualifId + "\nEmployé: " + m_employeId + 
				"\nSection: " + m_sectionId + "\nGrp hom: " + m_groupeHomId + "\nMachine: " + m_machineId + 
				"\nTerminé: " + m_termine + "\nRemarque: " + m_remarque + "\n";
	}
}
