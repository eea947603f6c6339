/*
 * Shows one patient's details as a tappable list. The patient and the mobile configuration are
 * read from the local Database, and the adapter turns them into rows: patient number, birth date,
 * address, phones and emails, the care-record web app and the care sheet. onCreate opens the
 * Database and reads the configuration once. onCreateView inflates the layout and loads the
 * patient from the "patId" argument through updatePatient, which a host may also call later to
 * switch patient. Tapping a row starts its Intent or opens its web path through ChromeUtils, and
 * onDestroy closes the Database.
 */
package ch.idinfo.android.osi.donneesbase.patient;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.util.ChromeUtils;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.android.osi.fichessoins.IdMobilityGed;
import ch.idinfo.android.provider.GedContract;
import ch.idinfo.rest.identite.Adresse;
import ch.idinfo.rest.identite.Telecom;
import ch.idinfo.rest.osimobile.OsimobileConf;
import ch.idinfo.rest.patient.Patient;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

public class PatientDetFragment extends ListFragment {

  /**
   * Last patient loaded by updatePatient; it stays null if the id was not found.
   */
  private Patient mPatient;
  private TextView mNomPrenomField;
  /**
   * Opened in onCreate, or again in updatePatient if still null, and closed only in onDestroy, so
   * every lookup in between shares this one connection.
   */
  private Database mDb;

  private Account mAccount;
  /**
   * Read once in onCreate and never reloaded; it decides whether the dossier and care-sheet rows
   * appear.
   */
  private OsimobileConf mConf;

