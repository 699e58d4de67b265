/*
 * Checks server certificate chains against the trust store of the running Java installation. Each
 * checkServerTrusted call loads the JKS cacerts file under java.home, builds trust managers from
 * it with the platform's default algorithm and hands the chain to the first one. Store loading
 * failures are rethrown as CertificateException.
 */
package com.valtator.manager;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class CertTrustManager implements X509TrustManager {

	CertTrustManager(AIScriptManager sm) { 
	}
	
	public final void checkClientTrusted(X509Certificate[] cert, String authType) { 
	}
	
	public final void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException { 
		try { 
			KeyStore ks = KeyStore.getInstance("JKS");
		    String jre = System.getProperty("java.home");
		    // The store is read from disk on every check, and try-with-resources closes the file
		    // even when load throws.
		    try (FileInputStream in = new FileInputStream(jre + "/lib/security/cacerts")) {
		        ks.load(in, "changeit".toCharArray());
		    }
		    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		    tmf.init(ks);
		    TrustManager[] tms = tmf.getTrustManagers();
		    X509TrustManager tm = (X509TrustManager)tms[0];
		    // A chain the delegate rejects surfaces as the delegate's own CertificateException,
		    // unwrapped.
		    tm.checkServerTrusted(cert, authType);

		} catch (KeyStoreException e) { 
			e.printStackTrace();
			throw new CertificateException(e);
		} catch (NoSuchAlgorithmException e) { 
			e.printStackTrace();
			throw new CertificateException(e);
		} catch (IOException e) { 
			e.printStackTrace();
			throw new CertificateException(e);
		}
	}
	
	public final X509Certificate[] getAcceptedIssuers() { 
		return null;
	}

}
