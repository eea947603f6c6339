/*
 * Serves one account's work database through an Android content provider. URI_MATCHER turns each
 * incoming URI into an integer code. query, getType, insert, update and delete each switch on that
 * code to choose a table or join, a projection map, a fixed row filter and the URIs to notify. The
 * nested DatabaseHelper names the SQLite file after the account and its server URL, builds the
 * current schema in onCreate and carries older files forward in onUpgrade. The static maps list
 * the columns callers may request and qualify the ones that joins share. Each write notifies the
 * URI it touched, and many cases also notify the join URIs built on the same table, so open
 * cursors re-query.
 */
package ch.idinfo.android.work.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import ch.idinfo.android.lib.sqlite.AbstractSQLiteOpenHelper;
import ch.idinfo.android.lib.sqlite.AbstractSecuredContentProvider;
import ch.idinfo.android.lib.sqlite.DbUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * The operations accept different URIs. query and getType know every code. insert takes only
 * collection URIs. update takes every single-row URI, plus articles_uniques/current and the ordres
 * collection. delete takes a mixed set. Any other code, including an unmatched URI, ends in
 * IllegalArgumentException. Single-row paths carry the id in path segment 1, which UriMatcher's #
 * only matches when it is all digits.
 */
public class WorkProvider extends AbstractSecuredContentProvider {

	/**
	 * Open helper for one account's file. onCreate and onUpgrade must end in the same schema. A
	 * column added to onCreate therefore needs an upgrade step under a new version number passed
	 * to the constructor, and usually a projection map entry so query can return it.
	 */
	private static class DatabaseHelper extends AbstractSQLiteOpenHelper {

		/**
		 * Passes schema version 30. onCreate writes that shape directly, and the last onUpgrade
		 * step (oldVersion < 30) brings older files up to it.
		 */
		DatabaseHelper(Context context, final Account account) {
			// Create an open helper on the account database
			super(context, buildDatabaseName(context, account), null, 30);
		}
		
		/**
		 * Builds the name from the account name, a dash, the server host, and the server path with
		 * each slash turned into a dash, then wraps the result as work_<name>.db. For example,
		 * account user on a server URL whose host is srv and whose path is /a/b gives
		 * work_user-srv-a-b.db.
		 */
		private static String buildDatabaseName(Context context, final Account account) {
			
			// The account name always starts the file name, so two accounts with different names
			// never share a file.
			StringBuilder builder = new StringBuilder(account.name);
			
			try {
				AccountManager accountManager = AccountManager.get(context);
				// The server URL comes from the account's user data under the key
				// UserDataServerUrl. A helper built after that value changes opens a different
				// file.
				String accountServer = accountManager.getUserData(account, "UserDataServerUrl");
				// The URL is parsed before anything is appended. If URISyntaxException is thrown,
				// the builder still holds only the account name and the result is work_user.db.
				URI serverUri = new URI(accountServer);
				
				builder.append('-');
				builder.append(serverUri.getHost());
				// An empty path adds nothing. A path of just / becomes one trailing dash, so host
				// srv with path / yields work_user-srv-.db.
				if(serverUri.getPath() != null && !serverUri.getPath().isEmpty())
					builder.append(serverUri.getPath().replace('/', '-'));
			} catch (URISyntaxException e) {
				// After the stack trace the method still returns a name built from the account
				// alone, so construction of the helper goes on.
				e.printStackTrace();
			}
			
			// %s inserts the built text as is, so the account name and host appear verbatim in the
			// file name.
			return String.format("work_%s.db", builder.toString());
		}

