/*
 * Builds and migrates one SQLite database file per account. The constructor turns the account into
 * a file name and passes it, with DATABASE_VERSION, to the base helper. The overridden onCreate
 * and onUpgrade are the hooks for a brand-new file and for a file stored at an older version.
 * onCreate writes every table at the current shape in one pass, while onUpgrade replays
 * single-version steps, so a column added on one path and not the other exists only in some
 * installs. The only state is the account, which is kept for naming the file in log lines.
 */
package ch.idinfo.android.osi.db;

import android.accounts.Account;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.idinfo.android.lib.sqlite.AbstractSQLiteOpenHelper;

/**
 * Each instance maps one account to one database file, so two helpers built for the same account
 * open the same file.
 */
public class DatabaseOpenHelper extends AbstractSQLiteOpenHelper {

    /**
     * Schema version handed to the base helper; a file stored below it goes through onUpgrade.
     * Raising it to N+1 means appending an if (oldVersion <= N) block at the end of onUpgrade and
     * making the same change in onCreate.
     */
    static final int DATABASE_VERSION = 13;

    /**
     * Read only by the log lines in onCreate and onUpgrade; it may be null, which dbName maps to
     * the "none" file.
     */
    protected Account mAccount;

    public DatabaseOpenHelper(Context context, Account account) {
        // dbName is static, so the name can be computed inside the super call, before any field of
        // this object is assigned.
        super(context, dbName(account), null, DATABASE_VERSION);
        this.mAccount = account;
    }

