package com.lorleno.android;

import com.lorleno.cloud.Cloud;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Starts the cloud stand-in for the tests, and has this JVM trust it as stubs/run does. */
public final class Servers {
    private Servers() {
    }

    public static Cloud cloud() throws Exception {
        Cloud cloud = Cloud.shared();
        System.setProperty("javax.net.ssl.trustStore", Cloud.TRUST_STORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", Cloud.TRUST_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(Cloud.TRUST_STORE)) { trust.load(in, Cloud.TRUST_PASSWORD.toCharArray()); }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // Every test starts signed out, with a fresh account session and tasks, as a new process would.
        for (Class<?> single : new Class<?>[]{com.lorleno.android.account.AccountSession.class, com.lorleno.android.tasks.Tasks.class}) {
            java.lang.reflect.Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return cloud;
    }
}
