/*
 * Checks UriUtils' static base URI and the URLs built from it, as well as the way startWithHttp
 * normalizes a typed server address. BASE_URI is shared static state, so initBaseUri must run
 * before the str* and uriFor calls read it.
 */
package ch.idinfo.android.lib.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriUtilsTest {

	@Test
	public void urlsOfTheServer() {
		// A root with a trailing slash and a base that already ends in /r both yield the same
		// BASE_URI, so init applied to its own output is unchanged. The root, app and well-known
		// URLs drop the /r, while uriFor appends its path after it.
		UriUtils.initBaseUri("https://idweb.example.ch/");
		assertEquals("https://idweb.example.ch/r", UriUtils.BASE_URI);
		UriUtils.initBaseUri("https://idweb.example.ch/r");
		assertEquals("https://idweb.example.ch/r", UriUtils.BASE_URI);
		assertEquals("https://idweb.example.ch/", UriUtils.strForRoot());
		assertEquals("https://idweb.example.ch/app/agenda", UriUtils.strForApp("agenda"));
		assertEquals("https://idweb.example.ch/.well-known/msal.json", UriUtils.strForWellKnown("msal.json"));
		assertEquals("https://idweb.example.ch/r/core/apps", UriUtils.uriFor("/core/apps").toString());
	}

	@Test
	public void startWithHttp() {
		// Input is trimmed first. localhost without a scheme gets http, and other bare hosts get
		// https. Another scheme or a malformed http prefix is replaced, while an upper-case HTTP
		// is kept. A host that merely starts with the letters http is not read as a scheme. Blank
		// or null input gives null.
		assertEquals("http://localhost:8080", UriUtils.startWithHttp("  localhost:8080 "));
		assertEquals("https://idweb.example.ch", UriUtils.startWithHttp("idweb.example.ch"));
		assertEquals("https://idweb.example.ch", UriUtils.startWithHttp("ftp://idweb.example.ch"));
		assertEquals("HTTP://idweb.example.ch", UriUtils.startWithHttp("HTTP://idweb.example.ch"));
		assertEquals("http://idweb.example.ch", UriUtils.startWithHttp("http//idweb.example.ch"));
		assertEquals("https://idweb.example.ch", UriUtils.startWithHttp("https:idweb.example.ch"));
		assertEquals("https://httpbin.example.ch", UriUtils.startWithHttp("httpbin.example.ch"));
		assertNull(UriUtils.startWithHttp(" "));
		assertNull(UriUtils.startWithHttp(null));
	}
}