    private static String dbName(Account account) {
        // Example: an account named "nurse1" gives "osidata_nurse1.db", and a null account gives
        // "osidata_none.db", so every helper built without an account shares that one file.
        return "osidata_%USER%.db".replaceAll("%USER%",
                (account != null ) ? account.name : "none");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Reached only for a file with no schema yet, so every table must be created here at
        // version 13; none of the onUpgrade steps run on this path.
        Log.i("osimobile", "Creating " + dbName(mAccount) + " at version " + DATABASE_VERSION);

        Log.v("osimobile", "Creating rubriques");
        db.execSQL("CREATE TABLE rubriques (" +
                "_id INTEGER PRIMARY KEY, " +
                "codeTerminal TEXT, " +
                "label TEXT, " +
                "picture TEXT" +
                ");");

        Log.v("osimobile", "Creating fonctions");
        db.execSQL("CREATE TABLE fonctions (" +
                "_id INTEGER PRIMARY KEY, " +
                "seqTri INTEGER, " +
                "nom TEXT, " +
                "codeTerminalSaisie TEXT" +
                ");");

        Log.v("osimobile", "Creating rubfon");
        // Link rows between fonctions and rubriques; deleting either parent removes them through
        // ON DELETE CASCADE, which SQLite applies only while foreign-key enforcement is on for the
        // connection.
        db.execSQL("CREATE TABLE rubfon (" +
                "_id INTEGER PRIMARY KEY, " +
                "_fonctionId INTEGER, " +
                "_rubriqueId INTEGER, " +
                "seqTri INTEGER, " +
                "FOREIGN KEY(_fonctionId) REFERENCES " +
                "fonctions(_id) ON DELETE CASCADE, " +
                "FOREIGN KEY(_rubriqueId) REFERENCES " +
                "rubriques(_id) ON DELETE CASCADE" +
                ");");

        Log.v("osimobile", "Creating prestations");
        // codeCumuls is created further down; SQLite does not check that a referenced table exists
        // at CREATE time, so this order is accepted. Deleting a fonction removes every prestation
        // pointing at it through either fctTpsReelId or fctDiffId, while deleting a code cumul
        // only clears codeCumulId.
        db.execSQL("CREATE TABLE prestations (" +
                "_id INTEGER PRIMARY KEY, " +
                "dbElementId INTEGER, " +
                "ref1 TEXT, " +
                "ref2 TEXT, " +
                "nom TEXT, " +
                "description TEXT, " +
                "interv BOOLEAN, " +
                "patient BOOLEAN, " +
                "employe BOOLEAN, " +
                "colorHexa TEXT, " +
                "saisie BOOLEAN, " +
                "fctTpsReelId INTEGER, " +
                "influenceDureeMvtPrec BOOLEAN, " +
                "dureeCalculee BOOLEAN, " +
                "fctDiffId INTEGER, " +
                "raiHc BOOLEAN, " +
                "duree INTEGER, " +
                "codeCumulId INTEGER, " +
                "familleName TEXT, " +
                "groupe TEXT, " +
                "FOREIGN KEY(fctTpsReelId) REFERENCES " +
                "fonctions(_id) ON DELETE CASCADE, " +
                "FOREIGN KEY(fctDiffId) REFERENCES " +
                "fonctions(_id) ON DELETE CASCADE, " +
                "FOREIGN KEY(codeCumulId) REFERENCES " +
                "codeCumuls(_id) ON DELETE SET NULL" +
                ");");

        Log.v("osimobile", "Creating labels");
        db.execSQL("CREATE TABLE labels (" +
                "_id INTEGER PRIMARY KEY, " +
                "nom TEXT, " +
                "description TEXT, " +
                "refIcone TEXT);"
        );


        Log.v("osimobile", "Creating codeCumuls");
        db.execSQL("CREATE TABLE codeCumuls (" +
                "_id INTEGER PRIMARY KEY, " +
                "abrege TEXT, " +
                "seqTri INTEGER);"
        );


        Log.v("osimobile", "Creating conf");
        // This table uses upper-case column names and _ID. SQLite identifiers are
        // case-insensitive, so _ID and _id name the same column. Every PREST_* reference uses SET
        // NULL, so deleting a prestation clears that setting and keeps the conf row.
        db.execSQL("CREATE TABLE conf (" +
                "_ID INTEGER PRIMARY KEY, " +
                "DB_ELEMENT_ID INTEGER, " +
                "PREST_DEPL_ID INTEGER, " +
                "PREST_FIN_ACT_ID INTEGER, " +
                "PREST_KM_ID INTEGER, " +
                "PREST_FAV1_ID INTEGER, " +
                "PREST_FAV2_ID INTEGER, " +
                "PREST_FAV3_ID INTEGER, " +
                "PREST_FAV4_ID INTEGER, " +
                "IMPRESSION BOOLEAN, " +
                "SAISIE_DIRECTE BOOLEAN, " +
                "DOS_SOINS_WEB BOOLEAN, " +
                "CLASSEMENT_ID INTEGER, " +
                "CREA_REALISE BOOLEAN, " +
                "EMPLOYES BOOLEAN, " +
                "DEMARRE_AUTO BOOLEAN, " +
                "FOREIGN KEY(PREST_DEPL_ID) REFERENCES " +
                "prestations(_id) ON DELETE SET NULL, " +
                "FOREIGN KEY(PREST_FIN_ACT_ID) REFERENCES " +
                "prestations(_id) ON DELETE SET NULL, " +
                "FOREIGN KEY(PREST_KM_ID) REFERENCES " +
                "prestations(_id) ON DELETE SET NULL, " +
                "FOREIGN KEY(PREST_FAV1_ID) REFERENCES " +
                "prestations(_id) ON DELETE SET NULL, " +
                "FOREIGN KEY(PREST_FAV2_ID) REFERENCES " +
                "prestations(_id) ON DELETE SET NULL, " +
                "FOREIGN KEY(PREST_FAV3_ID) REFERENCES " +
                "prestations(_id) ON DELETE SET NULL, " +
                "FOREIGN KEY(PREST_FAV4_ID) REFERENCES " +
                "prestations(_id) ON DELETE SET NULL" +
                ");");


        Log.v("osimobile", "Creating patients");
        db.execSQL("CREATE TABLE patients (" +
                "_id INTEGER PRIMARY KEY, " +
                "serverId INTEGER, " +
                "dbElementId INTEGER, " +
                "typeIdentite INTEGER, " +
                "noIdentification TEXT, " +
                "nom TEXT, " +
                "prenom TEXT, " +
                "dateNaissance INTEGER, " +
                "serverIdPatient INTEGER, " +
                "dbElementIdPatient INTEGER, " +
                "noPatient TEXT, " +
                "infos TEXT" +
                ");");

        Log.v("osimobile", "Creating adresses");
        // Together with telecoms below, this forms a cascade chain: deleting a patient removes its
        // adresses, and through them their telecoms.
        db.execSQL("CREATE TABLE adresses (" +
                "_id INTEGER PRIMARY KEY, " +
                "_patientId INTEGER, " +
                "serverId INTEGER, " +
                "rue TEXT, " +
                "codePostal TEXT, " +
                "localite TEXT, " +
                "codePays TEXT, " +
                "pays TEXT, " +
                "complement TEXT, " +
                "FOREIGN KEY(_patientId) REFERENCES " +
                "patients(_id) ON DELETE CASCADE" +
                ");");

        Log.v("osimobile", "Creating telecoms");
        db.execSQL("CREATE TABLE telecoms (" +
                "_id INTEGER PRIMARY KEY, " +
                "_adresseId INTEGER, " +
                "serverId INTEGER, " +
                "type TEXT, " +
                "telecom TEXT, " +
                "FOREIGN KEY(_adresseId) REFERENCES " +
                "adresses(_id) ON DELETE CASCADE" +
                ");");

        Log.v("osimobile", "Creating notes");
        // parentId has no FOREIGN KEY clause, so SQLite does nothing to these rows when a parent
        // is deleted.
        db.execSQL("CREATE TABLE notes (" +
                "_id INTEGER PRIMARY KEY, " +
                "serverId INTEGER, " +
                "parentId INTEGER, " +
                "titre TEXT, " +
                "valeur TEXT, " +
                "valideDu INTEGER, " +
                "valideAu INTEGER" +
                ");");

        Log.v("osimobile", "Creating labelPatientLiens");
        // Only the patient side cascades; labelId is a plain integer with no constraint on the
        // labels table.
        db.execSQL("CREATE TABLE labelPatientLiens (" +
                "_id INTEGER PRIMARY KEY, " +
                "_patientId INTEGER, " +
                "labelId INTEGER, " +
                "FOREIGN KEY(_patientId) REFERENCES " +
                "patients(_id) ON DELETE CASCADE" +
                ");");


        Log.v("osimobile", "Creating taches");
        // nbEmpPlus is NOT NULL with DEFAULT 0, so an insert that omits it stores 0 rather than
        // failing.
        db.execSQL("CREATE TABLE taches (" +
                "_id INTEGER PRIMARY KEY, " +
                "serverId INTEGER, " +
                "dbElementId INTEGER, " +
                "typePlanif INTEGER, " +
                "dateDebut INTEGER, " +
                "dateFin INTEGER, " +
                "libelle TEXT, " +
                "description TEXT, " +
                "recurrenceRule TEXT, " +
                "colorHexa TEXT, " +
                "interventionId INTEGER, " +
                "prestationMvtId INTEGER, " +
                "prochVisite TEXT, " +
                "nbEmpPlus INTEGER NOT NULL DEFAULT 0" +
                ");");

        Log.v("osimobile", "Creating roleLiens");
        // Role links hang off taches and are removed with their task.
        db.execSQL("CREATE TABLE roleLiens (" +
                "_id INTEGER PRIMARY KEY, " +
                "_tacheId INTEGER, " +
                "roleId INTEGER, " +
                "FOREIGN KEY(_tacheId) REFERENCES " +
                "taches(_id) ON DELETE CASCADE" +
                ");");

        Log.v("osimobile", "Creating prestationInis");
        db.execSQL("CREATE TABLE prestationInis (" +
                "_id INTEGER PRIMARY KEY, " +
                "_tacheId INTEGER, " +
                "prestationId INTEGER, " +
                "duree INTEGER, " +
                "description TEXT, " +
                "libelle TEXT, " +
                "codeCumulId INTEGER, " +
                "FOREIGN KEY(_tacheId) REFERENCES " +
                "taches(_id) ON DELETE CASCADE, " +
                "FOREIGN KEY(codeCumulId) REFERENCES " +
                "codeCumuls(_id) ON DELETE SET NULL" +
                ");");

        Log.v("osimobile", "Creating mvt");
        // serverId is UNIQUE, so a second row with the same non-null serverId is rejected, while
        // any number of rows may have NULL there. lastModifTime defaults to the current UTC time
        // as "YYYY-MM-DD HH:MM:SS" text. Each NOT NULL column without a default must be supplied
        // on every insert. The three references have no ON DELETE action, so with enforcement on,
        // deleting a referenced prestation, tache or code cumul fails.
        db.execSQL("CREATE TABLE mvt (" +
                "_id INTEGER PRIMARY KEY, " +
                "serverId INTEGER UNIQUE, " +
                "lastModifTime DATE NOT NULL DEFAULT (DATETIME('NOW')), " +
                "dbElementId INTEGER NOT NULL, " +
                "status INTEGER NOT NULL, " +
                "idRoleEmp INTEGER, " +
                "idRolePat INTEGER, " +
                "idProduit INTEGER, " +
                "idTache INTEGER, " +
                "datePrestation INTEGER NOT NULL, " +
                "duree INTEGER, " +
                "nombre REAL, " +
                "montant REAL, " +
                "dateNaissancePat INTEGER, " +
                "saisieDifferee BOOLEAN NOT NULL, " +
                "saisieRepartie BOOLEAN NOT NULL, " +
                "patSaisiParRef BOOLEAN NOT NULL, " +
                "remarque TEXT, " +
                "main BOOLEAN NOT NULL, " +
                "idLocalTache INTEGER, " +
                "codeCumulId INTEGER, " +
                "saisieDirecte BOOLEAN NOT NULL, " +
                "FOREIGN KEY(idProduit) REFERENCES " +
                "prestations(_id)" +
                ", " +
                "FOREIGN KEY(idLocalTache) REFERENCES " +
                "taches(_id)" +
                ", " +
                "FOREIGN KEY(codeCumulId) REFERENCES " +
                "codeCumuls(_id)" +
                ");");

        Log.v("osimobile", "Creating labelTacheLiens");
        db.execSQL("CREATE TABLE labelTacheLiens (" +
                "_id INTEGER PRIMARY KEY, " +
                "_tacheId INTEGER, " +
                "labelId INTEGER, " +
                "FOREIGN KEY(_tacheId) REFERENCES " +
                "taches(_id) ON DELETE CASCADE" +
                ");");

        Log.v("osimobile", "Creating employes");
        // Standalone table with no foreign keys.
        db.execSQL("CREATE TABLE employes (" +
                "_id INTEGER PRIMARY KEY, " +
                "roleId INTEGER, " +
                "identiteId INTEGER, " +
                "noRole TEXT, " +
                "nom TEXT, " +
                "prenom TEXT, " +
                "nom_affiche TEXT, " +
                "telephone TEXT, " +
                "portable TEXT, " +
                "mail TEXT" +
                ");");
    }

