/*
 * Checks, under Robolectric, how OverrideNative answers the engine's calls and the system's
 * callbacks. Each test starts from a freshly launched activity. It then reads what reached the
 * engine by collecting, in order, the messages logged under the tag "Unity". Tests that need
 * another app register a handler in the shadow package manager first. The photo tests go through a
 * permission prompt, a simulated camera result and, when needed, a wait for the reply before the
 * main looper is idled.
 */
package com.Galsarix.Revizto5Viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverrideNativeTest
{
    private Context app;
    private Intent launch;
    private ActivityController<OverrideNative> controller;
    private OverrideNative activity;

    @Before
    public void launch() throws Exception
    {
        // FileProvider keeps its roots for the process's life; each test has new folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it is made accessible and read with a null receiver.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Storage is set to mounted before setup because photoFailuresSendOneSpace switches it to
        // unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so any message sent during launch would also
        // appear in sent().
        controller = Robolectric.buildActivity(OverrideNative.class, launch).setup();
        activity = controller.get();
    }

    @Test
    public void launcherIntentStartsOverrideNativeAsUnitysActivity()
    {
        assertEquals(OverrideNative.class.getName(), launch.getComponent().getClassName());
        // The activity must register itself as UnityPlayer.currentActivity for messages to have a
        // target.
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void pauseTellsUnityFirst()
    {
        controller.pause();
        // Exactly one message is expected, which also proves launch itself sends nothing.
        assertEquals(List.of("HUD.OnAndroidBeforePause()"), sent());
    }

    @Test
    public void onlyCriticalTrimSendsMemoryWarning()
    {
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        // onLowMemory and the milder trim levels must send nothing.
        activity.onLowMemory();
        assertEquals(List.of(), sent());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(List.of("HUD.ReceivedMemoryWarning()"), sent());
    }

    @Test
    public void logsFolderIsMadeUnderExternalFiles()
    {
        String folder = activity.GetLogsFolder();
        // The returned path ends with the separator, so callers can append a file name directly.
        assertEquals(new File(activity.getExternalFilesDir(null), ".logs") + File.separator, folder);
        assertTrue(new File(folder).isDirectory());
    }

    @Test
    public void shareLogsOffersTheFiveHighestPaths() throws Exception
    {
        String folder = activity.GetLogsFolder();
        // With single-digit names, string order and numeric order agree, so log7 down to log3 is
        // the top five either way.
        for (int i = 1; i <= 7; i++)
            new File(folder, "log" + i + ".txt").createNewFile();
        activity.OpenFolderNative(folder);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> names = new ArrayList<>();
        for (Uri uri : send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class))
            names.add(uri.getLastPathSegment());
        assertEquals(List.of("log7.txt", "log6.txt", "log5.txt", "log4.txt", "log3.txt"), names);
        // Without the read grant, the receiving app could not open the content URIs.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void shareOfEmptyFolderOnlyToasts()
    {
        File empty = new File(activity.getExternalFilesDir(null), "empty");
        empty.mkdirs();
        activity.OpenFolderNative(empty.getPath());
        // An empty folder yields only a toast naming the path, and no chooser is started.
        assertEquals(empty.getPath() + " contains no files", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void photoIsSavedAsJpegAndItsPathSent() throws Exception
    {
        // A camera handler must exist, or TakeScreenshot starts nothing.
        register(new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE), null);
        Intent capture = askAndAnswer(PackageManager.PERMISSION_GRANTED);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Reset so that the final check only counts streams left unclosed while the result was
        // handled.
        ShadowCloseGuard.reset();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // Waits up to 100 × 50 ms, about five seconds, for the reply, and stops as soon as one
        // message appears.
        for (int i = 0; i < 100 && sent().isEmpty(); i++)
            Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        // The photo is expected at a fixed name under external files, so each capture overwrites
        // the last.
        File photo = new File(activity.getExternalFilesDir(null), "Revizto5Viewer/TempScreenShot.jpg");
        assertEquals(List.of("Camera.ScreenshotPath(" + photo.getPath() + ")"), sent());
        BitmapFactory.Options saved = new BitmapFactory.Options();
        BitmapFactory.decodeFile(photo.getPath(), saved);
        assertEquals("image/jpeg", saved.outMimeType);
        // An empty list means every stream opened to copy the photo was closed.
        assertEquals(List.of(), ShadowCloseGuard.getErrors());
    }

    @Test
    public void deniedCameraToastsAndSendsFailure()
    {
        // After a denial nothing else is started, so askAndAnswer returns null.
        assertNull(askAndAnswer(PackageManager.PERMISSION_DENIED));
        assertEquals("Camera permission is not granted", ShadowToast.getTextOfLatestToast());
        // Failure is reported as a single space in place of a path.
        assertEquals(List.of("Camera.ScreenshotPath( )"), sent());
    }

    @Test
    public void photoFailuresSendOneSpace()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.TakeScreenshot("Camera");
        // No camera handler is registered yet, so nothing starts.
        assertNull(shadowOf(activity).getNextStartedActivity());

        register(new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE), null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With a handler present but storage unmounted, nothing starts either.
        activity.TakeScreenshot("Camera");
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.TakeScreenshot("Camera");
        // A cancelled camera result is the third failure case.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Each of the three failures sends its own one-space message.
        assertEquals(List.of("Camera.ScreenshotPath( )", "Camera.ScreenshotPath( )", "Camera.ScreenshotPath( )"), sent());
    }

    @Test
    public void previewOpensDocumentInAViewer() throws Exception
    {
        File document = new File(activity.getExternalFilesDir(null), "plan.pdf");
        document.createNewFile();
        activity.PreviewDocument(document.getPath(), "application/pdf");
        // With no viewer registered, preview starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        register(new IntentFilter(Intent.ACTION_VIEW, "application/pdf"), "content");
        activity.PreviewDocument(document.getPath(), "application/pdf");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected authority is the package name plus ".provider", and the file maps under the
        // external_files root.
        assertEquals("content://" + app.getPackageName() + ".provider/external_files/plan.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        // The flags must be exactly these two, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
    }

    @Test
    public void normalScreenIsOne()
    {
        assertEquals(1, activity.androidGetRuntime());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenIsZero()
    {
        // The "large" qualifier makes the screen a large one, and the expected value drops from 1
        // to 0.
        assertEquals(0, activity.androidGetRuntime());
    }

    /** TakeScreenshot without the camera permission, answered as the user would; returns what it started. */
    private Intent askAndAnswer(int answer)
    {
        activity.TakeScreenshot("Camera");
        // Robolectric records the permission prompt as a started intent, so it is consumed here
        // before the camera intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked);
        // The grant happens only for a granted answer, so a denial leaves the permission unset.
        if (answer == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, new int[] {answer});
        // Returns the camera intent, or null if nothing followed the answer.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void register(IntentFilter filter, String scheme)
    {
        // Every call uses the same component; addActivityIfNotPresent keeps a second call from
        // duplicating it and only adds the new filter.
        ComponentName component = new ComponentName("other.app", "other.app.Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
            filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Robolectric clears ShadowLog between tests, so the list holds only this test's messages,
     * oldest first.
     */
    private static List<String> sent()
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg);
        return messages;
    }
}
