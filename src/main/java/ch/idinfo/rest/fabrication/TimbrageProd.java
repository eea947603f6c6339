/*
 * Holds one production timbrage record implementing ISyncable. It carries a local id and an
 * optional server id, terminal, badge, object and location references, several groups of nullable
 * quantities, a duration, a remark and a finished flag. Data enters through the 29-argument
 * constructor or the setters and leaves through the getters with no conversion, validation or
 * derived values. TimbragesProdCountAndList bundles lists of these records together with a count.
 */
package ch.idinfo.rest.fabrication;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class TimbrageProd implements ISyncable
{
	private int m_id;
	/**
	 * This is an Integer rather than an int, so it can be null independently of m_id. Code that
	 * reads getIdServer must handle null before unboxing.
	 */
	private Integer m_idServer;
	private DateTime m_dateMutation;
	/**
	 * Primitive int, so it is 0 after the no-arg constructor.
	 */
	private int m_status;
	private String m_refTerminalSaisie;
	/**
	 * Separate from m_dateMutation. The constructor takes both DateTime values as distinct
	 * arguments, so swapping them still compiles.
	 */
	private DateTime m_dateHeureSaisie;
	private String m_refBadge;
	private String m_refObjet;
	private int m_fonctionId;
	/**
	 * Nullable Integer, whereas m_fonctionId just above is a primitive int that defaults to 0.
	 */
	private Integer m_typePhaseId;
	private String m_refObjetSec;
	private String m_refPosInsertion;
	private String m_refMachine;
	private String m_refGrpHomogene;
	private String m_refSection;
	/**
	 * Each of the Bonne, Rebut and Ecartee quantities comes as a base value plus Alt1 and Alt2
	 * variants. All are boxed Doubles that may be null independently of one another. A null is
	 * distinct from 0.0, and unboxing it throws NullPointerException.
	 */
	private Double m_qteBonne;
	private Double m_qteBonneAlt1;
	private Double m_qteBonneAlt2;
	private Double m_qteRebut;
	private Double m_qteRebutAlt1;
	private Double m_qteRebutAlt2;
	private Double m_qteEcartee;
	private Double m_qteEcarteeAlt1;
	private Double m_qteEcarteeAlt2;
	/**
	 * A single nullable Double with no Alt variants, unlike the three groups above.
	 */
	private Double m_qteRecue;
	/**
	 * Primitive boolean, so isEstFini returns false unless a constructor argument or the setter
	 * gives true.
	 */
	private boolean m_estFini;
	private Double m_dureeOp;
	private String m_remarque;
	private Integer m_typeQualifId;
	
	/**
	 * Leaves every reference and quantity field null, the int fields at 0 and m_estFini false
	 * until the setters run.
	 */
	public TimbrageProd()
	{
	}
	
	/**
	 * Arguments map one-to-one onto the fields in declaration order. Because there are long runs
	 * of same-typed String and Double parameters, a misplaced argument compiles and silently lands
	 * in the wrong field.
	 */
	public TimbrageProd(int id, Integer idServer, DateTime dateMutation, int status, String refTerminalSaisie, DateTime dateHeureSaisie,
					String refBadge, String refObjet, int fonctionId, Integer typePhaseId,
					String refObjetSec, String refPosInsertion, String refMachine, String refGrpHomogene, String refSection,
					Double qteBonne, Double qteBonneAlt1,Double qteBonneAlt2,
					Double qteRebut, Double qteRebutAlt1, Double qteRebutAlt2,
					Double qteEcartee, Double qteEcarteeAlt1, Double qteEcarteeAlt2,
					Double qteRecue,
					boolean estFini, Double dureeOp, String remarque, Integer typeQualifId)
	{
		m_id = id;
		m_idServer = idServer;
		m_dateMutation = dateMutation;
		m_status = status;
		m_refTerminalSaisie = refTerminalSaisie;
		m_dateHeureSaisie = dateHeureSaisie;
		m_refBadge = refBadge;
		m_refObjet = refObjet;
		m_fonctionId = fonctionId;
		m_typePhaseId = typePhaseId;
		m_refObjetSec = refObjetSec;
		m_refPosInsertion = refPosInsertion;
		m_refMachine = refMachine;
		m_refGrpHomogene = refGrpHomogene;
		m_refSection = refSection;
		m_qteBonne = qteBonne;
		m_qteBonneAlt1 = qteBonneAlt1;
		m_qteBonneAlt2 = qteBonneAlt2;
		m_qteRebut = qteRebut;
		m_qteRebutAlt1 = qteRebutAlt1;
		m_qteRebutAlt2 = qteRebutAlt2;
		m_qteEcartee = qteEcartee;
		m_qteEcarteeAlt1 = qteEcarteeAlt1;
		m_qteEcarteeAlt2 = qteEcarteeAlt2;
		m_qteRecue = qteRecue;
		m_estFini = estFini;
		m_dureeOp = dureeOp;
		m_remarque = remarque;
		m_typeQualifId = typeQualifId;
	}
	
	public int getId()
	{
		return m_id;
	}
	
	public void setId(int id)
	{
		m_id = id;
	}
	
	public Integer getIdServer()
	{
		return m_idServer;
	}
	
	/**
	 * Accepts null, which clears a server id stored earlier.
	 */
	public void setIdServer(Integer idServer)
	{
		m_idServer = idServer;
	}
	
	public DateTime getDateMutation()
	{
		return m_dateMutation;
	}
	
	public void setDateMutation(DateTime dateMutation)
	{
		m_dateMutation = dateMutation;
	}
	
	public int getStatus()
	{
		return m_status;
	}
	
	public void setStatus(int status)
	{
		m_status = status;
	}
	
	public String getRefTerminalSaisie()
	{
		return m_refTerminalSaisie;
	}
	
	public void setRefTerminalSaisie(String refTerminalSaisie)
	{
		m_refTerminalSaisie = refTerminalSaisie;
	}
	
	public DateTime getDateHeureSaisie()
	{
		return m_dateHeureSaisie;
	}
	
	public void setDateHeureSaisie(DateTime dateHeureSaisie)
	{
		m_dateHeureSaisie = dateHeureSaisie;
	}
	
	public String getRefBadge()
	{
		return m_refBadge;
	}
	
	public void setRefBadge(String refBadge)
	{
		m_refBadge = refBadge;
	}
	
	public String getRefObjet()
	{
		return m_refObjet;
	}
	
	public void setRefObjet(String refObjet)
	{
		m_refObjet = refObjet;
	}
	
	public int getFonctionId()
	{
		return m_fonctionId;
	}
	
	public void setFonctionId(int fonctionId)
	{
		m_fonctionId = fonctionId;
	}
	
	public Integer getTypePhaseId()
	{
		return m_typePhaseId;
	}
	
	public void setTypePhaseId(Integer typePhaseId)
	{
		m_typePhaseId = typePhaseId;
	}
	
	public String getRefObjetSec()
	{
		return m_refObjetSec;
	}
	
	public void setRefObjetSec(String refObjetSec)
	{
		m_refObjetSec = refObjetSec;
	}
	
	public String getRefPosInsertion()
	{
		return m_refPosInsertion;
	}
	
	public void setRefPosInsertion(String refPosInsertion)
	{
		m_refPosInsertion = refPosInsertion;
	}
	
	public String getRefMachine()
	{
		return m_refMachine;
	}
	
	public void setRefMachine(String refMachine)
	{
		m_refMachine = refMachine;
	}
	
	public String getRefGrpHomogene()
	{
		return m_refGrpHomogene;
	}
	
	public void setRefGrpHomogene(String refGrpHomogene)
	{
		m_refGrpHomogene = refGrpHomogene;
	}
	
	public String getRefSection()
	{
		return m_refSection;
	}
	
	public void setRefSection(String refSection)
	{
		m_refSection = refSection;
	}
	
	/**
	 * Returns the stored Double as it is, possibly null. No fallback to zero is applied.
	 */
	public Double getQteBonne()
	{
		return m_qteBonne;
	}
	
	public void setQteBonne(Double qteBonne)
	{
		m_qteBonne = qteBonne;
	}
	
	public Double getQteBonneAlt1()
	{
		return m_qteBonneAlt1;
	}
	
	public void setQteBonneAlt1(Double qteBonneAlt1)
	{
		m_qteBonneAlt1 = qteBonneAlt1;
	}
	
	public Double getQteBonneAlt2()
	{
		return m_qteBonneAlt2;
	}
	
	public void setQteBonneAlt2(Double qteBonneAlt2)
	{
		m_qteBonneAlt2 = qteBonneAlt2;
	}
	
	public Double getQteRebut()
	{
		return m_qteRebut;
	}
	
	public void setQteRebut(Double qteRebut)
	{
		m_qteRebut = qteRebut;
	}
	
	public Double getQteRebutAlt1()
	{
		return m_qteRebutAlt1;
	}
	
	public void setQteRebutAlt1(Double qteRebutAlt1)
	{
		m_qteRebutAlt1 = qteRebutAlt1;
	}
	
	public Double getQteRebutAlt2()
	{
		return m_qteRebutAlt2;
	}
	
	public void setQteRebutAlt2(Double qteRebutAlt2)
	{
		m_qteRebutAlt2 = qteRebutAlt2;
	}
	
	public Double getQteEcartee()
	{
		return m_qteEcartee;
	}
	
	public void setQteEcartee(Double qteEcartee)
	{
		m_qteEcartee = qteEcartee;
	}
	
	public Double getQteEcarteeAlt1()
	{
		return m_qteEcarteeAlt1;
	}
	
	public void setQteEcarteeAlt1(Double qteEcarteeAlt1)
	{
		m_qteEcarteeAlt1 = qteEcarteeAlt1;
	}
	
	public Double getQteEcarteeAlt2()
	{
		return m_qteEcarteeAlt2;
	}

	public void setQteEcarteeAlt2(Double qteEcarteeAlt2)
	{
		m_qteEcarteeAlt2 = qteEcarteeAlt2;
	}

	public Double getQteRecue()
	{
		return m_qteRecue;
	}

	public void setQteRecue(Double qteRecue)
	{
		m_qteRecue = qteRecue;
	}

	public boolean isEstFini()
	{
		return m_estFini;
	}
	
	public void setEstFini(boolean estFini)
	{
		m_estFini = estFini;
	}
	
	/**
	 * Nullable Double. No unit is applied or checked here, and the value is returned exactly as
	 * stored.
	 */
	public Double getDureeOp()
	{
		return m_dureeOp;
	}
	
	public void setDureeOp(Double dureeOp)
	{
		m_dureeOp = dureeOp;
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
	 * May be null, because the constructor accepts any Integer and no default is assigned.
	 */
	public Integer getTypeQualifId()
	{
		return m_typeQualifId;
	}
	
	public void setTypeQualifId(Integer typeQualifId)
	{
		m_typeQualifId = typeQualifId;
	}
}
