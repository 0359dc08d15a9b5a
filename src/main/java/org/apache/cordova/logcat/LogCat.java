/*
 * Exposes the device's logcat buffer to JavaScript as a Cordova plugin action. execute handles
 * "sendLogs" by running logcat -d, reading its output line by line and returning it as one string
 * through the callback. Two private helpers deal with external storage: one checks and requests
 * read/write permission, the other writes a string to logcat.txt in the storage root.
 */
package org.apache.cordova.logcat;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LogCat extends CordovaPlugin {
    private static final String TAG                           = "LogCat";
    private static final int    REQUESTCODE_STORAGE_PERMISSION = 999999999; // arbitrary request code for the storage permission request

    /**
     * Both permissions must be granted for true; if either is missing, both are requested and
     * false is returned, so the result reflects the state before the user answers.
     */
    private static boolean storagePermitted ( Activity act )
    {
        Boolean permitted = ActivityCompat.checkSelfPermission ( act, Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission ( act, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED;
        if ( permitted )
        {
            Log.d ( TAG, "Read/Write External storage permitted" );
        }
        else
        {
            ActivityCompat.requestPermissions ( act, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUESTCODE_STORAGE_PERMISSION );
            Log.d ( TAG, "Read/Write External requested" );
        }

        return permitted;
    }

    @Override
    protected void pluginInitialize ()
    {
    }

    private void writeToFile ( String data )
    {
        try
        {
            File    logFile    = new File ( Environment.getExternalStorageDirectory () + "/logcat.txt" );
            if ( !logFile.exists () ) logFile.createNewFile ();
            // FileWriter without an append flag truncates the file, so each call replaces the
            // previous contents rather than adding to them.
            FileWriter writer = new FileWriter ( logFile );
            writer.append ( data );
            writer.flush ();
            writer.close ();
        }
        catch ( IOException e )
        {
            // Failures are only logged; the caller gets no signal that the write did not happen.
            Log.d ( TAG, "writeToFile", e );
        }
    }

    @Override
    public boolean execute ( String action, JSONArray data, CallbackContext callbackContext ) throws JSONException
    {
        if ( action.equals ( "sendLogs" ) )
        {
            StringBuilder log = new StringBuilder ();
            try
            {
                // dump the current logcat buffer and exit
                Process        process = Runtime.getRuntime ().exec ( new String[]{ "logcat", "-d" } );
                BufferedReader br      = new BufferedReader ( new InputStreamReader ( process.getInputStream () ) );
                String         line;
                while ( ( line = br.readLine () ) != null )
                {
                    // readLine strips line terminators, so a newline is re-added to keep the dump
                    // line-separated.
                    log.append ( line ).append ( "\n" );
                }
                br.close ();
                process.destroy ();
            }
            catch ( IOException e )
            {
                Log.d ( TAG, "sendLogs failed", e );
                e.printStackTrace ();
            }

            // A failed exec leaves the builder empty and is reported as "empty"; a read that fails
            // midway still returns the partial text as success.
            if ( log.toString ().isEmpty () ) callbackContext.error ( "empty" );
            else callbackContext.success ( log.toString () );
            return true;
        }
        else
        {
            // Returning false for any other action makes Cordova report it as an invalid action.
            return false;
        }
    }
}
