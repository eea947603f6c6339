/*
 * Holds one activity as stored on the device and converts it to and from the REST Activite type.
 * copy fills the fields from a server Activite, turning missing dates and quantities into 0 and
 * rounding quantities to whole numbers. toRestActivite goes the other way, and also reads the
 * activity's attachments from the content provider by local id and re-encodes each photo as JPEG.
 * validate checks the required fields and returns the first problem as text, or an empty string.
 * Dates are kept as epoch milliseconds, with 0 meaning unset.
 */
package ch.idinfo.android.travdom;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.util.Bitmaps;
import ch.idinfo.android.travdom.provider.TravDomContract;
import ch.idinfo.rest.travdom.Activite;
import ch.idinfo.rest.travdom.ActiviteAttachment;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ActiviteLocal
{
	public static final Double ZERO = new Double("0.0");

	/**
	 * Local row id; toRestActivite matches it against activite_id to find this activity's
	 * attachments.
	 */
	private int m_id;
	private long m_dateMutation;
	/**
	 * Server-side id, nullable; toRestActivite passes it through unchanged as the REST id.
	 */
	private Integer m_idServer;
	private Integer m_typeEvtId;
	private String m_typeEvtNom;
	private Integer m_typeEvtCouleur;
	private Integer m_dossierTiersId;
	private String m_dossierNumero;
	/**
	 * Epoch milliseconds; validate treats 0 as missing.
	 */
	private long m_dateOuverture;
	private long m_dateEcheance;
	private String m_remarque;
	private Integer m_dossierId;
	private String m_dossierNom;
	private Integer m_produitId;
	private String m_produitNom;
	private Integer m_employeIdentiteId;
	private String m_employeNomAffiche;
	private String m_employeNoRole;
	private long m_quantiteBonne;
	private long m_quantiteRebut;

	public int getId()
	{
		return m_id;
	}

	public void setId(int id)
	{
		m_id = id;
	}

	public void setDateMutation(long dateMutation)
	{
		m_dateMutation = dateMutation;
	}

	public Integer getIdServer()
	{
		return m_idServer;
	}

	public void setIdServer(Integer idServer)
	{
		m_idServer = idServer;
	}

	public Integer getTypeEvtId()
	{
		return m_typeEvtId;
	}

	public void setTypeEvtId(Integer typeEvtId)
	{
		m_typeEvtId = typeEvtId;
	}

	public String getTypeEvtNom()
	{
		return m_typeEvtNom;
	}

	public void setTypeEvtNom(String typeEvtNom)
	{
		m_typeEvtNom = typeEvtNom;
	}

	public Integer getTypeEvtCouleur()
	{
		return m_typeEvtCouleur;
	}

	public void setTypeEvtCouleur(Integer typeEvtCouleur)
	{
		m_typeEvtCouleur = typeEvtCouleur;
	}

	public Integer getDossierTiersId()
	{
		return m_dossierTiersId;
	}

	public void setDossierTiersId(Integer dossierTiersId)
	{
		m_dossierTiersId = dossierTiersId;
	}

	public String getDossierNumero()
	{
		return m_dossierNumero;
	}

	public void setDossierNumero(String dossierNumero)
	{
		m_dossierNumero = dossierNumero;
	}

	public long getDateOuverture()
	{
		return m_dateOuverture;
	}

	public void setDateOuverture(long dateOuverture)
	{
		m_dateOuverture = dateOuverture;
	}

	public long getDateEcheance()
	{
		return m_dateEcheance;
	}

	public void setDateEcheance(long dateEcheance)
	{
		m_dateEcheance = dateEcheance;
	}

	public String getRemarque()
	{
		return m_remarque;
	}

	public void setRemarque(String remarque)
	{
		m_remarque = remarque;
	}

	public Integer getDossierId()
	{
		return m_dossierId;
	}

	public void setDossierId(Integer dossierId)
	{
		m_dossierId = dossierId;
	}

	public String getDossierNom()
	{
		return m_dossierNom;
	}

	public void setDossierNom(String dossierNom)
	{
		m_dossierNom = dossierNom;
	}

	public Integer getProduitId()
	{
		return m_produitId;
	}

	public void setProduitId(Integer produitId)
	{
		m_produitId = produitId;
	}

	public String getProduitNom()
	{
		return m_produitNom;
	}

	public void setProduitNom(String produitNom)
	{
		m_produitNom = produitNom;
	}

	public Integer getEmployeIdentiteId()
	{
		return m_employeIdentiteId;
	}

	public void setEmployeIdentiteId(Integer employeIdentiteId)
	{
		m_employeIdentiteId = employeIdentiteId;
	}

	public String getEmployeNomAffiche()
	{
		return m_employeNomAffiche;
	}

	public void setEmployeNomAffiche(String employeNomAffiche)
	{
		m_employeNomAffiche = employeNomAffiche;
	}

	public String getEmployeNoRole()
	{
		return m_employeNoRole;
	}

	public void setEmployeNoRole(String employeNoRole)
	{
		m_employeNoRole = employeNoRole;
	}

	public long getQuantiteBonne()
	{
		return m_quantiteBonne;
	}

	public void setQuantiteBonne(long quantiteBonne)
	{
		m_quantiteBonne = quantiteBonne;
	}

	public long getQuantiteRebut()
	{
		return m_quantiteRebut;
	}

	public void setQuantiteRebut(long quantiteRebut)
	{
		m_quantiteRebut = quantiteRebut;
	}

	/**
	 * Builds the REST object field by field and then queries the provider for attachments, so each
	 * attachment photo is read from disk and compressed inside this call.
	 */
	public Activite toRestActivite(Context context)
	{
		Activite a = new Activite();

		a.setId(m_idServer);
		a.setTypeEvtId(m_typeEvtId);
		a.setTypeEvtNom(m_typeEvtNom);
		a.setTypeEvtCouleur(m_typeEvtCouleur);
		// A date held as 0, which copy stores for a null date, goes out as the epoch instant
		// rather than null.
		a.setDateMutation(new DateTime(m_dateMutation));
		a.setDateOuverture(new DateTime(m_dateOuverture));
		a.setDateEcheance(new DateTime(m_dateEcheance));
		a.setRemarque(m_remarque);
		a.setDossierId(m_dossierId);
		a.setDossierTiersId(m_dossierTiersId);
		a.setDossierNumero(m_dossierNumero);
		a.setDossierNom(m_dossierNom);
		a.setProduitId(m_produitId);
		a.setProduitNom(m_produitNom);
		a.setEmployeIdentiteId(m_employeIdentiteId);
		a.setEmployeNomAffiche(m_employeNomAffiche);
		a.setEmployeNoRole(m_employeNoRole);
		a.setQuantiteBonne((double)m_quantiteBonne);
		a.setQuantiteRebut((double)m_quantiteRebut);

		// Selects name, description and photo path of the attachments whose activite_id is this
		// local id, ordered by _id; toActiviteAttachment reads the columns by their position in
		// this array.
		Cursor cursor = context.getContentResolver().query(TravDomContract.ActiviteAttachments.CONTENT_URI,
				new String[] { "nom", "description", "photo_path" },
				"activite_id = ?",
				new String[] { Integer.toString(m_id) },
				"_id");

		try
		{
			// The cursor count only presizes the list; rows are appended in cursor order.
			ArrayList<ActiviteAttachment> list = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext())
				list.add(toActiviteAttachment(cursor));
			a.setAttachments(list);
		}
		finally
		{
			// Closing in finally releases the cursor even when decoding a photo throws, in which
			// case no attachments are set and the exception propagates.
			DbUtils.close(cursor);
		}

		return a;
	}

	/**
	 * Reads the current cursor row as nom, description and photo_path at indexes 0 to 2.
	 */
	private static ActiviteAttachment toActiviteAttachment(Cursor cursor)
	{
		// photo_path must be non-null, since new File(null) throws a NullPointerException.
		File photoFile = new File(cursor.getString(2));
		String nom = cursor.getString(0);
		// An empty or null name falls back to the photo file name, e.g. a path ending in
		// img_12.jpg gives img_12.jpg.
		if (TextUtils.isEmpty(nom))
			nom = photoFile.getName();

		ActiviteAttachment a = new ActiviteAttachment();

		a.setNom(nom);
		a.setDescription(cursor.getString(1));
		// The decode bounds are 1080 * 16 / 9 = 1920 by 1080 in integer arithmetic; the result is
		// JPEG-compressed at the quality C supplies, which is why the format is always jpg.
		a.setPhoto(Bitmaps.toByteArray(Bitmaps.decodeScale(photoFile, 1080 * 16 / 9, 1080), Bitmap.CompressFormat.JPEG, C.getActiviteAttachmentQuality()));
		a.setFormat("jpg");

		return a;
	}

	/**
	 * Overwrites every field except the local id from a server Activite; ids and strings are
	 * copied as they are, while dates and quantities are normalised.
	 */
	public void copy(Activite a)
	{
		setIdServer(a.getId());
		setTypeEvtId(a.getTypeEvtId());
		setTypeEvtNom(a.getTypeEvtNom());
		setTypeEvtCouleur(a.getTypeEvtCouleur());
		// A null date is stored as 0, the value validate reports as missing.
		setDateMutation(a.getDateMutation() == null ? 0 : a.getDateMutation().getMillis());
		setDateOuverture(a.getDateOuverture() == null ? 0 : a.getDateOuverture().getMillis());
		setDateEcheance(a.getDateEcheance() == null ? 0 : a.getDateEcheance().getMillis());
		setRemarque(a.getRemarque());
		setDossierId(a.getDossierId());
		setDossierTiersId(a.getDossierTiersId());
		setDossierNumero(a.getDossierNumero());
		setDossierNom(a.getDossierNom());
		setProduitId(a.getProduitId());
		setProduitNom(a.getProduitNom());
		setEmployeIdentiteId(a.getEmployeIdentiteId());
		setEmployeNomAffiche(a.getEmployeNomAffiche());
		setEmployeNoRole(a.getEmployeNoRole());
		// Math.round rounds half up, so 2.5 becomes 3 and 2.4 becomes 2; null becomes 0.
		setQuantiteBonne(a.getQuantiteBonne() == null ? 0 : Math.round(a.getQuantiteBonne()));
		setQuantiteRebut(a.getQuantiteRebut() == null ? 0 : Math.round(a.getQuantiteRebut()));
	}

	/**
	 * The checks form one else-if chain, so at most one message is produced: the first failing
	 * check in the order quantity, dossier, employee, event type, product, opening date, due date.
	 * An empty string means the activity passed.
	 */
	public String validate(Context context)
	{
		List<String> errors = Lists.newArrayList();

		// Only both quantities being 0 fails, e.g. 0 good and 3 scrap passes; with both at 0 and
		// no dossier, only the quantity message is reported.
		if (m_quantiteBonne == 0 && m_quantiteRebut == 0)
			errors.add(String.format("%s: %s", context.getString(R.string.Quantite), context.getString(R.string.DoitEtreDiffDe0)));
		else if (isNullOrZero(m_dossierId))
			errors.add(String.format("%s: %s", context.getString(R.string.Dossier), context.getString(R.string.Obligatoire)));
		else if (isNullOrZero(m_employeIdentiteId))
			errors.add(String.format("%s: %s", context.getString(R.string.Employe), context.getString(R.string.Obligatoire)));
		else if (isNullOrZero(m_typeEvtId))
			errors.add(String.format("%s: %s", context.getString(R.string.TypeEvt), context.getString(R.string.Obligatoire)));
		else if (isNullOrZero(m_produitId))
			errors.add(String.format("%s: %s", context.getString(R.string.Produit), context.getString(R.string.Obligatoire)));
		else if (m_dateOuverture == 0)
			errors.add(String.format("%s: %s", context.getString(R.string.DateOuverture), context.getString(R.string.Obligatoire)));
		else if (m_dateEcheance == 0)
			errors.add(String.format("%s: %s", context.getString(R.string.RestitutionLe), context.getString(R.string.Obligatoire)));

		if (isNullOrZero(m_idServer))
		{

		}

		// Each message is followed by a newline, so a non-empty result ends with a line break.
		StringBuilder sb = new StringBuilder();
		for (String error : errors)
		{
			sb.append(error);
			sb.append("\n");
		}

		return sb.toString();
	}

	private boolean isNullOrZero(Integer value)
	{
		// The null test comes first so a null Integer is never unboxed, which would throw.
		return value == null || value == 0;
	}
}
