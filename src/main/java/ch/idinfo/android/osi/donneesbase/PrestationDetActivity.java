/*
 * Shows one prestation, read from the local database by the id in the intent: a header icon and
 * reference line, then a list of label/value rows. buildItems always adds a description row, then
 * one row for each of the intervention, saisie and RaiHc aspects the prestation has. Their text is
 * assembled from the prestation and from further lookups of fonctions, rubriques and cumul codes
 * in the same Database. The adapter renders the rows with a view holder, and a click starts a
 * row's intent when it has one. mDb is opened in onCreate and closed in onDestroy.
 */
package ch.idinfo.android.osi.donneesbase;

import android.accounts.Account;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.rest.presence.Fonction;
import ch.idinfo.rest.presence.Rubrique;
import ch.idinfo.rest.produit.CodeCumul;
import ch.idinfo.rest.produit.Prestation;

import java.util.ArrayList;
import java.util.List;

public class PrestationDetActivity extends ListActivity {

	private Database mDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.prestation_det);

		Account account = AuthUtils.getAccountSilently(this);
		mDb = new Database(this, account);

		// A missing or non-positive id fails fast with an exception instead of querying.
		long prestationId = getIntent().getExtras().getLong("ch.idinfo.android.osi.PrestationId");
		if (prestationId <= 0) {
			throw new IllegalArgumentException("PRESTATION__ID must be provided");
		}
		Prestation prestation = mDb.getPrestation(prestationId);

		ImageView iconField = (ImageView) findViewById(R.id.iconField);
		// Only the first matching type sets the icon, checked in the order RaiHc, intervention,
		// saisie; if none matches, the layout's own image stays.
		if (prestation.isRaiHc()) {
			iconField.setImageResource(R.drawable.book_open);
		}
		else if (prestation.isInterv()) {
			iconField.setImageResource(R.drawable.calendar_31);
		}
		else if (prestation.isSaisie()) {
			iconField.setImageResource(R.drawable.pda2);
		}

		TextView prestationField = (TextView) findViewById(R.id.prestationField);
		prestationField.setText(prestation.getRef1()+" "+prestation.getRef2());

		// The adapter builds all rows now, doing every database lookup while mDb is open.
		setListAdapter(new PrestationDetAdapter(this, mDb, prestation));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final PrestationDetItem item = (PrestationDetItem) l.getItemAtPosition(position);
		// A row with a null intent ignores the click.
		if(item.intent != null) {
			startActivity(item.intent);
		}
	}

	@Override
	protected void onDestroy() {
		mDb.close();
		super.onDestroy();
	}

	private static final class PrestationDetAdapter extends ArrayAdapter<PrestationDetItem> {

		/**
		 * The same layout goes to the ArrayAdapter constructor and to the inflation in getView.
		 */
		private static final int mResId = R.layout.det_item;
		private final LayoutInflater mInflater;

		public PrestationDetAdapter(final Context context, final Database db, final Prestation prestation) {
			// Items are built once, in the constructor, so the list shows the database as it was
			// at creation.
			super(context, mResId, buildItems(context, db, prestation));
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private static List<PrestationDetItem> buildItems(final Context ctx, final Database db, final Prestation prestation) {
			final List<PrestationDetItem> items = new ArrayList<>();

			// drawableId -1 makes getView hide the icon for the description row.
			items.add(
					new PrestationDetItem(
							R.string.Description,
							-1,
							prestation.getDescription(),
							null));

			if (prestation.isInterv()) {
				items.add(
						new PrestationDetItem(
								R.string.Intervention,
								R.drawable.calendar_31,
								buildIntervText(ctx, prestation),
								null));
			}

			if (prestation.isSaisie()) {
				items.add(
						new PrestationDetItem(
								R.string.Saisie,
								R.drawable.pda2,
								buildSaisieText(ctx, db, prestation),
								null));
			}

			if(prestation.isRaiHc()) {
				items.add(
						new PrestationDetItem(
								R.string.RaiHc,
								R.drawable.book_open,
								buildRaiText(ctx, db, prestation),
								null));
			}
			return items;
		}

		/**
		 * Joins the employee and patient flags and the color as lines; an intervention with
		 * neither flag nor color gives an empty string.
		 */
		private static String buildIntervText(final Context ctx, final Prestation prestation) {
			final StringBuilder sb = new StringBuilder();

			if (prestation.isEmploye()) {
				sb.append(ctx.getString(R.string.Employe));
				sb.append("\n");
			}
			if (prestation.isPatient()) {
				sb.append(ctx.getString(R.string.Patient));
				sb.append("\n");
			}
			if (prestation.getColorHexa() != null) {
				sb.append(prestation.getColorHexa());
				sb.append("\n");
			}

			// Each piece ends with a newline and the last one is removed; the length check avoids
			// deleteCharAt(-1) on an empty builder.
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.lastIndexOf("\n"));
			}

			return sb.toString();
		}

		/**
		 * For the real-time and deferred fonctions, writes a heading, then the fonction's terminal
		 * code and its rubriques' codes as "CODE [ R1 R2 ]", then the two duration flags.
		 */
		private static String buildSaisieText(final Context ctx, final Database db, final Prestation prestation) {
			final StringBuilder sb = new StringBuilder();

			if (prestation.getFctTpsReelId() != null) {
				sb.append(ctx.getString(R.string.TpsReel));
				sb.append("\n");

				final Fonction fonction = db.getFonction(prestation.getFctTpsReelId());
				final ArrayList<Rubrique> rubriques = getRubriques(db, fonction);
				// A fonction that is not found, or that has no rubriques, leaves only the heading
				// line.
				if (rubriques != null && !rubriques.isEmpty()) {
					sb.append(fonction.getCodeTerminalSaisie());
					sb.append(" [ ");

					for (final Rubrique r : rubriques) {
						sb.append(r.getCodeTerminal());
						sb.append(" ");
					}
					sb.append("]\n");
				}
			}
			if (prestation.getFctDiffId() != null) {
				sb.append(ctx.getString(R.string.Differe));
				sb.append("\n");

				final Fonction fonction = db.getFonction(prestation.getFctDiffId());
				final ArrayList<Rubrique> rubriques = getRubriques(db, fonction);
				if (rubriques != null && !rubriques.isEmpty()) {
					sb.append(fonction.getCodeTerminalSaisie());
					sb.append(" [ ");

					for (final Rubrique r : rubriques) {
						sb.append(r.getCodeTerminal());
						sb.append(" ");
					}
					sb.append("]\n");
				}
			}

			if (prestation.isInfluenceDureeMvtPrec()) {
				sb.append(ctx.getString(R.string.InfluenceLaDureeDuMouvementPrecedent));
				sb.append("\n");
			}
			if (prestation.isDureeCalculee()) {
				sb.append(ctx.getString(R.string.DureeCalculee));
				sb.append("\n");
			}

			// Removes the final newline so the row text does not end with a blank line.
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.lastIndexOf("\n"));
			}

			return sb.toString();
		}

		/**
		 * Always gives two lines, duration and cumul, each shown as "-" when unset; unlike the
		 * other builders, this text keeps its trailing newline.
		 */
		private static String buildRaiText(final Context ctx, final Database db, final Prestation prestation) {
			final StringBuilder sb = new StringBuilder();

			sb.append(ctx.getString(R.string.Duree));
			sb.append(" : ");
			if (prestation.getDuree() == null) {
				sb.append("-\n");
			} else {
				sb.append(prestation.getDuree());
				sb.append("\n");
			}

			if(prestation.getCodeCumulId() != null) {
				final CodeCumul codeCumul = db.getCodeCumul(prestation.getCodeCumulId());
				// Shows the cumul code's abbreviation when it is found and non-empty; otherwise
				// falls back to the raw id, e.g. id 12 gives the Cumul label followed by " ID=
				// 12".
				if(codeCumul != null && codeCumul.getAbrege()!=null && !codeCumul.getAbrege().isEmpty()) {
					sb.append(ctx.getString(R.string.Cumul));
					sb.append(" : ");
					sb.append(codeCumul.getAbrege());
					sb.append("\n");
				}
				else {
					sb.append(ctx.getString(R.string.Cumul));
					sb.append(" ID= ");
					sb.append(prestation.getCodeCumulId());
					sb.append("\n");
				}
			} else {
				sb.append(ctx.getString(R.string.Cumul));
				sb.append(" : ");
				sb.append("-\n");
			}

			return sb.toString();
		}

		/**
		 * A null fonction gives null, which callers treat like an empty list; otherwise each
		 * rubrique id is looked up one at a time, in the order of the array.
		 */
		private static ArrayList<Rubrique> getRubriques(final Database db, final Fonction fonction) {
			if(fonction == null) {
				return null;
			}

			final ArrayList<Rubrique> rubriques = new ArrayList<Rubrique>();
			final int[] rubriquesId = fonction.getRubriqueIds();
			for (int rubriqueId : rubriquesId) {
				rubriques.add(db.getRubrique(rubriqueId));
			}
			return rubriques;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// A non-null convertView is a row inflated below, so its tag holds a ViewHolder.
			View v = convertView;
			final ViewHolder h; //based on the holder pattern

			//Si la vue n'existe pas, on l'inflate et on la stocke dans le holder
			if (v == null) {
				// Inflated with a null parent, so the root layout params from the XML are not
				// applied.
				v = mInflater.inflate(mResId, null); //inflate la vue

				h = new ViewHolder();
				h.label = (TextView) v.findViewById(R.id.label);
				h.value = (TextView) v.findViewById(R.id.value);
				h.img = (ImageView) v.findViewById(R.id.actionImg);
				v.setTag(h); //Store easy access object in the tag.
				// This is done in order to avoid calling findViewById() all the time
			}
			//Sinon, on récupère les éléments de la vue à partir du holder
			else {
				h = (ViewHolder) v.getTag();
			}

			final PrestationDetItem item = getItem(position);
			h.label.setText(item.labelId);
			h.value.setText(item.value);
			// A non-positive drawableId, such as the description row's -1, hides the image; GONE
			// frees its space, and visibility is set on both branches because rows are recycled.
			if(item.drawableId <= 0) {
				h.img.setVisibility(View.GONE);
			}else{
				h.img.setVisibility(View.VISIBLE);
				h.img.setImageResource(item.drawableId);
			}

			return v;
		}

		/**
		 * Class to store vue items (label, value and img) in a "Holder" used via tag.
		 * <p/>
		 * NB : ViewHolder is an object that simply stores each of the component views inside the tag field of the layout.
		 */
		static class ViewHolder {
			protected TextView label;
			protected TextView value;
			protected ImageView img;
		}
	}

	/**
	 * Row data: a string resource for the label, a drawable resource or -1, the display text and
	 * an optional intent to start on click.
	 */
	private static final class PrestationDetItem {

		final int labelId;
		final int drawableId;
		final String value;
		final Intent intent;

		PrestationDetItem(final int labelId, final int drawableId, final String value, final Intent intent) {
			this.labelId = labelId;
			this.drawableId = drawableId;
			this.value = value;
			this.intent = intent;
		}
	}
}
