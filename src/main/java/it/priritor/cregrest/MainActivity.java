/*
 * Runs a single-screen postcard editor: onCreate binds every view into fields, sets the date,
 * fonts and a random theme, and attaches all listeners. A photo comes from the camera or the
 * gallery through PickImageDialogFragment and arrives back in onActivityResult. The side menu list
 * shows either themes or stickers, and selectedSideMenu decides both what updateSideMenu loads and
 * what a tap on a row does. ShareDialogFragment draws the postcard layouts into a bitmap and
 * writes it as a JPEG, either to share or to save. The city comes from the singleton's location
 * service, which reports back through the OnTaskCompleted callbacks and is matched by taskType.
 */
package it.priritor.cregrest;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.priritor.cregrest.Models.Entities.Location;
import it.priritor.cregrest.Services.OnTaskCompleted;
import it.priritor.cregrest.Stickerview.StickerImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Implements OnTaskCompleted so that getLocation can pass this activity to the location service,
 * which then reports its result back through onTaskStarted, onTaskError and onTaskCompleted.
 */
public class MainActivity extends AppCompatActivity implements OnTaskCompleted {

    /**
     * Asset paths for the three fonts. Font 02 is fixed on the date and location fields, and the
     * three font buttons switch only the description and signature fields between all three.
     */
    private static final String FONT_STYLE_NAME_01 = "fonts/gooddc.ttf";
    private static final String FONT_STYLE_NAME_02 = "fonts/spetetrial.ttf";
    private static final String FONT_STYLE_NAME_03 = "fonts/lovemonster.ttf";

    /**
     * These request codes let onActivityResult tell a camera capture from a gallery pick. Each one
     * is passed to startActivityForResult by one button of PickImageDialogFragment.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 200;

    /**
     * TASK_TYPE_NOTHING is -1, so it never equals a case label in onTaskCompleted and a callback
     * that arrives while no request is pending is ignored.
     */
    private static final int TASK_TYPE_LOCATION = 0;
    private static final int TASK_TYPE_NOTHING = TASK_TYPE_LOCATION - 1;

    /**
     * The views are static because the static nested dialog fragments have no reference to an
     * activity instance. onCreate rebinds them every time the activity is created.
     */
    private static TextView dateTextView;
    private static EditText locationEditText;
    private static EditText signatureEditText;
    private static EditText descriptionEditText;
    private static RelativeLayout customizationRelativeLayout;
    private static RelativeLayout textRelativeLayout;
    private static RelativeLayout postCardRelativeLayout;
    private static RelativeLayout containerLayout;

    private static ImageButton previewImageButton;

    public static ImageView photoImageView;
    public static ImageView themeImageView;
    private static ImageView backgroundImageView;

    private ImageButton photoImageButton;
    private ImageButton resetImageButton;
    private ImageButton shareImageButton;

    private static RelativeLayout mainButtonsLayout;
    private ImageButton customizationsImageButton;
    private ImageButton customizationEditImageButton;
    private ImageButton customizationConfirmImageButton;

    private static RelativeLayout sideMenuLayout;
    private ImageButton sideMenuImageButton;
    private ListView sideMenuListView;
    private SideMenuAdapter sideMenuAdapter;

    private ImageButton font01ImageButton;
    private ImageButton font02ImageButton;
    private ImageButton font03ImageButton;

    private ImageButton editLocationImageButton;
    private ImageButton editSignatureImageButton;
    private ImageButton editDescriptionImageButton;

    private static RelativeLayout overlayLayout;

    private InputMethodManager inputMethodManager;

    /**
     * THEME makes the list show theme thumbnails and a tap replace the theme image. CUSTOMIZATION
     * makes the list show sticker thumbnails and a tap add a sticker.
     */
    private enum SideMenuType {THEME, CUSTOMIZATION}

    private SideMenuType selectedSideMenu = SideMenuType.THEME;

    /**
     * Holds which asynchronous request is pending, so onTaskCompleted knows how to read the Object
     * it receives. It is set just before the request starts and reset when the result or an error
     * arrives.
     */
    private int taskType = TASK_TYPE_NOTHING;

    //Variabile utilizzato per il path dell'immagine memorizzata nel dispositivo
    private static String filePath;

    /**
     * Static so that the button handlers in ShareDialogFragment can send analytics events without
     * an activity instance.
     */
    private static ApplicationSingleton appSingleton;
    private static Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The path is read back before onActivityResult runs. Without this, a process killed while
        // the camera was open would leave the static field null, and new File(filePath) would fail
        // on return.
        if (savedInstanceState != null)
            filePath = savedInstanceState.getString("filePath");

