/*
 * Local SQLite store for the app's domain objects: configuration, rubriques, fonctions,
 * prestations, patients with their address and telecoms, notes, tasks with their role, label and
 * initial-prestation links, terminal movements, labels, code cumuls and employees. Writes turn an
 * object into ContentValues through an overloaded toContentValues and then call insert, update or
 * delete. Reads run a query, often through SQLiteQueryBuilder and one of the static projection
 * maps, and a convertTo method then reads the columns by position, in the order of the matching
 * Query class PROJECTION. Parent rows are written first, and their row id keys the child and link
 * rows; link updates delete the old links before inserting the new ones. Methods that return a
 * Cursor leave closing it to the caller, while methods that return objects close their own
 * cursors.
 */
package ch.idinfo.android.osi.db;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.rest.employe.Employe;
import ch.idinfo.rest.identite.Adresse;
import ch.idinfo.rest.identite.Telecom;
import ch.idinfo.rest.osimobile.OsimobileConf;
import ch.idinfo.rest.patient.Patient;
import ch.idinfo.rest.planif.Label;
import ch.idinfo.rest.planif.Note;
import ch.idinfo.rest.planif.Tache;
import ch.idinfo.rest.presence.Fonction;
import ch.idinfo.rest.presence.Rubrique;
import ch.idinfo.rest.produit.CodeCumul;
import ch.idinfo.rest.produit.MvtTerminal;
import ch.idinfo.rest.produit.Prestation;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.springframework.util.StringUtils;

/**
 * Instances hold no state of their own. Each method fetches its SQLiteDatabase through
 * getReadableDatabase or getWritableDatabase from the DatabaseOpenHelper base, and all the static
 * fields are fixed once the class is loaded.
 */
public final class Database extends DatabaseOpenHelper {
	
	/**
	 * Each map is given to SQLiteQueryBuilder.setProjectionMap. The builder then rewrites every
	 * requested column through the map and rejects any requested column that is not a key, so a
	 * map is the set of column names a caller may project through the builder-based queries.
	 */
	private static final HashMap<String, String> RUBRIQUES_PROJECTION_MAP;
	private static final HashMap<String, String> FONCTIONS_PROJECTION_MAP;
	private static final HashMap<String, String> RUB_FON_LIENS_PROJECTION_MAP;
	/**
	 * Public, so code outside this class can reuse the same column sets when it builds its own
	 * queries.
	 */
	public static final HashMap<String, String> PRESTATIONS_PROJECTION_MAP;
	public static final HashMap<String, String> PATIENTS_PROJECTION_MAP;
	/**
	 * Unlike the other maps, this one qualifies _id, serverId and dbElementId with the patients
	 * table. In a query joining patients to a table that has columns of the same names, those keys
	 * then resolve to the patient's values and not the joined row's.
	 */
	public static final HashMap<String, String> PATIENTS_ADRESSE_PROJECTION_MAP;
	private static final HashMap<String, String> ADRESSES_PROJECTION_MAP;
	private static final HashMap<String, String> TELECOM_PROJECTION_MAP;
	private static final HashMap<String, String> NOTES_PROJECTION_MAP;
	private static final HashMap<String, String> TACHES_PROJECTION_MAP;
	private static final HashMap<String, String> ROLE_LIENS_PROJECTION_MAP;
	private static final HashMap<String, String> PRESTATION_INIS_PROJECTION_MAP;
	private static final HashMap<String, String> LABELS_PROJECTION_MAP;
	private static final HashMap<String, String> CODE_CUMUL_PROJECTION_MAP;
	private static final HashMap<String, String> EMPLOYES_PROJECTION_MAP;

	static {
        // The maps are built once in this static block. Most of them map each column to itself, so
        // they work only as allow-lists and do not rename anything.
        RUBRIQUES_PROJECTION_MAP = new HashMap<String, String>();
        RUBRIQUES_PROJECTION_MAP.put("_id", "_id");
        RUBRIQUES_PROJECTION_MAP.put("codeTerminal", "codeTerminal");
        RUBRIQUES_PROJECTION_MAP.put("label", "label");
        RUBRIQUES_PROJECTION_MAP.put("picture", "picture");
        
        FONCTIONS_PROJECTION_MAP = new HashMap<String, String>();
        FONCTIONS_PROJECTION_MAP.put("_id", "_id");
        FONCTIONS_PROJECTION_MAP.put("seqTri", "seqTri");
        FONCTIONS_PROJECTION_MAP.put("nom", "nom");
        FONCTIONS_PROJECTION_MAP.put("codeTerminalSaisie", "codeTerminalSaisie");
        
        RUB_FON_LIENS_PROJECTION_MAP = new HashMap<String, String>();
        RUB_FON_LIENS_PROJECTION_MAP.put("_id", "_id");
        RUB_FON_LIENS_PROJECTION_MAP.put("_fonctionId", "_fonctionId");
        RUB_FON_LIENS_PROJECTION_MAP.put("_rubriqueId", "_rubriqueId");
        RUB_FON_LIENS_PROJECTION_MAP.put("seqTri", "seqTri");
        
        PRESTATIONS_PROJECTION_MAP = new HashMap<String, String>();
        PRESTATIONS_PROJECTION_MAP.put("_id", "_id");
        PRESTATIONS_PROJECTION_MAP.put("dbElementId", "dbElementId");
        PRESTATIONS_PROJECTION_MAP.put("ref1", "ref1");
        PRESTATIONS_PROJECTION_MAP.put("ref2", "ref2");
	    PRESTATIONS_PROJECTION_MAP.put("nom", "nom");
	    PRESTATIONS_PROJECTION_MAP.put("description", "description");
	    PRESTATIONS_PROJECTION_MAP.put("interv", "interv");
	    PRESTATIONS_PROJECTION_MAP.put("patient", "patient");
	    PRESTATIONS_PROJECTION_MAP.put("employe", "employe");
	    PRESTATIONS_PROJECTION_MAP.put("colorHexa", "colorHexa");
	    PRESTATIONS_PROJECTION_MAP.put("saisie", "saisie");
	    PRESTATIONS_PROJECTION_MAP.put("fctTpsReelId", "fctTpsReelId");
	    PRESTATIONS_PROJECTION_MAP.put("influenceDureeMvtPrec", "influenceDureeMvtPrec");
	    PRESTATIONS_PROJECTION_MAP.put("dureeCalculee", "dureeCalculee");
	    PRESTATIONS_PROJECTION_MAP.put("fctDiffId", "fctDiffId");
	    PRESTATIONS_PROJECTION_MAP.put("raiHc", "raiHc");
	    PRESTATIONS_PROJECTION_MAP.put("duree", "duree");
	    PRESTATIONS_PROJECTION_MAP.put("codeCumulId", "codeCumulId");
	    PRESTATIONS_PROJECTION_MAP.put("familleName", "familleName");
	    PRESTATIONS_PROJECTION_MAP.put("groupe", "groupe");

	    // The patients table holds two pairs of server ids: serverId and dbElementId for the
	    // identity, and serverIdPatient and dbElementIdPatient for the patient role. Role-based
	    // lookups below match on serverIdPatient.
	    PATIENTS_PROJECTION_MAP = new HashMap<String, String>();
	    PATIENTS_PROJECTION_MAP.put("_id", "_id");
	    PATIENTS_PROJECTION_MAP.put("serverId", "serverId");
        PATIENTS_PROJECTION_MAP.put("dbElementId", "dbElementId");
        PATIENTS_PROJECTION_MAP.put("typeIdentite", "typeIdentite");
        PATIENTS_PROJECTION_MAP.put("noIdentification", "noIdentification");
        PATIENTS_PROJECTION_MAP.put("nom", "nom");
        PATIENTS_PROJECTION_MAP.put("prenom", "prenom");
        PATIENTS_PROJECTION_MAP.put("dateNaissance", "dateNaissance");
        PATIENTS_PROJECTION_MAP.put("serverIdPatient", "serverIdPatient");
        PATIENTS_PROJECTION_MAP.put("dbElementIdPatient", "dbElementIdPatient");
        PATIENTS_PROJECTION_MAP.put("noPatient", "noPatient");
        PATIENTS_PROJECTION_MAP.put("infos", "infos");
        
        // Same keys as PATIENTS_PROJECTION_MAP plus the address columns. Only the three columns
        // that could clash in a join are prefixed with "patients.".
        PATIENTS_ADRESSE_PROJECTION_MAP = new HashMap<String, String>();
        PATIENTS_ADRESSE_PROJECTION_MAP.put("_id", "patients._id");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("serverId", "patients.serverId");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("dbElementId", "patients.dbElementId");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("typeIdentite", "typeIdentite");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("noIdentification", "noIdentification");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("nom", "nom");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("prenom", "prenom");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("dateNaissance", "dateNaissance");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("serverIdPatient", "serverIdPatient");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("dbElementIdPatient", "dbElementIdPatient");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("noPatient", "noPatient");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("infos", "infos");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("rue", "rue");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("codePostal", "codePostal");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("localite", "localite");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("codePays", "codePays");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("pays", "pays");
        PATIENTS_ADRESSE_PROJECTION_MAP.put("complement", "complement");
        
	    // Address rows point to their owner through _patientId, which holds the local patients._id
	    // and not a server id.
	    ADRESSES_PROJECTION_MAP = new HashMap<String, String>();
        ADRESSES_PROJECTION_MAP.put("_id", "_id");
        ADRESSES_PROJECTION_MAP.put("_patientId", "_patientId");
	    ADRESSES_PROJECTION_MAP.put("serverId", "serverId");
        ADRESSES_PROJECTION_MAP.put("rue", "rue");
        ADRESSES_PROJECTION_MAP.put("codePostal", "codePostal");
        ADRESSES_PROJECTION_MAP.put("localite", "localite");
        ADRESSES_PROJECTION_MAP.put("codePays", "codePays");
        ADRESSES_PROJECTION_MAP.put("pays", "pays");
        ADRESSES_PROJECTION_MAP.put("complement", "complement");
        
        // Telecom rows point to their address through _adresseId, which holds the local
        // adresses._id.
        TELECOM_PROJECTION_MAP = new HashMap<String, String>();
        TELECOM_PROJECTION_MAP.put("_id", "_id");
        TELECOM_PROJECTION_MAP.put("_adresseId", "_adresseId");
        TELECOM_PROJECTION_MAP.put("serverId", "serverId");
        TELECOM_PROJECTION_MAP.put("type", "type");
        TELECOM_PROJECTION_MAP.put("telecom", "telecom");
        
        NOTES_PROJECTION_MAP = new HashMap<String, String>();
        NOTES_PROJECTION_MAP.put("_id", "_id");
        NOTES_PROJECTION_MAP.put("serverId", "serverId");
        NOTES_PROJECTION_MAP.put("parentId", "parentId");
        NOTES_PROJECTION_MAP.put("titre", "titre");
        NOTES_PROJECTION_MAP.put("valeur", "valeur");
        NOTES_PROJECTION_MAP.put("valideDu", "valideDu");
        NOTES_PROJECTION_MAP.put("valideAu", "valideAu");
        
        TACHES_PROJECTION_MAP = new HashMap<String, String>();
        TACHES_PROJECTION_MAP.put("_id", "_id");
        TACHES_PROJECTION_MAP.put("serverId", "serverId");
        TACHES_PROJECTION_MAP.put("dbElementId", "dbElementId");
        TACHES_PROJECTION_MAP.put("typePlanif", "typePlanif");
        TACHES_PROJECTION_MAP.put("dateDebut", "dateDebut");
        TACHES_PROJECTION_MAP.put("dateFin", "dateFin");
        TACHES_PROJECTION_MAP.put("libelle", "libelle");
        TACHES_PROJECTION_MAP.put("description", "description");
        TACHES_PROJECTION_MAP.put("recurrenceRule", "recurrenceRule");
        TACHES_PROJECTION_MAP.put("colorHexa", "colorHexa");
        TACHES_PROJECTION_MAP.put("interventionId", "interventionId");
        TACHES_PROJECTION_MAP.put("prestationMvtId", "prestationMvtId");
        TACHES_PROJECTION_MAP.put("prochVisite", "prochVisite");
        TACHES_PROJECTION_MAP.put("nbEmpPlus", "nbEmpPlus");
        
        // Rows linking one task (local _tacheId) to a role id. getRoleIds reads them back and
        // updateTache rewrites them.
        ROLE_LIENS_PROJECTION_MAP = new HashMap<String, String>();
        ROLE_LIENS_PROJECTION_MAP.put("_id", "_id");
        ROLE_LIENS_PROJECTION_MAP.put("_tacheId", "_tacheId");
        ROLE_LIENS_PROJECTION_MAP.put("roleId", "roleId");
        
        // Initial prestations of a task. They are written and read only for tasks whose typePlanif
        // is Tache.TYPE_OSIRIS.
        PRESTATION_INIS_PROJECTION_MAP = new HashMap<String, String>();
        PRESTATION_INIS_PROJECTION_MAP.put("_id", "_id");
        PRESTATION_INIS_PROJECTION_MAP.put("_tacheId", "_tacheId");
        PRESTATION_INIS_PROJECTION_MAP.put("prestationId", "prestationId");
        PRESTATION_INIS_PROJECTION_MAP.put("duree", "duree");
        PRESTATION_INIS_PROJECTION_MAP.put("description", "description");
        PRESTATION_INIS_PROJECTION_MAP.put("libelle", "libelle");
        PRESTATION_INIS_PROJECTION_MAP.put("codeCumulId", "codeCumulId");
        
	    LABELS_PROJECTION_MAP = new HashMap<String, String>();
	    LABELS_PROJECTION_MAP.put("_id", "_id");
        LABELS_PROJECTION_MAP.put("nom", "nom");
        LABELS_PROJECTION_MAP.put("description", "description");
        LABELS_PROJECTION_MAP.put("refIcone", "refIcone");
        
        CODE_CUMUL_PROJECTION_MAP = new HashMap<String, String>();
	    CODE_CUMUL_PROJECTION_MAP.put("_id", "_id");
        CODE_CUMUL_PROJECTION_MAP.put("abrege", "abrege");
        CODE_CUMUL_PROJECTION_MAP.put("seqTri", "seqTri");
        
        EMPLOYES_PROJECTION_MAP = new HashMap<String, String>();
        EMPLOYES_PROJECTION_MAP.put("_id", "_id");
        EMPLOYES_PROJECTION_MAP.put("roleId", "roleId");
        EMPLOYES_PROJECTION_MAP.put("identiteId", "identiteId");
        EMPLOYES_PROJECTION_MAP.put("noRole", "noRole");
        EMPLOYES_PROJECTION_MAP.put("nom", "nom");
        EMPLOYES_PROJECTION_MAP.put("prenom", "prenom");
        EMPLOYES_PROJECTION_MAP.put("nom_affiche", "nom_affiche");
        EMPLOYES_PROJECTION_MAP.put("telephone", "telephone");
        EMPLOYES_PROJECTION_MAP.put("portable", "portable");
        EMPLOYES_PROJECTION_MAP.put("mail", "mail");
	}

