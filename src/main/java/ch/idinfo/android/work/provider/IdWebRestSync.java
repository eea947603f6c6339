/*
 * Pulls reference and work data from a REST server into the app's content provider and pushes
 * finished bons and ordre status changes back. Most downloads go through syncDown. It takes a
 * remote array from a SyncDownAdapter and compares it by id and date_mutation with a local cursor
 * from the same adapter, then queues delete, insert and update operations. Writes are buffered in
 * one shared list by execute and flushed by applyBatch whenever ten are pending and at the end of
 * each sync, so operations queued by adapter callbacks join the same batch. bonsCompleteOrdres
 * drives the upload side: it sends bons, then ordre statuses, then downloads ordres again.
 */
package ch.idinfo.android.work.provider;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.rest.GZipRestTemplate;
import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.sync.SyncUtils;
import ch.idinfo.android.lib.util.Bitmaps;
import ch.idinfo.android.work.C;
import ch.idinfo.android.work.Notifs;
import ch.idinfo.android.work.provider.WorkContract.Adresses;
import ch.idinfo.android.work.provider.WorkContract.ArticlesUniques;
import ch.idinfo.android.work.provider.WorkContract.BonActivites;
import ch.idinfo.android.work.provider.WorkContract.BonAttachments;
import ch.idinfo.android.work.provider.WorkContract.BonProduits;
import ch.idinfo.android.work.provider.WorkContract.Bons;
import ch.idinfo.android.work.provider.WorkContract.CodeSuivi;
import ch.idinfo.android.work.provider.WorkContract.Config;
import ch.idinfo.android.work.provider.WorkContract.Contacts;
import ch.idinfo.android.work.provider.WorkContract.Dossiers;
import ch.idinfo.android.work.provider.WorkContract.Etapes;
import ch.idinfo.android.work.provider.WorkContract.Familles;
import ch.idinfo.android.work.provider.WorkContract.Groupes;
import ch.idinfo.android.work.provider.WorkContract.Identites;
import ch.idinfo.android.work.provider.WorkContract.LieuxPesage;
import ch.idinfo.android.work.provider.WorkContract.Logo;
import ch.idinfo.android.work.provider.WorkContract.MentionsPrix;
import ch.idinfo.android.work.provider.WorkContract.OrdreProduits;
import ch.idinfo.android.work.provider.WorkContract.OrdreTaches;
import ch.idinfo.android.work.provider.WorkContract.Ordres;
import ch.idinfo.android.work.provider.WorkContract.ProduitGroupeLinks;
import ch.idinfo.android.work.provider.WorkContract.Produits;
import ch.idinfo.android.work.provider.WorkContract.Taches;
import ch.idinfo.android.work.provider.WorkContract.Telecoms;
import ch.idinfo.rest.ISyncable;
import ch.idinfo.rest.code.CodeUsr;
import ch.idinfo.rest.contexte.Groupe;
import ch.idinfo.rest.dosevt.Dossier;
import ch.idinfo.rest.dosevt.Etape;
import ch.idinfo.rest.dosevt.Tache;
import ch.idinfo.rest.famille.Famille;
import ch.idinfo.rest.identite.Adresse;
import ch.idinfo.rest.identite.ContactOf;
import ch.idinfo.rest.identite.Identite;
import ch.idinfo.rest.identite.Telecom;
import ch.idinfo.rest.produit.ArticleUnique;
import ch.idinfo.rest.produit.Produit;
import ch.idinfo.rest.produit.ProduitGroupeLink;
import ch.idinfo.rest.work.WkBon;
import ch.idinfo.rest.work.WkBonActivite;
import ch.idinfo.rest.work.WkBonAttachment;
import ch.idinfo.rest.work.WkBonOrdreProduit;
import ch.idinfo.rest.work.WkBonProduit;
import ch.idinfo.rest.work.WkConfig;
import ch.idinfo.rest.work.WkOrdre;
import ch.idinfo.rest.work.WkOrdreProduitLink;
import ch.idinfo.rest.work.WkOrdreTacheLink;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;

import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import static android.content.ContentProviderOperation.newDelete;
import static android.content.ContentProviderOperation.newInsert;
import static android.content.ContentProviderOperation.newUpdate;
import static ch.idinfo.android.lib.rest.UriUtils.strFor;
import static ch.idinfo.android.lib.rest.UriUtils.uriFor;

/**
 * Gives all the sync methods used in this application.
 */
public class IdWebRestSync {

    /**
     * One REST client is shared by every instance, so timeout changes made through setTimeoutMax
     * and setTimeoutPref affect all callers while they last.
     */
    private static final GZipRestTemplate REST_TEMPLATE = GZipRestTemplate.getSharedInstance();

    /**
     * Used for every content resolver query, update and batch, and for shared preferences and
     * notifications.
     */
    private final Context mContext;
    /**
     * May be null. It is passed to most REST calls and polled by isCancelled so long loops can
     * stop early with a CancellationException.
     */
    private final AsyncTask<?, ?, ?> mAsyncTask;
    /**
     * Pending content provider operations, filled by execute and emptied by applyBatch. Operations
     * queued before a CancellationException stay here until this instance's next applyBatch.
     */
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<>(10);
    /**
     * Tracks how many operations are pending; execute flushes the batch when it reaches 10, and
     * applyBatch resets it to 0.
     */
    private int mOperationsCount = 0;

    /**
     * The context must stay valid for the whole sync; asyncTask may be null when no cancellation
     * or task-aware REST call is needed.
     */
    public IdWebRestSync(Context context, AsyncTask<?, ?, ?> asyncTask) {
        mContext = context;
        mAsyncTask = asyncTask;
    }

