/*
 * Wraps a Paho MqttAndroidClient that uses mutual TLS. The constructor creates the client and
 * immediately starts an asynchronous connect. The connect builds an SSL socket factory from
 * ca.pem, cert.pem and key.pem in the app's files directory. On a successful connect it configures
 * offline buffering and subscribes to every topic under "kj/". Callers attach message handling
 * through setCallback after construction and end the session with disconnect.
 */
package pl.calnetia.homsapp;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MqttHelper {

    private static String TAG = "HOMS MqttHelper";
    /**
     * Public so callers can use the client directly, for example to publish.
     */
    public MqttAndroidClient mqttAndroidClient;

    final String serverUri;
    final String clientId;

    /**
     * The "#" multi-level wildcard matches "kj" and every topic below it.
     */
    final String mqttTopic = "kj/#";

    public MqttHelper(Context context, String serverUri, String clientId) {
        this.serverUri = serverUri;
        this.clientId = clientId;

        mqttAndroidClient = new MqttAndroidClient(context, serverUri, clientId);

        // Returns before the connection completes; the outcome is reported only to the listener
        // inside connect.
        connect(context);
    }

    public void setCallback(MqttCallbackExtended callback) {
        mqttAndroidClient.setCallback(callback);
    }


    /**
     * Builds a TLSv1.2 socket factory: the CA certificate goes into a trust store that verifies
     * the server, and the client certificate with its private key goes into a key store presented
     * to the server.
     */
    public static SSLSocketFactory getSocketFactory(final InputStream caCrtInputStream, InputStream crtInputStream, InputStream keyInputStream,
                                                    String password) throws Exception {

        // Security.addProvider returns -1 without adding when the provider is already installed,
        // so repeated calls do not stack providers.
        Security.addProvider(new BouncyCastleProvider());

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        BufferedInputStream bis = new BufferedInputStream(caCrtInputStream);
        X509Certificate caCert = null;

        // Each pass parses one certificate, keeping only the last one, so a PEM file with a chain
        // leaves just its final certificate.
        while (bis.available() > 0) {
            caCert = (X509Certificate) certificateFactory.generateCertificate(bis);
        }

        bis = new BufferedInputStream(crtInputStream);

        X509Certificate cert = null;
        while (bis.available() > 0) {
            cert = (X509Certificate) certificateFactory.generateCertificate(bis);
        }

        // The cast requires the parser to return a PEMKeyPair, which is what an unencrypted
        // traditional key block yields; other key encodings fail here with a ClassCastException.
        Object pemObject = new PEMParser(new InputStreamReader(keyInputStream)).readObject();// Read Private Key
        KeyPair key = new JcaPEMKeyConverter().setProvider(new BouncyCastleProvider()).getKeyPair((PEMKeyPair) pemObject);

        // CA certificate is used to authenticate server
        KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null initialises an empty in-memory store instead of reading one from a
        // stream.
        caKs.load(null, null);
        caKs.setCertificateEntry("cert-certificate", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(caKs);

        // client key and certificates are sent to server so it can authenticate us
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setCertificateEntry("certificate", cert);
        // The same password must protect the key entry and initialise the KeyManagerFactory,
        // otherwise the key cannot be recovered.
        ks.setKeyEntry("private-cert", key.getPrivate(), password.toCharArray(), new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());

        // finally, create SSL socket factory
        SSLContext context = SSLContext.getInstance("TLSv1.2");

        // A null SecureRandom makes the context use its default source.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private void connect(Context context) {

        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        // This connect listener covers only this call, so after an automatic reconnect with a
        // clean session, restoring subscriptions is left to the callback passed to setCallback.
        mqttConnectOptions.setAutomaticReconnect(true);
        mqttConnectOptions.setCleanSession(true);

        // Try-with-resources closes all three streams. If a file is missing, the exception is
        // printed and the connect below still runs, without the custom socket factory.
        try (InputStream caCrtInputStream = new FileInputStream(new File(context.getFilesDir().getPath() + "/ca.pem"));
             InputStream crtInputStream = new FileInputStream(new File(context.getFilesDir().getPath() + "/cert.pem"));
             InputStream keyInputStream = new FileInputStream(new File(context.getFilesDir().getPath() + "/key.pem"))) {
            SSLSocketFactory sslSocketFactory = getSocketFactory(caCrtInputStream, crtInputStream, keyInputStream, "");
            mqttConnectOptions.setSocketFactory(sslSocketFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.w(TAG, "mqttAndroidClient.connect onSuccess ");
                    //we are connected
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    // Up to 100 messages are held in memory while offline. Because oldest messages
                    // are not deleted, publishing with a full buffer is refused rather than
                    // evicting old messages.
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                    subscribeTopic(mqttTopic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.w(TAG,"Failed to connect to: " + serverUri + exception.toString());
                }
            });

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void subscribeTopic(String topic) {
        try {
            // Subscribes at QoS 0, so messages are delivered at most once.
            mqttAndroidClient.subscribe(topic,0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.i(TAG,"subscribed succeed");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.i(TAG,"subscribed failed");
                }
            });

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the client's service resources and closes it, then attempts the disconnect; a
     * failure is only printed.
     */
    public void disconnect() {
        Log.i(TAG, "Mqtt disconnect");
        mqttAndroidClient.unregisterResources();
        mqttAndroidClient.close();
        try {
            mqttAndroidClient.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

}