    /**
     * Runs once per opened database whose stored version is below DATABASE_VERSION. The if blocks
     * are deliberately not exclusive: each one applies a single version step, and every step from
     * oldVersion upward runs in ascending order, except that columns already built by the <=1
     * rebuild are not added again. Upgrading from 11 to 13, for example, runs the
     * <=11 block (DEMARRE_AUTO) and then the <=12 block (familleName, groupe).
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("osimobile", "Upgrading " + dbName(mAccount) + " from version " + oldVersion + " to " + newVersion);

        // SQLite's ALTER TABLE cannot change an existing column list, so each of these tables is
        // renamed, created again under its own name and the old copy dropped.
        if (oldVersion <= 1) {
            // Rebuild mvt, taches and prestationInis, drop exDates, create the label tables

            db.execSQL("ALTER TABLE mvt RENAME TO mvt_old");
            // The rename above frees the name mvt for this statement. This shape lacks codeCumulId
            // and saisieDirecte, which the <=4 and <=5 steps then append in the same order
            // onCreate lists them.
            db.execSQL("CREATE TABLE mvt (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "serverId INTEGER UNIQUE, " +
                    "lastModifTime DATE NOT NULL DEFAULT (DATETIME('NOW')), " +
                    "dbElementId INTEGER NOT NULL, " +
                    "status INTEGER NOT NULL, " +
                    "idRoleEmp INTEGER, " +
                    "idRolePat INTEGER, " +
                    "idProduit INTEGER, " +
                    "idTache INTEGER, " +
                    "datePrestation INTEGER NOT NULL, " +
                    "duree INTEGER, " +
                    "nombre REAL, " +
                    "montant REAL, " +
                    "dateNaissancePat INTEGER, " +
                    "saisieDifferee BOOLEAN NOT NULL, " +
                    "saisieRepartie BOOLEAN NOT NULL, " +
                    "patSaisiParRef BOOLEAN NOT NULL, " +
                    "remarque TEXT, " +
                    "main BOOLEAN NOT NULL, " +
                    "idLocalTache INTEGER, " +
                    "FOREIGN KEY(idProduit) REFERENCES " +
                    "prestations(_id)" +
                    ", " +
                    "FOREIGN KEY(idLocalTache) REFERENCES " +
                    "taches(_id)" +
                    ");");
            // An INSERT without a column list matches by position: the 19 columns read from
            // mvt_old plus the literal null fill the 20 columns of the new table, so any change to
            // the CREATE above must be mirrored here.
            db.execSQL("INSERT INTO mvt SELECT " +
                    "_id, " +
                    "serverId, " +
                    "lastModifTime, " +
                    "dbElementId, " +
                    "status, " +
                    "idRoleEmp, " +
                    "idRolePat, " +
                    "idProduit, " +
                    "idTache, " +
                    "datePrestation, " +
                    "duree, " +
                    "nombre, " +
                    "montant, " +
                    "dateNaissancePat, " +
                    "saisieDifferee, " +
                    "saisieRepartie, " +
                    " patSaisiParRef, " +
                    "remarque, " +
                    "main, " +
                    "null FROM " +
                    "mvt_old");//null pour colonne idLocalTache
            // The drop comes only after the copy, since the INSERT reads from this table.
            db.execSQL("DROP TABLE IF EXISTS mvt_old");
            Log.v("osimobile", "mvt updated");


            // IF EXISTS lets the step succeed whether or not this older file has the table.
            db.execSQL("DROP TABLE IF EXISTS exDates");
            Log.v("osimobile", "exDates deleted");

            // After this rename the name taches is free, so the IF NOT EXISTS form below always
            // creates the table. replaceFirst rewrites only the leading keywords, which keeps the
            // statement text identical to the one in onCreate.
            db.execSQL("ALTER TABLE taches RENAME TO taches_old");
            // This shape already has prochVisite and nbEmpPlus, so the version-2 step below must
            // not add them again.
            db.execSQL(("CREATE TABLE taches (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "serverId INTEGER, " +
                    "dbElementId INTEGER, " +
                    "typePlanif INTEGER, " +
                    "dateDebut INTEGER, " +
                    "dateFin INTEGER, " +
                    "libelle TEXT, " +
                    "description TEXT, " +
                    "recurrenceRule TEXT, " +
                    "colorHexa TEXT, " +
                    "interventionId INTEGER, " +
                    "prestationMvtId INTEGER, " +
                    "prochVisite TEXT, " +
                    "nbEmpPlus INTEGER NOT NULL DEFAULT 0" +
                    ");").replaceFirst("CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "));
            db.execSQL("DROP TABLE IF EXISTS taches_old");
            Log.v("osimobile", "taches updated 2");

            db.execSQL("ALTER TABLE prestationInis RENAME TO prest_ini_old");
            // This shape already carries libelle and codeCumulId, which is why the later steps
            // that add those columns skip files that came through here.
            db.execSQL(("CREATE TABLE prestationInis (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "_tacheId INTEGER, " +
                    "prestationId INTEGER, " +
                    "duree INTEGER, " +
                    "description TEXT, " +
                    "libelle TEXT, " +
                    "codeCumulId INTEGER, " +
                    "FOREIGN KEY(_tacheId) REFERENCES " +
                    "taches(_id) ON DELETE CASCADE, " +
                    "FOREIGN KEY(codeCumulId) REFERENCES " +
                    "codeCumuls(_id) ON DELETE SET NULL" +
                    ");").replaceFirst("CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "));
            db.execSQL("DROP TABLE IF EXISTS prest_ini_old");
            Log.v("osimobile", "prestationInis updated");

            Log.v("osimobile", "Creating labels (if not exists)");
            // IF NOT EXISTS lets the step succeed whether or not the file already holds this
            // table.
            db.execSQL(("CREATE TABLE labels (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "nom TEXT, " +
                    "description TEXT, " +
                    "refIcone TEXT);")
                    .replaceFirst("CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "));

            Log.v("osimobile", "Creating labelTacheLiens (if not exists)");
            // Its foreign key names taches, which at this point is the table just recreated above.
            db.execSQL(("CREATE TABLE labelTacheLiens (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "_tacheId INTEGER, " +
                    "labelId INTEGER, " +
                    "FOREIGN KEY(_tacheId) REFERENCES " +
                    "taches(_id) ON DELETE CASCADE" +
                    ");").replaceFirst("CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "));

            Log.v("osimobile", "Creating labelPatientLiens (if not exists)");
            db.execSQL(("CREATE TABLE labelPatientLiens (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "_patientId INTEGER, " +
                    "labelId INTEGER, " +
                    "FOREIGN KEY(_patientId) REFERENCES " +
                    "patients(_id) ON DELETE CASCADE" +
                    ");").replaceFirst("CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "));

        }

        // In effect this runs only for version 2: versions 0 and 1 got these columns from the
        // rebuild above, and a duplicate ADD COLUMN raises an error that would abort the upgrade.
        if(oldVersion > 1 && oldVersion <=2){
            db.execSQL("ALTER TABLE taches ADD COLUMN prochVisite TEXT");
            // SQLite accepts ADD COLUMN ... NOT NULL only with a non-null default; existing rows
            // take 0.
            db.execSQL("ALTER TABLE taches ADD COLUMN nbEmpPlus  INTEGER NOT NULL DEFAULT 0");
            Log.v("osimobile", "taches updated 3");

            db.execSQL("ALTER TABLE prestationInis ADD COLUMN libelle TEXT");
            Log.v("osimobile", "prestationInis updated 2");
        }
        // conf is never rebuilt, so this step runs for every file at version 3 or below, including
        // 0 and 1.
        if(oldVersion <=3) {
            db.execSQL("ALTER TABLE conf ADD COLUMN IMPRESSION BOOLEAN");
        }
        if(oldVersion <=4) {

            Log.v("osimobile", "Creating codeCumuls (if not exists)");
            // Created before the ADD COLUMN statements below, which reference it.
            db.execSQL(("CREATE TABLE codeCumuls (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "abrege TEXT, " +
                    "seqTri INTEGER);")
                    .replaceFirst("CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "));

            db.execSQL("ALTER TABLE prestations ADD COLUMN duree  INTEGER ");
            // SQLite accepts ADD COLUMN with a REFERENCES clause here because the new column's
            // default is NULL.
            db.execSQL("ALTER TABLE prestations ADD COLUMN codeCumulId " +
                    " INTEGER " +
                    " REFERENCES codeCumuls(_id) ON DELETE SET NULL");
            Log.v("osimobile", "prestations updated ver 5");
            // The <=1 rebuild already gave prestationInis this column. Example: from version 1
            // this guard is false and the ADD is skipped; from version 3 it is true and the column
            // is added.
            if (oldVersion > 1) {
            db.execSQL("ALTER TABLE prestationInis ADD COLUMN codeCumulId " +
                    " INTEGER " +
                    " REFERENCES codeCumuls(_id) ON DELETE SET NULL");
            Log.v("osimobile", "prestationInis updated ver 5");
            }
            // No guard is needed here, because the mvt rebuilt at <=1 lacks codeCumulId. As in
            // onCreate, this reference has no ON DELETE action.
            db.execSQL("ALTER TABLE mvt ADD COLUMN codeCumulId " +
            " INTEGER " +
            " REFERENCES codeCumuls(_id)");
            Log.v("osimobile", "mvt updated ver 5");
        }
        if(oldVersion <=5){
            // Added as a plain nullable column with no default, so existing mvt rows read NULL for
            // it.
            db.execSQL("ALTER TABLE mvt ADD COLUMN saisieDirecte " +
            " BOOLEAN ");
            Log.v("osimobile", "mvt updated ver 6");
        }
        if(oldVersion <=6){
            // Existing conf rows read NULL for this flag until they are written again.
            db.execSQL("ALTER TABLE conf ADD COLUMN SAISIE_DIRECTE " +
                    " BOOLEAN ");
            Log.v("osimobile", "conf updated ver 7");
        }
        if(oldVersion <=7){
            db.execSQL("ALTER TABLE patients ADD COLUMN infos TEXT");
            Log.v("osimobile", "patients updated ver 8");
        }
        // Two tables change in this step; both ALTERs must succeed before later steps run, since
        // any execSQL failure throws out of onUpgrade.
        if(oldVersion <=8){
            db.execSQL("ALTER TABLE adresses ADD COLUMN complement TEXT");
            Log.v("osimobile", "adresses updated ver 9");

            // DOS_SOINS_WEB and CLASSEMENT_ID belong to the same version step, so they are added
            // together.
            db.execSQL("ALTER TABLE conf ADD COLUMN DOS_SOINS_WEB BOOLEAN");
            db.execSQL("ALTER TABLE conf ADD COLUMN CLASSEMENT_ID INTEGER");
            Log.v("osimobile", "conf updated ver 9");
        }
        if(oldVersion <=9){
            db.execSQL("ALTER TABLE conf ADD COLUMN CREA_REALISE BOOLEAN");
            Log.v("osimobile", "conf updated ver 10");
        }
        // This step both adds a conf column and creates a table. Per the class Javadoc, a file at
        // version 10 or below runs it and every later block.
        if(oldVersion <=10){
            db.execSQL("ALTER TABLE conf ADD COLUMN EMPLOYES BOOLEAN");
            Log.v("osimobile", "conf updated ver 11");

            Log.v("osimobile", "Creating employes (if not exists)");
            // IF NOT EXISTS keeps this step from failing if the file already has an employes
            // table.
            db.execSQL(("CREATE TABLE employes (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "roleId INTEGER, " +
                    "identiteId INTEGER, " +
                    "noRole TEXT, " +
                    "nom TEXT, " +
                    "prenom TEXT, " +
                    "nom_affiche TEXT, " +
                    "telephone TEXT, " +
                    "portable TEXT, " +
                    "mail TEXT);")
                    .replaceFirst("CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "));
        }
        if(oldVersion <=11){
            // Reached by every file below 12, whatever path it took earlier, since conf is only
            // ever extended with ADD COLUMN.
            db.execSQL("ALTER TABLE conf ADD COLUMN DEMARRE_AUTO BOOLEAN");
            Log.v("osimobile", "conf updated ver 12");
        }
        if(oldVersion <=12){
            // Last step, matching DATABASE_VERSION 13. Example: a file at version 12 skips all
            // earlier blocks and runs only these two ALTERs.
            db.execSQL("ALTER TABLE prestations ADD COLUMN familleName TEXT");
            db.execSQL("ALTER TABLE prestations ADD COLUMN groupe TEXT");
            Log.v("osimobile", "prestations updated ver 13");
        }
    }
}