  /**
   * The id goes into the arguments so onCreateView can read it back when the fragment is
   * re-created. A value of 0 or less loads no patient at creation.
   */
  public static PatientDetFragment newInstance(int patId) {
    PatientDetFragment f = new PatientDetFragment();
    Bundle args = new Bundle(1);
    args.putInt("patId", patId);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Built from the application context, so the account and Database do not hold on to the
    // activity.
    mAccount = AuthUtils.getAccountSilently(getActivity().getApplicationContext());
    mDb = new Database(getActivity().getApplicationContext(), mAccount);
    mConf = mDb.getOsimobileConf();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.patient_det, container, false);
    mNomPrenomField = (TextView) v.findViewById(R.id.nomPrenom);
    // Loading waits until here because updatePatient writes into mNomPrenomField, which exists
    // only after inflation. A missing key reads as 0, so the list stays empty until updatePatient
    // is called.
    if (getArguments() != null) {
      long patId = getArguments().getInt("patId", 0);
      if (patId > 0)
        updatePatient((int) patId);
    }
    return v;
  }

  /**
   * Needs onCreateView to have run first, since it sets the name field. It fetches the account
   * again if it is still null, and builds the Database only if none exists. An unknown id only
   * logs and returns, which leaves the previous name and rows on screen.
   */
  public void updatePatient(int id) {
    Log.d("osimobile", "patId=" + id);
    if (mAccount == null)
      mAccount = AuthUtils.getAccountSilently(getActivity().getApplicationContext());
    if (mDb == null) {
      mDb = new Database(getActivity().getApplicationContext(), mAccount);
    }
    mPatient = mDb.getPatient(id);
    if (mPatient == null) {
      Log.d("osimobile", "Update patient=null");
      return;
    }
    Log.d("osimobile", "nomPrenomField = " + mPatient.getNom() + " " + mPatient.getPrenom());
    mNomPrenomField.setText(mPatient.getNom() + " " + mPatient.getPrenom());
    // Each call builds a new adapter, which replaces all earlier rows. It uses mConf as read in
    // onCreate.
    setListAdapter(new PatientDetAdapter(getActivity().getApplicationContext(), mPatient, mConf));

  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // A row's intent wins over its webapp. Rows with neither, such as the number, the birth date
    // or the care-sheet-unavailable message, do nothing when tapped.
    PatientDetItem itemObj = (PatientDetItem) l.getItemAtPosition(position);
    if (itemObj.intent != null) {
      startActivity(itemObj.intent);
    } else if (itemObj.webapp != null) {
      ChromeUtils.launchWebapp(getActivity().getApplicationContext(), true, true, itemObj.webapp);
    }
  }

  @Override
  public void onDestroy() {
    // Releases the connection from onCreate, so nothing may use mDb after this.
    mDb.close();
    super.onDestroy();
  }

  /**
   * Each row shows one PatientDetItem; its action icon appears only when the item has an intent or
   * a webapp.
   */
  private static final class PatientDetAdapter extends ArrayAdapter<PatientDetItem> {
    private static final int itemLayoutId = R.layout.det_item;
    final LayoutInflater inflater;

    /**
     * All items are built here, once, so the row list is fixed for the adapter's lifetime.
     */
    public PatientDetAdapter(Context context, Patient pat, OsimobileConf conf) {
      // Initialize the list of data to be used by the parent adapter class.
      super(context, itemLayoutId, buildItems(context, pat, conf));

      // Récupération du service qui permet de gonfler les layouts en objets View
      inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Rows come in a fixed order: the patient number always, the birth date if set, then the
     * address followed by its telecoms in array order, then the dossier, then the care sheet. A
     * telecom is skipped if its value is empty or its type is not "Tel", "Natel" or "Mail". For
     * example, one "Tel" and one "Fax" give a single Telephone row.
     */
    private static List<PatientDetItem> buildItems(Context cont, Patient pat, OsimobileConf conf) {
      List<PatientDetItem> result = new ArrayList<PatientDetItem>();
      result.add(new PatientDetItem(R.string.NoPatient, pat.getNoPatient(), null, null, 0));
      if (pat.getDateNaissance() != null)
        result.add(new PatientDetItem(R.string.DateDeNaisance, pat.getDateNaissance().toString("dd MMMM yyyy"), null, null, 0));
      if (pat.getAdressePrincipale() != null) {
        // The "geo:0,0?q=" form asks a map app to search for the address text instead of showing
        // coordinates.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("geo:0,0?q=" + toUriString(pat.getAdressePrincipale())));
        result.add(new PatientDetItem(R.string.Adresse, toString(pat.getAdressePrincipale()), viewIntent, null,
            R.drawable.car_compact_blue));
        Telecom[] tels = pat.getAdressePrincipale().getTelecoms();
        if (tels != null) {
          for (Telecom t : tels) {
            if (StringUtils.hasLength(t.getTelecom())) {
              // Type names are compared case-sensitively, so "tel" in lowercase matches none of
              // the branches.
              if ("Tel".equals(t.getTypeCi())) {
                // ACTION_DIAL opens the dialer with the number already filled in but does not
                // place the call.
                final Intent callIntent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + t.getTelecom()));
                result.add(new PatientDetItem(R.string.Telephone, t.getTelecom(), callIntent, null,
                    android.R.drawable.sym_action_call));
              } else if ("Natel".equals(t.getTypeCi())) {
                final Intent callIntent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + t.getTelecom()));
                result.add(new PatientDetItem(R.string.Portable, t.getTelecom(), callIntent, null,
                    android.R.drawable.sym_action_call));
              } else if ("Mail".equals(t.getTypeCi())) {
                // The recipient goes in EXTRA_EMAIL as a one-element array, and the chooser is
                // limited to apps that accept text/plain.
                final Intent mailIntent = new Intent(Intent.ACTION_SEND);
                mailIntent.setType("text/plain");
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { t.getTelecom() });
                result.add(new PatientDetItem(R.string.Email, t.getTelecom(), mailIntent, null,
                    android.R.drawable.sym_action_email));
              }
            }
          }
        }
      }
      if (conf.isDosSoinsWeb()) {
        // The web path carries getIdPatient, while the care-sheet intent below passes getId; the
        // two ids come from different getters.
        String webapp = "patient?patientId=" + pat.getIdPatient();
        result.add(new PatientDetItem(R.string.DossierDeSoins, "", null, webapp, R.drawable.heart));
      }
      // The null check comes first so the Integer is never unboxed when null. A null or
      // non-positive node id means no care-sheet row at all.
      if (conf.getDbClassementId() != null &&
          conf.getDbClassementId() > 0) {
        new IdMobilityGed(cont);
        Intent intent = GedContract.createViewIntent(
            cont,
            null,
            pat.getId(),
            conf.getDbClassementId(),
            conf.getDbElementId(),
            true);
        // A null intent becomes an informational row. Because it has no intent and no webapp, its
        // "more" icon stays hidden and tapping it does nothing.
        if (intent == null) {
          result.add(new PatientDetItem(R.string.FicheDeSoins,
              "Service GED indisponible. Affichage de la fiche de soins impossible.",
              null,
              null,
              R.drawable.more));
        } else {
          result.add(new PatientDetItem(R.string.FicheDeSoins, "", intent, null, R.drawable.document_pulse));
        }
      }
      return result;
    }

    /**
     * Single-line address for the map query, with every space turned into '+'. For example, rue
     * "Rue du Lac 5" and localite "Sion" give "Rue+du+Lac+5+Sion". The country is appended,
     * after a space, whenever the country code is not "ch" (case-insensitive), including when it
     * is null.
     */
    private static String toUriString(Adresse adr) {
      StringBuilder adrStr = new StringBuilder();
      if (StringUtils.hasText(adr.getComplementAdr())) {
        adrStr.append(adr.getComplementAdr());
        adrStr.append(" ");
      }
      if (adr.getRue() != null) {
        adrStr.append(adr.getRue());
        adrStr.append(" ");
      }
      if (adr.getLocalite() != null) {
        adrStr.append(adr.getLocalite());
      }
      if (!"ch".equalsIgnoreCase(adr.getCodePays())) {
        adrStr.append(" ");
        adrStr.append(adr.getPays());
      }
      return Uri.encode(adrStr.toString()).replaceAll("%20", "+");
    }

    /**
     * Builds the multi-line address shown on screen. The "postal code + locality" line appears
     * only when the postal code is set. For example, rue "Rue du Lac 5", code "1950", localite
     * "Sion" and codePays "CH" give "Rue du Lac 5\n1950 Sion".
     */
    private static String toString(Adresse adr) {
      StringBuilder adrStr = new StringBuilder();
      if (StringUtils.hasText(adr.getComplementAdr())) {
        adrStr.append(adr.getComplementAdr());
        adrStr.append("\n");
      }
      if (adr.getRue() != null)
        adrStr.append(adr.getRue());
      if (adr.getCodePostal() != null) {
        adrStr.append("\n");
        adrStr.append(adr.getCodePostal());
        adrStr.append(" ");
        adrStr.append(adr.getLocalite());
      }
      if (!"ch".equalsIgnoreCase(adr.getCodePays())) {
        adrStr.append("\n");
        adrStr.append(adr.getPays());
      }
      return adrStr.toString();
    }

    /**
     * Caches a row's three child views so findViewById runs once per inflated row and not on every
     * bind.
     */
    static class ViewHolder {
      protected ImageView img;
      protected TextView label;
      protected TextView value;
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      PatientDetAdapter.ViewHolder holder;

      // On reçoit dans convertView une ligne précédemment utilisée : on
      // va la réutiliser et la remplir avec un nouvel item
      if (convertView == null) {
        /*
         * Aucune ligne à recycler : on va gonfler le layout. Pour ne pas le regonfler
         * la prochaine fois, on va retenir certains de ses sous-objets
         * dans un conteneur ViewHolder. Ces sous-objets sont dénichés grâce
         * à leur identifiant dans le layout XML gonflé.
         */
        convertView = inflater.inflate(itemLayoutId, null);
        // The holder is attached as the view's tag, so a recycled convertView brings its holder
        // back through getTag.
        holder = new PatientDetAdapter.ViewHolder();
        holder.label = (TextView) convertView.findViewById(R.id.label);
        holder.value = (TextView) convertView.findViewById(R.id.value);
        holder.img = (ImageView) convertView.findViewById(R.id.actionImg);
        convertView.setTag(holder);
      }
      // Récupération du viewHolder : soit celui associé à la vue
      // recyclée, soit celui qu'on vient de créer
      holder = (PatientDetAdapter.ViewHolder) convertView.getTag();

      // Récupération de l'item de données à afficher
      PatientDetItem item = getItem(position);
      // Remplissage des sous-objets de la vue avec les données
      // spécifiques à l'item
      holder.label.setText(item.labelId);
      holder.value.setText(item.value);
      // Both branches set the visibility because a recycled row may still show the previous item's
      // icon.
      if (item.intent != null || item.webapp != null) {
        holder.img.setImageResource(item.imageId);
        holder.img.setVisibility(View.VISIBLE);
      } else
        holder.img.setVisibility(View.GONE);
      return convertView;
    }
  }

  /**
   * Immutable data for one row. labelId is a string resource, and imageId is a drawable resource
   * that is 0 for rows without an action; intent and webapp are the two ways a tap can act.
   */
  private static final class PatientDetItem {
    final int labelId;
    final String value;
    final Intent intent;
    final String webapp;
    final int imageId;

    PatientDetItem(int labId, String val, Intent int_, String webapp, int imgId) {
      labelId = labId;
      value = val;
      intent = int_;
      this.webapp = webapp;
      imageId = imgId;
    }
  }
}
