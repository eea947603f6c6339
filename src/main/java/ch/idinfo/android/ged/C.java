package ch.idinfo.android.ged;

import android.content.Context;

import ch.idinfo.android.lib.Constants;

import java.io.File;

public class C extends Constants {

    /**
     * Retourne le répertoire de stockage du document dont l'id est indiqué.
     *
     * @param context contexte d'appel
     * @param docId   identifiant du document auquel on souhaite accéder
     * @return le répertoire dans la mémoire privée dans lequel se trouve le document
     */
    public static File getContentDirFor(Context context, int docId) {
        return new File(context.getFilesDir(), "repo" + File.separator + Integer.toString(docId));
    }

    /**
     * Retourne le fichier de stockage du document dont l'id est indiqué.
     *
     * @param context   contexte d'appel
     * @param docId     identifiant du document auquel on souhaite accéder
     * @param extension extension pour déterminer le type du fichier. Chaque fichier a un nom unique dans le contexte du répertoire
     * @param createDir détermine si on doit créer les répertoires parents du fichier
     * @return un fichier depuis lequel lire/écrire le document dans la mémoire privée
     */
    public static File getContentFileFor(Context context, int docId, String extension, boolean createDir) {
        File contentDir = getContentDirFor(context, docId);
        // Directories are created only on request. Without createDir the returned File may point
        // into a directory that does not exist yet.
        if (createDir && !contentDir.exists()) {
            if (!contentDir.mkdirs()) {
                throw new IllegalStateException("Cannot create contentDir on " + contentDir);
            }
        }

        // The file is named after the document id plus the extension, so each extension gives one
        // file per document. For example, docId 42 and "pdf" give repo/42/42.pdf under the private
        // files directory.
        // An empty extension is stored as "nil" (IdWebRestSync.toValues), and the file is named so.
        return new File(contentDir, Integer.toString(docId) + "." + (extension == null || extension.isEmpty() ? "nil" : extension));
    }

    /**
     * Sépare le nom et l'extension d'un nom de fichier.
     *
     * @param filename le nom de fichier complet
     * @return un tableau avec le nom en position 0 et l'extension en position 1. Si le nom de fichier est <code>null</code>, retourne alors <code>null</code>.
     * S'il s'agit d'un nom sans extension, la position 1 du tableau contiendra l'extension <code>null</code>.
     */
    public static String[] splitNomExtension(String filename) {
        if (filename == null) {
            return null;
        }

        // The last dot is the split point, so "a.b.pdf" gives {"a.b", "pdf"}, and ".pdf" gives
        // {"", "pdf"}.
        int index = filename.lastIndexOf('.');
        return index == -1 ? new String[]{filename, null} : new String[]{filename.substring(0, index), filename.substring(index + 1)};
    }

}
