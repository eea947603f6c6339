package ch.idinfo.android.stock;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.stock.provider.IdWebRestSync;
import ch.idinfo.android.stock.provider.StockContract;

import com.datalogic.device.info.KeyboardType;
import com.datalogic.device.info.SYSTEM;
import com.google.common.collect.ImmutableList;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds configuration loaded by onInit; until it succeeds the getters return 0, false or null.
 */
public final class C {

	/**
	 * Format pour les éléments quantité
	 */
	public static final DecimalFormat QTE_FORMAT = new DecimalFormat("0.#");

	/**
	 * Couleur utilisée pour les actions
	 */
	private static int sActionColor;

	/**
	 * Couleur utilisée pour les éléments normaux
	 */
	private static int sNormalColor;

	/**
	 * Types de mouvements autorisés
	 */
	private static Map<Integer, MvtType> sMvtsTypes;

	/**
	 * Types d'utilisations de mouvements possibles
	 */
	private static Map<Integer, String> sMvtsTypesUtilisations;

	/**
	 * Inventaire : masquer la quantité
	 */
	private static boolean sInventaireQuantiteHidden;
	/**
	 * Prélèvement composant : masqué
	 */
	private static boolean sPrelevementComposantHidden;
	/**
	 * Rendre la sélection du dossier obligatoire
	 */
	private static boolean sDossierMandatory;
	/**
	 * Rendre la sélection du code obligatoire
	 */
	private static boolean sCodeMandatory;

	/**
	 * Initialisation de la configuration
	 * 
	 * @param context Context
	 */
	public static boolean onInit(Context context) {
		// The column indices read below depend on this projection order: 0 to 4 are barcodes, 5 to
		// 7 are flags.
		final Cursor cursor = context.getContentResolver().query(StockContract.Config.CONTENT_URI,
				new String[] { "entree_code_barres", "sortie_code_barres",
						"retour_code_barres", "transfert_code_barres",
						"inventaire_code_barres", "inventaire_qte_hidden",
						"prelevement_composant_hidden", "dossier_mandatory" },
				null, null, null);
		// Returns false without touching any field when there is no cursor or no config row, so
		// earlier values stay.
		if (cursor == null) {
			return false;
		}

		try {
			if (!cursor.moveToFirst()) {
				return false;
			}

			final TypedValue typedValue = new TypedValue();
			context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
			C.sActionColor = typedValue.data;

			C.sNormalColor = context.getResources().getColor(android.R.color.black);

			// A movement type is offered only when its barcode column is non-null. Ids: Entrée 1,
			// Sortie 2, Transfert 3, Inventaire 4, Retour 5; Retour reuses the incoming-quantity
			// prompt.
			C.sMvtsTypes = new HashMap<Integer, MvtType>(5);
			if (!cursor.isNull(0)) {
				C.sMvtsTypes.put(1,
						new MvtType(1, context.getString(R.string.Entree),
								context.getString(R.string.DefinirQuantiteEntrante), cursor.getString(0)));
			}
			if (!cursor.isNull(1)) {
				C.sMvtsTypes.put(2,
						new MvtType(2, context.getString(R.string.Sortie),
								context.getString(R.string.DefinirQuantiteSortante), cursor.getString(1)));
			}
			if (!cursor.isNull(2)) {
				C.sMvtsTypes.put(5,
						new MvtType(5, context.getString(R.string.Retour),
								context.getString(R.string.DefinirQuantiteEntrante), cursor.getString(2)));
			}
			if (!cursor.isNull(3)) {
				C.sMvtsTypes.put(3,
						new MvtType(3, context.getString(R.string.Transfert),
								context.getString(R.string.DefinirQuantiteTransferee), cursor.getString(3)));
			}
			if (!cursor.isNull(4)) {
				C.sMvtsTypes.put(4,
						new MvtType(4, context.getString(R.string.Inventaire),
								context.getString(R.string.DefinirNouvelleQuantite), cursor.getString(4)));
			}

			C.sMvtsTypesUtilisations = new HashMap<Integer, String>(3);
			C.sMvtsTypesUtilisations.put(0, "Propre");
			C.sMvtsTypesUtilisations.put(1, "Tiers");
			C.sMvtsTypesUtilisations.put(2, "Commune");

			// Any non-zero integer counts as true.
			C.sInventaireQuantiteHidden = cursor.getInt(5) != 0;
			C.sPrelevementComposantHidden = cursor.getInt(6) != 0;
			C.sDossierMandatory = cursor.getInt(7) != 0;

			// The code becomes mandatory as soon as one code row exists; if the query returns
			// null, the previous value is kept.
			final Cursor cursor2 = context.getContentResolver().query(StockContract.Codes.CONTENT_URI, new String[] { "_id" },
					null, null, null);
			if (cursor2 != null) {
				try {
					C.sCodeMandatory = cursor2.getCount() > 0;
				} finally {
					cursor2.close();
				}
			}
		} finally {
			// The finally block also closes the cursor on the early return above.
			cursor.close();
		}

		return true;
	}

	/**
	 * @return true si l'appareille utilisé est un appareil DataLogic
	 */
	public static boolean isDataLogicDevice() {
		return ch.idinfo.android.lib.C.isDataLogicDevice();
	}
	
	/**
	 * @return true si l'appareille utilisé est un appareil DataLogic supportant un clavier matériel
	 */
	public static boolean isDataLogicDeviceWithHardwardKeyboard() {
		// Short-circuit: the DataLogic SYSTEM keyboard type is only read on DataLogic devices.
		return C.isDataLogicDevice() && !KeyboardType.NONE.equals(SYSTEM.KEYBOARD_TYPE);
	}