        appSingleton = ApplicationSingleton.getInstance();
        mTracker = appSingleton.getTracker(
                ApplicationSingleton.TrackerName.APP_TRACKER);

        mTracker.setScreenName("Home");
        // Sends one screen-view hit each time the activity is created, which includes re-creation
        // after a rotation.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        //region ReferenceVariables
        containerLayout = findViewById(R.id.ContainerRelativeLayout);
        customizationRelativeLayout = findViewById(R.id.CustomizationRelativeLayout);
        sideMenuLayout = findViewById(R.id.SideMenuRelativeLayout);
        textRelativeLayout = findViewById(R.id.TextRelativeLayout);
        postCardRelativeLayout = findViewById(R.id.PostCardRelativeLayout);

        themeImageView = findViewById(R.id.ThemeImageView);
        // nextInt(6) returns 0 to 5, so only the first six themes can be drawn at start. The theme
        // list therefore needs at least six entries, or get throws IndexOutOfBoundsException.
        themeImageView.setImageDrawable(ResourcesCompat.getDrawable(
                getApplicationContext().getResources(),
                getDrawableResource(appSingleton.themeRepo.getThemes().get(new Random().nextInt(6))), null));

        photoImageView = findViewById(R.id.PhotoImageView);
        backgroundImageView = findViewById(R.id.BackgroundImageView);

        Calendar c = Calendar.getInstance();
        // Gives a two-digit day, the abbreviated month name in the device's default locale and a
        // four-digit year.
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");

        dateTextView = findViewById(R.id.DateTextView);
        // Tilts the date by 5 degrees counterclockwise. The location field gets the same angle so
        // the two lines stay parallel.
        dateTextView.setRotation(-5);
        dateTextView.setText(df.format(c.getTime()));
        dateTextView.setTypeface(Typeface.createFromAsset(getAssets(), FONT_STYLE_NAME_02));

        locationEditText = findViewById(R.id.LocationEditText);
        locationEditText.setRotation(-5);
        // The text fields stay disabled until their pencil button enables them. The keyboard's
        // Done action disables them again, so stray taps on the postcard cannot start editing.
        locationEditText.setEnabled(false);
        locationEditText.setTypeface(Typeface.createFromAsset(getAssets(), FONT_STYLE_NAME_02));

        signatureEditText = findViewById(R.id.SignatureEditText);
        signatureEditText.setEnabled(false);
        signatureEditText.setTypeface(Typeface.createFromAsset(getAssets(), FONT_STYLE_NAME_03));

        descriptionEditText = findViewById(R.id.DescriptionEditText);
        descriptionEditText.setEnabled(false);
        descriptionEditText.setTypeface(Typeface.createFromAsset(getAssets(), FONT_STYLE_NAME_03));