		/**
		 * Creates every table at schema version 30 in one pass. The column names here are the ones
		 * the projection maps below expose; a column absent from its map cannot be requested
		 * through query.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("Work", "Creating " + db.getPath());
			
			// config and logo have no _id, so they are reached only through their collection URIs.
			// getType types both as single items. update has no case for them, so their rows are
			// replaced through delete and insert.
			db.execSQL("CREATE TABLE config( download_ordres_poll_freq INTEGER, article_unique_identification INTEGER, ordre_only INTEGER, produit_complementaire_only INTEGER, bon_duree_min INTEGER, bon_attachment_quality INTEGER, article_unique_ressource INTEGER, pesage_mode INTEGER, ticket_header TEXT, ticket_footer TEXT, ticket_width INTEGER, ticket_margin INTEGER, ticket_qte_x INTEGER, mobiCompanyCode TEXT)");
			db.execSQL("CREATE TABLE logo( date_mutation INTEGER, logo BLOB)");

			// current marks the rows that articles_uniques/current selects with current = 1, both
			// when querying and when updating.
			db.execSQL("CREATE TABLE articles_uniques( _id INTEGER PRIMARY KEY, date_mutation INTEGER, db_element_id INTEGER, ref1 TEXT, ref2 TEXT, nom TEXT, description TEXT, current BOOLEAN)");
			
			db.execSQL("CREATE TABLE groupes( _id INTEGER PRIMARY KEY, date_mutation INTEGER, nom TEXT)");

			// Links articles_uniques rows (through produit_id) to groupes.
			// articles_uniques_join_groupes inner-joins the three tables on these two columns, and
			// produit_groupe_links/#/# addresses a link by this produit_id and groupe_id pair.
			db.execSQL("CREATE TABLE produit_groupe_links( _id INTEGER PRIMARY KEY, date_mutation INTEGER, produit_id INTEGER, groupe_id INTEGER, FOREIGN KEY(produit_id) REFERENCES articles_uniques(_id) ON DELETE CASCADE, FOREIGN KEY(groupe_id) REFERENCES groupes(_id) ON DELETE CASCADE)");

			db.execSQL("CREATE TABLE lieux_pesage( _id INTEGER PRIMARY KEY, date_mutation INTEGER, seq_tri INTEGER, abrege INTEGER)");
			
			db.execSQL("CREATE TABLE mentions_prix( _id INTEGER PRIMARY KEY, date_mutation INTEGER, seq_tri INTEGER, abrege INTEGER, directive_ci TEXT)");
			
			db.execSQL("CREATE TABLE code_suivi( _id INTEGER PRIMARY KEY, date_mutation INTEGER, seq_tri INTEGER, abrege INTEGER)");
			
			db.execSQL("CREATE TABLE identites( _id INTEGER PRIMARY KEY, date_mutation INTEGER, nom_affiche TEXT, nom_affiche_norm TEXT)");
			
			db.execSQL("CREATE TABLE contacts( _id INTEGER PRIMARY KEY, date_mutation INTEGER, identite_id INTEGER, nom TEXT, fonctions TEXT, FOREIGN KEY(identite_id) REFERENCES identites(_id) ON DELETE CASCADE)");
			
			// An address points at an identite, a contact, or both through two nullable keys.
			// identites_join_adresses joins on identite_id and contacts_join_adresses on
			// contact_id, so one row can appear in either join.
			db.execSQL("CREATE TABLE adresses( _id INTEGER PRIMARY KEY, date_mutation INTEGER, rue TEXT, codePostal TEXT, localite TEXT, code_pays TEXT, pays TEXT, identite_id INTEGER NULLABLE, contact_id INTEGER NULLABLE, FOREIGN KEY(identite_id) REFERENCES identites(_id) ON DELETE CASCADE, FOREIGN KEY(contact_id) REFERENCES contacts(_id) ON DELETE CASCADE)");
			
			db.execSQL("CREATE TABLE telecoms( _id INTEGER PRIMARY KEY, date_mutation INTEGER, typeCi TEXT, typeNom TEXT, telecom TEXT, adresse_id INTEGER, FOREIGN KEY(adresse_id) REFERENCES adresses(_id) ON DELETE CASCADE)");
			
			// bookmark defaults to 0. identites_join_adresses/bookmarked keeps identities that
			// have at least one dossier with bookmark = 1, and update notifies that URI whenever a
			// dossier's bookmark value is written.
			db.execSQL("CREATE TABLE dossiers( _id INTEGER PRIMARY KEY, date_mutation INTEGER, numero TEXT, date_ouverture INTEGER, titre TEXT, designation_html TEXT, identite_id INTEGER, contact_id INTEGER, activite INTEGER, bookmark INTEGER DEFAULT 0, FOREIGN KEY(identite_id) REFERENCES identites(_id) ON DELETE CASCADE)");
			
			// ids_absolute is matched with LIKE by the produits_of_famille/# query, which looks
			// for the requested family id as a slash-delimited segment of it.
			db.execSQL("CREATE TABLE familles( _id INTEGER PRIMARY KEY, date_mutation INTEGER, parent_id INTEGER NULLABLE, nom TEXT, ids_absolute TEXT, noms_absolute TEXT)");
			
			db.execSQL("CREATE TABLE produits( _id INTEGER PRIMARY KEY, db_element_id INTEGER, date_mutation INTEGER, ref1 TEXT, ref2 TEXT, famille_id INTEGER, nom TEXT, description TEXT, unite_abr TEXT, unite_nom TEXT, frais INTEGER, FOREIGN KEY(famille_id) REFERENCES familles(_id) ON DELETE CASCADE)");
			
			db.execSQL("CREATE TABLE etapes( _id INTEGER PRIMARY KEY, db_element_id INTEGER, date_mutation INTEGER, dossier_id INTEGER, seq INTEGER, nom TEXT, heures_init INTEGER, heures_supp INTEGER, heures_rest INTEGER, heures_eff INTEGER, frais INTEGER, FOREIGN KEY(dossier_id) REFERENCES dossiers(_id) ON DELETE CASCADE)");
			
			db.execSQL("CREATE TABLE taches( _id INTEGER PRIMARY KEY, db_element_id INTEGER, date_mutation INTEGER, etape_id INTEGER, seq INTEGER, nom TEXT, facturable_gere INTEGER, garantie_gere INTEGER, contrat_gere INTEGER, offert_gere INTEGER, nonDecompteActivite_gere INTEGER, remarque_facturation_gere TEXT, frais INTEGER, FOREIGN KEY(etape_id) REFERENCES etapes(_id) ON DELETE CASCADE)");
			
			// ordres stores its own copies of client, employe and dossier fields such as
			// client_nom_affiche and dossier_numero, so the bons join reads them from ordres
			// rather than from those tables. The ordres/actif URI filters status against 5.
			db.execSQL("CREATE TABLE ordres( _id INTEGER PRIMARY KEY, date_mutation INTEGER, status INTEGER, numero TEXT, libelle TEXT, date_debut INTEGER, date_fin INTEGER, description TEXT, client_id INTEGER, client_nom_affiche TEXT, employe_id INTEGER, employe_nom_affiche TEXT, article_unique_id INTEGER, adresse_livraison TEXT, adresse_origine TEXT, remarque TEXT, dossier_id INTEGER, dossier_numero TEXT, dossier_titre TEXT, dossier_designation_html TEXT, dossier_contact_id INTEGER, activite INTEGER, date_demarrage INTEGER, bon_count INTEGER, FOREIGN KEY(article_unique_id) REFERENCES articles_uniques(_id) ON DELETE CASCADE)");
			
			db.execSQL("CREATE TABLE ordre_produits( _id INTEGER PRIMARY KEY, date_mutation INTEGER, ordre_id INTEGER, produit_id INTEGER, produit_ref1 TEXT, produit_nom TEXT, quantite REAL, unite_abr TEXT, unite_nom TEXT, complementaire INTEGER, FOREIGN KEY(ordre_id) REFERENCES ordres(_id) ON DELETE CASCADE)");

			db.execSQL("CREATE TABLE ordre_taches( _id INTEGER PRIMARY KEY, date_mutation INTEGER, ordre_id INTEGER, tache_id INTEGER, tache_nom TEXT, duree_prevue INTEGER, facturable INTEGER, garantie INTEGER, contrat INTEGER, offert INTEGER, nonDecompteActivite INTEGER, FOREIGN KEY(ordre_id) REFERENCES ordres(_id) ON DELETE CASCADE)");
			
			// bons and the three bon_* tables use AUTOINCREMENT, so SQLite does not hand out a
			// deleted row's id again; the other tables use a plain INTEGER PRIMARY KEY. Deleting a
			// bon is declared to cascade to its bon_produits, bon_activites and bon_attachments.
			// The keys from bons to ordres, dossiers and lieux_pesage carry no ON DELETE action.
			db.execSQL("CREATE TABLE bons( _id INTEGER PRIMARY KEY AUTOINCREMENT, ordre_id INTEGER, dossier_id INTEGER, numero TEXT, date_debut INTEGER, date_fin INTEGER, lieu_pesage_id INTEGER, numero_bon_pesage TEXT, intervention INTEGER, mail_to TEXT, mail_copy_for_me INTEGER, remarque TEXT, signature BLOB, complete_since INTEGER, sync_time INTEGER, FOREIGN KEY(ordre_id) REFERENCES ordres(_id), FOREIGN KEY(dossier_id) REFERENCES dossiers(_id), FOREIGN KEY(lieu_pesage_id) REFERENCES lieux_pesage(_id))");
			
			// A line points either at an ordre_produits row or straight at a produits row. The
			// bon_produits_join_produits URI takes names and units from the ordre_produits copy
			// first and falls back to produits.
			db.execSQL("CREATE TABLE bon_produits( _id INTEGER PRIMARY KEY AUTOINCREMENT, bon_id INTEGER, ordre_produit_id INTEGER NULLABLE, produit_id INTEGER NULLABLE, designation TEXT, quantite REAL, lieu_pesage_id INTEGER, numero_bon_pesage TEXT, frais INTEGER, FOREIGN KEY(bon_id) REFERENCES bons(_id) ON DELETE CASCADE, FOREIGN KEY(ordre_produit_id) REFERENCES ordre_produits(_id), FOREIGN KEY(produit_id) REFERENCES produits(_id), FOREIGN KEY(lieu_pesage_id) REFERENCES lieux_pesage(_id))");

			// This column order must stay identical to the one in the version 29 upgrade step,
			// because that step's INSERT ... SELECT copies columns by position.
			db.execSQL("CREATE TABLE bon_activites ( _id INTEGER PRIMARY KEY AUTOINCREMENT, bon_id INTEGER, ordre_tache_id INTEGER NULLABLE, tache_id INTEGER NULLABLE, objet TEXT, resume TEXT, duree_reelle REAL, duree_facturee REAL NULLABLE, mention_prix_id INTEGER NULLABLE, code_suivi_id INTEGER NULLABLE, facturable INTEGER, garantie INTEGER, contrat INTEGER, offert INTEGER, nonDecompteActivite INTEGER, remarque_facturation TEXT, frais INTEGER, FOREIGN KEY(bon_id) REFERENCES bons(_id) ON DELETE CASCADE, FOREIGN KEY(ordre_tache_id) REFERENCES ordre_taches(_id), FOREIGN KEY(tache_id) REFERENCES taches(_id), FOREIGN KEY(mention_prix_id) REFERENCES mentions_prix(_id), FOREIGN KEY(code_suivi_id) REFERENCES code_suivi(_id))");

			db.execSQL("CREATE TABLE bon_attachments( _id INTEGER PRIMARY KEY AUTOINCREMENT, bon_id INTEGER, nom TEXT, description TEXT, thumbnail BLOB, photo_path TEXT, FOREIGN KEY(bon_id) REFERENCES bons(_id) ON DELETE CASCADE)");
		}

		/**
		 * Runs only the steps whose bound is above oldVersion, oldest first; newVersion appears
		 * only in the log text. Files below version 6 are rebuilt and lose their data. Files from
		 * version 6 on are migrated in place, keeping their rows except where a step drops a
		 * table.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			if(oldVersion < 6) {
				Log.w("Work", "Upgrading work_%s.db from version " +
						oldVersion + " to " +
						newVersion + ", which will destroy all old data");
				db.execSQL("DROP TABLE IF EXISTS config");
				db.execSQL("DROP TABLE IF EXISTS articles_uniques");
				db.execSQL("DROP TABLE IF EXISTS groupes");
				db.execSQL("DROP TABLE IF EXISTS produit_groupe_links");
				db.execSQL("DROP TABLE IF EXISTS lieux_pesage");
				db.execSQL("DROP TABLE IF EXISTS identites");
				db.execSQL("DROP TABLE IF EXISTS contacts");
				db.execSQL("DROP TABLE IF EXISTS adresses");
				db.execSQL("DROP TABLE IF EXISTS telecoms");
				db.execSQL("DROP TABLE IF EXISTS dossiers");
				db.execSQL("DROP TABLE IF EXISTS produits");
				db.execSQL("DROP TABLE IF EXISTS taches");
				db.execSQL("DROP TABLE IF EXISTS ordres");
				db.execSQL("DROP TABLE IF EXISTS ordre_produits");
				db.execSQL("DROP TABLE IF EXISTS bons");
				db.execSQL("DROP TABLE IF EXISTS bon_produits");
				db.execSQL("DROP TABLE IF EXISTS bon_activites");
				db.execSQL("DROP TABLE IF EXISTS bon_attachments");
				// onCreate then builds the full current schema, which is why these files skip
				// every migration step in the else branch.
				onCreate(db);
			}
			else {
				// Versions 6, 7 and 8 take exactly one of these three exclusive branches. From the
				// < 10 step on, every step whose bound is above oldVersion runs in turn. For
				// oldVersion 6 the path is the < 7 block, then < 10, < 11 and every later step up
				// to < 30.
				if(oldVersion < 7) {
					db.execSQL("ALTER TABLE dossiers ADD COLUMN date_ouverture INTEGER ");

					// taches is dropped without copying its rows and rebuilt together with the new
					// etapes table it references.
					db.execSQL("DROP TABLE IF EXISTS taches");
					// etapes starts here without frais. The < 11 step adds it, reaching the column
					// set onCreate produces.
					db.execSQL("CREATE TABLE etapes( _id INTEGER PRIMARY KEY, db_element_id INTEGER, date_mutation INTEGER, dossier_id INTEGER, seq INTEGER, nom TEXT, heures_init INTEGER, heures_supp INTEGER, heures_rest INTEGER, heures_eff INTEGER, FOREIGN KEY(dossier_id) REFERENCES dossiers(_id) ON DELETE CASCADE)");
					// This taches already has frais but lacks the *_gere columns, which the < 28
					// step adds.
					db.execSQL("CREATE TABLE taches( _id INTEGER PRIMARY KEY, db_element_id INTEGER, date_mutation INTEGER, etape_id INTEGER, seq INTEGER, nom TEXT, frais INTEGER, FOREIGN KEY(etape_id) REFERENCES etapes(_id) ON DELETE CASCADE)");

					db.execSQL("CREATE TABLE mentions_prix( _id INTEGER PRIMARY KEY, date_mutation INTEGER, seq_tri INTEGER, abrege INTEGER, directive_ci TEXT)");

					db.execSQL("DROP TABLE IF EXISTS bon_activites");
					// This bon_activites lacks code_suivi_id, the billing flags and
					// ordre_tache_id. The < 26, < 28 and < 29 steps add them in that order, and <
					// 29 reads columns the first two created.
					db.execSQL("CREATE TABLE bon_activites( _id INTEGER PRIMARY KEY AUTOINCREMENT, bon_id INTEGER, tache_id INTEGER, objet TEXT, resume TEXT, duree_reelle REAL, duree_facturee REAL NULLABLE, mention_prix_id INTEGER NULLABLE, frais INTEGER, FOREIGN KEY(bon_id) REFERENCES bons(_id) ON DELETE CASCADE, FOREIGN KEY(tache_id) REFERENCES taches(_id), FOREIGN KEY(mention_prix_id) REFERENCES mentions_prix(_id))");

					db.execSQL("ALTER TABLE config ADD COLUMN ordre_only INTEGER ");
					db.execSQL("ALTER TABLE config ADD COLUMN bon_attachment_quality INTEGER ");

					// produits is dropped and recreated with a key to the new familles table.
					// unite_abr is missing here and is added by the < 18 step.
					db.execSQL("DROP TABLE IF EXISTS produits");
					db.execSQL("CREATE TABLE familles( _id INTEGER PRIMARY KEY, date_mutation INTEGER, parent_id INTEGER NULLABLE, nom TEXT, ids_absolute TEXT, noms_absolute TEXT)");
					db.execSQL("CREATE TABLE produits( _id INTEGER PRIMARY KEY, db_element_id INTEGER, date_mutation INTEGER, ref1 TEXT, ref2 TEXT, famille_id INTEGER, nom TEXT, description TEXT, unite_nom TEXT, frais INTEGER, FOREIGN KEY(famille_id) REFERENCES familles(_id) ON DELETE CASCADE)");
				}
				else if(oldVersion < 8) {
					// Addresses that belong to a contact are removed before the contacts
					// themselves, so no address is left pointing at a deleted contact.
					db.execSQL("DELETE FROM adresses WHERE contact_id IS NOT NULL");
					db.execSQL("DELETE FROM contacts");
				}
				else if(oldVersion < 9) {
					// Runs only for oldVersion 8. Versions 6 and 7 get this column from the
					// guarded add in the < 10 step.
					db.execSQL("ALTER TABLE config ADD COLUMN article_unique_ressource INTEGER ");
				}

				// Repeats the contacts cleanup for every file below 10. oldVersion 7 runs the < 8
				// block and then this one, so the second pass finds no contacts left to remove.
				if(oldVersion < 10) {
					db.execSQL("DELETE FROM adresses WHERE contact_id IS NOT NULL");
					db.execSQL("DELETE FROM contacts");
					// ALTER TABLE ADD COLUMN fails when the column already exists, hence the
					// check. oldVersion 8 added it in the < 9 step, while 6 and 7 reach this line
					// without it.
					if(!DbUtils.hasColumn(db, "config", "article_unique_ressource"))
						db.execSQL("ALTER TABLE config ADD COLUMN article_unique_ressource INTEGER ");
				}

				if(oldVersion < 11)
					db.execSQL("ALTER TABLE etapes ADD COLUMN frais INTEGER ");

				if(oldVersion < 12) {
					// dossiers.contact_id and its copy ordres.dossier_contact_id are added in the
					// same step, matching the paired columns in onCreate.
					db.execSQL("ALTER TABLE dossiers ADD COLUMN contact_id INTEGER ");
					db.execSQL("ALTER TABLE ordres ADD COLUMN dossier_contact_id INTEGER ");
				}

				if(oldVersion < 13)
					db.execSQL("ALTER TABLE bons ADD COLUMN mail_copy_for_me INTEGER ");

				if(oldVersion < 14) {
					// Existing ordre_produits rows read NULL for these three columns until they
					// are rewritten.
					db.execSQL("ALTER TABLE ordre_produits ADD COLUMN date_mutation INTEGER ");
					db.execSQL("ALTER TABLE ordre_produits ADD COLUMN produit_id INTEGER ");
					db.execSQL("ALTER TABLE ordre_produits ADD COLUMN complementaire INTEGER ");
				}

				if(oldVersion < 15) {
					db.execSQL("ALTER TABLE bon_produits ADD COLUMN lieu_pesage_id INTEGER ");
					db.execSQL("ALTER TABLE bon_produits ADD COLUMN numero_bon_pesage TEXT ");
				}

				if(oldVersion < 16)
					db.execSQL("ALTER TABLE config ADD COLUMN pesage_mode INTEGER ");

				if(oldVersion < 17) {
					db.execSQL("ALTER TABLE config ADD COLUMN ticket_header TEXT ");
					db.execSQL("ALTER TABLE config ADD COLUMN ticket_footer TEXT ");
				}

				if(oldVersion < 18) {
					db.execSQL("ALTER TABLE produits ADD COLUMN unite_abr TEXT ");
					db.execSQL("ALTER TABLE ordre_produits ADD COLUMN unite_abr TEXT ");
				}

				if(oldVersion < 19)
					db.execSQL("ALTER TABLE bons ADD COLUMN sync_time INTEGER ");

				// logo is a new table at this version, so it is created rather than altered.
				if(oldVersion < 20)
					db.execSQL("CREATE TABLE logo( date_mutation INTEGER, logo BLOB)");

				if(oldVersion < 21)
					db.execSQL("ALTER TABLE config ADD COLUMN bon_duree_min INTEGER ");

				if(oldVersion < 22) {
					db.execSQL("ALTER TABLE dossiers ADD COLUMN designation_html TEXT ");
					db.execSQL("ALTER TABLE ordres ADD COLUMN dossier_designation_html TEXT ");
				}

				if(oldVersion < 23) {
					db.execSQL("ALTER TABLE config ADD COLUMN ticket_width INTEGER ");
					db.execSQL("ALTER TABLE config ADD COLUMN ticket_margin INTEGER ");
					db.execSQL("ALTER TABLE config ADD COLUMN ticket_qte_x INTEGER ");
				}

				if(oldVersion < 24)
					db.execSQL("ALTER TABLE bons ADD COLUMN intervention INTEGER ");

				// DEFAULT 1 makes existing config rows read 1 for the new column, whereas the
				// columns added without a default read NULL.
				if(oldVersion < 25)
					db.execSQL("ALTER TABLE config ADD COLUMN produit_complementaire_only INTEGER DEFAULT 1");

				if(oldVersion < 26) {
					// code_suivi is created before bon_activites gains its key, and the < 29 copy
					// below reads this code_suivi_id column.
					db.execSQL("CREATE TABLE code_suivi( _id INTEGER PRIMARY KEY, date_mutation INTEGER, seq_tri INTEGER, abrege INTEGER)");
					db.execSQL("ALTER TABLE bon_activites ADD COLUMN code_suivi_id INTEGER NULLABLE");
				}

				if(oldVersion < 27)
					db.execSQL("ALTER TABLE config ADD COLUMN mobiCompanyCode TEXT ");

				if(oldVersion < 28) {
					// The six *_gere columns on taches and the matching billing columns on
					// bon_activites arrive together. The < 29 copy reads the bon_activites ones,
					// so this step must come first.
					db.execSQL("ALTER TABLE taches ADD COLUMN facturable_gere INTEGER ");
					db.execSQL("ALTER TABLE taches ADD COLUMN garantie_gere INTEGER ");
					db.execSQL("ALTER TABLE taches ADD COLUMN contrat_gere INTEGER ");
					db.execSQL("ALTER TABLE taches ADD COLUMN offert_gere INTEGER ");
					db.execSQL("ALTER TABLE taches ADD COLUMN nonDecompteActivite_gere INTEGER ");
					db.execSQL("ALTER TABLE taches ADD COLUMN remarque_facturation_gere TEXT ");
					db.execSQL("ALTER TABLE bon_activites ADD COLUMN facturable INTEGER ");
					db.execSQL("ALTER TABLE bon_activites ADD COLUMN garantie INTEGER ");
					db.execSQL("ALTER TABLE bon_activites ADD COLUMN contrat INTEGER ");
					db.execSQL("ALTER TABLE bon_activites ADD COLUMN offert INTEGER ");
					db.execSQL("ALTER TABLE bon_activites ADD COLUMN nonDecompteActivite INTEGER ");
					db.execSQL("ALTER TABLE bon_activites ADD COLUMN remarque_facturation INTEGER ");
				}

				if(oldVersion < 29) {  // Taches selection
					// ordre_taches is created before the new bon_activites, whose ordre_tache_id
					// references it.
					db.execSQL("CREATE TABLE ordre_taches( _id INTEGER PRIMARY KEY, date_mutation INTEGER, ordre_id INTEGER, tache_id INTEGER, tache_nom TEXT, duree_prevue INTEGER, facturable INTEGER, garantie INTEGER, contrat INTEGER, offert INTEGER, nonDecompteActivite INTEGER, FOREIGN KEY(ordre_id) REFERENCES ordres(_id) ON DELETE CASCADE)");
					// SQLite's ALTER TABLE can only append columns at the end, so placing
					// ordre_tache_id after bon_id means rebuilding the table: rename the old one,
					// create the new shape, copy, then drop.
					db.execSQL("ALTER TABLE bon_activites RENAME TO bon_activites_old");
					db.execSQL("CREATE TABLE bon_activites ( _id INTEGER PRIMARY KEY AUTOINCREMENT, bon_id INTEGER, ordre_tache_id INTEGER NULLABLE, tache_id INTEGER NULLABLE, objet TEXT, resume TEXT, duree_reelle REAL, duree_facturee REAL NULLABLE, mention_prix_id INTEGER NULLABLE, code_suivi_id INTEGER NULLABLE, facturable INTEGER, garantie INTEGER, contrat INTEGER, offert INTEGER, nonDecompteActivite INTEGER, remarque_facturation TEXT, frais INTEGER, FOREIGN KEY(bon_id) REFERENCES bons(_id) ON DELETE CASCADE, FOREIGN KEY(ordre_tache_id) REFERENCES ordre_taches(_id), FOREIGN KEY(tache_id) REFERENCES taches(_id), FOREIGN KEY(mention_prix_id) REFERENCES mentions_prix(_id), FOREIGN KEY(code_suivi_id) REFERENCES code_suivi(_id))");
					// With no column list, the SELECT must yield values in the new table's column
					// order. NULL fills ordre_tache_id for every copied activity. _id is copied,
					// so existing ids and the rows that refer to them stay valid.
					db.execSQL("INSERT INTO bon_activites "
							+ "SELECT _id, bon_id, NULL, tache_id, objet, resume, duree_reelle, duree_facturee, mention_prix_id, code_suivi_id, facturable, "
							+ "garantie, contrat, offert, nonDecompteActivite, remarque_facturation, frais "
							+ "FROM bon_activites_old");
					// After the copy every row lives in the new bon_activites, and the renamed
					// table is no longer read.
					db.execSQL("DROP TABLE IF EXISTS bon_activites_old");
					Log.v("Work", "bon_activites updated");
				}

				// This is the last step, and its bound equals the version given to the
				// constructor; a later schema change needs the next bound and a matching version
				// there.
				if(oldVersion < 30) {
					db.execSQL("ALTER TABLE bon_produits ADD COLUMN designation TEXT ");
				}
			}
		}
	}
	
	
	/**
	 * Each map turns a column name a caller may request into the SQL expression actually selected.
	 * SQLiteQueryBuilder rejects a requested name missing from the active map unless it contains
	 * an AS alias. A null projection selects every value of the map.
	 */
	private static final HashMap<String, String> CONFIG_PROJECTION_MAP;
	private static final HashMap<String, String> LOGO_PROJECTION_MAP;
	private static final HashMap<String, String> ARTICLES_UNIQUES_PROJECTION_MAP;
	private static final HashMap<String, String> GROUPES_PROJECTION_MAP;
	private static final HashMap<String, String> PRODUIT_GROUPE_LINKS_PROJECTION_MAP;
	private static final HashMap<String, String> LIEUX_PESAGE_PROJECTION_MAP;
	private static final HashMap<String, String> MENTIONS_PRIX_PROJECTION_MAP;
	private static final HashMap<String, String> CODE_SUIVI_PROJECTION_MAP;
	private static final HashMap<String, String> IDENTITES_PROJECTION_MAP;
	private static final HashMap<String, String> CONTACTS_PROJECTION_MAP;
	private static final HashMap<String, String> ADRESSES_PROJECTION_MAP;
	private static final HashMap<String, String> TELECOMS_PROJECTION_MAP;
	private static final HashMap<String, String> DOSSIERS_PROJECTION_MAP;
	private static final HashMap<String, String> FAMILLES_PROJECTION_MAP;
	private static final HashMap<String, String> PRODUITS_PROJECTION_MAP;
	private static final HashMap<String, String> ETAPES_PROJECTION_MAP;
	private static final HashMap<String, String> TACHES_PROJECTION_MAP;
	private static final HashMap<String, String> ORDRES_PROJECTION_MAP;
	private static final HashMap<String, String> ORDRE_PRODUITS_PROJECTION_MAP;
	private static final HashMap<String, String> ORDRE_TACHES_PROJECTION_MAP;
	private static final HashMap<String, String> BONS_PROJECTION_MAP;
	private static final HashMap<String, String> BON_PRODUITS_PROJECTION_MAP;
	private static final HashMap<String, String> BON_ACTIVITES_PROJECTION_MAP;
	private static final HashMap<String, String> BON_ATTACHMENTS_PROJECTION_MAP;
	/**
	 * Join maps carry table-qualified keys because the joined tables share names such as _id, nom
	 * and numero, which SQLite would reject as ambiguous if left unqualified.
	 */
	private static final HashMap<String, String> ARTICLES_UNIQUES_JOIN_GROUPES_PROJECTION_MAP;
	private static final HashMap<String, String> IDENTITES_JOIN_ADRESSES_PROJECTION_MAP;
	private static final HashMap<String, String> CONTACTS_JOIN_ADRESSES_PROJECTION_MAP;
	private static final HashMap<String, String> BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP;
	private static final HashMap<String, String> BON_PRODUITS_JOIN_PRODUITS_PROJECTION_MAP;
	private static final HashMap<String, String> BON_ACTIVITES_JOIN_TACHES_PROJECTION_MAP;

