/*
 * Checks provider and configuration rules through the ContentResolver that WorkTestBase sets up.
 * Each test writes rows with values() and reads them back with rows(), which gives every column as
 * a string. The tests filter products by their family's ids_absolute path, run the configuration
 * setup before and after the config and machine rows exist, and check an order update.
 */
package ch.idinfo.android.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentUris;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;

import org.joda.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.idinfo.android.work.provider.WorkContract;

/** The rules of WorkProvider and C that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends WorkTestBase {

	@Test
	public void productsOfAFamilyAreThoseOfItsSubtreeOnly() {
		// Each pair is a family id and its ids_absolute path, and product ids equal family ids, so
		// each family has one product. Families 15 and 105 have a 5 in their id or path but lie
		// outside /5.
		for (Object[] f : new Object[][] {{5, "/5"}, {15, "/15"}, {50, "/5/50"}, {105, "/1/105"}}) {
			resolver.insert(WorkContract.Familles.CONTENT_URI, values("_id", f[0], "nom", "F" + f[0], "ids_absolute", f[1]));
			resolver.insert(WorkContract.Produits.CONTENT_URI, values("_id", f[0], "famille_id", f[0], "ref1", "P" + f[0], "nom", "P"));
		}
		// The lists are compared in order, so product 5 must come before 50, and 15 and 105 must
		// not appear.
		assertEquals(Arrays.asList(Arrays.asList("5"), Arrays.asList("50")),
				rows(ContentUris.withAppendedId(WorkContract.Produits.CONTENT_URI_OF_FAMILLE, 5), new String[] {"_id"}, null));
	}

	@Test
	public void theConfigSetsTheMachineColumnAndItIsReadOnEveryMachineUri() {
		// This runs before any config or machine row is inserted; the same call after the inserts
		// must answer true.
		assertFalse(C.onInit(RuntimeEnvironment.getApplication()));
		resolver.insert(WorkContract.Config.CONTENT_URI, values("download_ordres_poll_freq", 600, "article_unique_identification", 3,
				"ordre_only", 0, "produit_complementaire_only", 0, "bon_attachment_quality", 80, "article_unique_ressource", 1, "pesage_mode", 2));
		resolver.insert(WorkContract.ArticlesUniques.CONTENT_URI, values("_id", 7, "ref1", "M-07", "nom", "Grue", "current", 1));
		assertEquals(true, C.onInit(RuntimeEnvironment.getApplication()));
		// Without a minimum duration, 15 minutes
		assertEquals(Duration.standardMinutes(15), C.getBonDureeMin());
		assertEquals(false, C.isPesageEntete());
		// The same column name serves both reads below, the current machine by its "current" path
		// and machine 7 by id, and each must give Grue.
		final String column = C.getArticlesUniquesJoinGroupesIdentificationColumnName();
		assertEquals("articles_uniques.nom", column);
		assertEquals(Collections.singletonList(Arrays.asList("Grue")),
				rows(Uri.withAppendedPath(WorkContract.ArticlesUniques.CONTENT_URI, "current"), new String[] {column}, null));
		assertEquals(Collections.singletonList(Arrays.asList("Grue")),
				rows(ContentUris.withAppendedId(WorkContract.ArticlesUniques.CONTENT_URI, 7), new String[] {column}, null));
	}

	@Test
	public void anOrderUpdateKeepsTheChangeTimeItIsGiven() {
		final Uri ordre = resolver.insert(WorkContract.Ordres.CONTENT_URI, values("_id", 1801, "status", 3));
		resolver.update(ordre, values("status", 4, "date_mutation", 1700000000000L), null, null);
		// rows() returns strings, so the long comes back as its decimal text; the test fails if
		// the update replaced date_mutation.
		assertEquals(Collections.singletonList(Arrays.asList("1700000000000")), rows(ordre, new String[] {"date_mutation"}, null));
	}
}
