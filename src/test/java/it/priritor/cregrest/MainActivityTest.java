package it.priritor.cregrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void startShowsThemeDateAndFont03() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationSingleton);
        assertNotNull(((ImageView) activity.findViewById(R.id.ThemeImageView)).getDrawable());
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(new Date()),
                ((TextView) activity.findViewById(R.id.DateTextView)).getText().toString());
        float size = activity.getResources().getDimension(R.dimen.description_font_03_size);
        EditText description = activity.findViewById(R.id.DescriptionEditText);
        assertEquals(size * activity.getResources().getDisplayMetrics().scaledDensity, description.getTextSize(), 0.01f);
        boolean home = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            home |= item.msg.contains("screen=Home");
        }
        assertTrue(home);
    }
}
