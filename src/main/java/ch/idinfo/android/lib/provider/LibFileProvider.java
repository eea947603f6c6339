/*
 * Subclasses AndroidX FileProvider unchanged, giving the library its own provider class.
 */
package ch.idinfo.android.lib.provider;

import androidx.core.content.FileProvider;

public class LibFileProvider
        extends FileProvider {
}
