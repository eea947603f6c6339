package ch.idinfo.rest.work;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Configuration du mobile pour le Travail
 */
public class WkConfig
{
	public WkConfig()
	{

	}

	/** Valeurs possibles d'identification des articles uniques */
	public static final int MACHINE_IDENTIFICATION_CODE_REF1 = 1;
	public static final int ARTICULE_UNIQUE_IDENTIFICATION_REF2 = 2;
	public static final int ARTICLE_UNIQUE_IDENTIFICATION_NOM = 3;

	private int m_elementId;

	public int getElementId()
	{
		return m_elementId;
	}

	public void setElementId( int elementId )
	{
		m_elementId = elementId;
	}

	/**
	 * Fréquence de téléchargement des ordres
	 */
	private int m_downloadOrdresPollFreq;

	/**
	 * The unit is not fixed by this class. An unset value reads as 0.
	 */
	public int getDownloadOrdresPollFreq()
	{
		return m_downloadOrdresPollFreq;
	}

	public void setDownloadOrdresPollFreq( int downloadOrdresPollFreq )
	{
		m_downloadOrdresPollFreq = downloadOrdresPollFreq;
	}
	
	/**
	 * Méthode d'identification des machines
	 */
	private int m_articleUniqueIdentification = ARTICULE_UNIQUE_IDENTIFICATION_REF2;

	/**
	 * Starts at ARTICULE_UNIQUE_IDENTIFICATION_REF2, so a config that was never set reads 2, not
	 * 0. The setter accepts any int, including values outside 1 to 3.
	 */
	public int getArticleUniqueIdentification()
	{
		return m_articleUniqueIdentification;
	}

	public void setArticleUniqueIdentification( int articleUniqueIdentification )
	{
		m_articleUniqueIdentification = articleUniqueIdentification;
	}

	/**
	 * Interdit la saisie de nouvelles livraisons
	 */
	private boolean m_ordreOnly;

	public boolean isOrdreOnly()
	{
		return m_ordreOnly;
	}

	public void setOrdreOnly( boolean ordreOnly )
	{
		m_ordreOnly = ordreOnly;
	}

	/**
	 * Interdit la saisie des produits non complémentaires
	 */
	private boolean m_produitComplementaireOnly = true;

	/**
	 * Defaults to true, unlike ordreOnly, which defaults to false. A fresh config therefore
	 * restricts products but still allows new deliveries.
	 */
	public boolean isProduitComplementaireOnly()
	{
		return m_produitComplementaireOnly;
	}

	public void setProduitComplementaireOnly( boolean produitComplementaireOnly )
	{
		m_produitComplementaireOnly = produitComplementaireOnly;
	}

	/**
	 * Qualité des attachments de photos de bons
	 */
	private int m_bonAttachmentQuality;

	/**
	 * An unset quality reads as 0. No range is enforced here.
	 */
	public int getBonAttachmentQuality()
	{
		return m_bonAttachmentQuality;
	}

	public void setBonAttachmentQuality( int bonAttachmentQuality )
	{
		m_bonAttachmentQuality = bonAttachmentQuality;
	}

	/**
	 * Si vrai les articles uniques ne peuvent apparaître qu'une fois
	 */
	private boolean m_articleUniqueRessource = true;

	/**
	 * Defaults to true, so unique articles may appear only once unless this is switched off.
	 */
	public boolean isArticleUniqueRessource()
	{
		return m_articleUniqueRessource;
	}

	public void setArticleUniqueRessource( boolean articleUniqueRessource )
	{
		m_articleUniqueRessource = articleUniqueRessource;
	}

	/**
	 * Mode de pesage
	 */
	private int m_pesageMode;

	/**
	 * An int with no named values in this class. An unset mode reads as 0.
	 */
	public int getPesageMode()
	{
		return m_pesageMode;
	}

	public void setPesageMode( int pesageMode )
	{
		m_pesageMode = pesageMode;
	}

	/**
	 * Largeur d'un ticket imprimé
	 */
	private int m_ticketWidth = 460;

	/**
	 * Ticket layout defaults are width 460, margin 110 and quantity column 250. With these
	 * defaults, the quantity column starts 250 into a 460-wide ticket.
	 */
	public int getTicketWidth()
	{
		return m_ticketWidth;
	}

	public void setTicketWidth( int ticketWidth )
	{
		m_ticketWidth = ticketWidth;
	}

	/**
	 * Marge d'un ticket imprimé
	 */
	private int m_ticketMargin = 110;

	public int getTicketMargin()
	{
		return m_ticketMargin;
	}

	public void setTicketMargin( int ticketMargin )
	{
		m_ticketMargin = ticketMargin;
	}

	/**
	 * Déplacement horizontal de la colonne quantité
	 */
	private int m_ticketQteX = 250;

	public int getTicketQteX()
	{
		return m_ticketQteX;
	}

	public void setTicketQteX( int ticketQteX )
	{
		m_ticketQteX = ticketQteX;
	}

	/**
	 * Identifiant de l'entreprise pour la licence MOBI
	 */
	private String m_mobiCompanyCode = "YOUR_MOBI_COMPANY_CODE";

	/**
	 * Non-null by default, unlike the other String fields of this class.
	 */
	public String getMobiCompanyCode()
	{
		return m_mobiCompanyCode;
	}

	public void setMobiCompanyCode( String mobiCompanyCode )
	{
		m_mobiCompanyCode = mobiCompanyCode;
	}

	/**
	 * Durée minimum d'un bon
	 */
	private Duration m_bonDureeMin;

	/**
	 * Null until set, so callers must treat null separately from a zero Duration.
	 */
	public Duration getBonDureeMin()
	{
		return m_bonDureeMin;
	}

	public void setBonDureeMin( Duration bonDureeMin )
	{
		m_bonDureeMin = bonDureeMin;
	}

	/**
	 * Version identifiante du logo du ticket imprimé
	 */
	private DateTime m_ticketLogoDateMutation;

	/**
	 * Null until set. Joda DateTime is immutable, so the stored value cannot change after it is
	 * set.
	 */
	public DateTime getTicketLogoDateMutation()
	{
		return m_ticketLogoDateMutation;
	}

	public void setTicketLogoDateMutation( DateTime ticketLogoDateMutation )
	{
		m_ticketLogoDateMutation = ticketLogoDateMutation;
	}

	/**
	 * En-tête du ticket imprimé
	 */
	private String m_ticketHeader;

	public String getTicketHeader()
	{
		return m_ticketHeader;
	}

	public void setTicketHeader( String ticketHeader )
	{
		m_ticketHeader = ticketHeader;
	}

	/**
	 * Bas-de-page du ticket imprimé
	 */
	private String m_ticketFooter;

	public String getTicketFooter()
	{
		return m_ticketFooter;
	}

	public void setTicketFooter( String ticketFooter )
	{
		m_ticketFooter = ticketFooter;
	}
}
