/*
 * Bridges a Unity player activity to native Android features that Unity calls by method name. It
 * forwards pause and critical-memory events to the "HUD" object, shares the newest log files,
 * opens documents in an outside viewer and reports the screen size bucket. The camera flow runs
 * TakeScreenshot, then the permission check or onRequestPermissionsResult, then
 * takeScreenshotImpl, then onActivityResult. That flow relies on callerUnityGameObject and fileUri
 * staying set between those calls, and it ends by calling the caller's "ScreenshotPath" method
 * with the saved file path, or with Empty on failure.
 */
package com.Galsarix.Revizto5Viewer;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class OverrideNative extends UnityPlayerActivity implements ComponentCallbacks2
{
	private static final String TAG = "Revizto5Viewer";
	/**
	 * Unity method on the caller object that receives every screenshot outcome, whether success or
	 * failure.
	 */
	private static final String callbackMethod = "ScreenshotPath";
	/**
	 * Failure marker sent in place of a path: a single space, not a zero-length string.
	 */
	private static final String Empty = " ";
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int PERMISSION_REQUEST_CODE = 200;
    /**
     * Set by takeScreenshotImpl before the camera starts and read again by the background thread
     * in onActivityResult, both to decode the photo and to overwrite it.
     */
    private Uri fileUri;// file uri to store the captured image
    /**
     * Set by TakeScreenshot and used as the target of every later callback, so it must be set
     * before the permission or capture flow begins.
     */
    private String callerUnityGameObject;

    private static final String APP_NAME = "Revizto5Viewer";

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
    }
    
    @Override
    protected void onPause()
    {
        // The message goes out first, and the UI thread is then held for 450 ms before the player
        // is paused; an interrupt only ends the wait early.
        UnityPlayer.UnitySendMessage("HUD", "OnAndroidBeforePause", "");
        try {
            Thread.sleep(450);
        } catch (InterruptedException e) {
        }

        super.onPause();
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level)
    {
        // Only the critical running level is forwarded to Unity; every other trim level is
        // ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            UnityPlayer.UnitySendMessage("HUD", "ReceivedMemoryWarning", "");
        }
    }

    /**
     * Returns the external files directory plus ".logs" with a trailing separator, for example
     * "<files>/.logs/". It creates the folder on first use and returns null if that fails or any
     * exception occurs.
     */
    public String GetLogsFolder()
    {
      try
      {
          // Get external files directory
          File externalFilesDir = getExternalFilesDir(null);
          
          // Create the logs folder path
          File logsFolder = new File(externalFilesDir, ".logs");
          
          // Create the folder if it doesn't exist
          if (!logsFolder.exists()) {
              if (!logsFolder.mkdirs()) {
                  Log.d(TAG, "Failed to create directory");
                  return null;
              }
          }
          
          return logsFolder.getAbsolutePath() + File.separator;
      }
      catch (Exception ex) {
          Log.d(TAG, ex.toString());
          return null;
      }
    }

    /**
     * Shares up to five files from folder s through a chooser, granting read access to their
     * content URIs.
     */
    public void OpenFolderNative(String s)
    {
        File folderSource = new File(s);
        FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", folderSource);
        
        // Get all files from the folder
        File[] files = folderSource.listFiles();
        // listFiles gives null when s is not a readable directory; in that case, and for an empty
        // folder, only a toast is shown.
        if (files == null || files.length == 0) {
            Toast.makeText(getApplicationContext(), s + " contains no files", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Sort files by path in descending order
        Arrays.sort(files, Collections.reverseOrder());
        
        // Take the first 5 files
        ArrayList<Uri> uris = new ArrayList<>();
        int maxFiles = 5;
        int fileCount = 0;
        
        for (File file : files) {
            // The counter is bumped before the test, so the loop breaks on the sixth file; with 7
            // files, 5 URIs are added.
            if (++fileCount > maxFiles) break;
            // The authority is package name plus ".provider", so a FileProvider with that
            // authority must be declared for these URIs to resolve.
            uris.add(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file));
        }
        
        // Create intent for sharing multiple files
        Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Revizto5 Android Logs");
        sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"service@company.example"});
        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        
        // Set the mime type based on the first file
        String mimeType = getContentResolver().getType(uris.get(0));
        // The first file's type is used for the whole set, so mixed file kinds all share that one
        // type.
        sharingIntent.setType(mimeType);
        
        try {
            startActivity(Intent.createChooser(sharingIntent, "Share last logs"));
        }
        catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "Cannot find any file manager", Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
    }

    /**
     * Stores the Unity caller, then either captures at once or waits for the permission answer,
     * which resumes the capture in onRequestPermissionsResult.
     */
    public void TakeScreenshot(String callGMObjectID)
	{
		callerUnityGameObject = callGMObjectID;

        if (checkPermission())
        {
            takeScreenshotImpl ();
        }
    }

    /**
     * Returns true only when camera permission is already granted; otherwise it starts the request
     * and returns false.
     */
    private boolean checkPermission()
    {
        int permissionCameraStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (permissionCameraStatus == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.CAMERA},
                                              PERMISSION_REQUEST_CODE);

            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE:
            {

                // An empty result array, as when the request is interrupted, counts as denied and
                // reports Empty to Unity.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    takeScreenshotImpl ();
                }
                else
                {
                    String err = "Camera permission is not granted";

                    Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
                    Log.d (TAG, err);

                    UnityPlayer.UnitySendMessage(callerUnityGameObject, callbackMethod, Empty);
                }

                return;
            }
        }
    }

    /**
     * Launches the camera app with EXTRA_OUTPUT pointing at the fixed temp file. Each failure path
     * falls through to a toast, a log line and an Empty callback, while success returns early and
     * defers the callback to onActivityResult.
     */
    private void takeScreenshotImpl()
    {
        String err = "";

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState ()))
        {
            Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
            fileUri = getOutputMediaFileUri ();

            Log.d("Android TakeScreenshot", "" + fileUri.getPath());

            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            
            // Verify that the device can resolve the intent
            if (intent.resolveActivity(getPackageManager()) != null)
            {
                // Start the image capture Intent
                UnityPlayer.currentActivity.startActivityForResult (intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

                return;  // early exit point
            }

            err = "Unable to find activity for taking pictures";
        }
        else
        {
            err = "Media storage is not accessible";
        }

        Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
        Log.d (TAG, err);

        UnityPlayer.UnitySendMessage(callerUnityGameObject, callbackMethod, Empty);
    }
 
    /**Returns the content path for the image to be stored**/
    private Uri getOutputMediaFileUri()
    {
        // Produces a content URI for the temp screenshot file, or Uri.EMPTY when the storage
        // folder cannot be created.
        String authority = getPackageName() + ".provider";
        
        File mediaStorageDir = getOutputMediaFile();
        if (mediaStorageDir == null)
            return Uri.EMPTY;
     
        return (FileProvider.getUriForFile (this, authority, mediaStorageDir));
    }
 
    /**
     * Ensures the Revizto5Viewer folder exists, then returns the same TempScreenShot.jpg file each
     * time, so every capture overwrites the previous one.
     */
    private File getOutputMediaFile()
    {
        // To be safe, you should check that the SDCard is mounted using getExternalStorageState() before doing this.
        File mediaStorageDir = new File(getExternalFilesDir (null), APP_NAME);

        /* Create the storage directory if it does not exist */
        if (!mediaStorageDir.exists())
        {
            if (!mediaStorageDir.mkdirs())  // Create the storage folder
            {
                Log.d (TAG, "Failed to create directory");

                return (null);
            }
        }

        return (new File(getTempScreenShotPath()));
    }
    
    // Get temporary (last recent) screenshot path
    private String getTempScreenShotPath()
    {
        File mediaStorageDir = new File(getExternalFilesDir (null), APP_NAME);

        // For example, "<external files>/Revizto5Viewer/TempScreenShot.jpg"; this plain path, not
        // the content URI, is what Unity receives.
        return (mediaStorageDir.getPath() + File.separator + "TempScreenShot.jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        String err = "";
        
        switch (requestCode)
        {
            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
            // Any result other than RESULT_OK, such as a cancelled camera, skips saving and
            // reports Empty.
            if (resultCode == RESULT_OK)
            {
                // start progress

                final ProgressDialog progressDialog =
                ProgressDialog.show(OverrideNative.this, "Please wait", "Saving image", true);

                // Decoding and re-encoding run off the UI thread while an indeterminate progress
                // dialog blocks the screen; the dialog is dismissed through runOnUiThread because
                // UI objects must be touched on the main thread.
                new Thread(new Runnable() {
                @Override
                public void run() {

                    boolean success = false;
                    
                    try
                    {
                        ContentResolver resolver = getContentResolver();
                        if (resolver != null)
                        {
                            // Picks the decoder by API level; a null bitmap is logged and ends as
                            // a failure callback.
                            Bitmap bitmap = getBitmap(resolver, fileUri);
                            if (bitmap != null)
                            {
                                // The encoded JPEG is written back to the same fileUri it was just
                                // read from, and the stream is closed before Unity is told.
                                OutputStream fos = resolver.openOutputStream(fileUri);

                                // Re-encodes as JPEG at quality 75 over the camera's own file.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                                fos.close();

                                Log.d (TAG, "screenshotCallBackGameObject: " + callerUnityGameObject);

                                UnityPlayer.UnitySendMessage(callerUnityGameObject, callbackMethod, getTempScreenShotPath());

                                success = true;
                            }
                            else
                            {
                                Log.d (TAG, "Bitmap of screenshot is null");
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.d (TAG, ex.getMessage () + "\n" + Arrays.toString (ex.getStackTrace ()));

                        ex.printStackTrace ();
                    }
                    finally
                    {
                        // success is set only after the path message is sent, so a null resolver,
                        // a null bitmap or any exception before that point ends here with an Empty
                        // callback.
                        if (!success)
                        {
                            Log.d (TAG, "Failed to convert image");

                            UnityPlayer.UnitySendMessage (callerUnityGameObject, callbackMethod, Empty);
                        }
                    }

                    // finish progress

                    runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressDialog.dismiss();
                        }
                    });
                }}).start();
            }
            else
            {
                err = "Taking picture activity result is not ok";
                Log.d (TAG, err);

                UnityPlayer.UnitySendMessage (callerUnityGameObject, callbackMethod, Empty);
            }

            break;
        }
    }

    /**
     * Opens the file at path in an outside viewer with the given MIME type. It does nothing, with
     * no callback or message, when storage is not mounted or no installed app handles the intent.
     */
    public void PreviewDocument (String path, String mime)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            File documentPath = new File (path);
            Intent docIntent = new Intent (Intent.ACTION_VIEW);

            String authority = getApplicationContext().getPackageName() + ".provider";
            Uri contentUri = FileProvider.getUriForFile (this, authority, documentPath);

            docIntent.setDataAndType (contentUri, mime);
            // NO_HISTORY keeps the viewer activity out of the back stack once the user leaves it.
            docIntent.setFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);
            docIntent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // Verify that the device can resolve the intent
            if (docIntent.resolveActivity(getPackageManager()) != null)
            {
                UnityPlayer.currentActivity.startActivity (docIntent);
            }
        }
    }

    /**
     * Pre-API-28 decoder; an IOException is printed and gives null.
     */
    private static Bitmap getBitmapLegacy (ContentResolver resolver, Uri uri)
    {
        Bitmap bitmap = null;

        try
        {
            bitmap = MediaStore.Images.Media.getBitmap (resolver, uri);
        }
        catch (IOException ex)
        {
            ex.printStackTrace ();
        }

        return (bitmap);
    }

    /**
     * API 28+ decoder; like the legacy one, it returns null on IOException.
     */
    private static Bitmap getBitmapImageDecoder (ContentResolver resolver, Uri uri)
    {
        Bitmap bitmap = null;

        try
        {
            ImageDecoder.Source src = ImageDecoder.createSource(resolver, uri);

            bitmap = ImageDecoder.decodeBitmap(src);
        }
        catch (IOException ex)
        {
            ex.printStackTrace ();
        }

        return (bitmap);
    }

    /**
     * Returns null for a null URI; otherwise it uses ImageDecoder from Android P (API 28) onward
     * and MediaStore on older versions.
     */
    public static Bitmap getBitmap (ContentResolver resolver, Uri uri)
    {
        if (uri == null)
        {
            Log.i (TAG, "returning null because URI was null");
            return (null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            return (getBitmapImageDecoder (resolver, uri));
        }

        return (getBitmapLegacy (resolver, uri));
    }

    /**
     * Maps the screen size bucket to 0 or 1 and returns -1 if reading the configuration throws.
     */
    public int androidGetRuntime()
    {
        try {
            int screenLayout = getApplicationContext().getResources().getConfiguration().screenLayout;
            int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            // Any size bucket of LARGE or above (LARGE, XLARGE) is a large screen, so the method
            // returns 0 for large screens and 1 for SMALL, NORMAL and UNDEFINED. Callers must read
            // the result with that mapping.
            boolean isLargeScreen = (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);

            int runtime = isLargeScreen ? 0 : 1;

            Log.d (TAG, String.format ("screenLayout: %d, is a tablet: %d", screenLayout, runtime));

            return (runtime);
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.toString());
        }

        return (-1);
    }
}