	static {
		// Filled once at class load and not modified afterwards, so every query shares the same
		// maps.
		CONFIG_PROJECTION_MAP = new HashMap<String, String>(14);
		CONFIG_PROJECTION_MAP.put("download_ordres_poll_freq", "download_ordres_poll_freq");
		CONFIG_PROJECTION_MAP.put("article_unique_identification", "article_unique_identification");
		CONFIG_PROJECTION_MAP.put("ordre_only", "ordre_only");
		CONFIG_PROJECTION_MAP.put("produit_complementaire_only", "produit_complementaire_only");
		CONFIG_PROJECTION_MAP.put("bon_duree_min", "bon_duree_min");
		CONFIG_PROJECTION_MAP.put("bon_attachment_quality", "bon_attachment_quality");
		CONFIG_PROJECTION_MAP.put("article_unique_ressource", "article_unique_ressource");
		CONFIG_PROJECTION_MAP.put("pesage_mode", "pesage_mode");
		CONFIG_PROJECTION_MAP.put("ticket_header", "ticket_header");
		CONFIG_PROJECTION_MAP.put("ticket_footer", "ticket_footer");
		CONFIG_PROJECTION_MAP.put("ticket_width", "ticket_width");
		CONFIG_PROJECTION_MAP.put("ticket_margin", "ticket_margin");
		CONFIG_PROJECTION_MAP.put("ticket_qte_x", "ticket_qte_x");
		CONFIG_PROJECTION_MAP.put("mobiCompanyCode", "mobiCompanyCode");

		LOGO_PROJECTION_MAP = new HashMap<String, String>(2);
		LOGO_PROJECTION_MAP.put("date_mutation", "date_mutation");
		LOGO_PROJECTION_MAP.put("logo", "logo");

		ARTICLES_UNIQUES_PROJECTION_MAP = new HashMap<String, String>(8);
		ARTICLES_UNIQUES_PROJECTION_MAP.put("_id", "_id");
		ARTICLES_UNIQUES_PROJECTION_MAP.put("date_mutation", "date_mutation");
		ARTICLES_UNIQUES_PROJECTION_MAP.put("db_element_id", "db_element_id");
		ARTICLES_UNIQUES_PROJECTION_MAP.put("ref1", "ref1");
		ARTICLES_UNIQUES_PROJECTION_MAP.put("ref2", "ref2");
		ARTICLES_UNIQUES_PROJECTION_MAP.put("nom", "nom");
		ARTICLES_UNIQUES_PROJECTION_MAP.put("description", "description");
		ARTICLES_UNIQUES_PROJECTION_MAP.put("current", "current");
		// C's identification column of the joins, also asked of this table
		ARTICLES_UNIQUES_PROJECTION_MAP.put("articles_uniques.nom", "nom");

		GROUPES_PROJECTION_MAP = new HashMap<String, String>(3);
		GROUPES_PROJECTION_MAP.put("_id", "_id");
		GROUPES_PROJECTION_MAP.put("date_mutation", "date_mutation");
		GROUPES_PROJECTION_MAP.put("nom", "nom");

		PRODUIT_GROUPE_LINKS_PROJECTION_MAP = new HashMap<String, String>(4);
		PRODUIT_GROUPE_LINKS_PROJECTION_MAP.put("_id", "_id");
		PRODUIT_GROUPE_LINKS_PROJECTION_MAP.put("date_mutation", "date_mutation");
		PRODUIT_GROUPE_LINKS_PROJECTION_MAP.put("produit_id", "produit_id");
		PRODUIT_GROUPE_LINKS_PROJECTION_MAP.put("groupe_id", "groupe_id");

		LIEUX_PESAGE_PROJECTION_MAP = new HashMap<String, String>(4);
		LIEUX_PESAGE_PROJECTION_MAP.put("_id", "_id");
		LIEUX_PESAGE_PROJECTION_MAP.put("date_mutation", "date_mutation");
		LIEUX_PESAGE_PROJECTION_MAP.put("seq_tri", "seq_tri");
		LIEUX_PESAGE_PROJECTION_MAP.put("abrege", "abrege");

		MENTIONS_PRIX_PROJECTION_MAP = new HashMap<String, String>(5);
		MENTIONS_PRIX_PROJECTION_MAP.put("_id", "_id");
		MENTIONS_PRIX_PROJECTION_MAP.put("date_mutation", "date_mutation");
		MENTIONS_PRIX_PROJECTION_MAP.put("seq_tri", "seq_tri");
		MENTIONS_PRIX_PROJECTION_MAP.put("abrege", "abrege");
		MENTIONS_PRIX_PROJECTION_MAP.put("directive_ci", "directive_ci");

		CODE_SUIVI_PROJECTION_MAP = new HashMap<String, String>(4);
		CODE_SUIVI_PROJECTION_MAP.put("_id", "_id");
		CODE_SUIVI_PROJECTION_MAP.put("date_mutation", "date_mutation");
		CODE_SUIVI_PROJECTION_MAP.put("seq_tri", "seq_tri");
		CODE_SUIVI_PROJECTION_MAP.put("abrege", "abrege");

		IDENTITES_PROJECTION_MAP = new HashMap<String, String>(4);
		IDENTITES_PROJECTION_MAP.put("_id", "_id");
		IDENTITES_PROJECTION_MAP.put("date_mutation", "date_mutation");
		IDENTITES_PROJECTION_MAP.put("nom_affiche", "nom_affiche");
		IDENTITES_PROJECTION_MAP.put("nom_affiche_norm", "nom_affiche_norm");

		CONTACTS_PROJECTION_MAP = new HashMap<String, String>(5);
		CONTACTS_PROJECTION_MAP.put("_id", "_id");
		CONTACTS_PROJECTION_MAP.put("date_mutation", "date_mutation");
		CONTACTS_PROJECTION_MAP.put("identite_id", "identite_id");
		CONTACTS_PROJECTION_MAP.put("nom", "nom");
		CONTACTS_PROJECTION_MAP.put("fonctions", "fonctions");

		ADRESSES_PROJECTION_MAP = new HashMap<String, String>(8);
		ADRESSES_PROJECTION_MAP.put("_id", "_id");
		ADRESSES_PROJECTION_MAP.put("date_mutation", "date_mutation");
		ADRESSES_PROJECTION_MAP.put("rue", "rue");
		ADRESSES_PROJECTION_MAP.put("codePostal", "codePostal");
		ADRESSES_PROJECTION_MAP.put("localite", "localite");
		ADRESSES_PROJECTION_MAP.put("code_pays", "code_pays");
		ADRESSES_PROJECTION_MAP.put("pays", "pays");
		ADRESSES_PROJECTION_MAP.put("identite_id", "identite_id");

		TELECOMS_PROJECTION_MAP = new HashMap<String, String>(6);
		TELECOMS_PROJECTION_MAP.put("_id", "_id");
		TELECOMS_PROJECTION_MAP.put("date_mutation", "date_mutation");
		TELECOMS_PROJECTION_MAP.put("typeCi", "typeCi");
		TELECOMS_PROJECTION_MAP.put("typeNom", "typeNom");
		TELECOMS_PROJECTION_MAP.put("telecom", "telecom");
		TELECOMS_PROJECTION_MAP.put("adresse_id", "adresse_id");

		DOSSIERS_PROJECTION_MAP = new HashMap<String, String>(10);
		DOSSIERS_PROJECTION_MAP.put("_id", "_id");
		DOSSIERS_PROJECTION_MAP.put("date_mutation", "date_mutation");
		DOSSIERS_PROJECTION_MAP.put("numero", "numero");
		DOSSIERS_PROJECTION_MAP.put("date_ouverture", "date_ouverture");
		DOSSIERS_PROJECTION_MAP.put("titre", "titre");
		DOSSIERS_PROJECTION_MAP.put("designation_html", "designation_html");
		DOSSIERS_PROJECTION_MAP.put("identite_id", "identite_id");
		DOSSIERS_PROJECTION_MAP.put("contact_id", "contact_id");
		DOSSIERS_PROJECTION_MAP.put("activite", "activite");
		DOSSIERS_PROJECTION_MAP.put("bookmark", "bookmark");

		FAMILLES_PROJECTION_MAP = new HashMap<String, String>(6);
		FAMILLES_PROJECTION_MAP.put("_id", "_id");
		FAMILLES_PROJECTION_MAP.put("date_mutation", "date_mutation");
		FAMILLES_PROJECTION_MAP.put("parent_id", "parent_id");
		FAMILLES_PROJECTION_MAP.put("nom", "nom");
		FAMILLES_PROJECTION_MAP.put("ids_absolute", "ids_absolute");
		FAMILLES_PROJECTION_MAP.put("noms_absolute", "noms_absolute");

		PRODUITS_PROJECTION_MAP = new HashMap<String, String>(8); // sans Produit, c'est ambigu avec famille
		// A request for _id selects produits._id, so in the familles join the value returned is
		// the product's id and not the family's.
		PRODUITS_PROJECTION_MAP.put("_id", "produits._id");
		PRODUITS_PROJECTION_MAP.put("db_element_id", "db_element_id");
		PRODUITS_PROJECTION_MAP.put("date_mutation", "date_mutation");
		PRODUITS_PROJECTION_MAP.put("ref1", "ref1");
		PRODUITS_PROJECTION_MAP.put("ref2", "ref2");
		PRODUITS_PROJECTION_MAP.put("famille_id", "famille_id");
		PRODUITS_PROJECTION_MAP.put("nom", "produits.nom");
		PRODUITS_PROJECTION_MAP.put("description", "produits.description");

		ETAPES_PROJECTION_MAP = new HashMap<String, String>(11);
		ETAPES_PROJECTION_MAP.put("_id", "_id");
		ETAPES_PROJECTION_MAP.put("date_mutation", "date_mutation");
		ETAPES_PROJECTION_MAP.put("db_element_id", "db_element_id");
		ETAPES_PROJECTION_MAP.put("dossier_id", "dossier_id");
		ETAPES_PROJECTION_MAP.put("seq", "seq");
		ETAPES_PROJECTION_MAP.put("nom", "nom");
		ETAPES_PROJECTION_MAP.put("heures_init", "heures_init");
		ETAPES_PROJECTION_MAP.put("heures_supp", "heures_supp");
		ETAPES_PROJECTION_MAP.put("heures_rest", "heures_rest");
		ETAPES_PROJECTION_MAP.put("heures_eff", "heures_eff");
		ETAPES_PROJECTION_MAP.put("frais", "frais");

		TACHES_PROJECTION_MAP = new HashMap<String, String>(13);
		TACHES_PROJECTION_MAP.put("_id", "_id");
		TACHES_PROJECTION_MAP.put("db_element_id", "db_element_id");
		TACHES_PROJECTION_MAP.put("date_mutation", "date_mutation");
		TACHES_PROJECTION_MAP.put("etape_id", "etape_id");
		TACHES_PROJECTION_MAP.put("seq", "seq");
		TACHES_PROJECTION_MAP.put("nom", "nom");
		TACHES_PROJECTION_MAP.put("facturable_gere", "facturable_gere");
		TACHES_PROJECTION_MAP.put("garantie_gere", "garantie_gere");
		TACHES_PROJECTION_MAP.put("contrat_gere", "contrat_gere");
		TACHES_PROJECTION_MAP.put("offert_gere", "offert_gere");
		TACHES_PROJECTION_MAP.put("nonDecompteActivite_gere", "nonDecompteActivite_gere");
		TACHES_PROJECTION_MAP.put("remarque_facturation_gere", "remarque_facturation_gere");
		TACHES_PROJECTION_MAP.put("frais", "frais");

		ORDRES_PROJECTION_MAP = new HashMap<String, String>(23);
		ORDRES_PROJECTION_MAP.put("_id", "_id");
		ORDRES_PROJECTION_MAP.put("date_mutation", "date_mutation");
		ORDRES_PROJECTION_MAP.put("status", "status");
		ORDRES_PROJECTION_MAP.put("numero", "numero");
		ORDRES_PROJECTION_MAP.put("libelle", "libelle");
		ORDRES_PROJECTION_MAP.put("date_debut", "date_debut");
		ORDRES_PROJECTION_MAP.put("date_fin", "date_fin");
		ORDRES_PROJECTION_MAP.put("description", "description");
		ORDRES_PROJECTION_MAP.put("client_id", "client_id");
		ORDRES_PROJECTION_MAP.put("client_nom_affiche", "client_nom_affiche");
		ORDRES_PROJECTION_MAP.put("employe_id", "employe_id");
		ORDRES_PROJECTION_MAP.put("employe_nom_affiche", "employe_nom_affiche");
		ORDRES_PROJECTION_MAP.put("article_unique_id", "article_unique_id");
		ORDRES_PROJECTION_MAP.put("adresse_livraison", "adresse_livraison");
		ORDRES_PROJECTION_MAP.put("adresse_origine", "adresse_origine");
		ORDRES_PROJECTION_MAP.put("remarque", "remarque");
		ORDRES_PROJECTION_MAP.put("dossier_id", "dossier_id");
		ORDRES_PROJECTION_MAP.put("dossier_numero", "dossier_numero");
		ORDRES_PROJECTION_MAP.put("dossier_titre", "dossier_titre");
		ORDRES_PROJECTION_MAP.put("dossier_designation_html", "dossier_designation_html");
		ORDRES_PROJECTION_MAP.put("dossier_contact_id", "dossier_contact_id");
		ORDRES_PROJECTION_MAP.put("activite", "activite");
		ORDRES_PROJECTION_MAP.put("date_demarrage", "date_demarrage");
		ORDRES_PROJECTION_MAP.put("bon_count", "bon_count");

		ORDRE_PRODUITS_PROJECTION_MAP = new HashMap<String, String>(10);
		ORDRE_PRODUITS_PROJECTION_MAP.put("_id", "_id");
		ORDRE_PRODUITS_PROJECTION_MAP.put("date_mutation", "date_mutation");
		ORDRE_PRODUITS_PROJECTION_MAP.put("ordre_id", "ordre_id");
		ORDRE_PRODUITS_PROJECTION_MAP.put("produit_id", "produit_id");
		ORDRE_PRODUITS_PROJECTION_MAP.put("produit_ref1", "produit_ref1");
		ORDRE_PRODUITS_PROJECTION_MAP.put("produit_nom", "produit_nom");
		ORDRE_PRODUITS_PROJECTION_MAP.put("quantite", "quantite");
		ORDRE_PRODUITS_PROJECTION_MAP.put("unite_abr", "unite_abr");
		ORDRE_PRODUITS_PROJECTION_MAP.put("unite_nom", "unite_nom");
		ORDRE_PRODUITS_PROJECTION_MAP.put("complementaire", "complementaire");

		ORDRE_TACHES_PROJECTION_MAP = new HashMap<String, String>(10);
		ORDRE_TACHES_PROJECTION_MAP.put("_id", "_id");
		ORDRE_TACHES_PROJECTION_MAP.put("date_mutation", "date_mutation");
		ORDRE_TACHES_PROJECTION_MAP.put("ordre_id", "ordre_id");
		ORDRE_TACHES_PROJECTION_MAP.put("tache_id", "tache_id");
		ORDRE_TACHES_PROJECTION_MAP.put("tache_nom", "tache_nom");
		ORDRE_TACHES_PROJECTION_MAP.put("duree_prevue", "duree_prevue");
		ORDRE_TACHES_PROJECTION_MAP.put("facturable", "facturable");
		ORDRE_TACHES_PROJECTION_MAP.put("garantie", "garantie");
		ORDRE_TACHES_PROJECTION_MAP.put("contrat", "contrat");
		ORDRE_TACHES_PROJECTION_MAP.put("offert", "offert");
		ORDRE_TACHES_PROJECTION_MAP.put("nonDecompteActivite", "nonDecompteActivite");

		BONS_PROJECTION_MAP = new HashMap<String, String>(13);
		BONS_PROJECTION_MAP.put("_id", "_id");
		BONS_PROJECTION_MAP.put("ordre_id", "ordre_id");
		BONS_PROJECTION_MAP.put("dossier_id", "dossier_id");
		BONS_PROJECTION_MAP.put("numero", "numero");
		BONS_PROJECTION_MAP.put("date_debut", "date_debut");
		BONS_PROJECTION_MAP.put("date_fin", "date_fin");
		BONS_PROJECTION_MAP.put("lieu_pesage_id", "lieu_pesage_id");
		BONS_PROJECTION_MAP.put("numero_bon_pesage", "numero_bon_pesage");
		BONS_PROJECTION_MAP.put("intervention", "intervention");
		BONS_PROJECTION_MAP.put("mail_to", "mail_to");
		BONS_PROJECTION_MAP.put("mail_copy_for_me", "mail_copy_for_me");
		BONS_PROJECTION_MAP.put("remarque", "remarque");
		BONS_PROJECTION_MAP.put("signature", "signature");
		BONS_PROJECTION_MAP.put("complete_since", "complete_since");
		BONS_PROJECTION_MAP.put("sync_time", "sync_time");

		BON_PRODUITS_PROJECTION_MAP = new HashMap<String, String>(8);
		BON_PRODUITS_PROJECTION_MAP.put("_id", "_id");
		BON_PRODUITS_PROJECTION_MAP.put("bon_id", "bon_id");
		BON_PRODUITS_PROJECTION_MAP.put("ordre_produit_id", "ordre_produit_id");
		BON_PRODUITS_PROJECTION_MAP.put("produit_id", "produit_id");
		BON_PRODUITS_PROJECTION_MAP.put("designation", "designation");
		BON_PRODUITS_PROJECTION_MAP.put("quantite", "quantite");
		BON_PRODUITS_PROJECTION_MAP.put("lieu_pesage_id", "lieu_pesage_id");
		BON_PRODUITS_PROJECTION_MAP.put("numero_bon_pesage", "numero_bon_pesage");
		BON_PRODUITS_PROJECTION_MAP.put("frais", "frais");

		BON_ACTIVITES_PROJECTION_MAP = new HashMap<String, String>(18);
		BON_ACTIVITES_PROJECTION_MAP.put("_id", "_id");
		BON_ACTIVITES_PROJECTION_MAP.put("bon_id", "bon_id");
		BON_ACTIVITES_PROJECTION_MAP.put("tache_id", "tache_id");
		BON_ACTIVITES_PROJECTION_MAP.put("ordre_tache_id", "ordre_tache_id");
		BON_ACTIVITES_PROJECTION_MAP.put("objet", "objet");
		BON_ACTIVITES_PROJECTION_MAP.put("resume", "resume");
		BON_ACTIVITES_PROJECTION_MAP.put("duree_reelle", "duree_reelle");
		BON_ACTIVITES_PROJECTION_MAP.put("duree_facturee", "duree_facturee");
		BON_ACTIVITES_PROJECTION_MAP.put("mention_prix_id", "mention_prix_id");
		BON_ACTIVITES_PROJECTION_MAP.put("code_suivi_id", "code_suivi_id");
		BON_ACTIVITES_PROJECTION_MAP.put("facturable", "facturable");
		BON_ACTIVITES_PROJECTION_MAP.put("garantie", "garantie");
		BON_ACTIVITES_PROJECTION_MAP.put("contrat", "contrat");
		BON_ACTIVITES_PROJECTION_MAP.put("offert", "offert");
		BON_ACTIVITES_PROJECTION_MAP.put("nonDecompteActivite", "nonDecompteActivite");
		BON_ACTIVITES_PROJECTION_MAP.put("remarque_facturation", "remarque_facturation");
		BON_ACTIVITES_PROJECTION_MAP.put("frais", "frais");
		// These keys let a caller request totals, for example sum(duree_reelle) over the
		// activities picked by the where clause. query passes no GROUP BY, so the sum covers every
		// matching row.
		BON_ACTIVITES_PROJECTION_MAP.put("sum(duree_reelle)", "sum(duree_reelle)");
		BON_ACTIVITES_PROJECTION_MAP.put("sum(duree_facturee)", "sum(duree_facturee)");

		BON_ATTACHMENTS_PROJECTION_MAP = new HashMap<String, String>(6);
		BON_ATTACHMENTS_PROJECTION_MAP.put("_id", "_id");
		BON_ATTACHMENTS_PROJECTION_MAP.put("bon_id", "bon_id");
		BON_ATTACHMENTS_PROJECTION_MAP.put("nom", "nom");
		BON_ATTACHMENTS_PROJECTION_MAP.put("description", "description");
		BON_ATTACHMENTS_PROJECTION_MAP.put("thumbnail", "thumbnail");
		BON_ATTACHMENTS_PROJECTION_MAP.put("photo_path", "photo_path");


		ARTICLES_UNIQUES_JOIN_GROUPES_PROJECTION_MAP = new HashMap<String, String>(12);
		// Starts from the plain articles_uniques map. The next puts then replace its
		// articles_uniques.nom -> nom entry with the qualified expression, which keeps the name
		// unambiguous next to groupes.nom.
		ARTICLES_UNIQUES_JOIN_GROUPES_PROJECTION_MAP.putAll(ARTICLES_UNIQUES_PROJECTION_MAP);
		ARTICLES_UNIQUES_JOIN_GROUPES_PROJECTION_MAP.put("articles_uniques._id", "articles_uniques._id");
		ARTICLES_UNIQUES_JOIN_GROUPES_PROJECTION_MAP.put("articles_uniques.nom", "articles_uniques.nom");
		ARTICLES_UNIQUES_JOIN_GROUPES_PROJECTION_MAP.put("groupes._id", "groupes._id");
		ARTICLES_UNIQUES_JOIN_GROUPES_PROJECTION_MAP.put("groupes.nom", "groupes.nom");

		IDENTITES_JOIN_ADRESSES_PROJECTION_MAP = new HashMap<String, String>(10);
		// Inherits the unqualified identites keys. _id exists in both joined tables, so callers
		// use identites._id or adresses._id.
		IDENTITES_JOIN_ADRESSES_PROJECTION_MAP.putAll(IDENTITES_PROJECTION_MAP);
		IDENTITES_JOIN_ADRESSES_PROJECTION_MAP.put("identites._id", "identites._id");
		IDENTITES_JOIN_ADRESSES_PROJECTION_MAP.put("adresses._id", "adresses._id");
		IDENTITES_JOIN_ADRESSES_PROJECTION_MAP.put("adresses.rue", "adresses.rue");
		IDENTITES_JOIN_ADRESSES_PROJECTION_MAP.put("adresses.codePostal", "adresses.codePostal");
		IDENTITES_JOIN_ADRESSES_PROJECTION_MAP.put("adresses.localite", "adresses.localite");
		IDENTITES_JOIN_ADRESSES_PROJECTION_MAP.put("adresses.code_pays", "adresses.code_pays");
		IDENTITES_JOIN_ADRESSES_PROJECTION_MAP.put("adresses.pays", "adresses.pays");

		CONTACTS_JOIN_ADRESSES_PROJECTION_MAP = new HashMap<String, String>(12);
		CONTACTS_JOIN_ADRESSES_PROJECTION_MAP.putAll(CONTACTS_PROJECTION_MAP);
		CONTACTS_JOIN_ADRESSES_PROJECTION_MAP.put("contacts._id", "contacts._id");
		// contacts.identite_id is qualified because adresses also has an identite_id column.
		CONTACTS_JOIN_ADRESSES_PROJECTION_MAP.put("contacts.identite_id", "contacts.identite_id");
		CONTACTS_JOIN_ADRESSES_PROJECTION_MAP.put("adresses._id", "adresses._id");
		CONTACTS_JOIN_ADRESSES_PROJECTION_MAP.put("adresses.rue", "adresses.rue");
		CONTACTS_JOIN_ADRESSES_PROJECTION_MAP.put("adresses.codePostal", "adresses.codePostal");
		CONTACTS_JOIN_ADRESSES_PROJECTION_MAP.put("adresses.localite", "adresses.localite");
		CONTACTS_JOIN_ADRESSES_PROJECTION_MAP.put("adresses.code_pays", "adresses.code_pays");
		CONTACTS_JOIN_ADRESSES_PROJECTION_MAP.put("adresses.pays", "adresses.pays");

		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP = new HashMap<String, String>(24);
		// Every key is qualified because bons, dossiers and ordres share numero, bons and ordres
		// share date_debut and date_fin, and dossiers and ordres share activite.
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("bons._id", "bons._id");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("bons.ordre_id", "bons.ordre_id");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("bons._id", "bons._id");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("bons.dossier_id", "bons.dossier_id");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("bons.numero", "bons.numero");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("bons.date_debut", "bons.date_debut");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("bons.date_fin", "bons.date_fin");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("bons.lieu_pesage_id", "bons.lieu_pesage_id");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("bons.numero_bon_pesage", "bons.numero_bon_pesage");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("bons.remarque", "bons.remarque");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("bons.signature", "bons.signature");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("bons.complete_since", "bons.complete_since");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("bons.sync_time", "bons.sync_time");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("dossiers.numero", "dossiers.numero");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("dossiers.titre", "dossiers.titre");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("dossiers.activite", "dossiers.activite");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("identites.nom_affiche", "identites.nom_affiche");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("ordres.numero", "ordres.numero");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("ordres.client_nom_affiche", "ordres.client_nom_affiche");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("ordres.dossier_numero", "ordres.dossier_numero");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("ordres.dossier_titre", "ordres.dossier_titre");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("ordres.date_debut", "ordres.date_debut");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("ordres.date_fin", "ordres.date_fin");
		BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP.put("ordres.activite", "ordres.activite");

		BON_PRODUITS_JOIN_PRODUITS_PROJECTION_MAP = new HashMap<String, String>(11);
		BON_PRODUITS_JOIN_PRODUITS_PROJECTION_MAP.put("bon_produits._id", "bon_produits._id");
		// bon_id stays unqualified because no other joined table has a column of that name.
		BON_PRODUITS_JOIN_PRODUITS_PROJECTION_MAP.put("bon_id", "bon_id");
		BON_PRODUITS_JOIN_PRODUITS_PROJECTION_MAP.put("bon_produits.designation", "bon_produits.designation");
		BON_PRODUITS_JOIN_PRODUITS_PROJECTION_MAP.put("bon_produits.quantite", "bon_produits.quantite");
		BON_PRODUITS_JOIN_PRODUITS_PROJECTION_MAP.put("bon_produits.lieu_pesage_id", "bon_produits.lieu_pesage_id");
		BON_PRODUITS_JOIN_PRODUITS_PROJECTION_MAP.put("bon_produits.numero_bon_pesage", "bon_produits.numero_bon_pesage");
		BON_PRODUITS_JOIN_PRODUITS_PROJECTION_MAP.put("bon_produits.frais", "bon_produits.frais");
		BON_PRODUITS_JOIN_PRODUITS_PROJECTION_MAP.put("ordre_produits.complementaire", "ordre_produits.complementaire");
		// Prefers the copy on the ordre_produits row and falls back to the catalogue. A line with
		// ordre_produit_id set and produit_ref1 'A1' yields 'A1'. A line without one gets NULL
		// from the left join, so produits.ref1 is used instead.
		BON_PRODUITS_JOIN_PRODUITS_PROJECTION_MAP.put("produits.ref1", "ifnull(ordre_produits.produit_ref1,produits.ref1)");
		BON_PRODUITS_JOIN_PRODUITS_PROJECTION_MAP.put("produits.nom", "ifnull(ordre_produits.produit_nom,produits.nom)");
		BON_PRODUITS_JOIN_PRODUITS_PROJECTION_MAP.put("produits.unite_abr", "ifnull(ordre_produits.unite_abr,produits.unite_abr)");
		BON_PRODUITS_JOIN_PRODUITS_PROJECTION_MAP.put("produits.unite_nom", "ifnull(ordre_produits.unite_nom,produits.unite_nom)");

		// Sized from the base map it copies plus the five keys added below.
		BON_ACTIVITES_JOIN_TACHES_PROJECTION_MAP = new HashMap<String, String>( BON_ACTIVITES_PROJECTION_MAP.size() + 5);
		BON_ACTIVITES_JOIN_TACHES_PROJECTION_MAP.putAll(BON_ACTIVITES_PROJECTION_MAP);
		BON_ACTIVITES_JOIN_TACHES_PROJECTION_MAP.put("bon_activites._id", "bon_activites._id");
		BON_ACTIVITES_JOIN_TACHES_PROJECTION_MAP.put("taches.db_element_id", "taches.db_element_id");
		BON_ACTIVITES_JOIN_TACHES_PROJECTION_MAP.put("taches.date_mutation", "taches.date_mutation");
		BON_ACTIVITES_JOIN_TACHES_PROJECTION_MAP.put("taches.seq", "taches.seq");
		// Uses the name stored on the ordre_taches row when the activity came from one, and
		// otherwise the taches name. An activity linked to neither yields NULL.
		BON_ACTIVITES_JOIN_TACHES_PROJECTION_MAP.put("taches.nom", "ifnull(ordre_taches.tache_nom,taches.nom)");
	}
	
	
	/**
	 * URI matcher id
	 */
	private static final int CONFIG = 1;
	private static final int LOGO = 2;
	/**
	 * Codes come in blocks per table: the base value for the collection, one more for a single id,
	 * and further values for special paths. They only need to be distinct, since the matcher and
	 * the switches compare them by value.
	 */
	private static final int ARTICLES_UNIQUES = 10;
	private static final int ARTICLES_UNIQUES_ID = 11;
	private static final int ARTICLES_UNIQUES_CURRENT = 12;
	private static final int GROUPES = 20;
	private static final int GROUPES_ID = 21;
	private static final int PRODUIT_GROUPE_LINKS = 30;
	private static final int PRODUIT_GROUPE_LINKS_PRODUIT_GROUPE_ID = 31;
	private static final int PRODUIT_GROUPE_LINKS_ID = 32;
	private static final int LIEUX_PESAGE = 40;
	private static final int LIEUX_PESAGE_ID = 41;
	private static final int MENTIONS_PRIX = 50;
	private static final int MENTIONS_PRIX_ID = 51;
	private static final int CODE_SUIVI = 60;
	private static final int CODE_SUIVI_ID = 61;
	private static final int IDENTITES = 100;
	private static final int IDENTITES_ID = 101;
	private static final int CONTACTS = 110;
	private static final int CONTACTS_ID = 111;
	private static final int ADRESSES = 120;
	private static final int ADRESSES_ID = 121;
	private static final int TELECOMS = 130;
	private static final int TELECOMS_ID = 131;
	private static final int DOSSIERS = 140;
	private static final int DOSSIERS_ID = 141;
	private static final int FAMILLES = 150;
	private static final int FAMILLES_ID = 151;
	private static final int PRODUITS = 160;
	private static final int PRODUITS_OF_FAMILLE_ID = 161;
	private static final int PRODUITS_ID = 162;
	private static final int ETAPES = 170;
	private static final int ETAPES_ID = 171;
	private static final int TACHES = 180;
	private static final int TACHES_ID = 181;
	private static final int ORDRES = 200;
	private static final int ORDRES_ID = 201;
	private static final int ORDRES_ACTIF = 202;
	private static final int ORDRE_PRODUITS = 210;
	private static final int ORDRE_PRODUITS_ID = 211;
	private static final int ORDRE_TACHES = 220;
	private static final int ORDRE_TACHES_ID = 221;
	private static final int BONS = 300;
	private static final int BONS_ID = 301;
	private static final int BON_PRODUITS = 310;
	private static final int BON_PRODUITS_ID = 311;
	private static final int BON_ACTIVITES = 320;
	private static final int BON_ACTIVITES_ID = 321;
	private static final int BON_ATTACHMENTS = 330;
	private static final int BON_ATTACHMENTS_ID = 331;
	private static final int ARTICLES_UNIQUES_JOIN_GROUPES = 600;
	private static final int IDENTITES_JOIN_ADRESSES = 610;
	private static final int IDENTITES_JOIN_ADRESSES_BOOKMARKED = 611;
	private static final int CONTACTS_JOIN_ADRESSES = 620;
	private static final int BONS_JOIN_DOSSIERS_ORDRES = 630;
	private static final int BON_PRODUITS_JOIN_PRODUITS = 631;
	private static final int BON_ACTIVITES_JOIN_TACHES = 632;
	
