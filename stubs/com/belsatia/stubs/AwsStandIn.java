/*
 * Stand-in for the AWS services that DataUpload reaches, which cannot be reached here: a small
 * HTTPS server on 127.0.0.1:443. Cognito (GetId, GetOpenIdToken) and STS
 * (AssumeRoleWithWebIdentity) are a plain sign-in stand-in that hands out made-up credentials; S3
 * PutObject stores the object in a folder (<folder>/<bucket>/<key>) and answers its ETag.
 * Settings, not code, point the AWS SDK here: the JVM's hosts file (stubs/aws-hosts) and a trust
 * store for the self-signed certificate that stubs/aws-keys.sh makes (system properties
 * javax.net.ssl.trustStore and aws.stand-in.keys, set by the build).
 */
package com.belsatia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AwsStandIn implements AutoCloseable {
    private final ServerSocket server;
    private final File folder;

    /** Starts serving; objects are stored under folder. */
    public AwsStandIn(File folder) throws Exception {
        this.folder = folder;
        char[] pass = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("aws.stand-in.keys"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "AwsStandIn");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> answer(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n';)
            if (c != '\r')
                b.write(c);
        return b.toString("UTF-8");
    }

    private void answer(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String h; !(h = line(in)).isEmpty();) {
                int colon = h.indexOf(':');
                headers.put(h.substring(0, colon).trim().toLowerCase(Locale.US), h.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String host = headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
            String target = headers.getOrDefault("x-amz-target", "");
            String text = new String(body, StandardCharsets.UTF_8);
            String type = "application/x-amz-json-1.1";
            String reply;
            String etag = null;
            // No request signature is checked here, and any caller gets the same fixed identity
            // and token, unlike Cognito, which validates the request and issues identities per
            // pool.
            if (target.endsWith(".GetId")) {
                reply = "{\"IdentityId\":\"us-east-1:stand-in-identity\"}";
            } else if (target.endsWith(".GetOpenIdToken")) {
                reply = "{\"IdentityId\":\"us-east-1:stand-in-identity\",\"Token\":\"stand-in-token\"}";
            } else if (text.contains("Action=AssumeRoleWithWebIdentity")) {
                type = "text/xml";
                reply = "<AssumeRoleWithWebIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
                        + "<AssumeRoleWithWebIdentityResult><Credentials><AccessKeyId>STANDIN</AccessKeyId>"
                        + "<SecretAccessKey>stand-in-secret</SecretAccessKey><SessionToken>stand-in-session</SessionToken>"
                        + "<Expiration>2099-01-01T00:00:00Z</Expiration></Credentials>"
                        + "</AssumeRoleWithWebIdentityResult></AssumeRoleWithWebIdentityResponse>";
            } else if (request[0].equals("PUT") && host.endsWith(".s3.amazonaws.com")) {
                // Only virtual-hosted names are taken, so a path-style or regional S3 host reaches
                // the 400 below, though S3 accepts those.
                String bucket = host.substring(0, host.length() - ".s3.amazonaws.com".length());
                // The key is used as written in the path, without the URL-decoding S3 applies.
                File object = new File(new File(folder, bucket), request[1].replaceFirst("^/", "").split("\\?")[0]);
                object.getParentFile().mkdirs();
                Files.write(object.toPath(), body);
                StringBuilder md5 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(body))
                    md5.append(String.format("%02x", b));
                etag = "\"" + md5 + "\"";
                type = "text/plain";
                reply = "";
            } else {
                // Every other request, an S3 GET or DELETE among them, is refused here, where the
                // real services would serve it.
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                return;
            }
            byte[] r = reply.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: "
                    + r.length + "\r\nConnection: close\r\nx-amzn-RequestId: stand-in\r\n");
            if (etag != null)
                head.append("ETag: ").append(etag).append("\r\n");
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            out.write(r);
            out.flush();
        } catch (Exception e) {
            // a client that went away
        }
    }
}
