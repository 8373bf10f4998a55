package com.belsatia.voicedial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsatia.stubs.AwsStandIn;
import com.belsatia.stubs.Handset;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Recognition logs reach S3 over wifi on DataUpload's timer. */
public class UploadTest extends AppTestBase {

    File[] logs() {
        return main.mRecogService.uploadDir.listFiles();
    }

    @Test
    public void logsAreUploadedOverWifiAndDeletedOnceUploaded() throws Exception {
        File s3 = Files.createTempDirectory("s3").toFile();
        startListening();
        RecogService rs = main.mRecogService;
        rs.mkUpload("log0_", ".txt", "Recog 0: john smith @home (1.0)\n");
        File first = logs()[0];
        byte[] content = Files.readAllBytes(first.toPath());

        // no wifi: nothing is sent and the log stays
        Handset.run(6000);
        assertEquals(1, logs().length);

        // wifi but no server: the upload fails and the log stays for the next run; a run in
        // progress is not interrupted, so it is given time to end
        Handset.setWifi(app, true);
        rs.mSharedPref.edit().putBoolean("pref_upload", false).commit();
        rs.mSharedPref.edit().putBoolean("pref_upload", true).commit();
        Handset.run(15000);
        assertEquals(1, logs().length);
        for (int i = 1; i < 10; i++)
            rs.mkUpload("log" + i + "_", ".txt", "Recog 0: john smith @home (1.0)\n");

        // with the server up, at most 8 go in one run, each deleted once uploaded
        try (AwsStandIn aws = new AwsStandIn(s3)) {
            rs.mSharedPref.edit().putBoolean("pref_upload", false).commit();
            rs.mSharedPref.edit().putBoolean("pref_upload", true).commit();
            assertTrue(Handset.runUntil(30000, () -> logs().length == 2));
            Handset.run(1000);
            assertEquals(2, logs().length);
        }
        File bucket = new File(s3, "example-upload-bucket/3.0/5a1d2c3b4e5f6071");
        assertEquals(8, bucket.list().length);
        // each upload's transfer threads have ended
        for (Thread t : Thread.getAllStackTraces().keySet())
            assertFalse(t.getName(), t.getName().startsWith("s3-transfer-manager-worker"));
        if (!first.exists())
            assertArrayEquals(content, Files.readAllBytes(new File(bucket, first.getName()).toPath()));
    }
}
