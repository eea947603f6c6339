/*
 * Exposes files through the androidx FileProvider under its own class name, adding no behaviour.
 */
package ch.idinfo.android.ged.provider;

import androidx.core.content.FileProvider;

public class GedFileProvider extends FileProvider {
}
