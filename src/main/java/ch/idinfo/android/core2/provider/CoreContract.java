/*
 * Holds the content URIs under the ch.idinfo.android.core2 authority. IdWebRestSync deletes every
 * row at each URI through the ContentResolver, then bulk-inserts the fresh list from the server.
 */
package ch.idinfo.android.core2.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class CoreContract {

    public static final class Apps implements BaseColumns {

        /**
         * CoreProvider matches this URI as "apps" and "apps/<package_name>".
         */
        public static final Uri CONTENT_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("ch.idinfo.android.core2")
                .appendPath("apps")
                .build();
    }

    /**
     * IdWebRestSync fills each row with flow_name, nom and icon_48 from one AppWeb of the server.
     */
    public static final class Modules implements BaseColumns {

        /**
         * CoreProvider matches this URI as "modules" and "modules/<flow_name>".
         */
        public static final Uri CONTENT_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("ch.idinfo.android.core2")
                .appendPath("modules")
                .build();
    }
}
