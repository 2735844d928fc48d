/*
 * Drives MainActivity through Robolectric as a user would. Each test gets a freshly built activity
 * with the network location provider on, taps views by id, advances the paused main looper, and
 * checks views, started intents, toasts, broadcasts and log lines. Helpers wrap the common steps:
 * click and tapMenuRow idle the looper after tapping, and choose answers the dialog a button
 * opens. installAppFor makes intents resolvable, writePhoto plays the camera, and touch sends one
 * motion event. The camera test also rebuilds the activity from saved state to cover a process
 * restart.
 */
package it.priritor.cregrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.priritor.cregrest.Stickerview.StickerImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The device's media scanner, as far as starting the camera asks it: a file is its own entry. */
    @Implements(MediaStore.class)
    public static class MediaScanner {
        @Implementation
        protected static Uri scanFile(ContentResolver resolver, File file) {
            // Handing back a file Uri lets the camera tests read the target path with getPath. It
            // applies only to tests that list this shadow in @Config.
            return Uri.fromFile(file);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the network provider off, the activity opens a location settings dialog at start,
        // which would sit in front of these tests.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // setup runs the activity through create, start and resume, so its views are shown and its
        // start-up work has run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // The main looper is paused in tests, so this runs whatever is due within the next 300 ms
        // and the work a tap starts finishes before the assertions.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private int drawableId(int id) {
        // Gives the id of the resource the image view's drawable was loaded from, for comparison
        // with R.drawable ids.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean logged(String text) {
        // Matches any message logged under the tag Analytics that contains the text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private void tapMenuRow(int position) {
        // Clicks the row at that position as the list would, firing the activity's item click
        // listener.
        shadowOf((ListView) view(R.id.SideMenuListView)).performItemClick(position);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** onCreate and reset pick one of the first six themes. */
    private void assertRandomTheme() {
        int theme = drawableId(R.id.ThemeImageView);
        // The range check holds only while no other drawable id falls between those of theme00 and
        // theme05.
        assertTrue(theme >= R.drawable.theme00 && theme <= R.drawable.theme05);
    }

    private StickerImageView addSticker(int position) {
        click(R.id.CustomizationsImageButton);
        tapMenuRow(position);
        ViewGroup stickers = view(R.id.CustomizationRelativeLayout);
        // The sticker just added is the last child of the sticker layer.
        return (StickerImageView) stickers.getChildAt(stickers.getChildCount() - 1);
    }

    /** Lets an app of the device answer intent, as a camera or a gallery does. */
    private void installAppFor(Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "device.app";
        app.activityInfo.name = "device.app.Main";
        // The package and class names are made up; only a matching entry for the intent matters.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** Does what the camera app does: writes a JPEG where the capture intent asks. */
    private void writePhoto(Intent capture) throws IOException {
        // The output Uri is read as a plain path, so this works only while it is a file Uri.
        FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // An 8 by 8 bitmap at quality 90 is enough for a real, decodable JPEG.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Taps a button that opens a dialog, then the dialog's button which. */
    private void choose(int id, int which) {
        click(id);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idles again so that the work the dialog button starts has run before the caller checks
        // anything.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // x and y are in the target's own coordinates. Because the event is dispatched straight to
        // the view, its raw coordinates equal them, which the sticker's raw-based drag relies on.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void startShowsThemeDateAndFont03() {
        // The manifest's application class is ApplicationSingleton.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationSingleton);
        assertRandomTheme();
        // The expected date uses the default locale, so it matches only if the activity formats
        // with the same pattern and locale.
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(new Date()),
                ((TextView) view(R.id.DateTextView)).getText().toString());
        float size = activity.getResources().getDimension(R.dimen.description_font_03_size);
        assertEquals(size, ((EditText) view(R.id.DescriptionEditText)).getTextSize(), 0.01f);
        assertEquals(size, ((EditText) view(R.id.SignatureEditText)).getTextSize(), 0.01f);
        // A GPS location request exists as soon as the screen starts.
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(logged("screen=Home"));
    }

    @Test
    public void themeMenuSetsThemeAndCloses() {
        click(R.id.SideMenuImageButton);
        ListView menu = view(R.id.SideMenuListView);
        assertEquals(View.VISIBLE, view(R.id.SideMenuRelativeLayout).getVisibility());
        // There are seven theme rows. Row 6 is built with no recycled view, so SideMenuAdapter
        // creates it fresh.
        assertEquals(7, menu.getAdapter().getCount());
        ImageView row = (ImageView) menu.getAdapter().getView(6, null, menu);
        assertEquals(R.drawable.theme_thumb06, shadowOf(row.getDrawable()).getCreatedFromResId());

        // Choosing the thumbnail theme_thumb06 sets the full theme06 and hides the menu.
        tapMenuRow(6);
        assertEquals(R.drawable.theme06, drawableId(R.id.ThemeImageView));
        assertEquals(View.INVISIBLE, view(R.id.SideMenuRelativeLayout).getVisibility());

        click(R.id.SideMenuImageButton);
        // Tapping the overlay behind the open menu closes both the menu and the overlay.
        click(R.id.OverlayRelativeLayout);
        assertEquals(View.INVISIBLE, view(R.id.SideMenuRelativeLayout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.OverlayRelativeLayout).getVisibility());
    }

    @Test
    public void stickerMenuAddsStickerInEditMode() {
        click(R.id.CustomizationsImageButton);
        // The sticker menu lists 28 rows, and row 5 adds the cust_glasses02 sticker.
        assertEquals(28, ((ListView) view(R.id.SideMenuListView)).getAdapter().getCount());
        StickerImageView sticker = addSticker(5);
        assertEquals(R.drawable.cust_glasses02, shadowOf(sticker.getDrawable()).getCreatedFromResId());
        // Adding a sticker enters edit mode: the main buttons are hidden and the confirm button is
        // shown.
        assertEquals(View.INVISIBLE, view(R.id.MainButtonsRelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.CustomizationConfirmImageButton).getVisibility());
    }

    @Test
    public void stickerIsDraggedResizedRotatedAndDeleted() {
        StickerImageView sticker = addSticker(0);
        // Confirming hides the sticker controls, so the touches below must not move it.
        click(R.id.CustomizationConfirmImageButton);
        assertEquals(View.VISIBLE, view(R.id.MainButtonsRelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.CustomizationEditImageButton).getVisibility());
        // The same w is used for both axes, so these touches hit the intended spots only on a
        // square sticker. r is the padding, which is also the controls' radius.
        float w = sticker.getWidth();
        float r = sticker.getPaddingLeft();
        touch(sticker, MotionEvent.ACTION_DOWN, w / 2, w / 2);
        touch(sticker, MotionEvent.ACTION_MOVE, w / 2 + 30, w / 2 + 20);
        // With the controls hidden, onTouchEvent returns false and the drag never starts.
        assertEquals(0f, sticker.getTranslationX(), 0f);

        click(R.id.CustomizationEditImageButton);
        assertEquals(View.INVISIBLE, view(R.id.MainButtonsRelativeLayout).getVisibility());
        touch(sticker, MotionEvent.ACTION_DOWN, w / 2, w / 2);
        touch(sticker, MotionEvent.ACTION_MOVE, w / 2 + 30, w / 2 + 20);
        touch(sticker, MotionEvent.ACTION_UP, w / 2 + 30, w / 2 + 20);
        // The drag moves the sticker by the finger's travel: 30 right and 20 down.
        assertEquals(30f, sticker.getTranslationX(), 0.01f);
        assertEquals(20f, sticker.getTranslationY(), 0.01f);

        // the handle, half a diagonal from the centre, is moved to a full side's distance to the right
        float a = w / 2 - r;
        // Traced: the handle centre is a to the right of and a below the sticker centre, so the
        // start vector is (a, a). The move adds (a, -a), giving (2a, 0). The scale becomes 2a /
        // (a√2) = √2 and the rotation 0° - 45° = -45°. The earlier drag leaves a translation in
        // the matrix, which mapVectors ignores.
        touch(sticker, MotionEvent.ACTION_DOWN, w - r, w - r);
        touch(sticker, MotionEvent.ACTION_MOVE, w - r + a, w - r - a);
        assertEquals(Math.sqrt(2), sticker.getScaleX(), 0.01);
        assertEquals(-45f, sticker.getRotation(), 0.1f);
        touch(sticker, MotionEvent.ACTION_UP, w - r + a, w - r - a);

        // Touching the centre of the top-left control removes the sticker from its parent at once.
        touch(sticker, MotionEvent.ACTION_DOWN, r, r);
        assertEquals(0, ((ViewGroup) view(R.id.CustomizationRelativeLayout)).getChildCount());
        click(R.id.CustomizationConfirmImageButton);
        // With no sticker left, confirming also hides the edit button.
        assertEquals(View.INVISIBLE, view(R.id.CustomizationEditImageButton).getVisibility());
    }

    @Test
    public void newPostcardClearsAndLooksUpCity() {
        ((ImageView) view(R.id.PhotoImageView)).setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // The photo, a sticker and both texts are set so that reset has something to clear.
        addSticker(1);
        click(R.id.CustomizationConfirmImageButton);
        ((EditText) view(R.id.DescriptionEditText)).setText("Ciao");
        ((EditText) view(R.id.SignatureEditText)).setText("Anna");
        // GPS stays silent, so the first lookup moves on to the network provider
        ShadowLooper.idleMainLooper(activity.getResources().getInteger(R.integer.locationManagerTimeout), TimeUnit.MILLISECONDS);
        // After the timeout the GPS request is gone; reset must start a new one, which is checked
        // at the end.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        click(R.id.ResetImageButton);
        // Reset leaves a BitmapDrawable without a bitmap rather than removing the drawable, so the
        // cast holds.
        assertNull(((BitmapDrawable) ((ImageView) view(R.id.PhotoImageView)).getDrawable()).getBitmap());
        assertEquals(0, ((ViewGroup) view(R.id.CustomizationRelativeLayout)).getChildCount());
        assertEquals("", ((EditText) view(R.id.DescriptionEditText)).getText().toString());
        assertEquals("", ((EditText) view(R.id.SignatureEditText)).getText().toString());
        // Without a photo, the sticker and edit buttons are hidden again.
        assertEquals(View.INVISIBLE, view(R.id.CustomizationsImageButton).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.CustomizationEditImageButton).getVisibility());
        assertRandomTheme();
        assertTrue(logged("New postcard"));
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void previewTogglesMainButtons() {
        // Preview hides the main buttons, and a second tap shows them again.
        click(R.id.PreviewImageButton);
        assertEquals(View.INVISIBLE, view(R.id.MainButtonsRelativeLayout).getVisibility());
        click(R.id.PreviewImageButton);
        assertEquals(View.VISIBLE, view(R.id.MainButtonsRelativeLayout).getVisibility());
    }

    @Test
    public void editButtonsEnableFieldsUntilDone() {
        int[][] pairs = {{R.id.EditLocationImageButton, R.id.LocationEditText},
                {R.id.EditSignatureImageButton, R.id.SignatureEditText},
                {R.id.EditDescriptionImageButton, R.id.DescriptionEditText}};
        // Each text field stays disabled until its edit button is tapped. It then takes focus, and
        // it is disabled again when the keyboard's done action fires.
        for (int[] pair : pairs) {
            EditText field = view(pair[1]);
            assertFalse(field.isEnabled());
            click(pair[0]);
            assertTrue(field.isEnabled());
            assertTrue(field.hasFocus());
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertFalse(field.isEnabled());
        }
    }

    @Test
    public void fontButtonsSetTypefaceSizeAndSpacing() {
        int[][] fonts = {{R.id.Font01ImageButton, R.dimen.description_font_01_size, R.dimen.description_font_01_linespacing},
                {R.id.Font02ImageButton, R.dimen.description_font_02_size, R.dimen.description_font_02_linespacing}};
        // ShadowTypeface reports an asset typeface's path as its family name, so these are the
        // asset files each button loads.
        String[] files = {"fonts/gooddc.ttf", "fonts/spetetrial.ttf"};
        EditText description = view(R.id.DescriptionEditText);
        EditText signature = view(R.id.SignatureEditText);
        for (int i = 0; i < fonts.length; i++) {
            click(fonts[i][0]);
            float size = activity.getResources().getDimension(fonts[i][1]);
            assertEquals(size, description.getTextSize(), 0.01f);
            assertEquals(size, signature.getTextSize(), 0.01f);
            // The line spacing multiplier is checked on the description only.
            assertEquals(activity.getResources().getFloat(fonts[i][2]), description.getLineSpacingMultiplier(), 0.001f);
            assertEquals(files[i], ((ShadowTypeface) Shadow.extract(description.getTypeface())).getFontDescription().getFamilyName());
            assertEquals(files[i], ((ShadowTypeface) Shadow.extract(signature.getTypeface())).getFontDescription().getFamilyName());
        }
    }

    @Test
    public void getResourceGivesStringOrKey() {
        ApplicationSingleton app = ApplicationSingleton.getInstance();
        assertEquals("CreGrest", app.getResource("app_name"));
        // A key with no string resource comes back unchanged.
        assertEquals("nessuna_chiave", app.getResource("nessuna_chiave"));
    }

    @Test
    @Config(shadows = MediaScanner.class)
    public void cameraPhotoIsShownOnceWritten() throws Exception {
        installAppFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // The dialog's positive button takes a photo with the camera.
        choose(R.id.PhotoImageButton, DialogInterface.BUTTON_POSITIVE);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The capture target is a new file under Pictures/CreGrest/Originals.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CreGrest/Originals"),
                photo.getParentFile());

        // A result that arrives before the file is written shows no photo, so the sticker button
        // stays hidden.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(View.INVISIBLE, view(R.id.CustomizationsImageButton).getVisibility());

        writePhoto(capture);
        // Once the file exists, the same result shows the photo along with the sticker and preview
        // buttons.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertNotNull(((BitmapDrawable) ((ImageView) view(R.id.PhotoImageView)).getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, view(R.id.CustomizationsImageButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.PreviewImageButton).getVisibility());

        // Android ends the process while the camera is in front and starts the screen again
        choose(R.id.PhotoImageButton, DialogInterface.BUTTON_POSITIVE);
        // Captures the second request so that its code can be sent to the rebuilt activity.
        ShadowActivity.IntentForResult second = shadowOf(activity).getNextStartedActivityForResult();
        Bundle state = new Bundle();
        // The state is saved the way Android saves it before the process ends.
        controller.pause().stop().saveInstanceState(state);
        Field filePath = MainActivity.class.getDeclaredField("filePath");
        filePath.setAccessible(true);
        // filePath is static, as setting it on a null target shows. Clearing it models a new
        // process, so the path must come back from the saved bundle.
        filePath.set(null, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        writePhoto(second.intent);
        // The rebuilt activity did not start this request, so the result is handed to its
        // onActivityResult directly, with the original request code.
        activity.onActivityResult(second.requestCode, Activity.RESULT_OK, null);
        assertNotNull(((BitmapDrawable) ((ImageView) view(R.id.PhotoImageView)).getDrawable()).getBitmap());
    }

    @Test
    public void galleryPhotoIsShown() {
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        installAppFor(pick);
        // The negative button picks a photo from the gallery.
        choose(R.id.PhotoImageButton, DialogInterface.BUTTON_NEGATIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, started.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Lets the content resolver open the picked Uri, returning these bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(((BitmapDrawable) ((ImageView) view(R.id.PhotoImageView)).getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, view(R.id.CustomizationsImageButton).getVisibility());
    }

    @Test
    public void shareWritesJpegAndOpensChooser() {
        // The positive button shares: it opens a chooser wrapping a JPEG send, with the file
        // written to the external cache directory.
        choose(R.id.ShareImageButton, DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        File card = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(activity.getExternalCacheDir(), card.getParentFile());
        assertTrue(card.getName().endsWith(".jpg") && card.length() > 0);
    }

    @Test
    public void saveWritesJpegToPicturesAndAsksScanner() throws Exception {
        // The negative button saves to Pictures/CreGrest, shows a toast and asks the media scanner
        // to index the file.
        choose(R.id.ShareImageButton, DialogInterface.BUTTON_NEGATIVE);
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CreGrest")
                .listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        assertEquals("Cartolina salvata nel rullino", ShadowToast.getTextOfLatestToast());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the latest broadcast is checked.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());

        // storage that can't be written: a file stands where the folder would be
        File folder = saved[0].getParentFile();
        // A folder must be empty to be deleted, so the JPEG goes first. A plain file then takes
        // the folder's name, so the folder can't be created.
        saved[0].delete();
        folder.delete();
        assertTrue(folder.createNewFile());
        choose(R.id.ShareImageButton, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Impossibile salvare la cartolina", ShadowToast.getTextOfLatestToast());
    }
}
