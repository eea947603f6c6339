/*
 * Static helpers shared by the screens: device detection, barcode trimming, error text for
 * dialogs, the attachments folder and fixed settings. removeWhitespaces lazily compiles and caches
 * its two patterns in static fields on its first call.
 */
package ch.idinfo.android.travdom;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import org.springframework.web.client.HttpServerErrorException;

public final class C
{
   /**
    * At most one decimal digit and no trailing zero, e.g. 3.0 prints as "3" and 1.5 as "1.5".
    */
   public static final DecimalFormat QTE_FORMAT = new DecimalFormat("0.#");

   private static Pattern sLeftBlank;
   private static Pattern sRightBlank;

   public static boolean isDataLogicDevice()
   {
      return ch.idinfo.android.lib.C.isDataLogicDevice();
   }

   public static boolean isScanBtnVisible()
   {
      return false;
   }

   public static String removeWhitespaces(String code)
   {
      if (sLeftBlank == null)
      {
         sLeftBlank = Pattern.compile("^\\s+");
         sRightBlank = Pattern.compile("\\s+$");
      }
      // Only the ends are stripped and inner whitespace is kept, e.g. "\t A 1 \n" gives "A 1".
      return sRightBlank.matcher(sLeftBlank.matcher(code).replaceAll("")).replaceAll("");
   }

   public static String extractMessageFromException(final Throwable ex)
   {
      final StringBuilder sb = new StringBuilder();
      sb.append(ex.getMessage());
      // Server errors (HTTP 5xx) also carry the response body on a new line after the message.
      if (ex instanceof HttpServerErrorException)
      {
         final HttpServerErrorException sex = (HttpServerErrorException) ex;
         sb.append("\n");
         sb.append(sex.getResponseBodyAsString());
      }

      return sb.toString();
   }

   public static boolean onInit(final Context context)
   {
      return true;
   }

   public static File getAttachmentsDir(Context context)
   {
      File attachmentsDir = new File(context.getFilesDir(), "Attachements");
      // A failed mkdirs is only logged, so callers may receive a directory that does not exist.
      if (!attachmentsDir.exists() && !attachmentsDir.mkdirs())
      {
         Log.e("TravDom", "Cannot mkdirs " + attachmentsDir.getAbsolutePath());
      }
      return attachmentsDir;
   }

   public static int getActiviteAttachmentQuality()
   {
      return 80;
   }
}
