/*
 * Polls an upload directory on a Timer and, while Wi-Fi is connected, sends up to eight files per
 * pass to an S3 bucket through TransferManager, deleting each file whose upload reports no error.
 * It also holds one lazily created HttpClient with 60-second timeouts, shared through static
 * fields, and GET and POST helpers that return the response stream and store its content type for
 * lastHeaderType. uploadTextFile uses the multipart helper to post a file with device and session
 * fields, and sets the synchronized busy flag for the duration of the request. The RecogService
 * given to the constructor supplies the upload directory, device id, version, checksum and
 * preferences. schedule must run before cancel, because cancel uses the task that initTimer
 * creates.
 */
package com.belsatia.voicedial;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.regions.Regions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DataUpload {

	/**
	 * Static, so every instance shares it; the constructor and each initTimer call replace it with
	 * a new Timer.
	 */
	private static Timer mUploadTimer;
    /**
     * Task built by the most recent initTimer call; cancel stops this one.
     */
    private static TimerTask mTimerTask;
    RecogService service = null;
    /**
     * Endpoint that uploadTextFile posts its multipart form to.
     */
    private String mHttpServer = "http://uploads.example/public/voicedial/3/server.tcl";

    /**
     * Shared by all HTTP helpers and all instances; initHttpClient creates it once and later calls
     * reuse it.
     */
    protected static HttpClient httpClient = null;
    /**
     * Content-Type of the last response whose stream a helper returned; each such call overwrites
     * it.
     */
    protected static Header type = null;
    /**
     * Repeat interval in milliseconds passed to Timer.schedule.
     */
    private int period;
    public UploadService serviceType;

    /**
     * Stores the service and polling period and creates a Timer, but schedules nothing; periodic
     * work starts only in schedule. serviceType is set to UPLOAD_SENSORY here.
     */
    DataUpload(Context cont, RecogService service, int pollingPeriod) {
        // timer used to check for files to upload periodically
        mUploadTimer = new Timer();
        this.service = service;
        period = pollingPeriod;
        serviceType = UploadService.UPLOAD_SENSORY;
    }

    /**
     * Returns true only when a service is present and the Wi-Fi NetworkInfo reports connected; a
     * null manager or null network info gives false instead of throwing.
     */
    private boolean isConnectedViaWifi() {
        boolean connected = false;
        if (service != null) {
            ConnectivityManager connMgr = (ConnectivityManager) service
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo mWifi = connMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mWifi != null)
                    connected = mWifi.isConnected();
            }
        }
        return connected;
    }

    // ***************************
    // ***** HTTP FUNCTIONS ******
    // **************************

    public static final int TIMEOUT = 60000; // timeout for http connections

    /**
     * Create one instance of HttpClient to be used by all HTTP comms
     */
    public static void initHttpClient() {
        // Builds the client only on the first call; after that the null check skips the setup.
        if (httpClient == null) {
            httpClient = new DefaultHttpClient();
            HttpParams params = httpClient.getParams();
            // Connection, socket read and pooled-connection wait timeouts are each 60000 ms, which
            // is 60 seconds.
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT); // milliseconds
            HttpConnectionParams.setSoTimeout(params, TIMEOUT); // milliseconds
            ConnManagerParams.setTimeout(params, TIMEOUT);
        }
    }

    /**
     * performs simple http (get) operation
     * 
     * @param url
     *            - http server
     * @return http stream
     */
    public static InputStream httpGet(String url) {
        // Returns null on any exception; unlike the POST helpers it does not check the status
        // code, so it also returns the body of a non-200 reply.
        InputStream is = null;
        try {
            initHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse resp = httpClient.execute(httpGet);
            is = resp.getEntity().getContent();
            type = resp.getEntity().getContentType();
        } catch (Exception e) {
            Main.mylog.d("VoiceDial", "httpGet: Exception: " + e);
        }
        // return the stream
        return is;
    }

    /**
     * performs simple http (post) operation
     * 
     * @param url
     *            - http server
     * @param params
     *            - params for post request
     * @return http stream
     */
    public InputStream httpPost(String url, ArrayList<NameValuePair> params) {
        InputStream is = null;
        try {
            initHttpClient();
            HttpPost httpPost = new HttpPost(url);
            // With null params the POST is sent without a body.
            if (params != null)
                httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            // Execute HTTP Post Request
            HttpResponse resp = httpClient.execute(httpPost);
            // Only a 200 reply yields a stream; any other status is logged and null comes back, so
            // callers treat null as failure.
            if (resp.getStatusLine().getStatusCode() == 200) {
                is = resp.getEntity().getContent();
                type = resp.getEntity().getContentType();
            } else {
                Main.mylog.w("VoiceDial", "HTTP ERROR: Unexpected status:"
                        + resp.getStatusLine());
            }
        } catch (IOException e) {
            // Only IOException is caught here; runtime exceptions from execute reach the caller.
            Main.mylog.w("VoiceDial", "HTTP ERROR: myHttpPost: IOEXception: " + e);
        }
        // return the stream
        return is;
    }

    /**
     * performs multipart http (post) operation
     * 
     * @param url
     *            - http server
     * @param reqEntity
     *            - multipart entity for post request
     * @return http stream
     */
    public InputStream httpMultipartPost(String url, MultipartEntity reqEntity) {
        InputStream is = null;
        try {
            initHttpClient();
            HttpPost httpPost = new HttpPost(url);
            if (reqEntity != null)
                httpPost.setEntity(reqEntity);
            // Execute HTTP Post Request
            HttpResponse resp = httpClient.execute(httpPost);
            // Same contract as httpPost: a stream for 200, null for any other status or an
            // IOException.
            if (resp.getStatusLine().getStatusCode() == 200) {
                is = resp.getEntity().getContent();
                type = resp.getEntity().getContentType();
            } else {
                Main.mylog.w("VoiceDial", "HTTP ERROR: Unexpected status: "
                        + resp.getStatusLine());
            }
        } catch (IOException e) {
            Main.mylog.w("VoiceDial", "HTTP ERROR: myHttpMultipartPost: IOException: " + e);
        }
        // return the stream
        return is;
    }

    /**
     * @return last content-type from HTTP reply
     */
    public static String lastHeaderType() {
        // type starts as null, so at least one helper must have stored a content type before this
        // is called.
        return type.toString();
    }

    // ********************************************
    // *********** PERIODIC LOG UPLOAD ************
    // *******************************************
    private void initTimer(long delay) {
        // Each call makes a fresh Timer and task; the first run comes after delay ms and later
        // runs follow every period ms.
        mUploadTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                boolean verbose = false;
                // Drops the Timer thread to minimum priority so that uploads compete less with
                // other work.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                boolean uploadSuccess = false;
                // Files go only over Wi-Fi; without it this pass does nothing and the next period
                // tries again.
                if (isConnectedViaWifi()) {
                    String[] files = service.uploadDir.list();
                    if (files != null && files.length > 0) {
                        // At most eight files per pass. For example, with 20 queued files the
                        // first eight in list() order are tried now, and because successful ones
                        // are deleted, the rest come up in later passes.
                        for (int i = 0; i < files.length && i < 8; i++) {
                            String fname = files[i];
                            uploadSuccess = false;
                            long startTime = System.currentTimeMillis();
                            boolean uploaded = uploadFileAws(fname);
                            long uploadTime = System.currentTimeMillis()
                                    - startTime;
                            Main.mylog.d("VoiceDial",
                                    "*** UPLOAD TIME (aws): " + uploadTime + "ms");
                            // A file is deleted only after uploadFileAws reported success, so a
                            // failed file stays in the directory and is tried again on a later
                            // pass.
                            if (uploaded)
                                uploadSuccess = true;
                            if (uploadSuccess) {
                                (new File(service.uploadDir, fname)).delete();
                            }
                        } // for i
                    } // files != null
                    else if (verbose)
                        Main.mylog.d("VoiceDial",
                                "Nothing to upload");
                } else if (verbose)
                    Main.mylog.d("VoiceDial",
                            "No wifi connected. Not uploading.");
                mUploadTimer = null;
            } // run
        }; // new TimerTask
        // A Timer runs its tasks on a single thread, so passes never overlap. With this
        // fixed-delay form, a long pass pushes the later runs back.
        mUploadTimer.schedule(mTimerTask, delay, period);
    }

    /**
     * Convert Http results to string
     * 
     * @param is
     *            - InputStream results from Http post
     * @return String version of Http results
     */
    public static String stream2str(InputStream is) {
        // Returns null if reading fails. Otherwise every line, the last included, ends in a
        // newline, so a body "ok" becomes "ok\n". The bytes are decoded with the platform default
        // charset.
        String ret = null;
        try {
            BufferedReader bufReader = new BufferedReader(
                    new InputStreamReader(is), 4096);
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = bufReader.readLine()) != null) {
                total.append(line).append('\n');
            }
            // Closing the reader also closes the wrapped stream.
            bufReader.close();
            ret = total.toString();
        } catch (Exception e) {
            Main.mylog.d("VoiceDial", "stream2str: Exception: " + e);
        }
        return ret;
    }

    /**
     * Blocks the calling thread until the transfer ends, polling every 250 ms; builds a new
     * credentials provider and TransferManager on each call and returns false only when
     * waitForUploadResult throws.
     */
    private boolean uploadFileAws(final String inFile) {
        // Stays true unless one of the exceptions below is caught.
        boolean res = true; // required file upload returns true
        boolean verbose = false;

        // initialize the CognitoCredentialsProvider
        AWSCredentialsProvider mCredentialsProvider = new CognitoCredentialsProvider(
                "YOUR_AWS_ACCOUNT_ID", // account id
                "YOUR_COGNITO_IDENTITY_POOL_ID", // cognitoIdentityPoolId
                "YOUR_UNAUTH_ROLE_ARN", // unAuthRoleArn
                "YOUR_AUTH_ROLE_ARN", // authRoleArn
                Regions.US_EAST_1);

        // set parameters
        String bucketName = "example-upload-bucket";
        TransferManager mTransferManager = new TransferManager(
                mCredentialsProvider);

        // The object key is version/devid/file name; for example, version 3.1, device abc and file
        // log1.txt give 3.1/abc/log1.txt.
        String bucketPath = service.versionNum + "/" + service.devid + "/"
                + inFile; // keyName
        // upload file to s3 server
        // initiate the upload
        if (verbose)
            Main.mylog.d("VoiceDial", "uploadFileAws: starting upload");
        if (verbose)
            Main.mylog.d("VoiceDial", "Bucket = " + bucketName
                    + ", Bucket Path = " + bucketPath);
        // upload returns at once while the manager's threads carry out the transfer.
        final Upload upload = mTransferManager
                .upload(bucketName, bucketPath, new File(service.uploadDir,
                        inFile));
        // An interrupt during the sleep is printed and the loop keeps polling until the transfer
        // is done.
        while (upload.isDone() == false) {
            int current = Math.round((float) upload.getProgress()
                    .getPercentTransferred());
            if (verbose)
                Main.mylog.d("VoiceDial", "Progress: " + current);
            try {
                Thread.sleep(250);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        try {
            // isDone is true for both success and failure; only this call tells them apart, by
            // throwing on failure.
            upload.waitForUploadResult();
        } catch (AmazonServiceException e) {
            res = false;
            e.printStackTrace();
        } catch (AmazonClientException e) {
            res = false;
            e.printStackTrace();
        } catch (InterruptedException e) {
            res = false;
            e.printStackTrace();
        }
        // The manager's threads end with each upload.
        mTransferManager.shutdownNow();
        Main.mylog.d("vvdemo",
                "uploadFileAws: upload finished");
        return res;
    }

    /**
     * Returns true only when the upload preference is on, a network is active and the server
     * answered 200 with a stream.
     */
    private boolean uploadTextFile(String infile) {
        boolean res = false;

        // An unset preference counts as enabled, because the default is true.
        if (service.getPref("pref_upload", true) == false) {
            Main.mylog.d("VoiceDial",
                    "Upload disabled in Settings");
            return res;
        } else
            Main.mylog.d("VoiceDial", "Uploading: " + infile);
        File file = new File(service.uploadDir, infile);
        ConnectivityManager cm = (ConnectivityManager) service
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Any active network is accepted here, unlike the Wi-Fi-only check on the timer path.
        if (cm.getActiveNetworkInfo() != null)
        {
            // The busy flag is set only after the preference check passes and is cleared at the
            // end on every path that follows.
            setBusy(true);
            try {
                MultipartEntity reqEntity = new MultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE);
                String username = service.mSharedPref.getString(
                        "pref_user_name", "");
                // An empty user name falls back to the device id.
                if (username.equals(""))
                    username = service.devid;
                SimpleDateFormat hourFormat = new SimpleDateFormat("yyyyMMdd_HH",
                        Locale.US);
                // The session is the current date and hour, so an upload at 14:05 gets a value
                // ending in _14, and all uploads in the same hour share one session.
                mSession = hourFormat.format(System.currentTimeMillis());

                reqEntity.addPart("cmd", new StringBody("upload"));
                reqEntity.addPart("devid", new StringBody(service.devid));
                reqEntity.addPart("appversion", new StringBody(service.versionNum));
                reqEntity.addPart("username", new StringBody(username));
                reqEntity.addPart("session", new StringBody(mSession));
                reqEntity.addPart("filename", new StringBody(infile));

                // A .wav file goes in a part named wav; any other file goes in payload.
                if (infile.endsWith(".wav"))
                    reqEntity.addPart("wav", new FileBody(file));
                else
                    reqEntity.addPart("payload", new FileBody(file));
                InputStream is = httpMultipartPost(mHttpServer, reqEntity);
                if (is != null) // stream is null, means bad connection
                {
                    String result = stream2str(is);
                    is.close();
                    // The service's current checksum is written to preferences only after the
                    // server replied.
                    service.setPref("pref_upload_checksum",String.valueOf(service.checksum.getValue()));
                    Main.mylog.d("VoiceDial", "Upload reply: " + result);
                    res = true;
                }
            } catch (Exception e) {
            }
        } // isConnected
        else {
            Main.mylog.d("VoiceDial",
                    "Upload disabled in Settings or no internet connection");
        }

        setBusy(false);
        return res;
    }

    /**
     * Stops the task from the last schedule call; the Timer and its thread are not cancelled here.
     */
    public void cancel() {
        mTimerTask.cancel();
    }

    public void schedule() {
        // The first pass comes 5 seconds after this call and later passes follow every period ms.
        initTimer(5000); // 5 sec if wifi connected
    }

    /**
     * Synchronized on this instance, so writes through setBusy and reads through getBusy see each
     * other across threads.
     */
    synchronized void setBusy(boolean b) {
        mBusy = b;
    }

    synchronized boolean getBusy() {
        return (mBusy);
    }

    /**
     * Set to true by uploadTextFile while a send is in progress, and read through getBusy.
     */
    public boolean mBusy = false;
    /**
     * Holds the session value from the latest uploadTextFile call.
     */
    private String mSession = "";

    /**
     * Copies src into dst in 1024-byte chunks and overwrites dst if it already exists.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream, which ends the loop.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

}