    public Database(Context context, Account account) {
	    // Context and account go unchanged to DatabaseOpenHelper, which supplies the readable and
	    // writable database handles used by every method here.
	    super(context, account);
	}

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. The prestation id columns
     * are written only for prestations already in the prestations table, so prestations should be
     * stored before the configuration.
     */
    public long insertOsimobileConf(OsimobileConf conf) {
    	SQLiteDatabase db = getWritableDatabase();
		long id = db.insert("conf", null, toContentValues(conf));
		return id;
    }
    
    public void updateOsimobileConf(OsimobileConf conf) {
        SQLiteDatabase db = getWritableDatabase();
        // The where clause is null, so every row of conf is overwritten. The table is used as a
        // single-row store. Columns left out of the ContentValues, such as a prestation id whose
        // prestation does not exist, keep their stored value.
        db.update("conf", toContentValues(conf), null, null);
    }
    
    /**
     * Never returns null. When conf is empty, it returns a fresh OsimobileConf with its default
     * values. The query passes a null projection, so columns arrive in table-definition order, and
     * the indexes 0 to 15 below rely on that order.
     */
    public OsimobileConf getOsimobileConf() {
        OsimobileConf conf = new OsimobileConf();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query("conf", null, null, null, null, null, null);
            // Only the first row is read, which matches the single-row use of conf by
            // updateOsimobileConf.
            if (cursor.moveToFirst()) {
                conf.setId(cursor.getInt(0));
                conf.setDbElementId(cursor.getInt(1));
                // Nullable columns are read through the DbUtils helpers, while the two id columns
                // at 0 and 1 are read with plain getInt.
                conf.setPrestDeplId(DbUtils.getInteger(cursor, 2));
                conf.setPrestFinActId(DbUtils.getInteger(cursor, 3));
                conf.setPrestKmId(DbUtils.getInteger(cursor, 4));
                conf.setPrestFav1Id(DbUtils.getInteger(cursor, 5));
                conf.setPrestFav2Id(DbUtils.getInteger(cursor, 6));
                conf.setPrestFav3Id(DbUtils.getInteger(cursor, 7));
                conf.setPrestFav4Id(DbUtils.getInteger(cursor, 8));
                conf.setImpression(DbUtils.getBoolean(cursor, 9));
                conf.setSaisieDirecte(DbUtils.getBoolean(cursor, 10));
                conf.setDosSoinsWeb(DbUtils.getBoolean(cursor, 11));
                conf.setDbClassementId(DbUtils.getInteger(cursor, 12));
                conf.setCreaRealise(DbUtils.getBoolean(cursor, 13));
                conf.setEmploye(DbUtils.getBoolean(cursor, 14));
                conf.setDemarreAuto(DbUtils.getBoolean(cursor, 15));
            }
        } finally {
            // The finally block releases the cursor even when the query or a getter throws.
            DbUtils.close(cursor);
        }
        return conf;
    }
    
    /**
     * Expects the row to exist. moveToFirst is not checked, so an unknown id makes
     * convertToRubrique read from an empty cursor. The columns come in RubriqueQuery order, which
     * is the order convertToRubrique reads.
     */
    public Rubrique getRubrique(long id) {
    	Cursor cursor;
        cursor = getRubrique(RubriqueQuery.PROJECTION, id);
        cursor.moveToFirst();
        
        Rubrique rubrique = convertToRubrique(cursor);
        
        cursor.close();
        
        return rubrique;
    }
    
    /**
     * Private helper returning a cursor with at most one row, since _id is matched exactly. The
     * caller must close it.
     */
    private Cursor getRubrique(String[] projection, long id) {
        SQLiteDatabase db = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables("rubriques");
        qb.setProjectionMap(RUBRIQUES_PROJECTION_MAP);

        db = getReadableDatabase();
    
        Cursor c = qb.query(
        	db,
			projection,
			"_id=?" ,
			new String[] { Long.toString(id) },
			null,
			null,
			null
    	);

        return c;
    }
    
    /**
     * Cursor for list screens. An empty or null sortOrder falls back to sorting by codeTerminal.
     * Any projected column must be a key of RUBRIQUES_PROJECTION_MAP, and the caller closes the
     * cursor.
     */
    public Cursor getRubriqueList(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy;
        
        qb.setTables("rubriques");
        qb.setProjectionMap(RUBRIQUES_PROJECTION_MAP);
        
        db = getReadableDatabase();
    
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "codeTerminal ASC";
        } else {
            orderBy = sortOrder;
        }
    
        Cursor c = qb.query(
        		db, 
        		projection,
        		selection,
        		selectionArgs,
        		null,
        		null,
        		orderBy
        );
        
        return c;
    }
    
    /**
     * Renvoi la liste complète des valeurs distinctes d'une colonne de la table des prestations
     */
    public List<String> getPrestationColonneList(String colonne) {
        /* Liste à retourner contenant la valeur vide au départ */
        List<String> gpList = Lists.newArrayList("");

        /* Requête SQL */
        SQLiteDatabase db = getWritableDatabase();
        // The column name is concatenated into the SQL because placeholders can bind only values,
        // not identifiers. For colonne "groupe" the statement is: SELECT distinct(groupe) FROM
        // prestations WHERE groupe IS NOT NULL order by groupe. NULLs are filtered out, so the
        // empty string added first stays the list's only blank entry.
        String sql = "SELECT distinct(" + colonne + ") FROM prestations WHERE " + colonne + " IS NOT NULL order by " + colonne;

        /* Lancer la requête */
        Cursor cursor = db.rawQuery(sql, null);

        /* Si aucun résultat, renvoyer la liste vide */
        if (cursor.getCount() == 0) {
            cursor.close();
            // With no values the list still holds the single empty string, so callers always get
            // at least one element.
            return gpList;
        }

        /* Parcourir le résultat */
        cursor.moveToFirst();
        // Rows are appended after the leading empty string in the SQL sort order. For stored
        // values B and A the result is "", A, B.
        while (!cursor.isAfterLast()) {
            gpList.add(cursor.getString(0));
            cursor.moveToNext();
        }

        cursor.close();

        return gpList;
    }

    /**
     * Looks up a rubrique's local id from its terminal code and returns 0 when no row matches.
     * With several matches, the first row SQLite returns wins, because the query has no ORDER BY.
     */
    public int getRubriqueIdFromCode(String codeTerminal) {
        SQLiteDatabase db = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int id = 0;
        
        qb.setTables("rubriques");
        qb.setProjectionMap(RUBRIQUES_PROJECTION_MAP);

        db = getReadableDatabase();
    
        Cursor c = qb.query(
        	db,
			new String[] { "_id" },
			"codeTerminal=?",
			new String[] { codeTerminal },
			null,
			null,
			null
    	);

        if (c.moveToFirst()) {
            id = c.getInt(0);
        }

        c.close();
        
        return id;
    }
    
    public long insertRubrique(Rubrique rubrique) {
    	SQLiteDatabase db = getWritableDatabase();
		// The rubrique's own id goes into _id, because toContentValues(Rubrique) puts it. The
		// returned row id therefore equals that id on success, and the insert returns -1 if the id
		// is already taken.
		long id = db.insert("rubriques", null, toContentValues(rubrique));
		return id;
    }

    public int updateRubrique(Rubrique rubrique, long id) {
    	SQLiteDatabase db = getWritableDatabase();
		// Returns the number of rows changed, 0 or 1 since _id is unique. The new values include
		// _id as well, so the row takes rubrique.getId() even if that differs from the id
		// argument.
		int count = db.update("rubriques", toContentValues(rubrique), "_id=?", new String[] { Long.toString(id) });
		return count;
    }
    
    public int deleteRubrique(long id) {
    	SQLiteDatabase db = getWritableDatabase();
		// Returns how many rows were removed, 0 when the id is unknown.
		int count = db.delete("rubriques", "_id=?", new String[] { Long.toString(id) });
		return count;
    }
    
    /**
     * Private single-row lookup for getFonction; the caller closes the cursor.
     */
    private Cursor getFonction(String[] projection, long id) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("fonctions");
        qb.setProjectionMap(FONCTIONS_PROJECTION_MAP);

        SQLiteDatabase db = getReadableDatabase();
    
        Cursor c = qb.query(
        	db,
			projection,
			"_id=?" ,
			new String[] { Long.toString(id) },
			null,
			null,
			null
    	);

        return c;
    }
    
    /**
     * Builds a full Fonction in two steps. It first reads the fonctions row, then the ordered list
     * of its rubrique ids from rubfon. The fonction must exist, because the first moveToFirst is
     * not checked.
     */
    public Fonction getFonction(long id) {
    	Cursor cursor = getFonction(FonctionQuery.PROJECTION, id);
        cursor.moveToFirst();
        // The id is read from column 0 of the fonction row before conversion, and it keys the
        // rubfon lookup below.
        long fonctionId = cursor.getLong(0);
        Fonction fonction = convertToFonction(cursor);
        cursor.close();
        
        cursor = getRubriqueIdsFromFonction(RubFonLiensQuery.PROJECTION, fonctionId);
        cursor.moveToFirst();
        // The array is sized from getCount. On an empty cursor, moveToFirst leaves isAfterLast
        // true, so the loop does not run and the fonction gets an empty array, not null.
        int[] rubriqueIds = new int[cursor.getCount()];
        // The rows arrive sorted by seqTri, so the array keeps the order in which
        // insertOrUpdateRubFonLiens stored them. Stored links (5, seq 0) and (2, seq 1) give {5,
        // 2}.
        for (int i = 0; !cursor.isAfterLast(); ++i) {
        	rubriqueIds[i] = cursor.getInt(0);
        	cursor.moveToNext();
        }
        cursor.close();
        fonction.setRubriqueIds(rubriqueIds);
        
        return fonction;
    }
    
    /**
     * Cursor for list screens, ordered by seqTri when no sortOrder is given. The caller closes the
     * cursor.
     */
    public Cursor getFonctionList(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("fonctions");
        qb.setProjectionMap(FONCTIONS_PROJECTION_MAP);

        SQLiteDatabase db = getReadableDatabase();
    
        String orderBy;
        
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "seqTri ASC";
        } else {
            orderBy = sortOrder;
        }
    
        Cursor c = qb.query(
        		db,
        		projection,
        		selection,
        		selectionArgs,
        		null,
        		null,
        		orderBy 
        );
        
        return c;
    }
    
    public long insertFonction(Fonction fonction) {
    	SQLiteDatabase db = getWritableDatabase();
		long id = db.insert("fonctions", null, toContentValues(fonction));
		// Links are keyed by the row id returned from the insert. Because
		// toContentValues(Fonction) writes fonction.getId() into _id, that row id is the
		// fonction's own id when the insert succeeds.
		insertOrUpdateRubFonLiens(db, id, fonction.getRubriqueIds());
		return id;
    }
    
    public int updateFonction(Fonction fonction, long id) {
    	SQLiteDatabase db = getWritableDatabase();
		int count = db.update("fonctions", toContentValues(fonction), "_id=?", new String[] { Long.toString(id) });
		// The rubrique links are rewritten under fonction.getId(), the id carried by the object,
		// and not under the id argument. The returned count covers only the fonctions row.
		insertOrUpdateRubFonLiens(db, fonction.getId(), fonction.getRubriqueIds());
		return count;
    }
    
    public int deleteFonction(long id) {
    	SQLiteDatabase db = getWritableDatabase();
		// Only the fonctions row is removed here; no rubfon rows are deleted by this method.
		int count = db.delete("fonctions", "_id=?", new String[] { Long.toString(id) });
		return count;
    }
    
    /**
     * A null array leaves the stored links untouched, while an empty array removes them all.
     * Otherwise every old link of the fonction is deleted and the array is reinserted, each entry
     * taking its array position as seqTri. For {7, 3} the rows are (7, seqTri 0) and (3, seqTri
     * 1).
     */
    private void insertOrUpdateRubFonLiens(SQLiteDatabase db, long fonctionId, int[] rubriqueIds) {
        if (rubriqueIds != null) {
            db.delete("rubfon", "_fonctionId=?", new String[] { Long.toString(fonctionId) });
            int seqTri = 0;
            for (int rubriqueId : rubriqueIds) {
                db.insert("rubfon", null, toContentValues(fonctionId, rubriqueId, seqTri));
                ++seqTri;
            }
        }
    }
    
    /**
     * Returns the fonction's rubfon rows sorted by seqTri. The projection used by getFonction
     * holds only _rubriqueId, so column 0 is the rubrique id.
     */
    private Cursor getRubriqueIdsFromFonction(String[] projection, long fonctionId) {
        SQLiteDatabase db = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables("rubfon");
        qb.setProjectionMap(RUB_FON_LIENS_PROJECTION_MAP);

        db = getReadableDatabase();
    
        Cursor c = qb.query(
        	db,
			projection,
			"_fonctionId=?" ,
			new String[] { Long.toString(fonctionId) },
			null,
			null,
			"seqTri ASC"
    	);

        return c;
    }
    
    /**
     * Single-row cursor in PrestationQuery order; the caller closes it.
     */
    private Cursor getPrestation(String[] projection, long id) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("prestations");
        qb.setProjectionMap(PRESTATIONS_PROJECTION_MAP);

        SQLiteDatabase db = getReadableDatabase();
    
        Cursor c = qb.query(
    		db,
			projection,
			"_id=?" ,
			new String[] { Long.toString(id) },
			null,
			null,
			null
        );

        return c;
    }
    
    /**
     * Returns null when no prestation has this local id. Otherwise the row is converted by
     * position, in PrestationQuery order.
     */
    public Prestation getPrestation(long id) {
        Cursor cursor = getPrestation(PrestationQuery.PROJECTION, id);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Prestation prestation = convertToPrestation(cursor);
        cursor.close();
        return prestation;
    }
    
    public Cursor getPrestationList(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The query goes straight to SQLiteDatabase.query, with no SQLiteQueryBuilder, so the
        // projection is not checked against PRESTATIONS_PROJECTION_MAP. An empty sortOrder falls
        // back to ref1.
        SQLiteDatabase db = getReadableDatabase();
        
        String orderBy;
        
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "ref1 ASC";
        } else {
            orderBy = sortOrder;
        }
    
        Cursor c = db.query(
    		"prestations",
    		projection, 
    		selection,
    		selectionArgs,
    		null,
    		null,
    		orderBy
        );
        
        return c;
    }
    
    public long insertPrestation(Prestation prestation) {
    	SQLiteDatabase db = getWritableDatabase();
		// The prestation's own id is written to _id, so the local id equals the server-side
		// prestation id.
		return db.insert("prestations", null, toContentValues(prestation));
    }

    public int updatePrestation(Prestation prestation, long id) {
    	SQLiteDatabase db = getWritableDatabase();
		int count = db.update("prestations", toContentValues(prestation), "_id=?", new String[] { Long.toString(id) });
		return count;
    }
    
    /**
     * Returns -1 if the delete throws, since the exception is caught and dropped. Otherwise it
     * returns the number of rows removed, which is 0 for an unknown id.
     */
    public int deletePrestation(long id) {
    	int count = -1;
		try {
			count = getWritableDatabase().delete("prestations", "_id=?", new String[] { Long.toString(id) });
        } catch (Exception e) {
        	
        }
		return count;
    }
    
    /**
     * Checks the local _id, which holds the prestation's own id, with LIMIT 1, so at most one row
     * is read. toContentValues(OsimobileConf) calls this once for each configured prestation id.
     */
    public boolean existPrestation(int idPrestation) {
        SQLiteDatabase db = getReadableDatabase();

        boolean exist;
        
        Cursor c = db.query(
    		"prestations",
    		new String[] {"_id"},
    		"_id=?",
    		new String[] { Integer.toString(idPrestation) },
    		null,
    		null,
    		null,
    		"1"
        );
        
        // getCount is 0 or 1 because of the LIMIT.
        exist = c.getCount() > 0;
        
        DbUtils.close(c);
        
        return exist;
    }

    /**
     * Single-row patient cursor in the projection the caller passes; fullPatient expects
     * PatientsQuery order.
     */
    private Cursor getPatient(String[] projection, long id) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("patients");
        qb.setProjectionMap(PATIENTS_PROJECTION_MAP);

        SQLiteDatabase db = getReadableDatabase();
    
        Cursor c = qb.query(
    		db,
			projection,
			"_id=?" ,
			new String[] { Long.toString(id) },
			null,
			null,
			null
        );

        return c;
    }
    
    /**
     * All address rows whose _patientId is the given local patient id, in whatever order SQLite
     * returns them.
     */
    private Cursor getAdressesFromPatient(String[] projection, long patientId) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("adresses");
        qb.setProjectionMap(ADRESSES_PROJECTION_MAP);

        SQLiteDatabase db = getReadableDatabase();
    
        Cursor c = qb.query(
    		db,
			projection,
			"_patientId=?" ,
			new String[] { Long.toString(patientId) },
			null,
			null,
			null
        );

        return c;
    }
    
    /**
     * All telecom rows of one local address id, in AdressesQuery-independent TelecomsQuery order
     * when called from fullPatient.
     */
    private Cursor getTelecomsFromAdresse(String[] projection, long adresseId) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("telecoms");
        qb.setProjectionMap(TELECOM_PROJECTION_MAP);

        SQLiteDatabase db = getReadableDatabase();
    
        Cursor c = qb.query(
        	db,
			projection,
			"_adresseId=?" ,
			new String[] { Long.toString(adresseId) },
			null,
			null,
			null
        );

        return c;
    }
    
    /**
     * Looks up a patient by local _id and returns null when absent. The patient is loaded with its
     * first address, that address's telecoms and its label ids.
     */
    public Patient getPatient(long id) {
        Cursor cursor = getPatient(PatientsQuery.PROJECTION, id);
        if (cursor.moveToFirst()) {
            Patient patient = fullPatient(cursor);
            cursor.close();
    
            return patient;
        } else {
            cursor.close();
    
            return null;
        }
    }
    
    
    /**
     * Renseigne un patient, son adresse principale et ses labels depuis le curseur
     */
    private Patient fullPatient(Cursor cursor) {
        // The cursor must sit on a row in PatientsQuery order. Column 0, the local _id, keys the
        // address and label lookups. convertToPatient sets the Patient's id from column 1,
        // serverId, so the local id is not kept on the object.
        long idPatient = cursor.getLong(0);
        Patient patient = convertToPatient(cursor);
        Cursor adressesCursor = getAdressesFromPatient(AdressesQuery.PROJECTION, idPatient);
        // Only the first address row is used as the principal address. With no address row,
        // setAdressePrincipale is not called.
        if (adressesCursor.moveToFirst()) {
            /* Adresse principale */
            Adresse adr = convertToAdresse(adressesCursor);
            // The local address id is read before the cursor is closed, and the same variable is
            // then reused for the telecom cursor.
            long adresseId = adressesCursor.getLong(0);
            adressesCursor.close();
            adressesCursor = getTelecomsFromAdresse(TelecomsQuery.PROJECTION, adresseId);
            adressesCursor.moveToFirst();
            // The telecom array is sized from getCount. An address with no telecoms gets an empty
            // array, since isAfterLast is true right after moveToFirst on an empty cursor.
            Telecom[] telecoms = new Telecom[adressesCursor.getCount()];
            for (int j = 0; !adressesCursor.isAfterLast(); ++j) {
                telecoms[j] = convertToTelecom(adressesCursor);
                adressesCursor.moveToNext();
            }
            adr.setTelecoms(telecoms);
            adressesCursor.close();
            patient.setAdressePrincipale(adr);
        }

        // Always sets an array, which is empty when the patient has no label links.
        patient.setLabelIds(getLabelsPatientLiensIds(idPatient));
        
        return patient;
    }

    /**
     * Maps a patient role id, stored as serverIdPatient, to the patient's local _id. Returns 0
     * when no patient has that role, and uses the first match if several do.
     */
    public int getPatientLocalIdFromPatientRoleId(int roleId) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("patients");
        qb.setProjectionMap(PATIENTS_PROJECTION_MAP);

        SQLiteDatabase db = getReadableDatabase();
    
        Cursor cursor = qb.query(
        	db,
        	PatientsQuery.PROJECTION,
        	"serverIdPatient=?",
        	new String[] { Integer.toString(roleId) }, 
        	null,
        	null,
        	null
        );
        int id = 0;
        if (cursor.moveToFirst()) {
            id = (int) cursor.getLong(0);
        }
        cursor.close();
        return id;
    }
    
    /**
     * Same lookup by role id as above, but it returns the full Patient built by fullPatient, or
     * null when none matches.
     */
    public Patient getPatientFromRoleId(int roleId) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("patients");
        qb.setProjectionMap(PATIENTS_PROJECTION_MAP);

        SQLiteDatabase db = getReadableDatabase();
    
        Cursor cursor = qb.query(
        	db,
        	PatientsQuery.PROJECTION,
        	"serverIdPatient=?",
        	new String[] { Integer.toString(roleId) }, 
        	null,
        	null,
        	null
        );

        if (cursor.moveToFirst()) {
            Patient patient = fullPatient(cursor);
            cursor.close();
            return patient;
        }
        cursor.close();
        return null;
    }
     
    /**
     * Loads every patient whose serverIdPatient is among the given role ids. Role ids with no
     * patient are left out, so the array can be shorter than roleIds. A role id given twice still
     * yields its patient once, because IN matches each row once. The result follows SQLite's row
     * order, not the order of roleIds.
     */
    public Patient[] getPatientsFromRoleIds(int[] roleIds) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("patients");
        qb.setProjectionMap(PATIENTS_PROJECTION_MAP);

        SQLiteDatabase db = getReadableDatabase();

        // The role ids are bound as strings, one for each placeholder that DbUtils.conditionInVars
        // produces for roleIds.length.
        String[] ids = new String[roleIds.length];
        for (int i = 0; i < roleIds.length; ++i) {
            ids[i] = Integer.toString(roleIds[i]);
        }
        
        Cursor cursor = qb.query(
            db,
            PatientsQuery.PROJECTION,
            "serverIdPatient IN " + DbUtils.conditionInVars(roleIds.length),
            ids,
            null,
            null,
            null
        );

        Patient[] patients = new Patient[cursor.getCount()];
        cursor.moveToFirst();
        // fullPatient runs two to three more queries for each patient, so the cost grows with the
        // number of matches.
        for (int i = 0; !cursor.isAfterLast(); ++i) {
            Patient p = fullPatient(cursor);
            patients[i] = p;
            cursor.moveToNext();
        }
        
        DbUtils.close(cursor);

        return patients;
    }
     
    /**
     * Cursor for list screens. The default ordering compares upper(nom), then upper(prenom), so
     * the case of the letters does not change the order; ASC applies to the prenom term and nom
     * sorts ascending by default.
     */
    public Cursor getPatientList(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("patients");
        qb.setProjectionMap(PATIENTS_PROJECTION_MAP);

        SQLiteDatabase db = getReadableDatabase();
    
        String orderBy;
        
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "upper(nom), upper(prenom) ASC";
        } else {
            orderBy = sortOrder;
        }
    
        Cursor c = qb.query(
        		db,
    			projection,
    			selection,
    			selectionArgs,
    			null,
    			null,
    			orderBy
        	);

        return c;
    }
    
    /**
     * The patient row goes in first so that its new local id can key the address and label link
     * rows. A null principal address or null label list writes no child rows.
     */
    public long insertPatient(Patient patient) {
    	SQLiteDatabase db = getWritableDatabase();
		long id = db.insert("patients", null, toContentValues(patient));
		insertOrUpdateAdresse(db, id, patient.getAdressePrincipale());
		if (patient.getLabelIds() != null) {
            for (Integer labelId : patient.getLabelIds()) {
            	db.insert("labelPatientLiens", null, toContentValuesLPL(id, labelId));
            }
        }
		return id;
    }
    
    /**
     * Matches on serverIdPatient, the role id, and not on _id, unlike existPrestation, which
     * matches the local id.
     */
    public boolean existPatient(int idPatient) {
        SQLiteDatabase db = getReadableDatabase();

        boolean exist;
        
        Cursor c = db.query(
    		"patients",
    		new String[] { "_id" },
    		"serverIdPatient=?",
    		new String[] { Integer.toString(idPatient) },
    		null,
    		null,
    		null,
    		"1"
		);
        
        exist = c.getCount() > 0;
        
        DbUtils.close(c);
        
        return exist;
    }
    
    /**
     * Keeps at most one address per patient in step with the given one. It first deletes the
     * patient's addresses whose serverId differs, then updates or inserts the row whose serverId
     * equals adr.getId(). A null address changes nothing.
     */
    private void insertOrUpdateAdresse(SQLiteDatabase db, long patientId, Adresse adr) {
        if (adr != null) {
            /* Supprimer les adresses du patient qui ne sont pas l'adresse à modifier */
            db.delete("adresses",
                    "_patientId=? AND serverId!=?",
                    new String[]{Long.toString(patientId), Integer.toString(adr.getId())});

            /* Vérifier que l'adresse existe dans la base de donnée */
            Cursor cursor = db.query("adresses", 
                    new String[] { "_id" }, 
                    "serverId=?", 
                    new String[] { Integer.toString(adr.getId()) }, 
                    null, 
                    null, 
                    null);
            
            long adresseId;
            
            /* Si l'adresse existe, on la met à jour, sinon, on la crée */
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                adresseId = cursor.getInt(0);
                // Passing -1 makes toContentValues skip _patientId, so the existing row keeps its
                // owner, and only its serverId and address fields are rewritten.
                db.update("adresses", toContentValues(-1, adr), "_id=?", new String[] { Integer.toString(cursor.getInt(0)) });
            } else {
                // New rows are linked to the patient through its local id.
                adresseId = db.insert("adresses", null, toContentValues(patientId, adr));
            }
            cursor.close();
            
            // adresseId is either the existing row's local id or the new row id, and it becomes
            // the owner of any telecom rows inserted next.
            insertOrUpdateTelecoms(db, adresseId, adr.getTelecoms());
        }
    }
    
    /**
     * A null array or null entries are skipped. Each telecom is matched by serverId across all
     * telecom rows; a match is updated in place with -1, so its _adresseId is kept. Otherwise a
     * row linked to adresseId is inserted. Stored telecoms missing from the array are not deleted
     * by this method.
     */
    private void insertOrUpdateTelecoms(SQLiteDatabase db, long adresseId, Telecom[] listTelecoms) {
        if (listTelecoms != null) {
            for (Telecom telecom : listTelecoms) {
                if (telecom != null) {
                    /* Vérifier que le telecom existe dans la base de donnée */
                    Cursor cursor = db.query("telecoms", new String[] { "_id" }, "serverId=?", new String[] { Integer.toString(telecom.getId()) }, null, null, null);
                    if (cursor.getCount() > 0) {
                        /* Mettre à jour le telecom */
                        cursor.moveToFirst();
                        db.update("telecoms", toContentValues(-1, telecom), "_id=?", new String[] { Integer.toString(cursor.getInt(0)) });
                    } else {
                        /* Créer le telecom */
                        db.insert("telecoms", null, toContentValues(adresseId, telecom));
                    }
                    cursor.close();
                }
            }
        }
    }
     
    /**
     * The returned count covers only the patients row. The address is synced as in insertPatient,
     * and the label links are deleted every time before reinsertion, so a null label list leaves
     * the patient with no labels.
     */
    public int updatePatient(Patient patient, long id) {
    	SQLiteDatabase db = getWritableDatabase();
		int count = db.update("patients", toContentValues(patient), "_id=?", new String[] { Long.toString(id) });
        insertOrUpdateAdresse(db, id, patient.getAdressePrincipale());
        db.delete("labelPatientLiens", "_patientId=?", new String[] { Long.toString(id) });
        if (patient.getLabelIds() != null) {
            for (Integer labelId : patient.getLabelIds()) {
            	db.insert("labelPatientLiens", null, toContentValuesLPL(id, labelId));
            }
        }
		return count;
    }

    /**
     * Supprime un patient
     */
    public int deletePatient(int idPatient) {
    	// Removes by local _id. Returns -1 if the delete throws, because the exception is dropped,
    	// and 0 if no row matched.
    	int count = -1;
		try {
			count = getWritableDatabase().delete("patients", "_id=?", new String[] { Integer.toString(idPatient) });
        } catch (Exception e) {
        	
        }
		return count;
    }
    
    /**
     * No projection map is set, so the builder passes labelId through unchanged. The result is an
     * empty array when the patient has no links.
     */
    private Integer[] getLabelsPatientLiensIds(long patientId) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables("labelPatientLiens");
        
        Cursor cursor = qb.query(
            getReadableDatabase(),
            new String[] { "labelId" },
            "_patientId=?",
            new String[] { Long.toString(patientId) },
            null,
            null,
            null
        );
        
        cursor.moveToFirst();
        Integer[] labelIds = new Integer[cursor.getCount()];
        for (int i = 0; !cursor.isAfterLast(); ++i) {
            labelIds[i] = cursor.getInt(0);
            cursor.moveToNext();
        }
        
        DbUtils.close(cursor);
        
        return labelIds;
    }
    
    /**
     * Notes match on parentId equal to the given id; the caller closes the returned cursor.
     */
    public Cursor getNotesFromPatient(String[] projection, long patientId) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("notes");
        qb.setProjectionMap(NOTES_PROJECTION_MAP);

        SQLiteDatabase db = getReadableDatabase();
    
        Cursor c = qb.query(
        	db,
			projection,
			"parentId=?",
			new String[] { Long.toString(patientId) },
			null,
			null,
			null
        );

        return c;
    }

    public long insertNote(Note note) {
    	SQLiteDatabase db = getWritableDatabase();
		// Returns the new row id, or -1 on failure. The note's own id goes to serverId, so the
		// local _id is assigned by the insert.
		return db.insert("notes",  null, toContentValues(note));
    }
    
    /**
     * Reads at most one row because of LIMIT 1, so getCount is 0 or 1.
     */
    public boolean existNoteForPatient(long patientId) {
        SQLiteDatabase db = getReadableDatabase();

        boolean exist;
        
        Cursor c = db.query(
    		"notes",
    		new String[] { "_id" },
    		"parentId=?",
    		new String[] { Long.toString(patientId) },
    		null,
    		null,
    		null,
    		"1"
		);
        
        exist = c.getCount() > 0;
        
        DbUtils.close(c);
        
        return exist;
    }
    
    public int deleteAllNotes() {
        SQLiteDatabase db = getWritableDatabase();
        // The where clause "1" matches every row and still lets delete report how many rows were
        // removed, which a null clause does not.
        int count = db.delete("notes", "1", null);
        return count;
    }
    
    /**
     * The tache id is appended to the WHERE as raw text, and SQLiteQueryBuilder ANDs it with any
     * selection the caller passes. getTacheFull passes Integer.toString of an int, so the appended
     * text is always a plain number there.
     */
    private Cursor getTache(String[] projection, String selection, String[] selectionArgs, String tacheId) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("taches");
        qb.setProjectionMap(TACHES_PROJECTION_MAP);
        qb.appendWhere("_id=" + tacheId);
        
        SQLiteDatabase db = getReadableDatabase();
    
        Cursor c = qb.query(
        	db,
			projection,
			selection,
			selectionArgs,
			null,
			null,
			null
        );

        return c;
    }
    
    /**
     * Loads a task by local id with its role ids, plus its initial prestations when its typePlanif
     * is Tache.TYPE_OSIRIS. The row must exist, since moveToFirst is not checked, and label ids
     * are not loaded here.
     */
    public Tache getTacheFull(int id) {
        Cursor cursor = getTache(TachesQuery.PROJECTION, null, null, Integer.toString(id));
        cursor.moveToFirst();
        Tache tache = convertToTache(cursor);
        DbUtils.close(cursor);
        
        int[] roleIds = getRoleIds(id);
        tache.setRoleIds(roleIds);

        /* Type de planification 3 : tâche avec prestations initiales */
        if (Tache.TYPE_OSIRIS == tache.getTypePlanif()) {
            // For other plan types the prestationInis of the Tache are left as the object's
            // default.
            Tache.PrestationIni[] prestationInis = getPrestationInis(id);
            tache.setPrestationInis(prestationInis);
        }
        
        return tache;
    }

    /**
     * The column list is fixed here in the order convertToPrestationIni reads: prestationId,
     * duree, description, libelle, codeCumulId at indexes 0 to 4. An empty array results when the
     * task has none.
     */
    private Tache.PrestationIni[] getPrestationInis(int tacheId) {
        Tache.PrestationIni[] prestationInis;
        SQLiteDatabase db;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("prestationInis");
        qb.setProjectionMap(PRESTATION_INIS_PROJECTION_MAP);

        db = getReadableDatabase();
    
        Cursor cursor = qb.query(
            db,
            new String[] {
                "prestationId",
                "duree",
                "description",
                "libelle",
                "codeCumulId" },
            "_tacheId=?",
            new String[] { Integer.toString(tacheId) },
            null,
            null,
            null
        );

        cursor.moveToFirst();
        prestationInis = new Tache.PrestationIni[cursor.getCount()];
        for (int i = 0; !cursor.isAfterLast(); ++i) {
            Tache.PrestationIni pi = convertToPrestationIni(cursor);
            prestationInis[i] = pi;
            cursor.moveToNext();
        }

        DbUtils.close(cursor);

        return prestationInis;
    }
    
    /**
     * Returns every role id linked to the local task id, or an empty array when there is none.
     */
    public int[] getRoleIds(int tacheId) {
        SQLiteDatabase db;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int[] roleIds;
        
        qb.setTables("roleLiens");
        qb.setProjectionMap(ROLE_LIENS_PROJECTION_MAP);

        db = getReadableDatabase();
    
        Cursor c = qb.query(
        	db,
			new String[] { "roleId" },
			"_tacheId=?",
			new String[] { Integer.toString(tacheId) },
			null,
			null,
			null
        );

        c.moveToFirst();
        roleIds = new int[c.getCount()];
        for (int i = 0; !c.isAfterLast(); ++i) {
        	roleIds[i] = c.getInt(0);
        	c.moveToNext();        	
        }

        DbUtils.close(c);
        
        return roleIds;
    }
    
    /**
     * Same pattern for label links. No projection map is set, so labelId passes unchecked, and the
     * result may be an empty array.
     */
    public Integer[] getLabelsTacheLiensIds(int tacheId) {
        SQLiteDatabase db;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Integer[] labelIds;
        
        qb.setTables("labelTacheLiens");

        db = getReadableDatabase();
    
        Cursor c = qb.query(
            db,
            new String[] { "labelId" },
            "_tacheId=?",
            new String[] { Integer.toString(tacheId) },
            null,
            null,
            null
        );

        c.moveToFirst();
        labelIds = new Integer[c.getCount()];
        for (int i = 0; !c.isAfterLast(); ++i) {
            labelIds[i] = c.getInt(0);
            c.moveToNext();
        }

        DbUtils.close(c);
        
        return labelIds;
    }
    
    /**
     * Cursor for list screens, ordered by dateDebut by default; the caller closes it.
     */
    public Cursor getTacheList(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("taches");
        qb.setProjectionMap(TACHES_PROJECTION_MAP);

        SQLiteDatabase db = getReadableDatabase();
    
        String orderBy;
        
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "dateDebut ASC";
        } else {
            orderBy = sortOrder;
        }
    
        Cursor c = qb.query(
        	db,
			projection,
			selection,
			selectionArgs,
			null,
			null,
			orderBy
        );
        
        return c;
    }
    
    /**
     * Returns every task overlapping the given day: dateDebut before the start of the next day and
     * dateFin after the start of this day, both in milliseconds in the default time zone. A task
     * running from 23:00 the evening before to 01:00 on the day is included, because its end is
     * after midnight.
     */
    public HashMap<Integer, Tache> getTachesFor(LocalDate date) {
        Cursor cursor = null;
        HashMap<Integer, Tache> taches;
        
        try {
            cursor = getTacheList(TachesQuery.PROJECTION,
                "dateDebut < " + date.plusDays(1).toDate().getTime() + " AND dateFin > " + date.toDate().getTime(),
                null,
                null);
            
            // The map is sized from getCount only as an initial capacity.
            taches = new HashMap<Integer, Tache>(cursor.getCount());
            
            /* Construire la map d'id => tache */
            
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Tasks are keyed by local _id (column 0). A HashMap keeps no order, so the
                // dateDebut sort of the cursor is lost in the result.
                taches.put(cursor.getInt(0), convertToTache(cursor));
                cursor.moveToNext();
            }
        } finally {
            DbUtils.close(cursor);
        }
        return taches;
    }

    /**
     * Returns the dbElementId of the first task row SQLite returns, since there is LIMIT 1 and no
     * ordering, or 0 when there is no task.
     */
    public int getDbElementIdTache() {
        SQLiteDatabase db;
        
        db = getReadableDatabase();
    
        Cursor c = db.query(
            "taches",
            new String[] { 
                "dbElementId" },
            null,
            null,
            null,
            null,
            null,
            "1"
        );

        int dbElementId = 0;
        
        if (c.moveToFirst()) {
            dbElementId = c.getInt(0);
        }
        
        DbUtils.close(c);
        
        return dbElementId;
    }


    /**
     * Liste des ids d'identité des patients ayant une tâche qui débute entre une heure avant maintenant
     * et les prochaines 24 hres
     */
    public Integer[] getIdentitesIdsOfPatients24hres() {
        Cursor cursor;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Joins each patient to the tasks of its role: patients.serverIdPatient matches
        // roleLiens.roleId, and roleLiens._tacheId matches taches._id.
        qb.setTables("patients" +
    		" JOIN roleLiens ON (roleLiens.roleId = patients.serverIdPatient)" +
    		" JOIN taches ON (taches._id = roleLiens._tacheId)");
        // LocalDate.now().toDateTimeAtCurrentTime() is the current instant, so the lower bound is
        // one hour before now. The upper bound is the same time of day tomorrow, and both bounds
        // are inclusive.
        qb.appendWhere("taches.dateDebut >= " + LocalDate.now().toDateTimeAtCurrentTime().minusHours(1).getMillis());
        // appendWhere concatenates raw text with no separator, so this second piece must begin
        // with its own " and ".
        qb.appendWhere(" and taches.dateDebut <= " + LocalDate.now().plusDays(1).toDateTimeAtCurrentTime().getMillis());
        SQLiteDatabase db = getReadableDatabase();
        // Grouping by patients.serverId returns each identity once, even when the patient has
        // several tasks in the window.
        cursor = qb.query(
            db,
            new String[] { "patients.serverId"},
            null,
            null,
            "patients.serverId",
            null,
            null
        );

        Integer[] identitesIds = new Integer[cursor.getCount()];
        int j=0;
        try {
            // The cursor starts before the first row, so moveToNext visits each row exactly once
            // and stops at the end. The array size from getCount matches the number of iterations.
            while (cursor.moveToNext()) {
                identitesIds[j] = new Integer(cursor.getInt(0));
                j++;
            }
        } finally {
            DbUtils.close(cursor);
        }
        return identitesIds;
    }
    
    public long insertTache(Tache tache) {
        SQLiteDatabase db = getWritableDatabase();
	// The task row is inserted first, and its new local id keys every link row below.
	long id = db.insert("taches", null, toContentValues(tache));
        
        /* Créer les liens vers les roles */
        if (tache.getRoleIds() != null) {
            // Null role, label or prestationIni lists simply write no links.
            for (int roleId : tache.getRoleIds()) {
                db.insert("roleLiens", null, toContentValues(id, roleId));
            }
        }

        /* Créer les liens vers les labels */
        if (tache.getLabelIds() != null) {
            for (Integer labelId : tache.getLabelIds()) {
                db.insert("labelTacheLiens", null, toContentValuesLTL(id, labelId));
            }
        }
        
        // Initial prestations are stored only for TYPE_OSIRIS tasks, matching what getTacheFull
        // reads back.
        if (Tache.TYPE_OSIRIS == tache.getTypePlanif()) {
            /* Créer les prestations initiales */
            if (tache.getPrestationInis() != null) {
                for (Tache.PrestationIni prestationIni : tache.getPrestationInis()) {
                    db.insert("prestationInis", null, toContentValues(id, prestationIni));
                }
            }
        }
        
	return id;
    }
    
    /**
     * Rewrites the task row, then replaces all of its links. The three link tables are cleared
     * whatever the new lists hold, so a null list leaves no rows. A task whose typePlanif is no
     * longer TYPE_OSIRIS also ends up with no prestationInis.
     */
    public void updateTache(Tache tache, int tacheId) {
        SQLiteDatabase db = getWritableDatabase();

        /* Mettre a jour la tache */
        db.update("taches", toContentValues(tache), "_id=?", new String[] { Long.toString(tacheId) });

        /* Supprimer les anciennes roleLiens */
        db.delete("roleLiens", "_tacheId=?", new String[] { Long.toString(tacheId) });

        /* Supprimer les anciennes labelLiens */
        db.delete("labelTacheLiens", "_tacheId=?", new String[] { Long.toString(tacheId) });

        /* Supprimer les anciennes prestationInis */
        db.delete("prestationInis", "_tacheId=?", new String[] { Long.toString(tacheId) });
        
        /* Créer les nouvelles roleLiens */
        if (tache.getRoleIds() != null) {
            for (int roleId : tache.getRoleIds()) {
                db.insert("roleLiens", null, toContentValues(tacheId, roleId));
            }
        }

        /* Créer les nouvelles labelLiens */
        if (tache.getLabelIds() != null) {
            for (Integer labelId : tache.getLabelIds()) {
                db.insert("labelTacheLiens", null, toContentValuesLTL(tacheId, labelId));
            }
        }
        
        if (Tache.TYPE_OSIRIS == tache.getTypePlanif()) {
            /* Créer les nouvelles prestationInis */
            if (tache.getPrestationInis() != null) {
                for (Tache.PrestationIni prestationIni : tache.getPrestationInis()) {
                    db.insert("prestationInis", null, toContentValues(tacheId, prestationIni));
                }
            }
        }
    }
    
    public int deleteTache(int idTache) {
    	int count = -1;
		try {
			// Removes only the taches row by local id. Returns -1 if the delete throws, and 0 if
			// the id is unknown.
			count = getWritableDatabase().delete("taches", "_id=?", new String[] { Long.toString(idTache) });
        } catch (Exception e) {
        	
        }
        return count;
    }

    public long insertMvtTerminal(MvtTerminal mvtTerminal) {
    	SQLiteDatabase db = getWritableDatabase();
		// The returned row id is the local id that convertToMvtTerminal later puts into clientId
		// and that updateMvtTerminal matches on.
		return db.insert("mvt", null, toContentValues(mvtTerminal));
    }
    
    public void updateMvtTerminal(MvtTerminal mvtTerminal) {
        SQLiteDatabase db = getWritableDatabase();
        // The movement's clientId is its local _id. The full row is rewritten, including a fresh
        // lastModifTime from toContentValues.
        db.update("mvt", toContentValues(mvtTerminal), "_id=?", new String[] { Long.toString(mvtTerminal.getClientId()) });
    }

    /**
     * Sets only serverId and returns the count, 0 or 1. No other column is touched, so
     * lastModifTime stays as it was.
     */
    public int updateMvtTerminalServerId(long mvtTerminalId, int serverId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put("serverId", serverId);
        return db.update("mvt", cvs, "_id=?", new String[] { Long.toString(mvtTerminalId) });
    }

    /**
     * Sets only the status column of one movement.
     */
    public void updateMvtTerminalStatus(long mvtTerminalId, int status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put("status", status);
        db.update("mvt", cvs, "_id=?", new String[] { Long.toString(mvtTerminalId) });
    }
    
    /**
     * Passer au statut 5 les mvts au statut 0. Sans tâche donnée, tous ces mvts sont mis à jour ;
     * avec une tâche donnée, uniquement ceux des autres tâches, et seulement si updateIncompleteTask.
     */
    public void updatePreviousMvtTerminalsStatuses(Integer tacheId, boolean updateIncompleteTask) {
        // There are three cases. With a null tacheId, every status 0 movement becomes status 5.
        // With a tacheId and the flag set, only status 0 movements of other tasks change. With a
        // tacheId and the flag cleared, nothing is updated.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put("status", Integer.valueOf(5));

        if (tacheId == null) {
            db.update("mvt", cvs,
                "status=0", null);
        } else if (updateIncompleteTask) {
            db.update("mvt", cvs,
                "status=0 AND idTache<>?", new String[] { tacheId.toString() });
        }
    }
    
    /**
     * Obtenir un mouvement saisi depuis le terminal, à partir de son id dans le
     * cache local des mouvements.
     * 
     * @param mvtId
     *            l'id dans le cache local des mouvements (le contraire de serverId)
     *            
     * @return le mouvement
     */
    public MvtTerminal getMvtTerminal(long mvtId) {
        // Returns null when no row has this local id. The columns come in MvtTerminalQuery order
        // for convertToMvtTerminal.
        MvtTerminal mvt;
        SQLiteDatabase db;
        Cursor cursor;

        cursor = null;
        try {
            db = getReadableDatabase();
    
            cursor = db.query(
                "mvt",
                MvtTerminalQuery.PROJECTION,
                "_id=?",
                new String[] { Long.toString(mvtId) },
                null,
                null,
                null
            );
            
            cursor.moveToFirst();

            // The return inside try still runs the finally block, so the cursor is closed on this
            // path too.
            if (cursor.getCount() == 0) {
                return null;
            }

            mvt = convertToMvtTerminal(cursor);
            
        } finally {
            DbUtils.close(cursor);
        }
        
        return mvt;
    }
    
    /**
     * Obtenir tous les mouvements pour une certaine tâche
     * 
     * @param tacheId
     *            l'id de la tâche
     *            
     * @return la liste des mouvements
     */
    public MvtTerminal[] getMvtTerminalsForTacheId(int tacheId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
        
            // Sorting by datePrestation, then _id, keeps movements with equal dates in insertion
            // order.
            cursor = db.query(
                "mvt",
                MvtTerminalQuery.PROJECTION, 
                "idTache=?",
                new String[] { Integer.toString(tacheId) },
                null,
                null,
                "datePrestation,_id");
            
            // convertToMvtTerminals does not close the cursor; the finally block here does, after
            // the array is built.
            return convertToMvtTerminals(cursor);
            
        } finally {
            DbUtils.close(cursor);
        }
    }
    
    /**
     * Obtenir tous les mouvements dont le statut est 5, et dont la date
     * de prestation est antérieure ou égale à la date donnée, triés par date de prestation et id.
     * 
     * @param maxDate
     *            la date la plus récente à sélectionner
     *            
     * @return la liste des mouvements
     */
    public MvtTerminal[] getMvtTerminalsForUpload(DateTime maxDate) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
        
            // The cutoff is inclusive. maxDate is compared as epoch milliseconds, the form in
            // which toContentValues stores datePrestation.
            cursor = db.query(
                "mvt",
                MvtTerminalQuery.PROJECTION,
                "status=5 AND " +
                "datePrestation<=?",
                new String[] { Long.toString(maxDate.getMillis()) },
                null,
                null,
                "datePrestation,_id");
            
            return convertToMvtTerminals(cursor);
            
        } finally {
            DbUtils.close(cursor);
        }
    }

    /**
     * Obtenir tous les mouvements qui possède une certaine date de prestation.
     * 
     * @param datePresta
     *            la date de prestation des mouvements à sélectionner
     * 
     * @return la liste des mouvements
     */
    public MvtTerminal[] getMvtTerminalsFor(LocalDate datePresta) {
        // Wraps the cursor variant below, converting its rows and closing the cursor.
        Cursor cursor = null;
        
        try {
            cursor = getMvtTerminalsFor(datePresta, MvtTerminalQuery.PROJECTION);
            return convertToMvtTerminals(cursor);
        } finally {
            DbUtils.close(cursor);
        }
    }
    
    /**
     * Half-open day range: from the start of the day, inclusive, to the start of the next day,
     * exclusive, in the default time zone. A movement stamped exactly at the next midnight belongs
     * to the following day. The caller closes the returned cursor.
     */
    public Cursor getMvtTerminalsFor(LocalDate datePresta, String[] projection) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
            "mvt",
            projection, 
            "datePrestation>=? AND datePrestation<?",
            new String[] { 
                Long.toString(datePresta.toDateTimeAtStartOfDay().getMillis()),
                Long.toString(datePresta.plusDays(1).toDateTimeAtStartOfDay().getMillis()) },
            null,
            null,
            "datePrestation ASC");

        return cursor;
    }
    
    /**
     * Every movement, oldest datePrestation first; the caller closes the cursor.
     */
    public Cursor getAllMvtTerminals(String[] projection) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
            "mvt",
            projection, 
            null,
            null,
            null,
            null,
            "datePrestation ASC");

        return cursor;
    }

    /**
     * Obtenir le dernier mouvement actif avec une prestation qui agit sur la durée
     * du mouvement précédent.
     * 
     * @return le dernier mouvement actif avec une prestation délimitante, null s'il n'y en a pas
     */
    public MvtTerminal getLastActiveMvtTerminal() {
        MvtTerminal mvt;
        SQLiteDatabase db;
        Cursor cursor;

        cursor = null;
        try {
            db = getReadableDatabase();
    
            /* Selectionner les mouvements hors statut 9, non saisis en différé,
               dont la prestation a l'influenceDureeMvtPrec à vrai */
            cursor = db.query(
                "mvt",
                MvtTerminalQuery.PROJECTION,
                "status<>9 AND " +
                "saisieDifferee<>1 AND " +
                "idProduit IN " +
                "(SELECT prestations._id" + 
                " FROM prestations" +
                " WHERE prestations.influenceDureeMvtPrec=1)",
                null,
                null,
                null,
                "datePrestation DESC");
            
            cursor.moveToFirst();

            if (cursor.getCount() == 0) {
                return null;
            }

            mvt = convertToMvtTerminal(cursor);
            
        } finally {
            DbUtils.close(cursor);
        }
        
        return mvt;
    }
    
    /**
     * Supprimer les mouvements au statut 5 ou 9, avec une date de prestation antérieure
     * ou égale à la date donnée.
     * 
     * @param maxDate
     *            la date la plus récente à supprimer
     *            
     * @return le nombre de mouvements supprimés
     */
    public int deleteMvtTerminalUploaded(DateTime maxDate) {
            // Deletes movements in status 5 or 9 up to and including maxDate in epoch
            // milliseconds, and returns the number removed. The parentheses keep the OR from
            // escaping the date condition.
            SQLiteDatabase db = getWritableDatabase();
            return db.delete(
                "mvt",
                "(status=5 OR " +
                "status=9) AND " +
                "datePrestation<=?",
                new String[] { Long.toString(maxDate.getMillis()) });
    }

    /**
     * No default sort: a null sortOrder leaves the order to SQLite. The caller closes the cursor.
     */
    public Cursor getLabelList(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("labels");
        qb.setProjectionMap(LABELS_PROJECTION_MAP);

        SQLiteDatabase db = getReadableDatabase();
    
        Cursor c = qb.query(
            db,
            projection,
            selection,
            selectionArgs,
            null,
            null,
            sortOrder
        );
        
        return c;
    }
    
    /**
     * Returns null when the label is absent. The LabelQuery column order puts refIcone at index 1,
     * ahead of nom and description.
     */
    public Label getLabel(int id) {
        Cursor cursor;
        SQLiteDatabase db;
        Label label;
        
        cursor = null;
        
        try {
            db = getReadableDatabase();
            cursor = db.query(
                "labels",
                LabelQuery.PROJECTION, 
                "_id=?",
                new String[] { Long.toString(id) },
                null,
                null,
                null);
            
            if (! cursor.moveToFirst()) {
                return null;
            }
            
            label = convertToLabel(cursor);

        } finally {
            DbUtils.close(cursor);
        }
        
        return label;
    }

    public int updateLabel(Label label, long id) {
        SQLiteDatabase db = getWritableDatabase();
        // The label's own id is written to _id as well, so the row takes label.getId() even if it
        // differs from the id argument.
        return db.update("labels", toContentValues(label), "_id=?", new String[] { Long.toString(id) });
    }

    public long insertLabel(Label label) {
        SQLiteDatabase db = getWritableDatabase();
        return db.insert("labels", null, toContentValues(label));
    }

    public int deleteLabel(long id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("labels", "_id=?", new String[] { Long.toString(id) });
    }

    /**
     * Cursor for list screens, ordered by seqTri unless sortOrder is given.
     */
    public Cursor getCodeCumulList(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("codeCumuls");
        qb.setProjectionMap(CODE_CUMUL_PROJECTION_MAP);

        SQLiteDatabase db = getReadableDatabase();
    
        String orderBy;
        
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "seqTri ASC";
        } else {
            orderBy = sortOrder;
        }
    
        Cursor c = qb.query(
            db,
            projection,
            selection,
            selectionArgs,
            null,
            null,
            orderBy
        );
        
        return c;
    }
    
    /**
     * The projection must keep _id, abrege and seqTri at positions 0 to 2, because
     * convertToCodeCumul reads by index. Returns an empty array when nothing matches.
     */
    public CodeCumul[] getCodeCumulTab(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = getCodeCumulList(projection, selection, selectionArgs, sortOrder);
        
        if (cursor.getCount() == 0) {
            cursor.close();
            return new CodeCumul[0];
        }
        
        CodeCumul[] codeCumuls = new CodeCumul[cursor.getCount()];
        cursor.moveToFirst();
        for (int i = 0; !cursor.isAfterLast(); ++i) {
            CodeCumul cc = convertToCodeCumul(cursor);
            codeCumuls[i] = cc;
            cursor.moveToNext();
        }
        cursor.close();
        
        return codeCumuls;
    }
    
    /**
     * Returns null when no code cumul has this id.
     */
    public CodeCumul getCodeCumul(int id) {
        Cursor cursor;
        SQLiteDatabase db;
        CodeCumul codeCumul;
        
        cursor = null;
        
        try {
            db = getReadableDatabase();
            cursor = db.query(
                "codeCumuls",
                CodeCumulQuery.PROJECTION, 
                "_id=?",
                new String[] { Long.toString(id) },
                null,
                null,
                null);
            
            if (! cursor.moveToFirst()) {
                return null;
            }
            
            codeCumul = convertToCodeCumul(cursor);

        } finally {
            DbUtils.close(cursor);
        }
        
        return codeCumul;
    }

    public int updateCodeCumul(CodeCumul codeCumul, long id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.update("codeCumuls", toContentValues(codeCumul), "_id=?", new String[] { Long.toString(id) });
    }

    public long insertCodeCumul(CodeCumul codeCumul) {
        SQLiteDatabase db = getWritableDatabase();
        return db.insert("codeCumuls", null, toContentValues(codeCumul));
    }

    public int deleteCodeCumul(long id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("codeCumuls", "_id=?", new String[] { Long.toString(id) });
    }
    
    /**
     * Cursor for list screens, ordered by nom_affiche unless sortOrder is given.
     */
    public Cursor getEmployeList(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("employes");
        qb.setProjectionMap(EMPLOYES_PROJECTION_MAP);

        SQLiteDatabase db = getReadableDatabase();
    
        String orderBy;
        
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "nom_affiche";
        } else {
            orderBy = sortOrder;
        }
    
        Cursor c = qb.query(
            db,
            projection,
            selection,
            selectionArgs,
            null,
            null,
            orderBy
        );
        
        return c;
    }
    
    /**
     * Returns an unpositioned cursor in EmployeQuery order. The caller must move it to the first
     * row and close it.
     */
    public Cursor getEmploye(int id) {
        SQLiteDatabase db = getReadableDatabase();
    
        Cursor c = db.query(
            "employes",
            EmployeQuery.PROJECTION,
            "_id=?",
            new String[] { Long.toString(id) },
            null,
            null,
            null
        );
        
        return c;
    }
    
    public long insertEmploye(Employe employe) {
        SQLiteDatabase db = getWritableDatabase();
        // toContentValues(Employe) puts no _id, so the row id is assigned by the insert. The
        // employee's own id is stored in identiteId.
        return db.insert("employes", null, toContentValues(employe));
    }
    
    public int updateEmploye(Employe employe, long id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.update("employes", toContentValues(employe), "_id=?", new String[] { Long.toString(id) });
    }
    
    public int deleteEmploye(long id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("employes", "_id=?", new String[] { Long.toString(id) });
    }
    
    /**
     * Reads indexes 0 to 3 in RubriqueQuery order.
     */
    private static Rubrique convertToRubrique(Cursor cursor) {
        Rubrique rubrique = new Rubrique();
        rubrique.setId(cursor.getInt(0));
        rubrique.setCodeTerminal(cursor.getString(1));
        rubrique.setLabel(cursor.getString(2));
        rubrique.setPicture(cursor.getString(3));
        return rubrique;
    }
    
    private static Fonction convertToFonction(Cursor cursor) {
        Fonction fonction = new Fonction();
        fonction.setId(cursor.getInt(0));
        fonction.setSeqTri(cursor.getInt(1));
        fonction.setNom(cursor.getString(2));
        fonction.setCodeTerminalSaisie(cursor.getString(3));
        return fonction;
    }
    
    /**
     * Indexes 0 to 19 follow PrestationQuery order. Reordering that projection without changing
     * these indexes would put values into the wrong fields.
     */
    private static Prestation convertToPrestation(Cursor cursor) {
        Prestation prestation = new Prestation();
        prestation.setId(cursor.getInt(0));
        prestation.setDbElementId(cursor.getInt(1));
        prestation.setRef1(cursor.getString(2));
        prestation.setRef2(cursor.getString(3));
        prestation.setNom(cursor.getString(4));
        prestation.setDescription(cursor.getString(5));
        prestation.setInterv(DbUtils.getBoolean(cursor, 6));
        prestation.setPatient(DbUtils.getBoolean(cursor, 7));
        prestation.setEmploye(DbUtils.getBoolean(cursor, 8));
        prestation.setColorHexa(cursor.getString(9));
        prestation.setSaisie(DbUtils.getBoolean(cursor, 10));
        prestation.setFctTpsReelId(DbUtils.getInteger(cursor, 11));
        prestation.setInfluenceDureeMvtPrec(DbUtils.getBoolean(cursor, 12));
        prestation.setDureeCalculee(DbUtils.getBoolean(cursor, 13));
        prestation.setFctDiffId(DbUtils.getInteger(cursor, 14));
        prestation.setRaiHc(DbUtils.getBoolean(cursor, 15));
        prestation.setDuree(DbUtils.getInteger(cursor, 16));
        prestation.setCodeCumulId(DbUtils.getInteger(cursor, 17));
        prestation.setFamilleName(cursor.getString(18));
        prestation.setGroupe(cursor.getString(19));
        return prestation;
    }
    
    /**
     * The column keys are upper case; SQLite matches column names without regard to case. Each
     * prestation id is included only when not null and when existPrestation finds it, one query
     * each. A missing one is left out of the ContentValues, so an insert leaves the column at its
     * default and an update keeps the stored value.
     */
    private ContentValues toContentValues(OsimobileConf conf) {
        ContentValues values = new ContentValues();
        values.put("_ID", conf.getId());
        values.put("DB_ELEMENT_ID", conf.getDbElementId());
        if (conf.getPrestDeplId() != null && existPrestation(conf.getPrestDeplId().intValue()))
            values.put("PREST_DEPL_ID", conf.getPrestDeplId());
        if (conf.getPrestFinActId() != null && existPrestation(conf.getPrestFinActId().intValue()))
            values.put("PREST_FIN_ACT_ID", conf.getPrestFinActId());
        if (conf.getPrestKmId() != null && existPrestation(conf.getPrestKmId().intValue()))
            values.put("PREST_KM_ID", conf.getPrestKmId());
        if (conf.getPrestFav1Id() != null && existPrestation(conf.getPrestFav1Id().intValue()))
            values.put("PREST_FAV1_ID", conf.getPrestFav1Id());
        if (conf.getPrestFav2Id() != null && existPrestation(conf.getPrestFav2Id().intValue()))
            values.put("PREST_FAV2_ID", conf.getPrestFav2Id());
        if (conf.getPrestFav3Id() != null && existPrestation(conf.getPrestFav3Id().intValue()))
            values.put("PREST_FAV3_ID", conf.getPrestFav3Id());
        if (conf.getPrestFav4Id() != null && existPrestation(conf.getPrestFav4Id().intValue()))
            values.put("PREST_FAV4_ID", conf.getPrestFav4Id());
        // Booleans go through ContentValues as Boolean, which SQLite stores as 1 or 0.
        values.put("IMPRESSION", conf.isImpression());
        values.put("SAISIE_DIRECTE", conf.isSaisieDirecte());
        values.put("DOS_SOINS_WEB", conf.isDosSoinsWeb());
        values.put("CLASSEMENT_ID", conf.getDbClassementId());
        values.put("CREA_REALISE", conf.isCreaRealise());
        values.put("EMPLOYES", conf.isEmploye());
        values.put("DEMARRE_AUTO", conf.isDemarreAuto());
        return values;
    }
   
    private static ContentValues toContentValues(Rubrique rubrique) {
        ContentValues values = new ContentValues();
        // The rubrique's own id is written as _id, so local and source ids coincide for rubriques.
        values.put("_id", rubrique.getId());
        values.put("codeTerminal", rubrique.getCodeTerminal());
        values.put("label", rubrique.getLabel());
        values.put("picture", rubrique.getPicture());
        return values;
    }
    
    private static ContentValues toContentValues(Fonction fonction) {
        ContentValues values = new ContentValues();
        values.put("_id", fonction.getId());
        values.put("seqTri", fonction.getSeqTri());
        values.put("nom", fonction.getNom());
        values.put("codeTerminalSaisie", fonction.getCodeTerminalSaisie());
        return values;
    }
    
    /**
     * Row for the rubfon link table. seqTri is the rubrique's position in the fonction's array.
     */
    private static ContentValues toContentValues(long fonctionId, int rubriqueId, int seqTri) {
        ContentValues values = new ContentValues();
        values.put("_fonctionId", fonctionId);
        values.put("_rubriqueId", rubriqueId);
        values.put("seqTri", seqTri);
        return values;
    }
    
    /**
     * The prestation id becomes _id, which is why existPrestation and getPrestation look up
     * prestations by the same id the rest of the app uses.
     */
    private static ContentValues toContentValues(Prestation prestation) {
        ContentValues values = new ContentValues();
        values.put("_id", prestation.getId());
        values.put("dbElementId", prestation.getDbElementId());
        values.put("ref1", prestation.getRef1());
        values.put("ref2", prestation.getRef2());
        values.put("nom", prestation.getNom());
        values.put("description", prestation.getDescription());
        values.put("interv", prestation.isInterv());
        values.put("patient", prestation.isPatient());
        values.put("employe", prestation.isEmploye());
        values.put("colorHexa", prestation.getColorHexa());
        values.put("saisie", prestation.isSaisie());
        values.put("fctTpsReelId", prestation.getFctTpsReelId());
        values.put("influenceDureeMvtPrec", prestation.isInfluenceDureeMvtPrec());
        values.put("dureeCalculee", prestation.isDureeCalculee());
        values.put("fctDiffId", prestation.getFctDiffId());
        values.put("raiHc", prestation.isRaiHc());
        values.put("duree", prestation.getDuree());
        values.put("codeCumulId", prestation.getCodeCumulId());
        values.put("familleName", prestation.getFamilleName());
        values.put("groupe", prestation.getGroupe());
        return values;
    }

    /**
     * Reads in PatientsQuery order but skips index 0, the local _id. The Patient's id comes from
     * serverId at index 1, and the role id from serverIdPatient at index 8.
     */
    private static Patient convertToPatient(Cursor cursor) {
        Patient patient = new Patient();
        patient.setId(cursor.getInt(1));
        patient.setDbElementId(cursor.getInt(2));
        patient.setTypeIdentite(cursor.getInt(3));
        patient.setNoIdentification(cursor.getString(4));
        patient.setNom(cursor.getString(5));
        patient.setPrenom(cursor.getString(6));
        // A NULL birth date stays null; otherwise the stored epoch milliseconds become a
        // LocalDate.
        patient.setDateNaissance(cursor.isNull(7) ? null : new LocalDate(cursor.getLong(7)));
        patient.setIdPatient(cursor.getInt(8));
        patient.setDbElementIdPatient(cursor.getInt(9));
        patient.setNoPatient(cursor.getString(10));
        patient.setInfos(cursor.getString(11));
        return patient;
    }
    
    /**
     * Reads in AdressesQuery order. Index 2 (serverId) becomes the address id, and the local _id
     * and _patientId are not kept on the object.
     */
    private static Adresse convertToAdresse(Cursor cursor) {
        Adresse adresse = new Adresse();
        adresse.setId(cursor.getInt(2));
        adresse.setRue(cursor.getString(3));
        adresse.setCodePostal(cursor.getString(4));
        adresse.setLocalite(cursor.getString(5));
        adresse.setCodePays(cursor.getString(6));
        adresse.setPays(cursor.getString(7));
        adresse.setComplementAdr(cursor.getString(8));
        return adresse;
    }
    
    /**
     * Reads in TelecomsQuery order, so index 2 is serverId, 3 is type and 4 is the telecom value.
     */
    private static Telecom convertToTelecom(Cursor cursor) {
        Telecom telecom = new Telecom();
        telecom.setId(cursor.getInt(2));
        telecom.setTypeCi(cursor.getString(3));
        telecom.setTelecom(cursor.getString(4));
        return telecom;
    }
    
    /**
     * No _id is written, so the local patient id comes from the insert. patient.getId() is stored
     * in serverId and patient.getIdPatient() in serverIdPatient.
     */
    private static ContentValues toContentValues(Patient patient) {
        ContentValues values = new ContentValues();
        values.put("serverId", patient.getId());
        values.put("dbElementId", patient.getDbElementId());
        values.put("noIdentification", patient.getNoIdentification());
        values.put("typeIdentite", patient.getTypeIdentite());
        values.put("nom", patient.getNom());
        values.put("prenom", patient.getPrenom());
        values.put("dateNaissance", DbUtils.toMillis(patient.getDateNaissance()));
        values.put("serverIdPatient", patient.getIdPatient());
        values.put("dbElementIdPatient", patient.getDbElementIdPatient());
        values.put("noPatient", patient.getNoPatient());
        values.put("infos", patient.getInfos());
        return values;
    }
    
    private static ContentValues toContentValues(long patientId, Adresse adresse) {
        ContentValues values = new ContentValues();
        // _patientId is written only for a positive id. Update callers pass -1 so that an existing
        // row keeps its owner.
        if (patientId > 0) {
            values.put("_patientId", patientId);
        }
        values.put("serverId", adresse.getId());
        values.put("rue", adresse.getRue());
        values.put("codePostal", adresse.getCodePostal());
        values.put("localite", adresse.getLocalite());
        values.put("codePays", adresse.getCodePays());
        values.put("pays", adresse.getPays());
        values.put("complement", adresse.getComplementAdr());
        return values;
    }
    
    /**
     * Same rule as for addresses: a non-positive adresseId leaves _adresseId out, so updates do
     * not move a telecom to another address.
     */
    private static ContentValues toContentValues(long adresseId, Telecom telecom) {
        ContentValues values = new ContentValues();
        if (adresseId > 0) {
            values.put("_adresseId", adresseId);
        }
        values.put("serverId", telecom.getId());
        values.put("type", telecom.getTypeCi());
        values.put("telecom", telecom.getTelecom());
        return values;
    }
    
    private static ContentValues toContentValues(Note note) {
        ContentValues values = new ContentValues();
        values.put("serverId", note.getId());
        values.put("parentId", note.getParentId());
        values.put("titre", note.getTitre());
        values.put("valeur", note.getValeur());
        values.put("valeur", note.getValeur());
        // Both validity dates are stored in epoch milliseconds through DbUtils.toMillis.
        values.put("valideDu", DbUtils.toMillis(note.getValideDu()));
        values.put("valideAu", DbUtils.toMillis(note.getValideAu()));
        return values;
    }
    
    /**
     * Row linking a local patient id to a label id in labelPatientLiens.
     */
    private static ContentValues toContentValuesLPL(long patientId, int labelId) {
        ContentValues values = new ContentValues();
        values.put("_patientId", patientId);
        values.put("labelId", labelId);
        return values;
    }
    
    private static ContentValues toContentValues(Label label) {
        ContentValues values = new ContentValues();
        values.put("_id", label.getId());
        values.put("nom", label.getNom());
        values.put("description", label.getDescription());
        values.put("refIcone", label.getRrefIcone());
        return values;
    }
    
    /**
     * The indexes follow LabelQuery, not LABELS_PROJECTION_MAP: index 1 is refIcone, while nom and
     * description are at 2 and 3.
     */
    private static Label convertToLabel(Cursor cursor) {
        Label label = new Label();
        label.setId(cursor.getInt(0));
        label.setNom(cursor.getString(2));
        label.setDescription(cursor.getString(3));
        label.setRrefIcone(cursor.getString(1));
        return label;
    }
    
    private static ContentValues toContentValues(CodeCumul codeCumul) {
        ContentValues values = new ContentValues();
        values.put("_id", codeCumul.getId());
        values.put("abrege", codeCumul.getAbrege());
        values.put("seqTri", codeCumul.getSeqTri());
        return values;
    }
    
    /**
     * Indexes 0 to 2 follow CodeCumulQuery order.
     */
    private static CodeCumul convertToCodeCumul(Cursor cursor) {
        CodeCumul codeCumul = new CodeCumul();
        codeCumul.setId(cursor.getInt(0));
        codeCumul.setAbrege(cursor.getString(1));
        codeCumul.setSeqTri(cursor.getInt(2));
        return codeCumul;
    }

    /**
     * Reads in TachesQuery order. Index 0, the local _id, goes to localId, and index 1 to
     * serverId. The dates are rebuilt from epoch milliseconds.
     */
    private Tache convertToTache(Cursor cursor) {
        Tache tache = new Tache();
        tache.setLocalId(cursor.getInt(0));
        tache.setServerId(cursor.getInt(1));
        tache.setDbElementId(cursor.getInt(2));
        tache.setTypePlanif(cursor.getInt(3));
        tache.setDateDebut(new DateTime(cursor.getLong(4)));
        tache.setDateFin(new DateTime(cursor.getLong(5)));
        tache.setLibelle(cursor.getString(6));
        tache.setDescription(cursor.getString(7));
        tache.setRecurrenceRule(cursor.getString(8));
        tache.setColorHexa(cursor.getString(9));
        // NULL interventionId and prestationMvtId are skipped, so those fields keep the Tache
        // defaults.
        if (!cursor.isNull(10)) {
            tache.setInterventionId(cursor.getInt(10));
        }
        if (!cursor.isNull(11)) {
            tache.setPrestationMvtId(DbUtils.getInteger(cursor, 11));
        }
        tache.setProchVisite(cursor.getString(12));
        tache.setNbEmpPlus(cursor.getInt(13));
        return tache;
    }
  
    private Tache.PrestationIni convertToPrestationIni(Cursor cursor) {
        Tache.PrestationIni prestationIni = new Tache.PrestationIni();
        prestationIni.setPrestationId(cursor.getInt(0));
        prestationIni.setDuree(cursor.getInt(1));
        prestationIni.setDescription(cursor.getString(2));
        prestationIni.setLibelle(cursor.getString(3));
        prestationIni.setCodeCumulId(DbUtils.getInteger(cursor, 4));
        return prestationIni;
    }
    
    /**
     * No _id is written, so the local task id comes from the insert. Both dates are stored as
     * epoch milliseconds, which getTachesFor and getIdentitesIdsOfPatients24hres compare against.
     */
    private static ContentValues toContentValues(Tache t) {
        ContentValues cv = new ContentValues();
        cv.put("serverId", t.getServerId());
        cv.put("dbElementId", t.getDbElementId());
        cv.put("typePlanif", t.getTypePlanif());
        cv.put("dateDebut", DbUtils.toMillis(t.getDateDebut()));
        cv.put("dateFin", DbUtils.toMillis(t.getDateFin()));
        cv.put("libelle", t.getLibelle());
        cv.put("description", t.getDescription());
        cv.put("recurrenceRule", t.getRecurrenceRule());
        cv.put("colorHexa", t.getColorHexa());
        // interventionId is stored only for TYPE_OSIRIS tasks and is NULL for every other plan
        // type.
        cv.put("interventionId",
                Tache.TYPE_OSIRIS == t.getTypePlanif() ? Integer.valueOf(t.getInterventionId()) : null);
        cv.put("prestationMvtId", t.getPrestationMvtId());
        cv.put("prochVisite", t.getProchVisite());
        cv.put("nbEmpPlus", t.getNbEmpPlus());
        return cv;
    }

    /**
     * Row for roleLiens linking a local task id to a role id.
     */
    private static ContentValues toContentValues(long tacheId, int roleId) {
        ContentValues cv = new ContentValues();
        cv.put("_tacheId", tacheId);
        cv.put("roleId", roleId);
        return cv;
    }
    
    /**
     * The LTL suffix keeps this from clashing with the (long, int) overload used for roleLiens,
     * which has the same parameter types.
     */
    private static ContentValues toContentValuesLTL(long tacheId, int labelId) {
        ContentValues cv = new ContentValues();
        cv.put("_tacheId", tacheId);
        cv.put("labelId", labelId);
        return cv;
    }
    
    /**
     * One prestationInis row keyed by the local task id.
     */
    private static ContentValues toContentValues(long tacheId, Tache.PrestationIni prestationIni) {
        ContentValues cv = new ContentValues();
        cv.put("_tacheId", tacheId);
        cv.put("prestationId", prestationIni.getPrestationId());
        cv.put("duree", prestationIni.getDuree());
        cv.put("description", prestationIni.getDescription());
        cv.put("libelle", prestationIni.getLibelle());
        cv.put("codeCumulId", prestationIni.getCodeCumulId());
        return cv;
    }
    
    /**
     * Reads in MvtTerminalQuery order. The local _id becomes clientId, and the nullable columns go
     * through DbUtils helpers.
     */
    private MvtTerminal convertToMvtTerminal(Cursor cursor) {
        MvtTerminal m = new MvtTerminal();
        m.setClientId(cursor.getLong(0));
        m.setServerId(DbUtils.getLong(cursor, 1));
        m.setDbElementId(cursor.getInt(2));
        m.setStatus(cursor.getInt(3));
        m.setIdRoleEmp(DbUtils.getInteger(cursor, 4));
        m.setIdRolePat(DbUtils.getInteger(cursor, 5));
        m.setIdProduit(DbUtils.getInteger(cursor, 6));
        m.setIdTache(DbUtils.getInteger(cursor, 7));
        m.setDatePrestation(DbUtils.getDateTime(cursor, 8));
        m.setDuree(DbUtils.getInteger(cursor, 9));
        m.setNombre(DbUtils.getDouble(cursor, 10));
        m.setMontant(DbUtils.getDouble(cursor, 11));
        m.setDateNaissancePat(DbUtils.getLocalDate(cursor, 12));
        m.setSaisieDifferee(DbUtils.getBoolean(cursor, 13));
        m.setSaisieRepartie(DbUtils.getBoolean(cursor, 14));
        m.setPatSaisiParRef(DbUtils.getBoolean(cursor, 15));
        m.setRemarque(cursor.getString(16));
        m.setMain(DbUtils.getBoolean(cursor, 17));
        m.setIdLocalTache(DbUtils.getInteger(cursor, 18));
        m.setCodeCumulId(DbUtils.getInteger(cursor, 19));
        m.setSaisieDirecte(DbUtils.getBoolean(cursor, 20));
        return(m);
    }

    /**
     * Returns an empty array for no rows and never closes the cursor; the callers close it in
     * their finally blocks. The cursor's sort order is kept in the array.
     */
    private MvtTerminal[] convertToMvtTerminals(Cursor cursor) {
        if (cursor.getCount() == 0) {
            return new MvtTerminal[0];
        }
        
        MvtTerminal[] mvts = new MvtTerminal[cursor.getCount()];
        cursor.moveToFirst();
        for (int i = 0; !cursor.isAfterLast(); ++i) {
            MvtTerminal m = convertToMvtTerminal(cursor);
            mvts[i] = m;
            cursor.moveToNext();
        }
        return mvts;
    }
    
    private ContentValues toContentValues(MvtTerminal m) {
        ContentValues cv = new ContentValues();
        cv.put("serverId", m.getServerId());
        // Every insert or update through this method stamps the current time, so lastModifTime
        // marks the last full rewrite of the movement.
        cv.put("lastModifTime", System.currentTimeMillis());
        cv.put("dbElementId", m.getDbElementId());
        cv.put("status", m.getStatus());
        cv.put("idRoleEmp", m.getIdRoleEmp());
        cv.put("idRolePat", m.getIdRolePat());
        cv.put("idProduit", m.getIdProduit());
        cv.put("idTache", m.getIdTache());
        // Dates are stored as epoch milliseconds, which the range queries on datePrestation
        // compare against.
        cv.put("datePrestation", DbUtils.toMillis(m.getDatePrestation()));
        cv.put("duree", m.getDuree());
        cv.put("nombre", m.getNombre());
        cv.put("montant", m.getMontant());
        cv.put("dateNaissancePat", DbUtils.toMillis(m.getDateNaissancePat()));
        cv.put("saisieDifferee", m.isSaisieDifferee());
        cv.put("saisieRepartie", m.isSaisieRepartie());
        cv.put("patSaisiParRef", m.isPatSaisiParRef());
        cv.put("remarque", m.getRemarque());
        cv.put("main", m.isMain());
        cv.put("idLocalTache", m.getIdLocalTache());
        cv.put("codeCumulId", m.getCodeCumulId());
        cv.put("saisieDirecte", m.isSaisieDirecte());
        return(cv);
    }
 
    /**
     * No _id is written. Telecoms of the principal address fill the contact columns by type:
     * "Natel" to portable, "Tel" to telephone and "Mail" to mail. Null or empty entries and other
     * types are skipped. Two entries of the same type leave the later one, since put replaces the
     * earlier value.
     */
    private static ContentValues toContentValues(Employe e) {
        ContentValues values = new ContentValues();
        values.put("roleId", e.getRoleId());
        values.put("identiteId", e.getId());
        values.put("noRole", e.getNoRole());
        values.put("nom", e.getNom());
        values.put("prenom", e.getPrenom());
        values.put("nom_affiche", e.getNomAffiche());
        
        if (e.getAdressePrincipale() != null) {
            Telecom[] telecoms = e.getAdressePrincipale().getTelecoms();
            if (telecoms != null) {
                for (Telecom telecom : telecoms) {
                    /* Ignorer les telecom vide */
                    if (telecom == null || !StringUtils.hasLength(telecom.getTelecom())) {
                        continue;
                    }

                    if ("Natel".equals(telecom.getTypeCi())) {
                        values.put("portable", telecom.getTelecom());
                    } else if ("Tel".equals(telecom.getTypeCi())) {
                        values.put("telephone", telecom.getTelecom());
                    } else if ("Mail".equals(telecom.getTypeCi())) {
                        values.put("mail", telecom.getTelecom());
                    }
                }
            }
        }
        return values;
    }

    /**
     * Each Query class fixes the column order that its convertTo method reads by index, so a
     * change to one must be mirrored in the other.
     */
    private static final class RubriqueQuery {
        static final String[] PROJECTION = new String[] {
            "_id",
            "codeTerminal",
            "label",
            "picture"
        };
    }
    
    private static final class FonctionQuery {
        static final String[] PROJECTION = new String[] {
            "_id",
            "seqTri",
            "nom",
            "codeTerminalSaisie"
        };
    }
    
    private static final class RubFonLiensQuery {
        static final String[] PROJECTION = new String[] {
            "_rubriqueId"
        };
    }
    
    /**
     * The trailing comma is legal in a Java array initializer and adds no element, so the
     * projection still has 20 columns, indexes 0 to 19.
     */
    private static final class PrestationQuery {
        static final String[] PROJECTION = new String[] {
            "_id",
            "dbElementId",
            "ref1",
            "ref2",
            "nom",
            "description",
            "interv",
            "patient",
            "employe",
            "colorHexa",
            "saisie",
            "fctTpsReelId",
            "influenceDureeMvtPrec",
            "dureeCalculee",
            "fctDiffId",
            "raiHc",
            "duree",
            "codeCumulId",
            "familleName",
            "groupe",
        };
    }
    
    /**
     * Public so callers can build lists with the same column set. fullPatient and convertToPatient
     * depend on this exact order.
     */
    public static final class PatientsQuery {
        public static final String[] PROJECTION = new String[] {
            "_id",
            "serverId",
            "dbElementId",
            "typeIdentite",
            "noIdentification",
            "nom",
            "prenom",
            "dateNaissance",
            "serverIdPatient",
            "dbElementIdPatient",
            "noPatient",
            "infos"
        };
    }
    
    /**
     * fullPatient depends on _id at index 0 and on convertToAdresse reading serverId at 2 through
     * complement at 8.
     */
    public static final class AdressesQuery {
        public static final String[] PROJECTION = new String[] {
            "_id",
            "_patientId",
            "serverId",
            "rue",
            "codePostal",
            "localite",
            "codePays",
            "pays",
            "complement"
        };
    }
    
    /**
     * convertToTelecom reads serverId, type and telecom at indexes 2 to 4.
     */
    public static final class TelecomsQuery {
        public static final String[] PROJECTION = new String[] {
            "_id",
            "_adresseId",
            "serverId",
            "type",
            "telecom"
        };
    }
    
    /**
     * convertToTache reads indexes 0 to 13 in this order, and getTachesFor keys its map by _id at
     * index 0.
     */
    private static final class TachesQuery {
        private static final String[] PROJECTION = new String[] {
            "_id",
            "serverId",
            "dbElementId",
            "typePlanif",
            "dateDebut",
            "dateFin",
            "libelle", 
            "description", 
            "recurrenceRule", 
            "colorHexa",
            "interventionId",
            "prestationMvtId",
            "prochVisite",
            "nbEmpPlus"
        };
    }
    
    /**
     * refIcone sits at index 1 here, ahead of nom and description, and convertToLabel reads it
     * there.
     */
    public static final class LabelQuery {
        public static final String[] PROJECTION = new String[] {
                "_id",
                "refIcone",
                "nom",
                "description"
        };
    }

    /**
     * Shared by getCodeCumul, and by callers of getCodeCumulTab that convert through
     * convertToCodeCumul.
     */
    public static final class CodeCumulQuery {
        public static final String[] PROJECTION = new String[] {
                "_id",
                "abrege",
                "seqTri"
        };
    }
    
    /**
     * Order of the columns in the cursor returned by getEmploye.
     */
    public static final class EmployeQuery {
        public static final String[] PROJECTION = new String[] {
                "_id",
                "roleId",
                "identiteId",
                "noRole",
                "nom",
                "prenom",
                "nom_affiche",
                "telephone",
                "portable",
                "mail"
        };
    }
    
    /**
     * convertToMvtTerminal reads indexes 0 to 20 in this order, with _id becoming the movement's
     * clientId.
     */
    public static final class MvtTerminalQuery {
        public static final String[] PROJECTION = new String[] {
                "_id",
                "serverId",
                "dbElementId",
                "status",
                "idRoleEmp",
                "idRolePat",
                "idProduit",
                "idTache",
                "datePrestation",
                "duree",
                "nombre",
                "montant",
                "dateNaissancePat",
                "saisieDifferee",
                "saisieRepartie",
                "patSaisiParRef",
                "remarque",
                "main",
                "idLocalTache",
                "codeCumulId",
                "saisieDirecte"
        };
    }
}