	/**
	 * @return la couleur utilisée pour les actions
	 */
	public static int getActionColor() {
		return C.sActionColor;
	}

	/**
	 * @return la couleur utilisée pour les éléments normaux
	 */
	public static int getNormalColor() {
		return C.sNormalColor;
	}

	/**
	 * @return la liste {id -> type de mouvements} autorisés
	 */
	public static Map<Integer, MvtType> getMvtsTypesMap() {
		// Returns the internal map itself, which is null before onInit.
		return C.sMvtsTypes;
	}

	/**
	 * Ordre d'affichage des types de mouvements, par id
	 */
	public static final List<Integer> TYPES_ORDER = ImmutableList.of(1, 2, 5, 3, 4);

	/**
	 * @return la liste des types de mouvements autorisés, dans l'ordre
	 */
	public static List<MvtType> getMvtsTypes() {
		// Sorted by position in TYPES_ORDER, giving Entrée, Sortie, Retour, Transfert, Inventaire.
		// An id absent from TYPES_ORDER has index -1 and would sort first.
		final ArrayList<MvtType> types = new ArrayList<MvtType>(C.getMvtsTypesMap().values());
		Collections.sort(types, new Comparator<MvtType>() {
			@Override
			public int compare(MvtType type, MvtType type2) {
				return C.TYPES_ORDER.indexOf(type.getId()) < C.TYPES_ORDER.indexOf(type2.getId()) ? -1 :
					(C.TYPES_ORDER.indexOf(type.getId()) == C.TYPES_ORDER.indexOf(type2.getId()) ? 0 : 1);
			}
		});

		return types;
	}

	/**
	 * @return la liste des utilisations de mouvements possibles
	 */
	public static Map<Integer, String> getsMvtsTypesUtilisationsMap() {
		return C.sMvtsTypesUtilisations;
	}

	/**
	 * @return true si il ne faut pas afficher le champ quantité pour l'inventaire
	 */
	public static boolean isInventaireQuantiteHidden() {
		return C.sInventaireQuantiteHidden;
	}

	/**
	 * @return true si le prélèvement composant est masqué
	 */
	public static boolean isPrelevementComposantHidden() {
		return C.sPrelevementComposantHidden;
	}

	/**
	 * @return true si la sélection du dossier est obligatoire
	 */
	public static boolean isDossierMandatory() {
		return C.sDossierMandatory;
	}

	/**
	 * @return true si la sélection du code est mandatoire
	 */
	public static boolean isCodeMandatory() {
		return C.sCodeMandatory;
	}

	/**
	 * Envoie le mouvement dont l'id est passé en paramètre dans une tâche de fond
	 * et affiche un message en cas d'erreur.
	 * 
	 * @param context Context
	 * @param id Id du mouvement à envoyer
	 */
	public static void toastMvtFor(final Context context, final long id) {
		// Shown right away, before the background send starts.
		Toast.makeText(context, context.getString(R.string.EnvoiDuMouvement), Toast.LENGTH_SHORT).show();

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... unused) {
				try {
					return new IdWebRestSync(context, this).mvtsComplete(true, id);
				} catch (Throwable t) {
					// Errors after cancellation are dropped silently; null then means no toast.
					if (!isCancelled()) {
						Log.e("Stock", "Error during sending mvt for id=" + id, t);
						return context.getString(R.string.MsgErreurDurantEnvoiX0, SimpleMessageDialogFragment.message(t));
					}
				}

				// Null means the send succeeded or was cancelled.
				return null;
			}

			@Override
			protected void onPostExecute(String string) {
				if (string != null) {
					Toast.makeText(context, string, Toast.LENGTH_LONG).show();
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static Pattern sLeftBlank;
	private static Pattern sRightBlank;

	public static String removeWhitespaces(String text) {
		// Both patterns are compiled together on the first call.
		if (C.sLeftBlank == null) {
			C.sLeftBlank = Pattern.compile("^\\s+");
			C.sRightBlank = Pattern.compile("\\s+$");
		}

		// Strips leading, then trailing whitespace: "  12 \t" gives "12". The text must not be
		// null.
		return C.sRightBlank.matcher(C.sLeftBlank.matcher(text).replaceAll("")).replaceAll("");
	}

	/**
	 * Classe représentant un type de mouvement
	 */
	public static class MvtType {
		/**
		 * Id du type de mouvement
		 */
		private final int mId;
		/**
		 * Nom du type de mouvement
		 */
		private final String mNom;
		/**
		 * Texte affiché lorsque la quantité est vide
		 */
		private String mQteEmpty;
		/**
		 * Code-barres du type de mouvement
		 */
		private final String mCodeBarres;

		/**
		 * Constructeur
		 * 
		 * @param identifiant Id du type de mouvement
		 * @param nom Nom du type de mouvement
		 * @param qteVide Texte affiché lorsque la quantité est vide
		 * @param code Code-barres du type de mouvement
		 */
		private MvtType(int identifiant, String nom, String qteVide, String code) {
			// The constructor is private, so only C creates movement types.
			this.mId = identifiant;
			this.mNom = nom;
			this.mQteEmpty = qteVide;
			this.mCodeBarres = code;
		}

		/**
		 * @return l'id du type de mouvement
		 */
		public int getId() {
			return this.mId;
		}

		/**
		 * @return le nom du type de mouvement
		 */
		public String getNom() {
			return this.mNom;
		}

		/**
		 * @return le texte affiché lorsque la quantité est vide
		 */
		public String getQteEmpty() {
			return this.mQteEmpty;
		}

		/**
		 * @return le code-barres du type de mouvement
		 */
		public String getCodeBarres() {
			return this.mCodeBarres;
		}
	}
}
