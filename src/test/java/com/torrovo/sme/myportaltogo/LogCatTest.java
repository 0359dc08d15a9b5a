/*
 * Checks that the LogCat plugin's sendLogs answers with the device log, and gives a different
 * answer once the file named by ROBOLECTRIC_LOG is empty.
 */
package com.torrovo.sme.myportaltogo;

import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogCatTest {

    @Test
    public void sendLogsAnswersTheDeviceLogOrEmpty() throws Exception {
        Phone.Page page = new Phone.Page(Phone.launch());
        Log.i("LogCatTest", "a line for the log");

        assertTrue(page.exec("LogCat", "sendLogs", "[]").contains("I/LogCatTest: a line for the log"));

        // Opening and closing a FileOutputStream on the path truncates the file to zero bytes;
        // ROBOLECTRIC_LOG must be set for this to work.
        new FileOutputStream(System.getenv("ROBOLECTRIC_LOG")).close();
        assertTrue(page.exec("LogCat", "sendLogs", "[]").contains("F09 LogCat2 sempty"));
    }
}
