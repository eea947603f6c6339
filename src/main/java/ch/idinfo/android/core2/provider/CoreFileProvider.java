/*
 * Subclasses the AndroidX FileProvider with an empty body, so all behavior comes from the parent
 * class.
 */
package ch.idinfo.android.core2.provider;

import androidx.core.content.FileProvider;

public class CoreFileProvider extends FileProvider {
}