        //region ImageButtons
        sideMenuImageButton = findViewById(R.id.SideMenuImageButton);
        sideMenuImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedSideMenu must be set before updateSideMenu, because that method reads it
                // to decide which thumbnails to load into the adapter.
                selectedSideMenu = SideMenuType.THEME;
                openSideMenu();
                updateSideMenu();
            }
        });

        customizationsImageButton = findViewById(R.id.CustomizationsImageButton);
        customizationsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedSideMenu = SideMenuType.CUSTOMIZATION;
                openSideMenu();
                updateSideMenu();
            }
        });

        mainButtonsLayout = findViewById(R.id.MainButtonsRelativeLayout);
        customizationEditImageButton = findViewById(R.id.CustomizationEditImageButton);
        customizationEditImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enters sticker edit mode: the main buttons hide, the confirm button is raised
                // above the other views, and every sticker is enabled with its controls shown.
                mainButtonsLayout.setVisibility(View.INVISIBLE);
                customizationConfirmImageButton.setVisibility(View.VISIBLE);
                customizationConfirmImageButton.bringToFront();
                setStickerControlsVisibility(true);
            }
        });

        customizationConfirmImageButton = findViewById(R.id.CustomizationConfirmImageButton);
        customizationConfirmImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainButtonsLayout.setVisibility(View.VISIBLE);
                customizationConfirmImageButton.setVisibility(View.INVISIBLE);
                // The edit button appears only while at least one sticker exists. With zero
                // stickers there would be nothing to edit.
                customizationEditImageButton.setVisibility(customizationRelativeLayout.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
                setStickerControlsVisibility(false);
            }
        });

        photoImageButton = findViewById(R.id.PhotoImageButton);
        photoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen source starts an activity from the fragment's host activity, and the
                // picked image then arrives in onActivityResult.
                DialogFragment newFragment = new PickImageDialogFragment();
                newFragment.show(getFragmentManager(), null);
            }
        });

        shareImageButton = findViewById(R.id.ShareImageButton);
        shareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new ShareDialogFragment();
                newFragment.show(getFragmentManager(), null);
            }
        });

        resetImageButton = findViewById(R.id.ResetImageButton);
        resetImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPostCard();
            }
        });

        previewImageButton = findViewById(R.id.PreviewImageButton);
        previewImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches only between VISIBLE and INVISIBLE. If the layout were ever GONE, a tap
                // would change nothing.
                if (mainButtonsLayout.getVisibility() == View.VISIBLE) {
                    mainButtonsLayout.setVisibility(View.INVISIBLE);
                } else if (mainButtonsLayout.getVisibility() == View.INVISIBLE) {
                    mainButtonsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        editLocationImageButton = findViewById(R.id.EditLocationImageButton);
        editLocationImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationEditText.setEnabled(true);
                locationEditText.requestFocus();
                // Forces the keyboard up for the field that just received focus.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });

        locationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The mask strips the flag bits from actionId, so only the action itself is
                // compared with DONE.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    locationEditText.setEnabled(false);
                    locationEditText.clearFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                }
                // Returns true for every action, Done or not, so the default editor handling never
                // runs on these fields.
                return true;
            }
        });

        editSignatureImageButton = findViewById(R.id.EditSignatureImageButton);
        editSignatureImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureEditText.setEnabled(true);
                signatureEditText.requestFocus();
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });

        signatureEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    signatureEditText.clearFocus();
                    signatureEditText.setEnabled(false);
                    inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                }
                return true;
            }
        });


        editDescriptionImageButton = findViewById(R.id.EditDescriptionImageButton);
        editDescriptionImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descriptionEditText.setEnabled(true);
                descriptionEditText.requestFocus();
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });

        descriptionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    descriptionEditText.clearFocus();
                    descriptionEditText.setEnabled(false);
                    inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                }
                return true;
            }
        });

        // All three font buttons follow the same pattern: set the description's typeface, pixel
        // size and line-spacing multiplier, then give the signature the same typeface and the
        // description's size.
        font01ImageButton = findViewById(R.id.Font01ImageButton);
        font01ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descriptionEditText.setTypeface(Typeface.createFromAsset(getAssets(), FONT_STYLE_NAME_01));
                descriptionEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.description_font_01_size));

                TypedValue outValue = new TypedValue();
                getResources().getValue(R.dimen.description_font_01_linespacing, outValue, true);
                float lineSpace = outValue.getFloat();
                descriptionEditText.setLineSpacing(0.0f, lineSpace);

                signatureEditText.setTypeface(Typeface.createFromAsset(getAssets(), FONT_STYLE_NAME_01));
                signatureEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.description_font_01_size));
            }
        });

        font02ImageButton = findViewById(R.id.Font02ImageButton);
        font02ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descriptionEditText.setTypeface(Typeface.createFromAsset(getAssets(), FONT_STYLE_NAME_02));
                descriptionEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.description_font_02_size));

                TypedValue outValue = new TypedValue();
                getResources().getValue(R.dimen.description_font_02_linespacing, outValue, true);
                float lineSpace = outValue.getFloat();
                descriptionEditText.setLineSpacing(0.0f, lineSpace);

                signatureEditText.setTypeface(Typeface.createFromAsset(getAssets(), FONT_STYLE_NAME_02));
                signatureEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.description_font_02_size));
            }
        });

        font03ImageButton = findViewById(R.id.Font03ImageButton);
        font03ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descriptionEditText.setTypeface(Typeface.createFromAsset(getAssets(), FONT_STYLE_NAME_03));
                descriptionEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.description_font_03_size));

                TypedValue outValue = new TypedValue();
                getResources().getValue(R.dimen.description_font_03_linespacing, outValue, true);
                float lineSpace = outValue.getFloat();
                descriptionEditText.setLineSpacing(0.0f, lineSpace);

                signatureEditText.setTypeface(Typeface.createFromAsset(getAssets(), FONT_STYLE_NAME_03));
                signatureEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.description_font_03_size));
            }
        });
        //endregion

        //region SideMenuAdapter
        overlayLayout = findViewById(R.id.OverlayRelativeLayout);
        // The overlay is visible only while the side menu is open, so a tap anywhere outside the
        // menu closes it.
        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSideMenu();
            }
        });

        // One adapter serves both menu types. updateSideMenu empties and refills it each time the
        // menu opens.
        sideMenuAdapter = new SideMenuAdapter(this);

        sideMenuListView = findViewById(R.id.SideMenuListView);
        sideMenuListView.setAdapter(sideMenuAdapter);

        sideMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // position indexes the full theme list. The thumbnail list from getThemeThumbnails
                // must be in the same order, or a tap picks a different theme than the one shown.
                if (selectedSideMenu == SideMenuType.THEME) {
                    themeImageView.setImageDrawable(ResourcesCompat.getDrawable(
                            getApplicationContext().getResources(),
                            getDrawableResource(appSingleton.themeRepo.getThemes().get(position)), null));
                } else if (selectedSideMenu == SideMenuType.CUSTOMIZATION) {
                    // Each tap adds a new sticker on top of the earlier ones. The screen then
                    // switches to edit mode with the confirm button showing, the same state the
                    // edit button produces.
                    StickerImageView customizationImageView = new StickerImageView(getApplicationContext());
                    customizationImageView.setImageDrawable(ResourcesCompat.getDrawable(
                            getApplicationContext().getResources(),
                            getDrawableResource(appSingleton.customizationRepo.getCustomizations().get(position)), null));

                    customizationRelativeLayout.addView(customizationImageView);

                    mainButtonsLayout.setVisibility(View.INVISIBLE);
                    customizationConfirmImageButton.setVisibility(View.VISIBLE);
                }

                closeSideMenu();
            }
        });
        //endregion

        font03ImageButton.callOnClick();

        // Runs after the whole UI is bound, because a result can write into locationEditText.
        getLocation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may outlive this process; onCreate reads the path back.
        outState.putString("filePath", filePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches require RESULT_OK, so a cancelled camera or picker leaves the postcard as
        // it was.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            File file = new File(filePath);
            // If the camera wrote nothing, the screen is left unchanged. The file itself may exist
            // empty: Android creates it when it hands a file:// output to the camera.
            if (file.length() > 0) {
                // decodeFile loads the full-size photo, with no sampling, into the image view.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                photoImageView.setImageBitmap(bitmap);

                // The customization and preview buttons become available only after a photo has
                // been set.
                customizationsImageButton.setVisibility(View.VISIBLE);
                customizationEditImageButton.setVisibility(customizationRelativeLayout.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
                previewImageButton.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            try {
                // data.getData() is the content Uri of the chosen image. On an IOException the
                // stack trace is logged and the view keeps its previous image.
                InputStream stream = getApplicationContext().getContentResolver().openInputStream(data.getData());
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                photoImageView.setImageBitmap(bitmap);

                customizationsImageButton.setVisibility(View.VISIBLE);
                customizationEditImageButton.setVisibility(customizationRelativeLayout.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
                previewImageButton.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void getLocation() {
        // If the WiFi-based location service is off, no request is made and taskType stays
        // unchanged. The dialog only offers to open the system location settings.
        if (!appSingleton.locationService.isWiFiLocationServiceEnable()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.locationServiceErrorTitle)
                    .setMessage(getString(R.string.locationServiceErrorMessage))
                    .setPositiveButton(R.string.genericOk,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Returning from the settings screen does not start a new
                                    // request by itself. getLocation runs again only from onCreate
                                    // or resetPostCard.
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            }
                    )
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            // taskType must be set before the call, in case the service calls back synchronously.
            // Otherwise onTaskCompleted would see TASK_TYPE_NOTHING and drop the result.
            taskType = TASK_TYPE_LOCATION;
            appSingleton.locationService.getCurrentLocation(this);
        }
    }

    private void setStickerControlsVisibility(boolean visibility) {
        // The cast below needs every child to be a StickerImageView. The sticker-list tap handler
        // is the only place that adds children.
        for (int i = 0; i < customizationRelativeLayout.getChildCount(); i++) {
            View view = customizationRelativeLayout.getChildAt(i);
            view.setEnabled(visibility);
            ((StickerImageView) view).setControlsVisibility(visibility);
        }
    }

    /**
     * Clears the photo, the stickers, the description and the signature, and draws a new random
     * theme. The date stays as it is, and the location is refreshed by getLocation rather than
     * cleared.
     */
    private void resetPostCard() {
        photoImageView.setImageBitmap(null);
        customizationRelativeLayout.removeAllViews();
        customizationEditImageButton.setVisibility(View.INVISIBLE);
        customizationsImageButton.setVisibility(View.INVISIBLE);

        descriptionEditText.setText("");
        signatureEditText.setText("");

        themeImageView.setImageDrawable(ResourcesCompat.getDrawable(
                getApplicationContext().getResources(),
                getDrawableResource(appSingleton.themeRepo.getThemes().get(new Random().nextInt(6))), null));

        // The tracker is fetched again before the event is sent, then the "New postcard" event
        // goes out on the Home screen name.
        mTracker = appSingleton.getTracker(
                ApplicationSingleton.TrackerName.APP_TRACKER);

        mTracker.setScreenName("Home");
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Press")
                .setLabel("New postcard")
                .build());

        getLocation();
    }

    /**
     * Static nested class, so the system can re-create the fragment without an enclosing activity
     * instance. It reaches the postcard through the activity's static view fields.
     */
    public static class ShareDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Cosa vuoi fare con la tua cartolina?")
                    .setPositiveButton("Condividi", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The preview button is hidden while the postcard is rendered. It is
                            // shown again on both the success and the failure path.
                            previewImageButton.setVisibility(View.INVISIBLE);

                            // The bitmap has the postcard layout's current size at 4 bytes per
                            // pixel, so a 1080×1080 layout needs 4,665,600 bytes. The layout must
                            // already have been laid out, since zero width or height makes
                            // createBitmap throw.
                            Bitmap bitmap = Bitmap.createBitmap(postCardRelativeLayout.getWidth(), postCardRelativeLayout.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);

                            // The three layouts are drawn in order onto the same canvas. Each
                            // starts at the bitmap's top-left corner, and later draws paint over
                            // earlier ones.
                            postCardRelativeLayout.draw(canvas);
                            textRelativeLayout.draw(canvas);
                            customizationRelativeLayout.draw(canvas);

                            // Names the file by the second it was made. Two shares within the same
                            // second reuse one name, and FileOutputStream then overwrites that
                            // file.
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            String fileName = timeStamp + ".jpg";
                            // Writes to the app's external cache directory, so the shared copy is
                            // not added to the public Pictures folder.
                            File file = new File(getActivity().getApplicationContext().getExternalCacheDir() + File.separator + fileName);

                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            // Compresses at JPEG quality 40 out of 100 into memory before anything
                            // is written to disk.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
                            FileOutputStream fo;
                            try {
                                file.createNewFile();
                                fo = new FileOutputStream(file);
                                fo.write(bytes.toByteArray());
                                fo.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                previewImageButton.setVisibility(View.VISIBLE);
                                Toast.makeText(getActivity().getApplicationContext(), "Impossibile condividere la cartolina", Toast.LENGTH_SHORT).show();
                                // On failure, the return skips both the share chooser and the
                                // analytics event.
                                return;
                            }

                            previewImageButton.setVisibility(View.VISIBLE);

                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            // The receiving app gets a file Uri that points into the external
                            // cache directory.
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            startActivity(Intent.createChooser(shareIntent, "Condividi la Cartolina"));

                            mTracker = appSingleton.getTracker(
                                    ApplicationSingleton.TrackerName.APP_TRACKER);

                            mTracker.setScreenName("Home");
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Press")
                                    .setLabel("Share postacard")
                                    .build());
                        }
                    })
                    .setNegativeButton("Salva", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int id) {
                            previewImageButton.setVisibility(View.INVISIBLE);

                            Bitmap bitmap = Bitmap.createBitmap(postCardRelativeLayout.getWidth(), postCardRelativeLayout.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);

                            postCardRelativeLayout.draw(canvas);
                            textRelativeLayout.draw(canvas);
                            customizationRelativeLayout.draw(canvas);

                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            String fileName = timeStamp + ".jpg";
                            // Saves under Pictures/CreGrest in public external storage. mkdirs
                            // creates the folder on first use, and its false result when the
                            // folder already exists is ignored.
                            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                                    + "/CreGrest/" + fileName);
                            file.getParentFile().mkdirs();

                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
                            FileOutputStream fo;
                            try {
                                file.createNewFile();
                                fo = new FileOutputStream(file);
                                fo.write(bytes.toByteArray());
                                fo.close();
                                Toast.makeText(getActivity().getApplicationContext(), "Cartolina salvata nel rullino", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity().getApplicationContext(), "Impossibile salvare la cartolina", Toast.LENGTH_SHORT).show();
                            }

                            // Runs on both success and failure. The "Save postcard" event is sent
                            // even when the write failed.
                            previewImageButton.setVisibility(View.VISIBLE);

                            mTracker = appSingleton.getTracker(
                                    ApplicationSingleton.TrackerName.APP_TRACKER);

                            mTracker.setScreenName("Home");
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Press")
                                    .setLabel("Save postcard")
                                    .build());

                            // Ask the media scanner to scan the saved postcard so it shows up in
                            // the gallery.
                            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Static nested for the same reason as ShareDialogFragment. It writes the static filePath,
     * which onActivityResult and onSaveInstanceState later read.
     */
    public static class PickImageDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Da dove vuoi aggiungere la foto?")
                    .setPositiveButton("Fotocamera", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The camera output path is fixed here, before the camera starts,
                            // under Pictures/CreGrest/Originals. onActivityResult later decodes
                            // that same path.
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            String fileName = timeStamp + ".jpg";
                            filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                                    + "/CreGrest/Originals/" + fileName;

                            File mFile = new File(filePath);
                            mFile.getParentFile().mkdirs();

                            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));

                            // If no app can handle the intent, nothing happens and no message is
                            // shown.
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                // Started from the activity rather than the fragment, so the
                                // result reaches MainActivity.onActivityResult with the request
                                // code unchanged.
                                getActivity().startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                            }
                        }
                    })
                    .setNegativeButton("Rullino", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int id) {

                            // ACTION_PICK on the external image store returns the chosen image's
                            // content Uri in the result data.
                            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                            if (pickPhoto.resolveActivity(getActivity().getPackageManager()) != null) {
                                getActivity().startActivityForResult(pickPhoto, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
                            }
                        }
                    });
            return builder.create();
        }
    }

    private void openSideMenu() {
        // The menu slides in from the left while the overlay appears behind it to catch taps
        // outside the menu.
        sideMenuLayout.startAnimation(inFromLeftAnimation());
        sideMenuLayout.setVisibility(RelativeLayout.VISIBLE);
        overlayLayout.setVisibility(RelativeLayout.VISIBLE);
    }

    private void closeSideMenu() {
        sideMenuLayout.startAnimation(outToLeftAnimation());
        // The slide-out still plays even though the view is set to INVISIBLE right away, because
        // Android keeps drawing a view while an animation is attached to it.
        sideMenuLayout.setVisibility(RelativeLayout.INVISIBLE);
        overlayLayout.setVisibility(RelativeLayout.INVISIBLE);
    }

    private void updateSideMenu() {
        // The adapter is emptied first, so switching between themes and stickers never mixes the
        // two lists.
        sideMenuAdapter.clearAll();

        if (selectedSideMenu == SideMenuType.THEME) {
            sideMenuAdapter.addAll(appSingleton.themeRepo.getThemeThumbnails());
        } else if (selectedSideMenu == SideMenuType.CUSTOMIZATION) {
            sideMenuAdapter.addAll(appSingleton.customizationRepo.getCustomizationThumbnails());
        }
    }

    //region ById
    private int getDrawableResource(String name) {
        Resources resources = getApplicationContext().getResources();
        return resources.getIdentifier(
                name,
                "drawable",
                getApplicationContext().getPackageName());
    }

    private Animation inFromLeftAnimation() {
        // X starts at -1.0 of the parent's width, fully off screen to the left, and ends at 0, its
        // laid-out position. Y does not move.
        Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        // The slide lasts 250 ms and speeds up as it goes. outToLeftAnimation uses the same timing
        // in reverse.
        inFromLeft.setDuration(250);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    private Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(250);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }
    //endregion

    //region Task Events
    @Override
    public void onTaskStarted() {
    }

    @Override
    public void onTaskError(Object obj) {
        // An error only clears the pending task. Any city already shown in locationEditText stays.
        taskType = TASK_TYPE_NOTHING;
    }

    @Override
    public void onTaskCompleted(Object obj) {
        // Only TASK_TYPE_LOCATION is handled. The result is cast to Location, stored on the
        // singleton and its city written into the location field, and taskType is reset so a
        // repeated callback is ignored.
        switch (taskType) {
            case TASK_TYPE_LOCATION:
                taskType = TASK_TYPE_NOTHING;
                appSingleton.location = (Location) obj;
                locationEditText.setText(appSingleton.location.city);
                break;
        }
    }
//endregion
}