    /**
     * Refreshes configuration and the small code tables. config runs first because its
     * article_unique_ressource flag decides whether articles uniques, their groupes and produit
     * links are downloaded at all.
     */
    public void coreData() {
        Log.i("Work", "Syncing core data");
        // config applies its own batch before returning, so the configuration row is stored before
        // the following syncs start.
        WkConfig config = config();
        if (config.isArticleUniqueRessource()) {
            articlesUniquesGroupesForMe();
        }
        lieuxPesageForMe();
        produitsFraisFor();
        mentionsPrixForMe();
        codeSuiviForMe();
    }
    /**
     * Replaces the single local configuration row with the server's copy, then downloads the
     * ticket logo only when the local one is missing or older.
     */
    private WkConfig config() {
        WkConfig config = REST_TEMPLATE.getForObject(mAsyncTask, uriFor("/conf/work"), WkConfig.class);
        Uri uri = Config.CONTENT_URI;
        // Deleting before inserting keeps the Config table at one row; both operations go into the
        // same batch.
        execute(newDelete(uri).build());
        execute(newInsert(uri).withValues(toValues(config)).build());
        // The logo fetch is skipped when the stored logo's date is not before the server date,
        // which saves a byte download on most syncs.
        if (isTicketLogoObsoleteSince(config)) {
            try {
                byte[] logo = REST_TEMPLATE.getForObject(mAsyncTask, uriFor("/conf/work/ticket/logo"), byte[].class);
                Uri logoUri = Logo.CONTENT_URI;
                // The old logo row is removed only after the new bytes arrived, so a failed
                // download leaves the previous logo in place.
                execute(newDelete(logoUri).build());
                // Stores the server's mutation date with the bytes, so the next
                // isTicketLogoObsoleteSince call compares against this download.
                ContentValues values = new ContentValues(2);
                values.put("date_mutation", config.getTicketLogoDateMutation().getMillis());
                values.put("logo", logo);
                execute(newInsert(logoUri).withValues(values).build());
            } catch (HttpClientErrorException ex) {
                // A 404 means the server does not offer the logo; it is logged and the
                // configuration sync continues. Any other client error is rethrown.
                if (HttpStatus.NOT_FOUND.equals(ex.getStatusCode())) {
                    Log.w("Work", "Web service logo not available (target 3171, patched 3165)");
                } else {
                    throw ex;
                }
            }
        }
        // Flushes the config delete and insert (and the logo operations, if any) in one batch.
        applyBatch();
        return config;
    }
    /**
     * Returns true when no logo row exists, when the query returns a null cursor, or when the
     * stored date is strictly before the server date. Example: stored 1000 ms and server 2000 ms
     * gives true; equal dates give false.
     */
    private boolean isTicketLogoObsoleteSince(WkConfig config) {
        Cursor c = mContext.getContentResolver().query(Logo.CONTENT_URI, new String[]{"date_mutation"}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    DateTime dateMutationActuelle = new DateTime(c.getLong(0));
                    DateTime dateMutationServeur = config.getTicketLogoDateMutation();
                    // isBefore is strict, so a logo with the same mutation date as the server is
                    // kept.
                    return dateMutationActuelle.isBefore(dateMutationServeur);
                }
            } finally {
                c.close();
            }
        }
        // Also reached when the table is empty, which forces the first logo download.
        return true;
    }
    /**
     * Flattens the configuration into column values for the Config row; fourteen columns are
     * written.
     */
    private static ContentValues toValues(WkConfig config) {
        ContentValues values = new ContentValues(14);
        values.put("download_ordres_poll_freq", config.getDownloadOrdresPollFreq());
        values.put("article_unique_identification", config.getArticleUniqueIdentification());
        values.put("ordre_only", config.isOrdreOnly());
        values.put("produit_complementaire_only", config.isProduitComplementaireOnly());
        // bon_duree_min is written as an explicit null when absent, so a previous value cannot
        // remain after the delete-and-insert.
        if (config.getBonDureeMin() != null) {
            values.put("bon_duree_min", config.getBonDureeMin().getMillis());
        } else {
            values.putNull("bon_duree_min");
        }
        values.put("bon_attachment_quality", config.getBonAttachmentQuality());
        values.put("article_unique_ressource", config.isArticleUniqueRessource());
        values.put("pesage_mode", config.getPesageMode());
        values.put("ticket_header", config.getTicketHeader());
        values.put("ticket_footer", config.getTicketFooter());
        values.put("ticket_width", config.getTicketWidth());
        values.put("ticket_margin", config.getTicketMargin());
        values.put("ticket_qte_x", config.getTicketQteX());
        values.put("mobiCompanyCode", config.getMobiCompanyCode());
        return values;
    }

    /**
     * Runs the three article-unique related syncs in order: the articles uniques, then their
     * groupes, then the produit-to-groupe links.
     */
    public void articlesUniquesGroupesForMe() {
        articlesUniquesForMe();
        groupesForMe();
        produitsGroupesForMe();
    }
    /**
     * Mirrors the server's planned articles uniques: missing ones are deleted, new ones inserted,
     * newer ones updated.
     */
    private void articlesUniquesForMe() {
        syncDown(new SyncDownAdapter<ArticleUnique>(ArticlesUniques.CONTENT_URI, false, true) {
            @Override
            public ArticleUnique[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, uriFor("/articles_uniques/planif"), ArticleUnique[].class);
            }
            @Override
            public ContentValues toValues(ArticleUnique item) {
                ContentValues values = new ContentValues(7);
                values.put("_id", item.getId());
                values.put("date_mutation", item.getDateMutation().getMillis());
                values.put("db_element_id", item.getDbElementId());
                values.put("ref1", item.getRef1());
                values.put("ref2", item.getRef2());
                values.put("nom", item.getNom());
                values.put("description", item.getDescription());
                return values;
            }
            @Override
            public boolean onPreDelete(int id) {
                boolean delete = super.onPreDelete(id);
                if (delete) { // supprime les bons des ordres liés en cascade
                    //noinspection TryFinallyCanBeTryWithResources
                    Cursor ordres = mContext.getContentResolver().query(Ordres.CONTENT_URI, new String[]{"_id"}, "article_unique_id = ?", new String[]{Integer.toString(id)}, null);
                    try {
                        while (ordres != null && ordres.moveToNext()) {
                            mContext.getContentResolver().delete(Bons.CONTENT_URI, "ordre_id = ?", new String[]{Integer.toString(ordres.getInt(0))});
                        }
                    } finally {
                        if (ordres != null) {
                            ordres.close();
                        }
                    }
                }
                return delete;
            }
        });
    }
    /**
     * Mirrors the groupes tied to the planned articles uniques, deleting local groupes the server
     * no longer returns.
     */
    private void groupesForMe() {
        syncDown(new SyncDownAdapter<Groupe>(Groupes.CONTENT_URI, false, true) {
            @Override
            public Groupe[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, uriFor("/groupes/articles_uniques/planif"), Groupe[].class);
            }
            @Override
            public ContentValues toValues(Groupe item) {
                ContentValues values = new ContentValues(3);
                values.put("_id", item.getId());
                values.put("date_mutation", item.getDateMutation().getMillis());
                values.put("nom", item.getNom());
                return values;
            }
        });
    }
    /**
     * Mirrors the links between produits and groupes for the planned articles uniques.
     */
    private void produitsGroupesForMe() {
        syncDown(new SyncDownAdapter<ProduitGroupeLink>(ProduitGroupeLinks.CONTENT_URI, false, true) {
            @Override
            public ProduitGroupeLink[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, uriFor("/produits_groupes/articles_uniques/planif"), ProduitGroupeLink[].class);
            }
            @Override
            public ContentValues toValues(ProduitGroupeLink item) {
                ContentValues values = new ContentValues(4);
                values.put("_id", item.getId());
                values.put("date_mutation", item.getDateMutation().getMillis());
                values.put("produit_id", item.getProduitId());
                values.put("groupe_id", item.getGroupeId());
                return values;
            }
        });
    }
    /**
     * Mirrors one user code list into LieuxPesage; local entries absent from the server are
     * deleted.
     */
    private void lieuxPesageForMe() {
        syncDown(new SyncDownAdapter<CodeUsr>(LieuxPesage.CONTENT_URI, false, true) {
            @Override
            public CodeUsr[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, strFor("/codes/usr/TR_PES_LIEU_USR"), CodeUsr[].class);
            }
            @Override
            public ContentValues toValues(CodeUsr item) {
                ContentValues values = new ContentValues(4);
                values.put("_id", item.getId());
                values.put("date_mutation", item.getDateMutation().getMillis());
                values.put("seq_tri", item.getSeqTri());
                values.put("abrege", item.getAbrege());
                return values;
            }
        });
    }
    /**
     * Mirrors one user code list into MentionsPrix. Unlike the other code lists it also stores the
     * code's internal system code as directive_ci.
     */
    private void mentionsPrixForMe() {
        syncDown(new SyncDownAdapter<CodeUsr>(MentionsPrix.CONTENT_URI, false, true) {
            @Override
            public CodeUsr[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, strFor("/codes/usr/DO_MENTION_PRIX_USR"), CodeUsr[].class);
            }
            @Override
            public ContentValues toValues(CodeUsr item) {
                // The capacity of 4 is only a hint; ContentValues grows to hold the fifth key.
                ContentValues values = new ContentValues(4);
                values.put("_id", item.getId());
                values.put("date_mutation", item.getDateMutation().getMillis());
                values.put("seq_tri", item.getSeqTri());
                values.put("abrege", item.getAbrege());
                values.put("directive_ci", item.getCodeInterneUsrSys());
                return values;
            }
        });
    }
    /**
     * Mirrors one user code list into CodeSuivi, deleting entries the server no longer returns.
     */
    private void codeSuiviForMe() {
        syncDown(new SyncDownAdapter<CodeUsr>(CodeSuivi.CONTENT_URI, false, true) {
            @Override
            public CodeUsr[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, strFor("/codes/usr/SE_SUIVI_USR"), CodeUsr[].class);
            }
            @Override
            public ContentValues toValues(CodeUsr item) {
                ContentValues values = new ContentValues(4);
                values.put("_id", item.getId());
                values.put("date_mutation", item.getDateMutation().getMillis());
                values.put("seq_tri", item.getSeqTri());
                values.put("abrege", item.getAbrege());
                return values;
            }
        });
    }

    /**
     * Downloads the clients matching a search query. delete is false and getLocal is the whole
     * Identites table, so rows never disappear here. Results are only inserted or updated when the
     * server's date_mutation is newer.
     */
    public void clientsFor(final String query) {
        Log.i("Work", "Syncing client for query=" + query);
        syncDown(new SyncDownAdapter<Identite>(Identites.CONTENT_URI, false, false) {
            @Override
            public Identite[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, strFor("/identites/roles/cl?q={query}"), Identite[].class, query);
            }
            @Override
            public ContentValues toValues(Identite item) {
                ContentValues values = new ContentValues(4);
                values.put("_id", item.getId());
                values.put("date_mutation", item.getDateMutation().getMillis());
                values.put("nom_affiche", item.getNomAffiche());
                // NFD splits accented letters into base letter plus combining mark, and the regex
                // drops every non-ASCII char. Example: "Zürich" becomes "Zurich", giving a column
                // that accent-free searches can match.
                String nomAfficheNorm = Normalizer.normalize(item.getNomAffiche(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""); // retire les accents
                values.put("nom_affiche_norm", nomAfficheNorm);
                return values;
            }
            @Override
            public void onPostInsert(Identite identite) {
                if (identite.getAdressePrincipale() != null) {
                    ContentValues addressValues = IdWebRestSync.toValues(identite.getAdressePrincipale(), identite.getId(), null);
                    execute(newInsert(Adresses.CONTENT_URI).withValues(addressValues).build());
                }
            }
            @Override
            public void onPostUpdate(Identite identite) {
                if (identite.getAdressePrincipale() != null) {
                    Uri addressUri = ContentUris.withAppendedId(Adresses.CONTENT_URI, identite.getAdressePrincipale().getId());
                    ContentValues addressValues = IdWebRestSync.toValues(identite.getAdressePrincipale(), identite.getId(), null);
                    execute(newUpdate(addressUri).withValues(addressValues).build());
                }
            }
        });
    }
    /**
     * Refreshes a single identite by id. getLocal is limited to that id and delete is false, so an
     * empty server answer changes nothing locally.
     */
    public void identiteFor(final int identiteId) {
        Log.i("Work", "Syncing identite for identiteId=" + identiteId);
        syncDown(new SyncDownAdapter<Identite>(Identites.CONTENT_URI, false, false) {
            @Override
            public Identite[] getRemote() {
                Identite identite = REST_TEMPLATE.getForObject(mAsyncTask, strFor("/identites/{identiteId}"), Identite.class, identiteId);
                // A null answer becomes an empty array so syncDown can run unchanged.
                if (identite == null) {
                    return new Identite[0];
                } else {
                    return new Identite[] {identite};
                }
            }
            @Override
            public Cursor getLocal() {
                return mContext.getContentResolver().query(Identites.CONTENT_URI, new String[]{"_id", "date_mutation"}, "_id = ?", new String[] {Integer.toString(identiteId)}, "_id asc");
            }
            @Override
            public ContentValues toValues(Identite item) {
                ContentValues values = new ContentValues(4);
                values.put("_id", item.getId());
                values.put("date_mutation", item.getDateMutation().getMillis());
                values.put("nom_affiche", item.getNomAffiche());
                String nomAfficheNorm = Normalizer.normalize(item.getNomAffiche(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""); // retire les accents
                values.put("nom_affiche_norm", nomAfficheNorm);
                return values;
            }
            // Address handling is the same as in clientsFor: insert after insert, update by
            // address id after update.
            @Override
            public void onPostInsert(Identite identite) {
                if (identite.getAdressePrincipale() != null) {
                    ContentValues addressValues = IdWebRestSync.toValues(identite.getAdressePrincipale(), identite.getId(), null);
                    execute(newInsert(Adresses.CONTENT_URI).withValues(addressValues).build());
                }
            }
            @Override
            public void onPostUpdate(Identite identite) {
                if (identite.getAdressePrincipale() != null) {
                    Uri addressUri = ContentUris.withAppendedId(Adresses.CONTENT_URI, identite.getAdressePrincipale().getId());
                    ContentValues addressValues = IdWebRestSync.toValues(identite.getAdressePrincipale(), identite.getId(), null);
                    execute(newUpdate(addressUri).withValues(addressValues).build());
                }
            }
        });
    }
    /**
     * Returns the first local address id for the contact when contactId is given, otherwise for
     * the identite. When nothing is found, identiteId is set and givenInfinity is true, it syncs
     * the identite (and its contacts if a contact was asked for) and retries once. The retry
     * passes false, so recursion stops after one extra lookup and returns null if still missing.
     */
    public Integer adresseIdFor(Integer identiteId, Integer contactId, boolean givenInfinity) {
        //noinspection TryFinallyCanBeTryWithResources
        Cursor cursor;
        if (contactId != null) {
            cursor = mContext.getContentResolver().query(Adresses.CONTENT_URI, new String[]{"_id"}, "contact_id= ?", new String[]{Integer.toString(contactId)}, null);
        } else {
            cursor = mContext.getContentResolver().query(Adresses.CONTENT_URI, new String[]{"_id"}, "identite_id= ?", new String[]{Integer.toString(identiteId)}, null);
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else if (identiteId != null && givenInfinity) {
                identiteFor(identiteId);
                if (contactId != null) {
                    contactsFor(identiteId);
                }
                return adresseIdFor(identiteId, contactId, false);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }
    /**
     * Returns the first non-null telecom of the given type for the address. On a miss it syncs the
     * address's telecoms once and retries with the flag off, so at most one download happens.
     */
    public String mailFor(int adresseId, boolean giveninifinity) {
        Cursor cursor = mContext.getContentResolver().query(Telecoms.CONTENT_URI, new String[]{"telecom"}, "adresse_id= ? and typeCi= ?", new String[]{Integer.toString(adresseId), "E-M_PRINC"}, null);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            } else {
                if (!giveninifinity) {
                    return null;
                }
                telecomsFor(adresseId);
                return mailFor(adresseId, false);
            }
        } finally {
            cursor.close();
        }
    }
    /**
     * Mirrors the contacts of one identite. getLocal is scoped by identite_id, so deletions only
     * hit that identite's contacts.
     */
    public void contactsFor(final int identiteId) {
        Log.i("Work", "Syncing contacts for identiteId=" + identiteId);
        syncDown(new SyncDownAdapter<ContactOf>(Contacts.CONTENT_URI, false, true) {
            @Override
            public ContactOf[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, strFor("/identites/{identiteId}/contacts"), ContactOf[].class, identiteId);
            }
            @Override
            public Cursor getLocal() {
                return mContext.getContentResolver().query(Contacts.CONTENT_URI, new String[]{"_id", "date_mutation"}, "identite_id = ?", new String[] {Integer.toString(identiteId)}, "_id asc");
            }
            @Override
            public ContentValues toValues(ContactOf item) {
                ContentValues values = new ContentValues(5);
                values.put("_id", item.getId());
                values.put("date_mutation", item.getDateMutation().getMillis());
                values.put("identite_id", identiteId);
                values.put("nom", item.getNom());
                // Functions are stored as one joined string, for example ["Chef", "Achat"] becomes
                // "Chef, Achat".
                values.put("fonctions", TextUtils.join(", ", item.getFonctions()));
                return values;
            }
            @Override
            public void onPostInsert(ContactOf contact) {
                if (contact.getAdresse() != null) {
                    ContentValues addressValues = IdWebRestSync.toValues(contact.getAdresse(), null, contact.getId());
                    execute(newInsert(Adresses.CONTENT_URI).withValues(addressValues).build());
                }
            }
            @Override
            public void onPostUpdate(ContactOf contact) {
                if (contact.getAdresse() != null) {
                    Uri addressUri = ContentUris.withAppendedId(Adresses.CONTENT_URI, contact.getAdresse().getId());
                    ContentValues addressValues = IdWebRestSync.toValues(contact.getAdresse(), null, contact.getId());
                    if (notExists(addressUri)) {
                        execute(newInsert(Adresses.CONTENT_URI).withValues(addressValues).build());
                    } else {
                        execute(newUpdate(addressUri).withValues(addressValues).build());
                    }
                }
            }
            // Queries the row by its URI immediately, outside the pending batch. A null cursor
            // counts as absent.
            private boolean notExists(Uri uri) {
                Cursor c = mContext.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
                try {
                    return c == null || c.getCount() == 0;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        });
    }
    /**
     * Builds address column values. identite_id and contact_id are only put when non-null; on an
     * update an omitted key leaves that column as it was.
     */
    private static ContentValues toValues(Adresse address, Integer identiteId, Integer contactId) {
        ContentValues values = new ContentValues(7);
        values.put("_id", address.getId());
        values.put("rue", address.getRue());
        values.put("codePostal", address.getCodePostal());
        values.put("localite", address.getLocalite());
        values.put("code_pays", address.getCodePays());
        values.put("pays", address.getPays());
        if (identiteId != null) {
            values.put("identite_id", identiteId);
        }
        if (contactId != null) {
            values.put("contact_id", contactId);
        }
        return values;
    }
    /**
     * Mirrors the telecoms of one address, scoped by adresse_id so other addresses' telecoms are
     * never touched.
     */
    public void telecomsFor(final int adresseId) {
        Log.i("Work", "Syncing telecoms for adresseId=" + adresseId);
        syncDown(new SyncDownAdapter<Telecom>(Telecoms.CONTENT_URI, false, true) {
            @Override
            public Telecom[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, strFor("/adresses/{adresseId}/telecoms"), Telecom[].class, adresseId);
            }
            @Override
            public Cursor getLocal() {
                return mContext.getContentResolver().query(Telecoms.CONTENT_URI, new String[]{"_id", "date_mutation"}, "adresse_id = ?", new String[] {Integer.toString(adresseId)}, "_id asc");
            }
            @Override
            public ContentValues toValues(Telecom item) {
                ContentValues values = new ContentValues(6);
                values.put("_id", item.getId());
                values.put("date_mutation", item.getDateMutation().getMillis());
                values.put("typeCi", item.getTypeCi());
                values.put("typeNom", item.getTypeNom());
                values.put("telecom", item.getTelecom());
                values.put("adresse_id", adresseId);
                return values;
            }
        });
    }

    /**
     * First tries a normal dossier sync; if the provider throws an SQLException it logs it and
     * runs the sync once more in repair mode.
     */
    public void dossiersFor(int identiteId) {
        try {
            dossiersFor(identiteId, false);
        } catch (SQLException ex) {
            Log.e("Work", ex.getMessage(), ex);
            dossiersFor(identiteId, true);
        }
    }
    /**
     * In normal mode deletion is allowed only when C.atLeastOneBonNotComplete returns false, and
     * only newer dossiers are updated. In repair mode forceUpdate is true and delete is false, so
     * every returned dossier is rewritten and nothing is removed.
     */
    public void dossiersFor(final int identiteId, final boolean repair) {
        Log.i("Work", "Syncing dossiers for identiteId=" + identiteId);
        syncDown(new SyncDownAdapter<Dossier>(Dossiers.CONTENT_URI, repair, !repair && !C.atLeastOneBonNotComplete(mContext)) {
            @Override
            public Dossier[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, strFor("/dossiers?tiers_id={identiteId}"), Dossier[].class, identiteId);
            }
            @Override
            public Cursor getLocal() {
                // Repair mode reads the whole Dossiers table instead of only this identite's rows.
                // Any local dossier that the server returned is then rewritten, whoever it
                // belonged to before.
                if (repair) {
                    return mContext.getContentResolver().query(Dossiers.CONTENT_URI, new String[]{"_id", "date_mutation"}, null, new String[0], "_id asc");
                } else {
                    return mContext.getContentResolver().query(Dossiers.CONTENT_URI, new String[]{"_id", "date_mutation"}, "identite_id = ?", new String[] {Integer.toString(identiteId)}, "_id asc");
                }
            }
            @Override
            public ContentValues toValues(Dossier item) {
                ContentValues values = new ContentValues(9);
                values.put("_id", item.getId());
                values.put("date_mutation", item.getDateMutation().getMillis());
                values.put("numero", item.getNumero());
                values.put("date_ouverture", item.getDateOuverture().getMillis());
                values.put("titre", item.getTitre());
                values.put("designation_html", item.getDesignationHtml());
                values.put("identite_id", identiteId);
                values.put("contact_id", item.getContactId());
                values.put("activite", item.isActivite());
                return values;
            }
            @Override
            public boolean onPreDelete(int id) {
                boolean delete = super.onPreDelete(id);
                if (delete) { // supprime les bons du dossier en cascade
                    mContext.getContentResolver().delete(Bons.CONTENT_URI, "dossier_id = ?", new String[]{Integer.toString(id)});
                }
                return delete;
            }
        });
    }
    /**
     * Refreshes one dossier by id. getLocal is that single row, so with delete true it is removed
     * only when the server's answer does not carry this id.
     */
    public void dossier(final int dossierId) {
        Log.i("Work", "Syncing dossier id=" + dossierId);
        syncDown(new SyncDownAdapter<Dossier>(Dossiers.CONTENT_URI, false, true) {
            @Override
            public Dossier[] getRemote() {
                return new Dossier[] {REST_TEMPLATE.getForObject(mAsyncTask, strFor("/dossiers/{dossierId}"), Dossier.class, dossierId)};
            }
            @Override
            public Cursor getLocal() {
                return mContext.getContentResolver().query(ContentUris.withAppendedId(Dossiers.CONTENT_URI, dossierId), new String[]{"_id", "date_mutation"}, null, null, null);
            }
            @Override
            public ContentValues toValues(Dossier item) {
                // Unlike dossiersFor this mapping writes no identite_id, so an update keeps the
                // row's existing identite link.
                ContentValues values = new ContentValues(8);
                values.put("_id", item.getId());
                values.put("date_mutation", item.getDateMutation().getMillis());
                values.put("numero", item.getNumero());
                values.put("date_ouverture", item.getDateOuverture().getMillis());
                values.put("titre", item.getTitre());
                values.put("designation_html", item.getDesignationHtml());
                values.put("contact_id", item.getContactId());
                values.put("activite", item.isActivite());
                return values;
            }
        });
    }

    /**
     * Mirrors one type of famille and stores for each row its absolute id and name paths, built
     * from the parents found in the same download.
     */
    public void famillesFor(final String typeCi) {
        Log.i("Work", "Syncing familles for " + typeCi);
        syncDown(new SyncDownAdapter<Famille>(Familles.CONTENT_URI, false, true) {
            // Filled by getRemote before syncDown calls toValues, which relies on it to walk up
            // the parents.
            private SparseArray<Famille> mFamillesMap;
            @Override
            public Famille[] getRemote() {
                Famille[] familles = REST_TEMPLATE.getForObject(mAsyncTask, strFor("/familles/{typeCi}"), Famille[].class, typeCi);
                mFamillesMap = new SparseArray<>(familles.length);
                for (Famille famille : familles) {
                    mFamillesMap.put(famille.getId(), famille); // permet de rapidement obtenir tous les parents
                }
                return familles;
            }
            @Override
            public ContentValues toValues(Famille item) {
                ContentValues values = new ContentValues(6);
                values.put("_id", item.getId());
                values.put("date_mutation", item.getDateMutation().getMillis());
                // A parent id pointing to a famille not in this download is treated as no parent.
                // Such a row becomes a root with no parent_id and its path starts at itself.
                Famille parent = getParent(item);
                if (parent != null) { // parent_id n'est renseigné que si le parent a été renvoyé par getRemote
                    values.put("parent_id", item.getParentId());
                }
                values.put("nom", item.getNom());
                StringBuilder idsBuilder = new StringBuilder();
                StringBuilder nomsBuilder = new StringBuilder();
                // Walks from the item to the root, prepending each level. Example: famille 12
                // "Vis" under 4 "Quincaillerie" (a root) gives ids_absolute "/4/12" and
                // noms_absolute "/Quincaillerie/Vis".
                for (Famille i = item; i != null; i = getParent(i)) { // remonte jusqu'à la racine
                    idsBuilder.insert(0, i.getId()).insert(0, '/');
                    nomsBuilder.insert(0, i.getNom()).insert(0, '/');
                }
                values.put("ids_absolute", idsBuilder.toString());
                values.put("noms_absolute", nomsBuilder.toString());
                return values;
            }
            // Looks the parent up in the downloaded map; returns null for a null parent id or a
            // parent not returned by the server.
            private Famille getParent(Famille i) {
                return i.getParentId() == null ? null : mFamillesMap.get(i.getParentId());
            }
        });
    }

    /**
     * Downloads produits matching a text query. delete is false and the whole Produits table is
     * the local side, so results are only added or refreshed, never pruned.
     */
    public void produitsFor(final String typeCi, final String usageCi, final String query) {
        Log.i("Work", "Syncing produits for query=" + query);
        syncDown(new SyncDownAdapter<Produit>(Produits.CONTENT_URI, false, false) {
            @Override
            public Produit[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, strFor("/produits/search/{typeCi}?u={usage}&q={query}"), Produit[].class, typeCi, usageCi, query);
            }
            @Override
            public ContentValues toValues(Produit item) {
                return IdWebRestSync.toValues(item, false);
            }
        });
    }
    /**
     * Mirrors the produits of one famille. getLocal is scoped by famille_id, so produits of that
     * famille that the server no longer lists are deleted.
     */
    public void produitsFor(final String typeCi, final String usageCi, final int familleId) {
        Log.i("Work", "Syncing produits for familleId=" + familleId);
        syncDown(new SyncDownAdapter<Produit>(Produits.CONTENT_URI, false, true) {
            @Override
            public Produit[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, strFor("/produits/search/{typeCi}?u={usage}&f={familleId}"), Produit[].class, typeCi, usageCi, familleId);
            }
            @Override
            public Cursor getLocal() {
                return mContext.getContentResolver().query(Produits.CONTENT_URI, new String[]{"_id", "date_mutation"}, "famille_id = ?", new String[] {Integer.toString(familleId)}, "_id asc");
            }
            @Override
            public ContentValues toValues(Produit item) {
                return IdWebRestSync.toValues(item, false);
            }
        });
    }
    /**
     * Mirrors the produits flagged as frais. The local side is the rows with frais = 1, so only
     * those can be deleted here.
     */
    public void produitsFraisFor() {
        Log.i("Work", "Syncing frais");
        syncDown(new SyncDownAdapter<Produit>(Produits.CONTENT_URI, false, true) {
            @Override
            public Produit[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, strFor("/work/bons/produits_frais"), Produit[].class);
            }
            @Override
            public Cursor getLocal() {
                return mContext.getContentResolver().query(Produits.CONTENT_URI, new String[]{"_id", "date_mutation"}, "frais = ?", new String[] {"1"}, "_id asc");
            }
            @Override
            public ContentValues toValues(Produit item) {
                return IdWebRestSync.toValues(item, true);
            }
        });
    }
    /**
     * Shared mapping for the three produit syncs; the frais argument switches off famille_id and
     * switches on the frais flag.
     */
    private static ContentValues toValues(Produit item, boolean frais) {
        ContentValues values = new ContentValues(9);
        values.put("_id", item.getId());
        values.put("db_element_id", item.getDbElementId());
        values.put("date_mutation", item.getDateMutation().getMillis());
        values.put("ref1", item.getRef1());
        values.put("ref2", item.getRef2());
        if (!frais) {
            values.put("famille_id", item.getFamilleId()); // non écrit pour les frais afin de conserver la famille locale
        }
        values.put("nom", item.getNom());
        values.put("description", item.getDescription());
        values.put("unite_abr", item.getUniteVenteAbr());
        values.put("unite_nom", item.getUniteVenteNom());
        if (frais) { // pose ce drapeau seulement si true, sinon une synchronisation hors frais l'effacerait
            values.put("frais", 1);
        }
        return values;
    }

    /**
     * Mirrors the etapes of one dossier, scoped by dossier_id. Rows are written without the frais
     * key, so an existing frais flag is left as is.
     */
    public void etapesFor(final int dossierId) {
        Log.i("Work", "Syncing etapes for dossierId=" + dossierId);
        syncDown(new SyncDownAdapter<Etape>(Etapes.CONTENT_URI, false, true) {
            @Override
            public Etape[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, strFor("/activites/etapes?dossier_id={dossierId}"), Etape[].class, dossierId);
            }
            @Override
            public Cursor getLocal() {
                return mContext.getContentResolver().query(Etapes.CONTENT_URI, new String[]{"_id", "date_mutation"}, "dossier_id = ?", new String[] {Integer.toString(dossierId)}, "_id asc");
            }
            @Override
            public ContentValues toValues(Etape item) {
                return IdWebRestSync.toValues(item, dossierId, false);
            }
        });
    }

    /**
     * A variant of syncDown for frais etapes that never deletes rows. A local etape of the dossier
     * that is flagged frais but absent from the server loses its flag. Each returned etape is
     * inserted, updated when the server is newer, or only flagged frais when its date is not
     * newer.
     */
    public void etapesFraisfor(int dossierId) {
        Log.i("Work", "Syncing etapes frais for dossierId=" + dossierId);
        Etape[] etapes = REST_TEMPLATE.getForObject(mAsyncTask, strFor("/activites/etapes_frais?dossier_id={dossierId}"), Etape[].class, dossierId);
        int[] ids = new int[etapes.length];
        for (int i = 0; i < etapes.length; i++) {
            if (isCancelled()) {
                throw new CancellationException();
            }
            Etape item = etapes[i];
            ids[i] = item.getId();
        }
        // Sorted so Arrays.binarySearch can test membership while the local cursor is read.
        Arrays.sort(ids);
        Cursor c = mContext.getContentResolver().query(Etapes.CONTENT_URI, new String[]{"_id", "date_mutation", "frais"}, "dossier_id = ?", new String[] {Integer.toString(dossierId)}, "_id asc");
        SparseArray<Object[]> localDates = new SparseArray<>(c.getCount());
        try {
            while (c.moveToNext()) {
                if (isCancelled()) {
                    throw new CancellationException();
                }
                int id = c.getInt(0);
                // Example: server returns ids [3, 8]; local row 5 with frais 1 gets its frais set
                // to false. Local row 6 with frais 0 is kept untouched and only recorded.
                if (Arrays.binarySearch(ids, id) < 0 && c.getInt(2) == 1) {
                    execute(newUpdate(ContentUris.withAppendedId(Etapes.CONTENT_URI, id)).withValue("frais", false).build());
                } else {
                    // Each recorded entry holds the local date_mutation and whether the row is
                    // already frais.
                    localDates.put(id, new Object[] {c.getLong(1), c.getInt(2) == 1});
                }
            }
        } finally {
            DbUtils.close(c);
        }
        for (Etape etape : etapes) {
            if (isCancelled()) {
                throw new CancellationException();
            }
            int id = etape.getId();
            Object[] value = localDates.get(id);
            if (value == null) {
                execute(newInsert(Etapes.CONTENT_URI).withValues(toValues(etape, dossierId, true)).build());
            } else if (etape.getDateMutation().isAfter((long) value[0])) {
                execute(newUpdate(ContentUris.withAppendedId(Etapes.CONTENT_URI, id)).withValues(toValues(etape, dossierId, true)).build());
            } else if (!(boolean) value[1]) { // s'assure que l'étape est bien marquée frais
                execute(newUpdate(ContentUris.withAppendedId(Etapes.CONTENT_URI, id)).withValue("frais", true).build());
            }
        }
        // Flushes whatever is still pending after the inserts and updates.
        applyBatch();
    }
    /**
     * Maps an etape to column values with dossierId taken from the caller, not from the item.
     */
    private static ContentValues toValues(Etape item, int dossierId, boolean frais) {
        ContentValues values = new ContentValues(11);
        values.put("_id", item.getId());
        values.put("db_element_id", item.getDbElementId());
        values.put("date_mutation", item.getDateMutation().getMillis());
        values.put("dossier_id", dossierId);
        values.put("seq", item.getSeq());
        values.put("nom", item.getNom());
        values.put("heures_init", item.getHeuresInitiales());
        values.put("heures_supp", item.getHeuresSupplementaires());
        values.put("heures_rest", item.getHeuresRestantes());
        values.put("heures_eff", item.getHeuresEffectuees());
        if (frais) { // pose ce drapeau seulement si true, sinon une synchronisation hors frais l'effacerait
            values.put("frais", 1);
        }
        return values;
    }

    /**
     * Mirrors the taches of one etape with forceUpdate true, so every existing tache is rewritten
     * on each sync whatever its date_mutation. Taches missing on the server are deleted.
     */
    public void tachesFor(final int etapeId) {
        Log.i("Work", "Syncing taches for etapeId=" + etapeId);
        syncDown(new SyncDownAdapter<Tache>(Taches.CONTENT_URI, true, true) {
            @Override
            public Tache[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, strFor("/activites/taches?etape_id={etapeId}"), Tache[].class, etapeId);
            }
            @Override
            public Cursor getLocal() {
                return mContext.getContentResolver().query(Taches.CONTENT_URI, new String[]{"_id", "date_mutation"}, "etape_id = ?", new String[] {Integer.toString(etapeId)}, "_id asc");
            }
            @Override
            public ContentValues toValues(Tache item) {
                ContentValues values = new ContentValues(12);
                values.put("_id", item.getId());
                values.put("db_element_id", item.getDbElementId());
                values.put("date_mutation", item.getDateMutation().getMillis());
                values.put("etape_id", etapeId);
                values.put("seq", item.getSeq());
                values.put("nom", item.getNom());
                values.put("facturable_gere", item.isFacturableGere());
                values.put("garantie_gere", item.isGarantieGere());
                values.put("contrat_gere", item.isContratGere());
                values.put("offert_gere", item.isOffertGere());
                values.put("nonDecompteActivite_gere", item.isNonDecompteActiviteGere());
                values.put("remarque_facturation_gere", item.isRemarqueFacturationGere());
                // Here frais always gets written, true or false, since the server's value is the
                // source for taches.
                values.put("frais", item.isFrais());
                return values;
            }
        });
    }

    /**
     * Downloads the ordres, limited to the current article unique when one exists locally.
     * deleteEnded is passed as the delete flag and also gates onPreDelete.
     */
    public void ordresForMe(final boolean deleteEnded) {
        Uri uri = Uri.withAppendedPath(ArticlesUniques.CONTENT_URI, "current");
        //noinspection TryFinallyCanBeTryWithResources
        final Cursor articleUniqueCurrent = mContext.getContentResolver().query(uri, new String[] { "_id" }, null, null, null);
        final Integer articleUniqueCurrentId;
        try {
            // A missing current row leaves the id null, which selects the unfiltered ordres
            // request.
            articleUniqueCurrentId = articleUniqueCurrent.moveToNext() ? articleUniqueCurrent.getInt(0) : null;
        } finally {
            DbUtils.close(articleUniqueCurrent);
        }
        syncDown(new SyncDownAdapter<WkOrdre>(Ordres.CONTENT_URI, false, deleteEnded) {
            @Override
            public WkOrdre[] getRemote() {
                WkOrdre[] ordres;
                if (articleUniqueCurrentId == null) {
                    ordres = REST_TEMPLATE.getForObject(mAsyncTask, uriFor("/work/ordres"), WkOrdre[].class);
                } else {
                    ordres = REST_TEMPLATE.getForObject(mAsyncTask, strFor("/work/ordres?article_unique={article_unique_id}"), WkOrdre[].class, articleUniqueCurrentId);
                }
                // An ordre pointing to an article unique that is not in the local table keeps its
                // row, but its article_unique_id is set to null and a warning is logged.
                for (WkOrdre ordre : ordres) {
                        if (ordre.getArticleUniqueId() != null) {
                            Cursor ac = mContext.getContentResolver().query(ContentUris.withAppendedId(ArticlesUniques.CONTENT_URI, ordre.getArticleUniqueId()), new String[]{ "_id" }, null, null, null);
                            try {
                                if (ac.getCount() == 0) {
                                    Log.w("Work", ordre.getNumero() + " est lié à une machine non visible !");
                                    ordre.setArticleUniqueId(null);
                                }
                            } finally {
                                ac.close();
                            }
                        }
                }
                return ordres;
            }
            @Override
            public ContentValues toValues(WkOrdre item) {
                ContentValues values = new ContentValues(22);
                values.put("_id", item.getId());
                // ordresStatus only sends rows whose date_mutation is at or above lastSyncTime (0
                // or more), so rows written here with -1 are never sent back as local changes.
                values.put("date_mutation", -1); // -1 : pas de modification locale à envoyer (cf. ordresStatus)
                values.put("status", item.getStatus());
                values.put("numero", item.getNumero());
                values.put("libelle", item.getLibelle());
                values.put("date_debut", item.getDateDebut().getMillis());
                values.put("date_fin", item.getDateFin().getMillis());
                values.put("description", item.getDescription());
                values.put("client_id", item.getClientId());
                values.put("client_nom_affiche", item.getClientNomAffiche());
                values.put("employe_id", item.getEmployeId());
                values.put("employe_nom_affiche", item.getEmployeNomAffiche());
                values.put("article_unique_id", item.getArticleUniqueId());
                values.put("adresse_livraison", item.getAdresseLivraison());
                values.put("adresse_origine", item.getAdresseOrigine());
                values.put("remarque", item.getRemarque());
                values.put("dossier_id", item.getDossierId());
                values.put("dossier_numero", item.getDossierNumero());
                values.put("dossier_titre", item.getDossierTitre());
                values.put("dossier_designation_html", item.getDossierDesignationHtml());
                values.put("dossier_contact_id", item.getDossierContactId());
                values.put("activite", item.isActivite());
                return values;
            }
            @Override
            public ContentProviderOperation toUpdate(WkOrdre item, long dateMutation) {
                String where = "_id = ? and date_mutation = ? and status < ?"; // n'écrase pas un ordre modifié localement entre-temps
                return newUpdate(Ordres.CONTENT_URI).withValues(toValues(item)).withSelection(where, new String[]{ Integer.toString(item.getId()), Long.toString(dateMutation), Integer.toString(6) }).build();
            }
            @Override
            public boolean onPreDelete(int id) {
                if (deleteEnded) {
                    Cursor c = mContext.getContentResolver().query(Bons.CONTENT_URI, new String[]{"_id"}, "ordre_id = ?", new String[]{Integer.toString(id)}, null);
                    try {
                        return c.getCount() == 0; // ne supprime pas l'ordre si des bons locaux y sont liés
                    } finally {
                        DbUtils.close(c);
                    }
                } else {
                    return false;
                }
            }
            @Override
            public void onPostInsert(WkOrdre item) {
                for (WkOrdreProduitLink link : REST_TEMPLATE.getForObject(mAsyncTask, strFor("/work/ordres/{id}/produits"), WkOrdreProduitLink[].class, item.getId())) {
                    execute(newInsert(OrdreProduits.CONTENT_URI).withValues(IdWebRestSync.toValues(link, false)).build());
                }
                if (AuthUtils.idWebFromVersion(mContext, 4235)) {
                    WkOrdreTacheLink[] links = REST_TEMPLATE.getForObject(mAsyncTask, strFor("/work/ordres/{id}/taches"), WkOrdreTacheLink[].class, item.getId());
                    for (WkOrdreTacheLink link : links) {
                        execute(newInsert(OrdreTaches.CONTENT_URI).withValues(IdWebRestSync.toValues(link)).build());
                    }
                }
                applyBatch();
                Notifs.newOrdre(mContext, ContentUris.withAppendedId(Ordres.CONTENT_URI, item.getId()));
            }
        });
    }
    /**
     * Fetches the dossier contact id of one ordre and writes it with date_mutation -1, so this
     * server-side value is not later sent back by ordresStatus. This REST call does not receive
     * the async task.
     */
    public Integer ordreContactId(int id) {
        Log.i("Work", "Syncing contactId of ordreId=" + id);
        Integer contactId = REST_TEMPLATE.getForObject(strFor("/work/ordres/{ordreId}/dossier_contact_id"), Integer.class, id);
        ContentValues values = new ContentValues(21);
        values.put("date_mutation", -1);
        values.put("dossier_contact_id", contactId);
        mContext.getContentResolver().update(ContentUris.withAppendedId(Ordres.CONTENT_URI, id), values, null, null);
        return contactId;
    }

    /**
     * Adds or refreshes the complementary produits of one ordre. delete is false and the local
     * side is the whole OrdreProduits table, so no link is removed here.
     */
    public void ordresProduitsComplementairesForOrdre(final int ordreId) {
        Log.i("Work", "Syncing produits complementaires for ordreId=" + ordreId);
        syncDown(new SyncDownAdapter<WkOrdreProduitLink>(OrdreProduits.CONTENT_URI, false, false) {
            @Override
            public WkOrdreProduitLink[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, strFor("/work/ordres/{ordreId}/produits_complementaires"), WkOrdreProduitLink[].class, ordreId);
            }
            @Override
            public ContentValues toValues(WkOrdreProduitLink item) {
                return IdWebRestSync.toValues(item, true);
            }
        });
    }
    /**
     * The complementaire flag is chosen by the caller: false for the ordre's main produit links,
     * true for the complementary ones.
     */
    private static ContentValues toValues(WkOrdreProduitLink item, boolean complementaire) {
        ContentValues values = new ContentValues(10);
        values.put("_id", item.getId());
        values.put("date_mutation", item.getDateMutation().getMillis());
        values.put("ordre_id", item.getOrdreId());
        values.put("produit_id", item.getProduitId());
        values.put("produit_ref1", item.getProduitRef1());
        values.put("produit_nom", item.getProduitNom());
        values.put("quantite", item.getQuantite());
        values.put("unite_abr", item.getUniteAbr());
        values.put("unite_nom", item.getUniteNom());
        values.put("complementaire", complementaire);
        return values;
    }
    /**
     * Maps one ordre-to-tache link, carrying its billing flags and planned duration.
     */
    private static ContentValues toValues(WkOrdreTacheLink item) {
        ContentValues values = new ContentValues(10);
        values.put("_id", item.getId());
        values.put("date_mutation", item.getDateMutation().getMillis());
        values.put("ordre_id", item.getOrdreId());
        values.put("tache_id", item.getTacheId());
        values.put("tache_nom", item.getTacheNom());
        values.put("duree_prevue", item.getDureePrevue());
        values.put("facturable", item.isFacturable());
        values.put("garantie", item.isGarantie());
        values.put("contrat", item.isContrat());
        values.put("offert", item.isOffert());
        values.put("nonDecompteActivite", item.isNonDecompteActivite());
        return values;
    }
    /**
     * Posts the status of each ordre changed locally in the window [lastSyncTime, syncTimeBegin).
     * Example: lastSyncTime 1000 and syncTimeBegin 2000 send a row stamped 1500; a row stamped
     * 2000 waits for the next run. A failing post throws and stops the loop.
     */
    public void ordresStatus(long syncTimeBegin, long lastSyncTime) {
        Cursor c = mContext.getContentResolver().query(Ordres.CONTENT_URI, new String[]{"_id", "status"}, "date_mutation >= ? AND date_mutation< ?", new String[]{String.valueOf(lastSyncTime), String.valueOf(syncTimeBegin)}, null);
        try {
            while (c.moveToNext()) {
                REST_TEMPLATE.postForLocation(strFor("/work/ordres/{id}/update?status={status}"), null, Integer.valueOf(c.getInt(0)), Integer.valueOf(c.getInt(1)));
            }
        } finally {
            c.close();
        }
    }

    /**
     * Asks the server for the next bon number of the ordre, validates it and stores it on the
     * local bon at once. A later retry of bonFor then finds the number and does not request a new
     * one.
     */
    public String bonFixNumeroForOrdre(int bonId, int ordreId) {
        Log.i("Work", "Fixing numero for bonId=" + bonId + " ordreId=" + ordreId);
        String numero = REST_TEMPLATE.getForObject(mAsyncTask, strFor("/work/bons/next_numero?ordre_id={ordreId}"), String.class, ordreId);
        checkNumero(numero);
        ContentValues values = new ContentValues(1);
        values.put("numero", numero);
        mContext.getContentResolver().update(ContentUris.withAppendedId(Bons.CONTENT_URI, bonId), values, null, null);
        return numero;
    }
    /**
     * Same as bonFixNumeroForOrdre but numbered from the dossier, used for bons without an ordre.
     */
    public String bonFixNumeroForDossier(int bonId, int dossierId) {
        Log.i("Work", "Fixing numero for bonId=" + bonId + " dossierId=" + dossierId);
        String numero = REST_TEMPLATE.getForObject(mAsyncTask, strFor("/work/bons/next_numero?dossier_id={dossierId}"), String.class, dossierId);
        checkNumero(numero);
        ContentValues values = new ContentValues(1);
        values.put("numero", numero);
        mContext.getContentResolver().update(ContentUris.withAppendedId(Bons.CONTENT_URI, bonId), values, null, null);
        return numero;
    }
    /**
     * Rejects null, empty or longer than 20 chars; for example a 21-char answer throws
     * IllegalStateException before anything is stored.
     */
    private void checkNumero(String numero) {
        if (TextUtils.isEmpty(numero) || numero.length() > 20) {
            throw new IllegalStateException("invalid next_numero");
        }
    }
    /**
     * Uploads one bon. The number is fetched first if the bon has none, then the bon is posted
     * with the longest timeout. Only after the post succeeds is sync_time set, which takes the bon
     * out of bonsComplete's query.
     */
    public void bonFor(int id, long syncTime) {
        Log.i("Work", "Sending bon for bonId=" + id);
        Uri uri = ContentUris.withAppendedId(Bons.CONTENT_URI, id);
        //noinspection TryFinallyCanBeTryWithResources
        Cursor cursor = mContext.getContentResolver().query(uri, new String[]{"_id", "numero", "ordre_id", "dossier_id", "date_debut", "date_fin", "lieu_pesage_id", "numero_bon_pesage", "intervention", "mail_to", "mail_copy_for_me", "remarque", "signature"}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new IllegalStateException("Cannot find " + uri);
            }
            // A missing numero is fetched by ordre when ordre_id is set, otherwise by dossier_id.
            String numero = cursor.isNull(1) ?
                    (cursor.isNull(2) ?
                            bonFixNumeroForDossier(id, cursor.getInt(3)) :
                            bonFixNumeroForOrdre(id, cursor.getInt(2))
                    ) :
                    cursor.getString(1);
            // The timeout is raised only around the post, and finally restores the preferred
            // timeout even when the post throws.
            REST_TEMPLATE.setTimeoutMax();
            try {
                REST_TEMPLATE.postForLocation(strFor("/work/bons"), new WkBon[]{toBon(cursor, numero)});
            } finally {
                REST_TEMPLATE.setTimeoutPref();
            }
        } finally {
            DbUtils.close(cursor);
        }
        // Reached only when the post did not throw; on failure sync_time stays null and the bon is
        // retried on the next run.
        ContentValues values = new ContentValues(1);
        values.put("sync_time", syncTime);
        mContext.getContentResolver().update(uri, values, null, null); // succeeded and mark bon completed (no more synced)
    }
    /**
     * Uploads each bon marked complete before syncTime and not yet sent, one at a time, checking
     * for cancellation between bons. The first failing bon throws and stops the rest.
     */
    public void bonsComplete(long syncTime) {
        Cursor bonsToSync = mContext.getContentResolver().query(Bons.CONTENT_URI, new String[]{"_id"}, "complete_since< ? and sync_time is null", new String[] {String.valueOf(syncTime)}, null);
        try {
            while (bonsToSync.moveToNext()) {
                if (isCancelled()) {
                    throw new CancellationException();
                }
                bonFor(bonsToSync.getInt(0), syncTime);
            }
        } finally {
            bonsToSync.close();
        }
    }
    /**
     * Runs one full exchange under a class-wide lock so two instances never interleave: bons, then
     * ordre statuses, then ordres. Each step's error is caught so later steps still run. When
     * throwError is false the first recorded error is rethrown afterwards; when it is true errors
     * are only logged.
     */
    public void bonsCompleteOrdres(boolean throwError) {
        synchronized (IdWebRestSync.class) {
            SharedPreferences prefs = mContext.getSharedPreferences("sync.prefs", Context.MODE_PRIVATE);
            long time = System.currentTimeMillis();
            Log.i("Work", "Syncing begin at " + new DateTime(time));
            try {
                // SyncUtils.begin opens the session; SyncUtils.end in the finally below always
                // receives the value it returned.
                long syncTimeBegin = SyncUtils.begin(mContext, REST_TEMPLATE);
                try {
                    Throwable bonsCompleteError = null;
                    try {
                        bonsComplete(time);
                    } catch (Throwable error) {
                        Log.e("Work", "Error during sending bons complete", error);
                        bonsCompleteError = error;
                    }
                    Throwable ordresStatusError = null;
                    try {
                        // lastSyncTime defaults to 0, so the first run sends every locally stamped
                        // status before time. It is saved only when ordresStatus did not throw, so
                        // a failed window is sent again next time.
                        ordresStatus(time, prefs.getLong("lastSyncTime", 0));
                        prefs.edit().putLong("lastSyncTime", time).apply();
                    } catch (Throwable error) {
                        Log.e("Work", "Error during sync ordres status", error);
                        ordresStatusError = error;
                    }
                    Throwable ordresSyncError = null;
                    try {
                        // Ended ordres are deleted only when the statuses were sent, so an ordre
                        // whose local status was not pushed is not removed.
                        ordresForMe(ordresStatusError == null);
                    } catch (Throwable error1) {
                        Log.e("Work", "Error during sync ordres for me. Retry after syncing core data..", error1);
                        // A failed ordre download is retried once after coreData, which refreshes
                        // the reference data the ordres depend on.
                        try {
                            coreData();
                            ordresForMe(ordresStatusError == null ? true : false);
                        } catch (Throwable error2) {
                            Log.e("Work", "Error during sync ordres for the second time", error2);
                            ordresSyncError = error2;
                        }
                    }
                    Log.i("Work", "Syncing end at " + DateTime.now() + " during " + (System.currentTimeMillis() - time) + "ms");
                    // The errors are checked in step order, so only the earliest one is rethrown,
                    // wrapped with a message naming its step.
                    if (!throwError) {
                        if (bonsCompleteError != null) {
                            throw newRuntimeException("Erreur durant l'envoi des bons", bonsCompleteError);
                        } else if (ordresStatusError != null) {
                            throw newRuntimeException("Erreur durant l'envoi des statuts des ordres", ordresStatusError);
                        } else if (ordresSyncError != null) {
                            throw newRuntimeException("Erreur durant la réception des ordres", ordresSyncError);
                        }
                    }
                } finally {
                    SyncUtils.end(mContext, REST_TEMPLATE, syncTimeBegin);
                }
            } catch (RuntimeException error) {
                Log.e("Work", "Error during sync", error);
                if (!throwError) {
                    throw error;
                }
            } catch (Throwable error) {
                Log.e("Work", "Error during sync", error);
                if (!throwError) {
                    throw newRuntimeException("Erreur inattendue durant la synchronisation", error);
                }
            }
        }
    }

    /**
     * Builds the upload object from the bon row whose column order matches bonFor's projection,
     * then loads its produit, activite and attachment rows, each in _id order.
     */
    private WkBon toBon(Cursor cursor, String numeroValue) {
        WkBon bon = new WkBon();
        // A bon carries either an ordre or, when ordre_id is null, a dossier.
        if (cursor.isNull(2)) {
            bon.setDossierId(cursor.getInt(3));
        } else {
            bon.setOrdreId(cursor.getInt(2));
        }
        bon.setNumero(numeroValue);
        bon.setDateDebut(new DateTime(cursor.getLong(4)));
        bon.setDateFin(new DateTime(cursor.getLong(5)));
        if (!cursor.isNull(6)) {
            bon.setLieuPesageId(cursor.getInt(6));
        }
        bon.setNumeroBonPesage(cursor.getString(7));
        // The intervention value -1 is left out of the upload.
        if (cursor.getInt(8) != -1) { // -1 : pas d'intervention
            bon.setIntervention(cursor.getInt(8));
        }
        bon.setCopyByMailTo(cursor.getString(9));
        bon.setCopyByMailForMe(DbUtils.getBoolean(cursor, 10));
        bon.setRemarque(cursor.getString(11));
        bon.setSignature(cursor.getBlob(12));
        int bonId = cursor.getInt(0);
        // BonProduits rows with an ordre_produit_id become ordre produits; the next query takes
        // rows with a produit_id as plain produits. A row with both ids would appear in both
        // lists.
        Cursor ordreProduitsCursor = mContext.getContentResolver().query(BonProduits.CONTENT_URI, new String[]{"ordre_produit_id", "quantite", "lieu_pesage_id", "numero_bon_pesage", "designation"}, "bon_id = ? and ordre_produit_id is not null", new String[] { Integer.toString(bonId) }, "_id");
        try {
            ArrayList<WkBonOrdreProduit> ordreProduits = new ArrayList<>(ordreProduitsCursor.getCount());
            while (ordreProduitsCursor.moveToNext()) {
                ordreProduits.add(toBonOrdreProduit(ordreProduitsCursor));
            }
            bon.setOrdreProduits(ordreProduits);
        } finally {
            DbUtils.close(ordreProduitsCursor);
        }
        Cursor produitsCursor = mContext.getContentResolver().query(BonProduits.CONTENT_URI, new String[]{"produit_id", "frais", "quantite", "designation"}, "bon_id = ? and produit_id is not null", new String[] { Integer.toString(bonId) }, "_id");
        try {
            ArrayList<WkBonProduit> produits = new ArrayList<>(produitsCursor.getCount());
            while (produitsCursor.moveToNext()) {
                produits.add(toBonProduit(produitsCursor));
            }
            bon.setProduits(produits);
        } finally {
            DbUtils.close(produitsCursor);
        }
        Cursor activitesCursor = mContext.getContentResolver().query(BonActivites.CONTENT_URI, new String[]{ "tache_id", "frais", "objet", "resume", "duree_reelle", "duree_facturee", "mention_prix_id", "code_suivi_id", "facturable", "garantie", "contrat", "offert", "nonDecompteActivite", "remarque_facturation", "ordre_tache_id" }, "bon_id = ?", new String[] { Integer.toString(bonId) }, "_id");
        try {
            ArrayList<WkBonActivite> activites = new ArrayList<>(activitesCursor.getCount());
            while (activitesCursor.moveToNext()) {
                activites.add(toBonActivite(activitesCursor));
            }
            bon.setActivites(activites);
        } finally {
            DbUtils.close(activitesCursor);
        }
        Cursor attachmentsCursor = mContext.getContentResolver().query(BonAttachments.CONTENT_URI, new String[]{"nom", "description", "photo_path"}, "bon_id = ?", new String[] { Integer.toString(bonId) }, "_id");
        try {
            ArrayList<WkBonAttachment> attachments = new ArrayList<>(attachmentsCursor.getCount());
            while (attachmentsCursor.moveToNext()) {
                attachments.add(toBonAttachment(attachmentsCursor));
            }
            bon.setAttachments(attachments);
        } finally {
            DbUtils.close(attachmentsCursor);
        }
        return bon;
    }
    /**
     * Reads a row of the ordre produit query: link id, quantity, optional pesage place, pesage
     * number and designation.
     */
    private static WkBonOrdreProduit toBonOrdreProduit(Cursor c) {
        WkBonOrdreProduit bonOrdreProduit = new WkBonOrdreProduit();
        bonOrdreProduit.setOrdreProduitLinkId(c.getInt(0));
        bonOrdreProduit.setQuantite(c.getDouble(1));
        if (!c.isNull(2)) {
            bonOrdreProduit.setLieuPesageId(c.getInt(2));
        }
        bonOrdreProduit.setNumeroBonPesage(c.getString(3));
        bonOrdreProduit.setDescription(c.getString(4));
        return bonOrdreProduit;
    }
    /**
     * Reads a row of the plain produit query; frais is true only for the stored value 1.
     */
    private static WkBonProduit toBonProduit(Cursor c) {
        WkBonProduit bonProduit = new WkBonProduit();
        bonProduit.setProduitId(c.getInt(0));
        bonProduit.setFrais(c.getInt(1) == 1);
        bonProduit.setQuantite(c.getDouble(2));
        bonProduit.setDescription(c.getString(3));
        return bonProduit;
    }
    /**
     * Reads an activite row. Duration columns are multiplied by 60 before upload, for example 15
     * becomes 900.
     */
    private WkBonActivite toBonActivite(Cursor cursor) {
        WkBonActivite activite = new WkBonActivite();
        if (cursor.getInt(0) != 0) {
            activite.setTacheId(cursor.getInt(0));
        } else { // tache_id 0 : la tâche est donnée par la tâche d'ordre liée
            // Looks up the tache of the linked ordre tache through column 14; if that row is
            // missing the activite is sent without a tache id.
            Cursor oc = mContext.getContentResolver().query(OrdreTaches.CONTENT_URI, new String[]{"tache_id"}, "_id = ?", new String[] { Integer.toString(cursor.getInt(14))}, "_id");
            try {
                if (oc.moveToNext()) {
                    activite.setTacheId(oc.getInt(0));
                }
            } finally {
                DbUtils.close(oc);
            }
        }
        activite.setFrais(cursor.getInt(1) == 1);
        activite.setObjet(cursor.getString(2));
        activite.setResume(cursor.getString(3));
        activite.setDureeReelle(cursor.getInt(4) * 60);
        activite.setDureeFacturee(cursor.getInt(5) * 60);
        if (!cursor.isNull(6)) {
            activite.setMentionPrixId(cursor.getInt(6));
        }
        if (!cursor.isNull(7)) {
            activite.setCodeSuiviId(cursor.getInt(7));
        }
        activite.setFacturable(cursor.getInt(8) == 1);
        activite.setGarantie(cursor.getInt(9) == 1);
        activite.setContrat(cursor.getInt(10) == 1);
        activite.setOffert(cursor.getInt(11) == 1);
        activite.setNonDecompteActivite(cursor.getInt(12) == 1);
        activite.setRemarqueFacturation(cursor.getString(13));
        return activite;
    }
    /**
     * Builds a JPEG attachment from the stored photo path, using the file name as name when none
     * was entered. The picture is decoded through Bitmaps.decodeScale with 1920 and 1080 and
     * compressed at the configured quality.
     */
    private static WkBonAttachment toBonAttachment(Cursor cursor) {
        File photoFile = new File(cursor.getString(2));
        String nom = cursor.getString(0);
        if (TextUtils.isEmpty(nom)) {
            nom = photoFile.getName();
        }
        WkBonAttachment bonAttachment = new WkBonAttachment();
        bonAttachment.setNom(nom);
        bonAttachment.setDescription(cursor.getString(1));
        bonAttachment.setPhoto(Bitmaps.toByteArray(Bitmaps.decodeScale(photoFile, 1920, 1080), Bitmap.CompressFormat.JPEG, C.getsBonAttachmentQuality()));
        bonAttachment.setFormat("jpg");
        return bonAttachment;
    }

    /**
     * Core download loop. Example: remote ids [7, 3], local rows 3 (date 100) and 5 (date 50). Row
     * 5 is not in the sorted ids [3, 7], so onPreDelete decides its deletion; row 3 is recorded
     * with 100. Then 7 has no local date and is inserted, and 3 is updated if forceUpdate is set
     * or its remote date is after 100.
     */
    private <T extends ISyncable> void syncDown(SyncDownAdapter<T> adapter) {
        // supprime les éléments locaux absents du serveur, insère les nouveaux et met à jour les modifiés
        T[] items = adapter.getRemote();

        int[] ids = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            if (isCancelled()) {
                throw new CancellationException();
            }
            T item = items[i];
            ids[i] = item.getId();
        }
        // Sorting is required because membership is tested with Arrays.binarySearch.
        Arrays.sort(ids);

        Cursor c = adapter.getLocal();
        SparseArray<Long> localDates = new SparseArray<>(c.getCount());

        try {
            while (c.moveToNext()) {
                if (isCancelled()) {
                    throw new CancellationException();
                }
                int id = c.getInt(0);
                // A row kept by onPreDelete still goes into localDates. Since its id is not among
                // the remote items, nothing else happens to it.
                if (Arrays.binarySearch(ids, id) < 0 && adapter.onPreDelete(id)) {
                    execute(newDelete(ContentUris.withAppendedId(adapter.mContentUri, id)).build());
                } else {
                    localDates.put(id, c.getLong(1));
                }
            }
        } finally {
            DbUtils.close(c);
        }

        for (T item : items) {
            if (isCancelled()) {
                throw new CancellationException();
            }
            // Ids are stored as int keys, so any id that a SparseArray can hold works here.
            Long date = localDates.get(item.getId());
            if (date == null) {
                execute(newInsert(adapter.mContentUri).withValues(adapter.toValues(item)).build());
                // The insert is queued before onPostInsert runs, so operations added by the
                // callback follow it in the same batch.
                adapter.onPostInsert(item);
            } else if (adapter.mForceUpdate || item.getDateMutation().isAfter(date)) {
                execute(adapter.toUpdate(item, date));
                adapter.onPostUpdate(item);
            }
        }

        // Flushes the operations left after the last automatic flush at ten.
        applyBatch();
    }

    /**
     * Per-table strategy for syncDown: the content URI, how to fetch remote items and local rows,
     * how to map items to values, and hooks around deletes, inserts and updates.
     */
    private abstract class SyncDownAdapter<T extends ISyncable> {
        private final Uri mContentUri;
        /**
         * When true, every local row that the server returned is updated, whatever its
         * date_mutation.
         */
        private final boolean mForceUpdate;
        /**
         * Default answer of onPreDelete for local rows missing on the server.
         */
        private final boolean mDelete;
        public SyncDownAdapter(Uri contentUri, boolean forceUpdate, boolean delete) {
            mContentUri = contentUri;
            mForceUpdate = forceUpdate;
            mDelete = delete;
        }
        public abstract T[] getRemote();
        /**
         * Default local side: the whole table, _id and date_mutation in that column order, which
         * syncDown reads by position.
         */
        public Cursor getLocal() {
            return mContext.getContentResolver().query(mContentUri, new String[]{"_id", "date_mutation"}, null, null, "_id asc");
        }
        public abstract ContentValues toValues(T item);
        /**
         * Default update addresses the row by id and ignores dateMutation; overrides can use it to
         * guard against concurrent local edits.
         */
        public ContentProviderOperation toUpdate(T item, long dateMutation) {
            return newUpdate(ContentUris.withAppendedId(mContentUri, item.getId())).withValues(toValues(item)).build();
        }
        public boolean onPreDelete(int id) {
            return mDelete;
        }
        public void onPostInsert(T item) {
        }
        public void onPostUpdate(T item) {
        }
    }

    /**
     * A null task is never considered cancelled.
     */
    private boolean isCancelled() {
        return mAsyncTask != null && mAsyncTask.isCancelled();
    }
    /**
     * Queues an operation and flushes automatically at 10 pending, which keeps each batch small.
     */
    private void execute(ContentProviderOperation operation) {
        mOperations.add(operation);
        mOperationsCount ++;
        if (mOperationsCount == 10) {
            applyBatch();
        }
    }
    /**
     * Applies all pending operations in one provider batch. A RemoteException or
     * OperationApplicationException is only logged, and the list is cleared either way, so those
     * operations are dropped rather than retried.
     */
    private void applyBatch() {
        try {
            mContext.getContentResolver().applyBatch(WorkContract.AUTHORITY, mOperations);
        } catch (RemoteException | OperationApplicationException error) {
            Log.e("Work", "Storing Work data failed", error);
        } finally {
            mOperations.clear();
            mOperationsCount = 0;
        }
    }

    /**
     * Joins the step message and the cause message with a newline, for example "Erreur durant
     * l'envoi des bons" plus a newline plus "timeout"; with an empty cause message only the step
     * message is used.
     */
    private static RuntimeException newRuntimeException(String msg, Throwable error) {
        return new RuntimeException(TextUtils.isEmpty(error.getMessage()) ? msg : msg + "\n" + error.getMessage(), error);
    }
}
