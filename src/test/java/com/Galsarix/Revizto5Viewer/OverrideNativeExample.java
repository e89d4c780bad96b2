/*
 * Launches the app's launcher activity under Robolectric and then calls the activity's methods in
 * turn, the way the engine's scripts would. It shares seven log files, previews a PDF, and takes a
 * camera photo through the permission prompt and the camera result. It then trims memory, reads
 * the runtime value and pauses. The steps share one activity and one shadow package manager, and
 * their order matters: a handler must be registered before the call that looks for it. Each
 * printStarted call consumes one started intent, so these calls must follow the starts in the same
 * order.
 */
package com.Galsarix.Revizto5Viewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The start: Android (played by Robolectric) launches the app from its launcher intent, and this
 * example then plays Unity's scripts, calling each job once and printing what came back. What
 * Unity received shows in the log under the tag "Unity".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverrideNativeExample
{
    @Test
    public void run() throws Exception
    {
        // Routing ShadowLog to standard output puts the "Unity" messages in the console beside the
        // printed results.
        ShadowLog.stream = System.out;
        // Storage must read as mounted; the test expects TakeScreenshot to start nothing when it
        // is unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, not from a name in this file, so the
        // run starts whatever activity the app declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        // The cast throws ClassCastException if the launcher activity is not OverrideNative.
        OverrideNative activity = (OverrideNative) controller.get();
        System.out.println("Launched " + activity);

        String logs = activity.GetLogsFolder();
        System.out.println("GetLogsFolder() = " + logs);
        // The seven files are more than the five the share is expected to offer, so the printed
        // extras show which two are left out.
        for (int i = 1; i <= 7; i++)
            write(new File(logs, "log" + i + ".txt"), "log " + i);
        activity.OpenFolderNative(logs);
        printStarted(activity);

        File document = new File(activity.getExternalFilesDir(null), "plan.pdf");
        write(document, "%PDF-1.4");
        register(packages, "viewer", new IntentFilter(Intent.ACTION_VIEW, "application/pdf"), "content");
        activity.PreviewDocument(document.getPath(), "application/pdf");
        printStarted(activity);

        // The capture intent carries no data URI, so this filter needs no scheme.
        register(packages, "camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE), null);
        // Without the camera permission, TakeScreenshot first starts a permission request instead
        // of the camera.
        activity.TakeScreenshot("Camera");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        System.out.println("Permissions asked: " + String.join(", ", asked));
        // The permission is granted in the shadow application before the result is delivered, so
        // later permission checks match the answer passed next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Passing the request code Robolectric recorded ties this answer to the pending request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent capture = printStarted(activity);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // This plays the camera app: it writes a 64×48 blue PNG to the output URI the activity
        // supplied.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // The reply can arrive after receiveResult returns, so the loop polls up to 100 times at
        // 100 ms, about ten seconds. On timeout the run goes on without it.
        for (int i = 0; i < 100 && !ShadowLog.getLogsForTag("Unity").toString().contains("ScreenshotPath"); i++)
            Thread.sleep(100);
        // Idling the main looper runs anything posted back to the main thread before the file is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        BitmapFactory.Options saved = new BitmapFactory.Options();
        try (InputStream in = app.getContentResolver().openInputStream(output)) {
            BitmapFactory.decodeStream(in, null, saved);
        }
        // A PNG was written, but the test expects the saved file to decode as image/jpeg.
        System.out.println("TempScreenShot.jpg now holds " + saved.outMimeType);

        // Per the test, only RUNNING_CRITICAL yields HUD.ReceivedMemoryWarning().
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        System.out.println("androidGetRuntime() = " + activity.androidGetRuntime());
        controller.pause();
    }

    /**
     * Adds an activity in package example.<name> that accepts the filter, so implicit intents find
     * a handler. CATEGORY_DEFAULT is required because startActivity only matches filters that
     * declare it.
     */
    private static void register(ShadowPackageManager packages, String name, IntentFilter filter, String scheme)
    {
        ComponentName component = new ComponentName("example." + name, "example." + name + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
            filter.addDataScheme(scheme);
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    /**
     * Pops the oldest unread started intent; for a chooser it also prints the wrapped
     * EXTRA_INTENT.
     */
    private static Intent printStarted(Activity activity)
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started " + intent + " " + intent.getData() + " " + intent.getExtras());
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        if (inner != null)
            System.out.println("  around " + inner + " " + inner.getExtras());
        return intent;
    }

    private static void write(File file, String text) throws Exception
    {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // getBytes() uses the platform default charset, and the stream replaces any earlier
            // contents.
            out.write(text.getBytes());
        }
    }
}