	/**
	 * Maps authority and path patterns to the codes above; # stands for a run of digits.
	 */
	private static final UriMatcher URI_MATCHER;
	static {
		// NO_MATCH is what match returns for any unregistered URI, and each switch sends it to its
		// default branch.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "config", CONFIG);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "logo", LOGO);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "articles_uniques", ARTICLES_UNIQUES);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "articles_uniques/#", ARTICLES_UNIQUES_ID);
		// Because # accepts only digits, articles_uniques/current cannot be taken for an id and
		// gets its own code. ordres/actif and identites_join_adresses/bookmarked are kept apart
		// from the id patterns in the same way.
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "articles_uniques/current", ARTICLES_UNIQUES_CURRENT);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "groupes", GROUPES);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "groupes/#", GROUPES_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "produit_groupe_links", PRODUIT_GROUPE_LINKS);
		// Two numeric segments: segment 1 is read as the produit_id and segment 2 as the groupe_id
		// by the query, delete and update cases.
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "produit_groupe_links/#/#", PRODUIT_GROUPE_LINKS_PRODUIT_GROUPE_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "produit_groupe_links/#", PRODUIT_GROUPE_LINKS_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "lieux_pesage", LIEUX_PESAGE);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "lieux_pesage/#", LIEUX_PESAGE_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "mentions_prix", MENTIONS_PRIX);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "mentions_prix/#", MENTIONS_PRIX_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "code_suivi", CODE_SUIVI);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "code_suivi/#", CODE_SUIVI_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "identites", IDENTITES);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "identites/#", IDENTITES_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "contacts", CONTACTS);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "contacts/#", CONTACTS_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "adresses", ADRESSES);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "adresses/#", ADRESSES_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "telecoms", TELECOMS);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "telecoms/#", TELECOMS_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "dossiers", DOSSIERS);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "dossiers/#", DOSSIERS_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "familles", FAMILLES);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "familles/#", FAMILLES_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "produits", PRODUITS);
		// The number in this path is a familles id, not a product id; the query returns the
		// products of that family and of families below it.
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "produits_of_famille/#", PRODUITS_OF_FAMILLE_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "produits/#", PRODUITS_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "etapes", ETAPES);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "etapes/#", ETAPES_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "taches", TACHES);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "taches/#", TACHES_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "ordres", ORDRES);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "ordres/#", ORDRES_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "ordres/actif", ORDRES_ACTIF);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "ordre_produits", ORDRE_PRODUITS);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "ordre_produits/#", ORDRE_PRODUITS_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "ordre_taches", ORDRE_TACHES);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "ordre_taches/#", ORDRE_TACHES_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "bons", BONS);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "bons/#", BONS_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "bon_produits", BON_PRODUITS);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "bon_produits/#", BON_PRODUITS_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "bon_activites", BON_ACTIVITES);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "bon_activites/#", BON_ACTIVITES_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "bon_attachments", BON_ATTACHMENTS);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "bon_attachments/#", BON_ATTACHMENTS_ID);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "articles_uniques_join_groupes", ARTICLES_UNIQUES_JOIN_GROUPES);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "identites_join_adresses", IDENTITES_JOIN_ADRESSES);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "identites_join_adresses/bookmarked", IDENTITES_JOIN_ADRESSES_BOOKMARKED);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "contacts_join_adresses", CONTACTS_JOIN_ADRESSES);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "bons_join_dossiers_ordres", BONS_JOIN_DOSSIERS_ORDRES);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "bon_produits_join_produits", BON_PRODUITS_JOIN_PRODUITS);
		URI_MATCHER.addURI(WorkContract.AUTHORITY, "bon_activites_join_taches", BON_ACTIVITES_JOIN_TACHES);
	}
	

	/**
	 * Supplies the helper for an account; the file it opens follows buildDatabaseName, so the
	 * account name and server URL decide which database is used.
	 */
	@Override
	protected AbstractSQLiteOpenHelper createOpenHelper(final Account account) {
		return new DatabaseHelper(getContext(), account);
	}

	

	/**
	 * Sets the builder's tables, projection map and optional fixed filter from the matched code,
	 * then runs it with the caller's projection, selection, arguments and sort order. A filter
	 * added with appendWhere is ANDed with the caller's selection. No GROUP BY or HAVING is
	 * passed.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Constructs a new query builder and sets its table name
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch(URI_MATCHER.match(uri)) {
		case CONFIG:
			qb.setTables("config");
			qb.setProjectionMap(CONFIG_PROJECTION_MAP);
			break;
		case LOGO:
			qb.setTables("logo");
			qb.setProjectionMap(LOGO_PROJECTION_MAP);
			break;
		case ARTICLES_UNIQUES:
			qb.setTables("articles_uniques");
			qb.setProjectionMap(ARTICLES_UNIQUES_PROJECTION_MAP);
			break;
		case ARTICLES_UNIQUES_ID:
			qb.setTables("articles_uniques");
			qb.setProjectionMap(ARTICLES_UNIQUES_PROJECTION_MAP);
			// Segment 0 is the table name and segment 1 the digits matched by #, so for
			// articles_uniques/42 the filter is _id=42.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case ARTICLES_UNIQUES_CURRENT:
			qb.setTables("articles_uniques");
			qb.setProjectionMap(ARTICLES_UNIQUES_PROJECTION_MAP);
			// The caller's selection, if any, narrows this further within the current rows.
			qb.appendWhere("current= 1");
			break;
		case GROUPES:
			qb.setTables("groupes");
			qb.setProjectionMap(GROUPES_PROJECTION_MAP);
			break;
		case GROUPES_ID:
			qb.setTables("groupes");
			qb.setProjectionMap(GROUPES_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case PRODUIT_GROUPE_LINKS:
			qb.setTables("produit_groupe_links");
			qb.setProjectionMap(PRODUIT_GROUPE_LINKS_PROJECTION_MAP);
			break;
		case PRODUIT_GROUPE_LINKS_PRODUIT_GROUPE_ID:
			qb.setTables("produit_groupe_links");
			qb.setProjectionMap(PRODUIT_GROUPE_LINKS_PROJECTION_MAP);
			// For produit_groupe_links/7/3 the filter becomes produit_id=7 and groupe_id=3.
			qb.appendWhere("produit_id=" + uri.getPathSegments().get(1) + " and " +
					"groupe_id=" + uri.getPathSegments().get(2));
			break;
		case PRODUIT_GROUPE_LINKS_ID:
			qb.setTables("produit_groupe_links");
			qb.setProjectionMap(PRODUIT_GROUPE_LINKS_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case LIEUX_PESAGE:
			qb.setTables("lieux_pesage");
			qb.setProjectionMap(LIEUX_PESAGE_PROJECTION_MAP);
			break;
		case LIEUX_PESAGE_ID:
			qb.setTables("lieux_pesage");
			qb.setProjectionMap(LIEUX_PESAGE_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case MENTIONS_PRIX:
			qb.setTables("mentions_prix");
			qb.setProjectionMap(MENTIONS_PRIX_PROJECTION_MAP);
			break;
		case MENTIONS_PRIX_ID:
			qb.setTables("mentions_prix");
			qb.setProjectionMap(MENTIONS_PRIX_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case CODE_SUIVI:
			qb.setTables("code_suivi");
			qb.setProjectionMap(CODE_SUIVI_PROJECTION_MAP);
			break;
		case CODE_SUIVI_ID:
			qb.setTables("code_suivi");
			qb.setProjectionMap(CODE_SUIVI_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case IDENTITES:
			qb.setTables("identites");
			qb.setProjectionMap(IDENTITES_PROJECTION_MAP);
			break;
		case IDENTITES_ID:
			qb.setTables("identites");
			qb.setProjectionMap(IDENTITES_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case CONTACTS:
			qb.setTables("contacts");
			qb.setProjectionMap(CONTACTS_PROJECTION_MAP);
			break;
		case CONTACTS_ID:
			qb.setTables("contacts");
			qb.setProjectionMap(CONTACTS_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case ADRESSES:
			qb.setTables("adresses");
			qb.setProjectionMap(ADRESSES_PROJECTION_MAP);
			break;
		case ADRESSES_ID:
			qb.setTables("adresses");
			qb.setProjectionMap(ADRESSES_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case TELECOMS:
			qb.setTables("telecoms");
			qb.setProjectionMap(TELECOMS_PROJECTION_MAP);
			break;
		case TELECOMS_ID:
			qb.setTables("telecoms");
			qb.setProjectionMap(TELECOMS_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case DOSSIERS:
			qb.setTables("dossiers");
			qb.setProjectionMap(DOSSIERS_PROJECTION_MAP);
			break;
		case DOSSIERS_ID:
			qb.setTables("dossiers");
			qb.setProjectionMap(DOSSIERS_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case FAMILLES:
			qb.setTables("familles");
			qb.setProjectionMap(FAMILLES_PROJECTION_MAP);
			break;
		case FAMILLES_ID:
			qb.setTables("familles");
			qb.setProjectionMap(FAMILLES_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case PRODUITS:
			qb.setTables("produits");
			qb.setProjectionMap(PRODUITS_PROJECTION_MAP);
			break;
		case PRODUITS_OF_FAMILLE_ID:
			// Column names shared with familles must be qualified in the selection
			if(selection != null)
				selection = selection.replace("nom", "produits.nom").replace("description", "produits.description");
			// Inner join: a product whose famille_id matches no familles row is left out here,
			// although the plain produits URI still lists it.
			qb.setTables("produits JOIN familles ON (famille_id=familles._id)");
			qb.setProjectionMap(PRODUITS_PROJECTION_MAP);
			// The family and its sub-families: its id is a whole segment of ids_absolute
			qb.appendWhere("ids_absolute || '/' like ");
			// The id is wrapped in slashes and added as a quoted literal. For family 12, a row
			// whose ids_absolute is /3/12 is tested as /3/12/ against %/12/% and matches, while
			// /3/120 becomes /3/120/ and does not.
			qb.appendWhereEscapeString("%/" + uri.getPathSegments().get(1) + "/%");
			break;
		case PRODUITS_ID:
			qb.setTables("produits");
			qb.setProjectionMap(PRODUITS_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case ETAPES:
			qb.setTables("etapes");
			qb.setProjectionMap(ETAPES_PROJECTION_MAP);
			break;
		case ETAPES_ID:
			qb.setTables("etapes");
			qb.setProjectionMap(ETAPES_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case TACHES:
			qb.setTables("taches");
			qb.setProjectionMap(TACHES_PROJECTION_MAP);
			break;
		case TACHES_ID:
			qb.setTables("taches");
			qb.setProjectionMap(TACHES_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case ORDRES:
			qb.setTables("ordres");
			qb.setProjectionMap(ORDRES_PROJECTION_MAP);
			break;
		case ORDRES_ID:
			qb.setTables("ordres");
			qb.setProjectionMap(ORDRES_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case ORDRES_ACTIF:
			qb.setTables("ordres");
			qb.setProjectionMap(ORDRES_PROJECTION_MAP);
			// Same table and map as ordres, restricted to rows whose status is 5.
			qb.appendWhere("status=5");
			break;
		case ORDRE_PRODUITS:
			qb.setTables("ordre_produits");
			qb.setProjectionMap(ORDRE_PRODUITS_PROJECTION_MAP);
			break;
		case ORDRE_PRODUITS_ID:
			qb.setTables("ordre_produits");
			qb.setProjectionMap(ORDRE_PRODUITS_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case ORDRE_TACHES:
			qb.setTables("ordre_taches");
			qb.setProjectionMap(ORDRE_TACHES_PROJECTION_MAP);
			break;
		case ORDRE_TACHES_ID:
			qb.setTables("ordre_taches");
			qb.setProjectionMap(ORDRE_TACHES_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case BONS:
			qb.setTables("bons");
			qb.setProjectionMap(BONS_PROJECTION_MAP);
			break;
		case BONS_ID:
			qb.setTables("bons");
			qb.setProjectionMap(BONS_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case BON_PRODUITS:
			qb.setTables("bon_produits");
			qb.setProjectionMap(BON_PRODUITS_PROJECTION_MAP);
			break;
		case BON_PRODUITS_ID:
			qb.setTables("bon_produits");
			qb.setProjectionMap(BON_PRODUITS_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case BON_ACTIVITES:
			qb.setTables("bon_activites");
			qb.setProjectionMap(BON_ACTIVITES_PROJECTION_MAP);
			break;
		case BON_ACTIVITES_ID:
			qb.setTables("bon_activites");
			qb.setProjectionMap(BON_ACTIVITES_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case BON_ATTACHMENTS:
			qb.setTables("bon_attachments");
			qb.setProjectionMap(BON_ATTACHMENTS_PROJECTION_MAP);
			break;
		case BON_ATTACHMENTS_ID:
			qb.setTables("bon_attachments");
			qb.setProjectionMap(BON_ATTACHMENTS_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

			// Derived rows
		case ARTICLES_UNIQUES_JOIN_GROUPES:
			// Inner joins keep only articles with at least one link to an existing groupe. An
			// article in two groups yields two rows.
			qb.setTables("articles_uniques JOIN produit_groupe_links ON (articles_uniques._id=produit_id) JOIN groupes ON (groupes._id=groupe_id)");
			qb.setProjectionMap(ARTICLES_UNIQUES_JOIN_GROUPES_PROJECTION_MAP);
			break;
		case IDENTITES_JOIN_ADRESSES:
			// Inner join: identities without an address are left out, and one with three addresses
			// yields three rows.
			qb.setTables("identites JOIN adresses ON (identite_id=identites._id)");
			qb.setProjectionMap(IDENTITES_JOIN_ADRESSES_PROJECTION_MAP);
			break;
		case IDENTITES_JOIN_ADRESSES_BOOKMARKED:
			qb.setTables("identites JOIN adresses ON (identite_id=identites._id)");
			qb.setProjectionMap(IDENTITES_JOIN_ADRESSES_PROJECTION_MAP);
			// Correlated subquery on dossiers: an identity qualifies when any of its dossiers has
			// bookmark = 1, and it still yields one row per address, not per dossier.
			qb.appendWhere("exists (select _id from dossiers where identite_id = identites._id and bookmark = 1)");
			break;
		case CONTACTS_JOIN_ADRESSES:
			// LEFT OUTER JOIN keeps contacts that have no address; their adresses.* columns come
			// back NULL.
			qb.setTables("contacts LEFT OUTER JOIN adresses ON (contact_id=contacts._id)");
			qb.setProjectionMap(CONTACTS_JOIN_ADRESSES_PROJECTION_MAP);
			break;
		case BONS_JOIN_DOSSIERS_ORDRES:
			// Left joins keep every bon. One without a dossier or an ordre still yields a row,
			// with NULL in the dossiers, identites or ordres columns.
			qb.setTables("bons LEFT OUTER JOIN dossiers ON (bons.dossier_id=dossiers._id) " +
					"LEFT OUTER JOIN identites ON (dossiers.identite_id=identites._id) " +
					"LEFT OUTER JOIN ordres ON (bons.ordre_id=ordres._id)");
			qb.setProjectionMap(BONS_JOIN_DOSSIERS_IDENTITES_ORDRES_PROJECTION_MAP);
			break;
		case BON_PRODUITS_JOIN_PRODUITS:
			// A line that refers only to a product gets NULL ordre_produits columns, which the
			// ifnull expressions in the map replace with produits values.
			qb.setTables("bon_produits LEFT OUTER JOIN ordre_produits ON (ordre_produit_id=ordre_produits._id) " +
					"LEFT OUTER JOIN produits ON (bon_produits.produit_id=produits._id)");
			qb.setProjectionMap(BON_PRODUITS_JOIN_PRODUITS_PROJECTION_MAP);
			break;
		case BON_ACTIVITES_JOIN_TACHES:
			// Same pattern for activities: ordre_taches columns are NULL when ordre_tache_id is
			// unset, and the map then falls back to taches.
			qb.setTables("bon_activites LEFT OUTER JOIN ordre_taches ON (ordre_tache_id=ordre_taches._id) " +
					"LEFT OUTER JOIN taches ON (bon_activites.tache_id=taches._id)");
			qb.setProjectionMap(BON_ACTIVITES_JOIN_TACHES_PROJECTION_MAP);
			break;

		default:
			// Thrown before the database is opened, so an unknown URI never reaches the file.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A writable handle is taken even for reads; it is the same kind of handle the write
		// methods use.
		SQLiteDatabase db = getOpenHelper().getWritableDatabase();

		// Does the query against the database
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// Tells the Cursor what URI to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);

		// The caller owns the returned cursor and closes it.
		return c;
	}

	/**
	 * Maps each code to a MIME type: vnd.android.cursor.dir for collection and join URIs,
	 * vnd.android.cursor.item for URIs typed as one row. Unknown codes throw like the other
	 * methods.
	 */
	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case CONFIG:
			 // config and logo have no id path, yet both are typed as single items.
			 return "vnd.android.cursor.item/vnd.idinfo.config";
		case LOGO:
			 return "vnd.android.cursor.item/vnd.idinfo.logo";
		case ARTICLES_UNIQUES:
			return "vnd.android.cursor.dir/vnd.idinfo.article_unique";
		case ARTICLES_UNIQUES_ID:
		// articles_uniques/current shares the item type of a row fetched by id.
		case ARTICLES_UNIQUES_CURRENT:
			return "vnd.android.cursor.item/vnd.idinfo.article_unique";
		case GROUPES:
			return "vnd.android.cursor.dir/vnd.idinfo.groupe";
		case GROUPES_ID:
			return "vnd.android.cursor.item/vnd.idinfo.groupe";
		case PRODUIT_GROUPE_LINKS:
			return "vnd.android.cursor.dir/vnd.idinfo.produit_groupe_link";
		case PRODUIT_GROUPE_LINKS_PRODUIT_GROUPE_ID:
		case PRODUIT_GROUPE_LINKS_ID:
			return "vnd.android.cursor.item/vnd.idinfo.produit_groupe_link";
		case LIEUX_PESAGE:
			return "vnd.android.cursor.dir/vnd.idinfo.lieu_pesage";
		case LIEUX_PESAGE_ID:
			return "vnd.android.cursor.item/vnd.idinfo.lieu_pesage";
		case MENTIONS_PRIX:
			return "vnd.android.cursor.dir/vnd.idinfo.mentions_prix";
		case MENTIONS_PRIX_ID:
			return "vnd.android.cursor.item/vnd.idinfo.mentions_prix";
		case CODE_SUIVI:
			return "vnd.android.cursor.dir/vnd.idinfo.code_suivi";
		case CODE_SUIVI_ID:
			return "vnd.android.cursor.item/vnd.idinfo.code_suivi";
		case IDENTITES:
			return "vnd.android.cursor.dir/vnd.idinfo.identite";
		case IDENTITES_ID:
			return "vnd.android.cursor.item/vnd.idinfo.identite";
		case CONTACTS:
			return "vnd.android.cursor.dir/vnd.idinfo.contact";
		case CONTACTS_ID:
			return "vnd.android.cursor.item/vnd.idinfo.contact";
		case ADRESSES:
			return "vnd.android.cursor.dir/vnd.idinfo.adresse";
		case ADRESSES_ID:
			return "vnd.android.cursor.item/vnd.idinfo.adresse";
		case TELECOMS:
			return "vnd.android.cursor.dir/vnd.idinfo.telecom";
		case TELECOMS_ID:
			return "vnd.android.cursor.item/vnd.idinfo.telecom";
		case DOSSIERS:
			return "vnd.android.cursor.dir/vnd.idinfo.dossier";
		case DOSSIERS_ID:
			return "vnd.android.cursor.item/vnd.idinfo.dossier";
		case FAMILLES:
			return "vnd.android.cursor.dir/vnd.idinfo.famille";
		case FAMILLES_ID:
			return "vnd.android.cursor.item/vnd.idinfo.famille";
		case PRODUITS:
		// The family filter returns the same kind of rows as the plain collection, so both share
		// the dir type.
		case PRODUITS_OF_FAMILLE_ID:
			return "vnd.android.cursor.dir/vnd.idinfo.produit";
		case PRODUITS_ID:
			return "vnd.android.cursor.item/vnd.idinfo.produit";
		case ETAPES:
			return "vnd.android.cursor.dir/vnd.idinfo.etape";
		case ETAPES_ID:
			return "vnd.android.cursor.item/vnd.idinfo.etape";
		case TACHES:
			return "vnd.android.cursor.dir/vnd.idinfo.tache";
		case TACHES_ID:
			return "vnd.android.cursor.item/vnd.idinfo.tache";
		case ORDRES:
			return "vnd.android.cursor.dir/vnd.idinfo.ordre";
		case ORDRES_ID:
		case ORDRES_ACTIF:
			return "vnd.android.cursor.item/vnd.idinfo.ordre";
		case ORDRE_PRODUITS:
			return "vnd.android.cursor.dir/vnd.idinfo.ordre_produit";
		case ORDRE_PRODUITS_ID:
			return "vnd.android.cursor.item/vnd.idinfo.ordre_produit";
		case ORDRE_TACHES:
			return "vnd.android.cursor.dir/vnd.idinfo.ordre_tache";
		case ORDRE_TACHES_ID:
			return "vnd.android.cursor.item/vnd.idinfo.ordre_tache";
		case BONS:
			return "vnd.android.cursor.dir/vnd.idinfo.bon";
		case BONS_ID:
			return "vnd.android.cursor.item/vnd.idinfo.bon";
		case BON_PRODUITS:
			return "vnd.android.cursor.dir/vnd.idinfo.bon_produit";
		case BON_PRODUITS_ID:
			return "vnd.android.cursor.item/vnd.idinfo.bon_produit";
		case BON_ACTIVITES:
			return "vnd.android.cursor.dir/vnd.idinfo.bon_activite";
		case BON_ACTIVITES_ID:
			return "vnd.android.cursor.item/vnd.idinfo.bon_activite";
		case BON_ATTACHMENTS:
			return "vnd.android.cursor.dir/vnd.idinfo.bon_attachment";
		case BON_ATTACHMENTS_ID:
			return "vnd.android.cursor.item/vnd.idinfo.bon_attachment";

		// Pseudo tables
		case ARTICLES_UNIQUES_JOIN_GROUPES:
			// Join URIs exist only for reading. insert, update and delete have no case for them
			// and throw.
			return "vnd.android.cursor.dir/vnd.idinfo.article_unique_join_groupe";
		case IDENTITES_JOIN_ADRESSES:
		case IDENTITES_JOIN_ADRESSES_BOOKMARKED:
			return "vnd.android.cursor.dir/vnd.idinfo.identite_join_adresse";
		case CONTACTS_JOIN_ADRESSES:
			return "vnd.android.cursor.dir/vnd.idinfo.contact_join_adresse";
		case BONS_JOIN_DOSSIERS_ORDRES:
			return "vnd.android.cursor.dir/vnd.idinfo.bon_join_dossier_ordre";
		case BON_PRODUITS_JOIN_PRODUITS:
			return "vnd.android.cursor.dir/vnd.idinfo.bon_produit_join_produit";
		case BON_ACTIVITES_JOIN_TACHES:
			return "vnd.android.cursor.dir/vnd.idinfo.bon_activite_join_tache";

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Accepts only collection URIs. Each case sets the table, the contract URI to which the new
	 * row id is appended, and the join URIs to notify; the values are then inserted as given. A
	 * column unknown to the table makes db.insert return -1, which ends in the SQLException below.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// Validate the requested uri
		String table = null;

		Uri baseContentUri = null;
		Uri [] associatedUris = null;  // Uri containing joins view with the main content item
		switch(URI_MATCHER.match(uri)) {
		case CONFIG:
			baseContentUri = WorkContract.Config.CONTENT_URI;
			table = "config";
			break;
		case LOGO:
			baseContentUri = WorkContract.Logo.CONTENT_URI;
			table = "logo";
			break;
		case ARTICLES_UNIQUES:
			baseContentUri = WorkContract.ArticlesUniques.CONTENT_URI;
			table = "articles_uniques";
			// The join cursors watch their own URI and not articles_uniques, so they are notified
			// explicitly.
			associatedUris = new Uri [] { WorkContract.ArticlesUniquesJoinGroupes.CONTENT_URI };
			break;
		case GROUPES:
			baseContentUri = WorkContract.Groupes.CONTENT_URI;
			table = "groupes";
			associatedUris = new Uri [] { WorkContract.ArticlesUniquesJoinGroupes.CONTENT_URI };
			break;
		case PRODUIT_GROUPE_LINKS:
			baseContentUri = WorkContract.ProduitGroupeLinks.CONTENT_URI;
			table = "produit_groupe_links";
			associatedUris = new Uri [] { WorkContract.ArticlesUniquesJoinGroupes.CONTENT_URI };
			break;
		case LIEUX_PESAGE:
			baseContentUri = WorkContract.LieuxPesage.CONTENT_URI;
			table = "lieux_pesage";
			break;
		case MENTIONS_PRIX:
			baseContentUri = WorkContract.MentionsPrix.CONTENT_URI;
			table = "mentions_prix";
			break;
		case CODE_SUIVI:
			baseContentUri = WorkContract.CodeSuivi.CONTENT_URI;
			table = "code_suivi";
			break;
		case IDENTITES:
			baseContentUri = WorkContract.Identites.CONTENT_URI;
			table = "identites";
			associatedUris = new Uri [] { WorkContract.IdentitesJoinAdresses.CONTENT_URI };
			break;
		case CONTACTS:
			baseContentUri = WorkContract.Contacts.CONTENT_URI;
			table = "contacts";
			associatedUris = new Uri [] { WorkContract.ContactsJoinAdresses.CONTENT_URI };
			break;
		case ADRESSES:
			baseContentUri = WorkContract.Adresses.CONTENT_URI;
			table = "adresses";
			// An address appears in both address joins, so both are notified.
			associatedUris = new Uri [] { WorkContract.IdentitesJoinAdresses.CONTENT_URI, WorkContract.ContactsJoinAdresses.CONTENT_URI };
			break;
		case TELECOMS:
			baseContentUri = WorkContract.Telecoms.CONTENT_URI;
			table = "telecoms";
			break;
		case DOSSIERS:
			baseContentUri = WorkContract.Dossiers.CONTENT_URI;
			table = "dossiers";
			break;
		case FAMILLES:
			baseContentUri = WorkContract.Familles.CONTENT_URI;
			table = "familles";
			break;
		case PRODUITS:
			baseContentUri = WorkContract.Produits.CONTENT_URI;
			table = "produits";
			// produits feeds the produits_of_famille query, so that URI is notified too.
			associatedUris = new Uri[] { WorkContract.Produits.CONTENT_URI_OF_FAMILLE };
			break;
		case ETAPES:
			baseContentUri = WorkContract.Etapes.CONTENT_URI;
			table = "etapes";
			break;
		case TACHES:
			baseContentUri = WorkContract.Taches.CONTENT_URI;
			table = "taches";
			break;
		case ORDRES:
			baseContentUri = WorkContract.Ordres.CONTENT_URI;
			table = "ordres";
			break;
		case ORDRE_PRODUITS:
			baseContentUri = WorkContract.OrdreProduits.CONTENT_URI;
			table = "ordre_produits";
			break;
		case ORDRE_TACHES:
			baseContentUri = WorkContract.OrdreTaches.CONTENT_URI;
			table = "ordre_taches";
			break;
		case BONS:
			baseContentUri = WorkContract.Bons.CONTENT_URI;
			table = "bons";
			associatedUris = new Uri[] { WorkContract.BonsJoinDossiersIdentitesOrdres.CONTENT_URI };
			break;
		case BON_PRODUITS:
			baseContentUri = WorkContract.BonProduits.CONTENT_URI;
			table = "bon_produits";
			associatedUris = new Uri[] { WorkContract.BonProduitsJoinProduits.CONTENT_URI };
			break;
		case BON_ACTIVITES:
			baseContentUri = WorkContract.BonActivites.CONTENT_URI;
			table = "bon_activites";
			associatedUris = new Uri[] { WorkContract.BonActivitesJoinTaches.CONTENT_URI };
			break;
		case BON_ATTACHMENTS:
			baseContentUri = WorkContract.BonAttachments.CONTENT_URI;
			table = "bon_attachments";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db =  getOpenHelper().getWritableDatabase();
		long rowId = 0;


		// db.insert returns the new row id, or -1 when SQLite refuses the row.
		rowId = db.insert(table, null, values);
		// Only a positive id counts as success. Neither the created URI nor the joins are notified
		// on failure.
		if (rowId > 0) {
			// The new row's URI is the contract's base URI with the id appended, for example
			// .../15 for row 15. Observers of the base URI that registered for descendants also
			// receive this change.
			Uri createdUri = ContentUris.withAppendedId(baseContentUri, rowId);
			getContext().getContentResolver().notifyChange(createdUri, null);

			if(associatedUris != null) {
				for(Uri associatedUri: associatedUris)
					getContext().getContentResolver().notifyChange(associatedUri, null);
			}

			return createdUri;
		}

		// Reached only when the insert failed; nothing was written and nothing is notified.
		throw new SQLException("Failed to insert row into " + uri);

	}

	/**
	 * Collection URIs delete with the caller's where and whereArgs, while single-row URIs build
	 * their own filter from the path and do not use where. Codes without a case, such as
	 * identites, adresses or any join URI, throw IllegalArgumentException.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		String table = null;
		Uri [] associatedUris = null;

		String whereClause;
		switch(URI_MATCHER.match(uri)) {
		// A null where deletes every row of the table, which is how SQLiteDatabase.delete treats a
		// null clause.
		case CONFIG:
			table = "config";
			whereClause = where;
			break;
		case LOGO:
			table = "logo";
			whereClause = where;
			break;
		case ARTICLES_UNIQUES:
			table = "articles_uniques";
			whereClause = where;
			break;
		case ARTICLES_UNIQUES_ID:
			table = "articles_uniques";
			// The id comes from segment 1. This case also notifies articles_uniques_join_groupes,
			// which reads this table.
			whereClause = "_id=" + uri.getPathSegments().get(1);
			associatedUris = new Uri[] { WorkContract.ArticlesUniquesJoinGroupes.CONTENT_URI };
			break;
		case GROUPES:
			table = "groupes";
			whereClause = where;
			break;
		case GROUPES_ID:
			table = "groupes";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			associatedUris = new Uri[] { WorkContract.ArticlesUniquesJoinGroupes.CONTENT_URI };
			break;
		case PRODUIT_GROUPE_LINKS:
			table = "produit_groupe_links";
			whereClause = where;
			break;
		case PRODUIT_GROUPE_LINKS_PRODUIT_GROUPE_ID:
			table = "produit_groupe_links";
			// Removes the link for one produit_id and groupe_id pair taken from segments 1 and 2.
			whereClause = "produit_id=" + uri.getPathSegments().get(1) + " and groupe_id=" + uri.getPathSegments().get(2);
			associatedUris = new Uri[] { WorkContract.ArticlesUniquesJoinGroupes.CONTENT_URI };
			break;
		case PRODUIT_GROUPE_LINKS_ID:
			table = "produit_groupe_links";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			associatedUris = new Uri[] { WorkContract.ArticlesUniquesJoinGroupes.CONTENT_URI };
			break;
		case LIEUX_PESAGE:
			table = "lieux_pesage";
			whereClause = where;
			break;
		case LIEUX_PESAGE_ID:
			table = "lieux_pesage";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			break;
		case MENTIONS_PRIX:
			table = "mentions_prix";
			whereClause = where;
			break;
		case MENTIONS_PRIX_ID:
			table = "mentions_prix";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			break;
		case CODE_SUIVI:
			table = "code_suivi";
			whereClause = where;
			break;
		case CODE_SUIVI_ID:
			table = "code_suivi";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			break;
		case CONTACTS_ID:
			table = "contacts";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			break;
		case TELECOMS_ID:
			table = "telecoms";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			break;
		case DOSSIERS_ID:
			table = "dossiers";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			break;
		case FAMILLES_ID:
			table = "familles";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			break;
		case PRODUITS_ID:
			table = "produits";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			associatedUris = new Uri[] { WorkContract.Produits.CONTENT_URI_OF_FAMILLE };
			break;
		case ETAPES_ID:
			table = "etapes";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			break;
		case TACHES_ID:
			table = "taches";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			break;
		case ORDRES:
			table = "ordres";
			whereClause = where;
			break;
		case ORDRES_ID:
			table = "ordres";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			break;
		case ORDRE_PRODUITS:
			table = "ordre_produits";
			whereClause = where;
			break;
		case ORDRE_TACHES:
			table = "ordre_taches";
			whereClause = where;
			break;
		case BONS:
			table = "bons";
			whereClause = where;
			break;
		case BONS_ID:
			table = "bons";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			associatedUris = new Uri[] { WorkContract.BonsJoinDossiersIdentitesOrdres.CONTENT_URI };
			break;
		case BON_PRODUITS:
			table = "bon_produits";
			whereClause = where;
			associatedUris = new Uri[] { WorkContract.BonProduitsJoinProduits.CONTENT_URI };
			break;
		case BON_PRODUITS_ID:
			table = "bon_produits";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			associatedUris = new Uri[] { WorkContract.BonProduitsJoinProduits.CONTENT_URI };
			break;
		case BON_ACTIVITES_ID:
			table = "bon_activites";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			associatedUris = new Uri[] { WorkContract.BonActivitesJoinTaches.CONTENT_URI };
			break;
		case BON_ATTACHMENTS_ID:
			table = "bon_attachments";
			whereClause = "_id=" + uri.getPathSegments().get(1);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db =  getOpenHelper().getWritableDatabase();
		// Returns the number of rows removed from the named table itself; rows removed from other
		// tables through cascading keys are not part of this count.
		int count = db.delete(table, whereClause, whereArgs);
		// The matched URI is notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);

		if(associatedUris != null) {
			for(Uri associatedUri: associatedUris)
				getContext().getContentResolver().notifyChange(associatedUri, null);
		}

		return count;
	}

	/**
	 * Every single-row URI rejects a caller selection and binds its id as an argument. The ordres
	 * collection is the only case that uses where. The ordres cases also manage date_mutation.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		String table = null;
		// Taken on entry and used only by the two ordres cases.
		Long now = Long.valueOf(System.currentTimeMillis());

		switch(URI_MATCHER.match(uri)) {
		case ARTICLES_UNIQUES_ID:
			// Any non-null where or whereArgs throws IllegalAccessError before the database is
			// touched.
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "articles_uniques";

			// The id is bound through the ? placeholder. Since _id is the primary key, the
			// returned count is 1 for an existing id and 0 otherwise.
			int rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(WorkContract.ArticlesUniquesJoinGroupes.CONTENT_URI, null);
			return rows;
		case ARTICLES_UNIQUES_CURRENT:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "articles_uniques";

			// rows is declared in the first case; Java's switch scope lets the later cases reuse
			// it, and each assigns it before use. Here every row with current = 1 receives the
			// values.
			rows = getOpenHelper().getWritableDatabase().update(table, values, "current= ?", new String [] {"1"});
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(WorkContract.ArticlesUniquesJoinGroupes.CONTENT_URI, null);
			return rows;
		case GROUPES_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "groupes";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(WorkContract.ArticlesUniquesJoinGroupes.CONTENT_URI, null);
			return rows;
		case PRODUIT_GROUPE_LINKS_PRODUIT_GROUPE_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "produit_groupe_links";

			// The two path segments are bound in order to the produit_id and groupe_id
			// placeholders.
			rows = getOpenHelper().getWritableDatabase().update(table, values, "produit_id= ? and groupe_id= ?", new String[] { uri.getPathSegments().get(1), uri.getPathSegments().get(2) });
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(WorkContract.ArticlesUniquesJoinGroupes.CONTENT_URI, null);
			return rows;
		case PRODUIT_GROUPE_LINKS_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "produit_groupe_links";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(WorkContract.ArticlesUniquesJoinGroupes.CONTENT_URI, null);
			return rows;
		case LIEUX_PESAGE_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "lieux_pesage";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			return rows;
		case MENTIONS_PRIX_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "mentions_prix";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			return rows;
		case CODE_SUIVI_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "code_suivi";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			return rows;
		case IDENTITES_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "identites";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			// The identites join is notified because it shows this row's columns next to each
			// address.
			getContext().getContentResolver().notifyChange(WorkContract.IdentitesJoinAdresses.CONTENT_URI, null);
			return rows;
		case CONTACTS_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "contacts";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(WorkContract.ContactsJoinAdresses.CONTENT_URI, null);
			return rows;
		case ADRESSES_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "adresses";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(WorkContract.IdentitesJoinAdresses.CONTENT_URI, null);
			// An address can appear in both address joins, so both are notified.
			getContext().getContentResolver().notifyChange(WorkContract.ContactsJoinAdresses.CONTENT_URI, null);
			return rows;
		case TELECOMS_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "telecoms";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			return rows;
		case DOSSIERS_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "dossiers";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			// Only a write that includes bookmark can change which identities the bookmarked join
			// returns, so only then is that URI notified.
			if(values.containsKey("bookmark")) {
				getContext().getContentResolver().notifyChange(Uri.withAppendedPath(WorkContract.IdentitesJoinAdresses.CONTENT_URI, "bookmarked"), null);
			}
			return rows;
		case FAMILLES_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "familles";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			return rows;
		case PRODUITS_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "produits";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			// produits_of_famille shows product columns, so it is notified after any product
			// update.
			getContext().getContentResolver().notifyChange(WorkContract.Produits.CONTENT_URI_OF_FAMILLE, null);
			return rows;
		case ETAPES_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "etapes";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			return rows;
		case TACHES_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "taches";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			return rows;
		// This is the only collection update the provider accepts. The caller's where and
		// whereArgs select the rows, and a null where updates every ordre.
		case ORDRES:
			// Without a date_mutation in values, the current time is written. A negative value is
			// removed, so the stored date stays unchanged. Any other value is written as given.
			// For example, -1 leaves the column untouched, while 0 writes 0.
			if(!values.containsKey("date_mutation"))
				values.put("date_mutation", now);
			else if(values.getAsLong("date_mutation") < 0)
				values.remove("date_mutation");
			table = "ordres";

			// The date_mutation handling above applies to every row the where clause matches.
			rows = getOpenHelper().getWritableDatabase().update(table, values, where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return rows;
		case ORDRES_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			// Same date_mutation rule as the collection case, applied to the single row from the
			// path.
			if(!values.containsKey("date_mutation"))
				values.put("date_mutation", now);
			else if(values.getAsLong("date_mutation") < 0)
				values.remove("date_mutation");
			table = "ordres";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			return rows;
		case ORDRE_PRODUITS_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "ordre_produits";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			return rows;
		case ORDRE_TACHES_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "ordre_taches";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			return rows;
		case BONS_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "bons";

			// Il n'y a pas de dates de mutations pour les bons
			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);

			// The bons join shows these columns, so it is notified as well as the row URI.
			getContext().getContentResolver().notifyChange(WorkContract.BonsJoinDossiersIdentitesOrdres.CONTENT_URI, null);
			return rows;
		case BON_PRODUITS_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "bon_produits";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(WorkContract.BonProduitsJoinProduits.CONTENT_URI, null);
			return rows;
		case BON_ACTIVITES_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "bon_activites";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(WorkContract.BonActivitesJoinTaches.CONTENT_URI, null);
			return rows;
		case BON_ATTACHMENTS_ID:
			if(where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "bon_attachments";

			rows = getOpenHelper().getWritableDatabase().update(table, values, "_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			return rows;

		default:
			// Codes with no case here, such as config, logo or any join URI, cannot be updated
			// through the provider.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

	}

}
