package com.valvono.plugin.cyberark;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the vault's REST interface (https://server/PasswordVault/API): logs on with a user's
 * password by one of the logon methods, finds an account by name in a safe, retrieves its password
 * and logs off again. Failures, the vault's refusals among them, throw IOException.
 */
public class CyberArkAuth {
	/** The reason given for a password retrieval when one is asked for. */
	static final String REASON = "Workflow step: WinRM command";
	private static final Logger log = LoggerFactory.getLogger("wfplugins.cyberark.auth");

	private final String base;
	private final AuthType authType;
	private final String password;
	private final String username;
	private final boolean sslignore;
	private final boolean qreason;

	/**
	 * @param server    the vault's host name, with ":port" where it is not 443
	 * @param sslignore whether to accept any certificate and host name
	 * @param qreason   whether to give a reason with the password retrieval
	 */
	public CyberArkAuth(String server, AuthType authType, String password, String username, boolean sslignore,
						boolean qreason) {
		this.base = "https://" + server + "/PasswordVault/API";
		this.authType = authType;
		this.password = password;
		this.username = username;
		this.sslignore = sslignore;
		this.qreason = qreason;
	}

	/**
	 * The user name and password of the account named targetname (its user name or object name) in
	 * safe safeName, in a session of its own.
	 */
	public CyberArkCredential getcredential(String targetname, String safeName) throws IOException {
		JSONObject logon = new JSONObject();
		logon.put("username", username);
		logon.put("password", password);
		String token = (String) call("POST", "/auth/" + authType.method + "/Logon", null, logon);
		try {
			JSONObject found = (JSONObject) call("GET", "/Accounts?search=" + encode(targetname)
					+ "&filter=" + encode("safeName eq " + safeName), token, null);
			for (Object o : (JSONArray) found.get("value")) {
				JSONObject account = (JSONObject) o;
				if (targetname.equalsIgnoreCase((String) account.get("userName"))
						|| targetname.equals(account.get("name"))) {
					JSONObject retrieve = new JSONObject();
					if (qreason) {
						retrieve.put("reason", REASON);
					}
					String secret = (String) call("POST", "/Accounts/" + encode((String) account.get("id"))
							+ "/Password/Retrieve", token, retrieve);
					return new CyberArkCredential((String) account.get("userName"), secret);
				}
			}
			throw new IOException("No account " + targetname + " in safe " + safeName);
		} finally {
			try {
				call("POST", "/Auth/Logoff", token, null);
			} catch (IOException e) {
				log.warn("Logoff failed: {}", e.toString());
			}
		}
	}

	/**
	 * One call of the REST interface: the JSON body sent (or none) and the JSON value returned.
	 */
	private Object call(String method, String path, String token, JSONObject body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		if (sslignore && c instanceof HttpsURLConnection) {
			((HttpsURLConnection) c).setSSLSocketFactory(trustAll().getSocketFactory());
			((HttpsURLConnection) c).setHostnameVerifier((host, session) -> true);
		}
		c.setRequestMethod(method);
		if (token != null) {
			c.setRequestProperty("Authorization", token);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Object value = JSONValue.parse(text);
			if (status >= 400) {
				Object message = value instanceof JSONObject ? ((JSONObject) value).get("ErrorMessage") : text;
				throw new IOException("Vault refused " + method + " " + path.replaceFirst("\\?.*", "") + ": "
						+ status + " " + message);
			}
			return value;
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static SSLContext trustAll() throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[]{new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}}, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
