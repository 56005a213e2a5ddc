package com.ibm.fluidquery.eloquaphoenix.api.auth;

import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import com.ibm.fluidquery.eloquaphoenix.api.ExceptionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.core.CharsetUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.CoreUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.Charset;

/**
 * Support routines for HTTP authentication.
 */
class AuthSupport {
	/**
	 * Built once when the class loads and shared by every client that fetchDelimitedText creates.
	 */
	private static Registry<AuthSchemeProvider> authRegistry;

	static {
		authRegistry = RegistryBuilder.<AuthSchemeProvider> create()
				.register("NTLM", new NTLMSchemeFactory())
				.register("Basic", new BasicSchemeFactory())
				.register("Digest", new DigestSchemeFactory())
				.register("Negotiate", new SPNegoSchemeFactory())
				.register("Kerberos", new KerberosSchemeFactory())
				.build();
	}

	/**
	 * Fetch first text based on selected start/end markers.
	 * 
	 * @param retries
	 *            number of times to retry before abort
	 * @param uri
	 *            target
	 * @param start
	 *            start string
	 * @param end
	 *            end string
	 * @param username
	 *            of user
	 * @param password
	 *            of user
	 * @param domain
	 *            of user
	 * @return text between markers
	 * @throws IOException
	 *             on fetch failure
	 */
	static String fetchDelimitedText(int retries, URI uri, String start, String end, String username, String password,
			String domain) throws IOException {
		InputStreamReader isr = null;
		HttpGet httpGet = null;
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = null;

		try {
			InetAddress myHost = InetAddress.getLocalHost();
			httpClient = HttpClients.custom().setDefaultAuthSchemeRegistry(authRegistry).build();
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			// The credentials apply to any host, port and realm, with the local host name sent as
			// the workstation.
			credentialsProvider.setCredentials(
					AuthScope.ANY,
					new NTCredentials(username, password, myHost.getHostName(), domain));
			HttpClientContext localContext = HttpClientContext.create();
			localContext.setCredentialsProvider(credentialsProvider);

			httpGet = new HttpGet(uri);

			/* perform several attempts at retrieving page from server */
			for (int ii = 0; ii <= retries; ii++) {
				// Sends at most retries + 1 requests and stops at the first 200; with retries = 2
				// that is three attempts.
				response = httpClient.execute(httpGet, localContext);
				if (response.getStatusLine().getStatusCode() == 200) {
					break; // break out of attempts loop
				}
				// A refused response is closed so that its connection goes back to the pool; its
				// status line stays readable.
				CoreUtils.closeQuietly(response);
			}

			// A status other than 200 after the last attempt gives null, not an exception.
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}

			// the page fetched from server
			Charset charset = CharsetUtils.charsetOf(response.getEntity());
			isr = new InputStreamReader(response.getEntity().getContent(), charset);
			String page = CoreUtils.readText(isr, 0);

			// isolate first target string from page. First
			// leading marker...then closing marker
			int start1 = page.indexOf(start);
			int end1 = -1;
			if (start1 != -1) {
				// The end marker is searched only after the start marker, so with "<a>" and "</a>"
				// the page "x<a>id</a>" gives "id".
				end1 = page.indexOf(end, start1 + start.length());
			}
			// Null when either marker is missing; only the first pair is returned.
			if (end1 != -1) {
				return page.substring(start1 + start.length(), end1);
			} else {
				return null;
			}

		} catch (IOException ex) {
			// IOException passes through unchanged, so only other failures get wrapped below.
			throw ex;
		} catch (Exception ex) {
			// rethrow any other failures as IO failures
			throw new IOException(ex);
		} finally {
			CoreUtils.closeQuietly(isr);
			CoreUtils.closeQuietly(response);
			CoreUtils.closeQuietly(httpGet);
			CoreUtils.closeQuietly(httpClient);
		}
	}

	/**
	 * Instantiate the Jetty auth handler for the session
	 * 
	 * @param session
	 *            current session
	 * @return the auth handler
	 */
	static TokenProvider instantiateJettyHandler(Session session) {
		try {
			// The class is loaded by name and must be a TokenProvider with a public constructor
			// taking a Session; any reflective failure goes to ExceptionFactory.
			return (TokenProvider) Class.forName("com.ibm.fluidquery.eloquaphoenix.jetty.dda")
					.getConstructor(Session.class).newInstance(session);
		} catch (Exception e) {
			throw ExceptionFactory.create(null, e, 9955);
		}
	}

}
