/*
 * Copies an HTTP response body into the file given at construction, replacing any existing
 * content, and returns null as the extracted result. Both streams are closed in the finally block
 * and close errors are ignored, so a copy error is the one that propagates.
 */
package ch.idinfo.android.lib.sync;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseExtractor;

/**
 * ResponseExtractor pour réccupérer dans un fichier le retour d'un client REST.
 */
public class FileResponseExtractor implements ResponseExtractor<Object> {
	private final File mFile;

	public FileResponseExtractor(File file) {
		mFile = file;
	}

	@Override
	public Object extractData(ClientHttpResponse response) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			// Récupère et écrit les données dans le fichier
			in = response.getBody();
			out = new BufferedOutputStream(new FileOutputStream(mFile));
			// Data is copied in 1024-byte chunks; size holds how many bytes each read filled, and
			// -1 marks the end of the body.
			byte[] buf = new byte[1024];
			int size;
			while ((size = in.read(buf)) != -1) {
				out.write(buf, 0, size);
			}
			out.flush();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
		return null;
	}
}
