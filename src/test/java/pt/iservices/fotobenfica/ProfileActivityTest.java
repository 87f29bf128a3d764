/*
 * Robolectric tests that launch ProfileActivity from the package's launcher intent and drive each
 * control of the screen. Setup pauses frame callbacks and gives the button sound a known length. A
 * create listener also records every MediaPlayer shadow, so each test can count how many sounds an
 * action played. After every test, the clock is advanced past the clip's length, and every
 * recorded player must have been released. Preferences are seeded before `open()` when the screen
 * reads them at start, and after it when only a click reads them.
 */
package pt.iservices.fotobenfica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.internal.NativeProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each action of the profile screen, launched as the launcher does, with the project's resources. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Robolectric's application, which the launcher intent, the default preferences and the
     * package manager shadows all come from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in setUp; JUnit makes a new instance per test, so `size()`
     * counts only the players the current test created.
     */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

    @Before
    public void setUp() {
        // The pulse at count 0 never ends: frames follow the clock only.
        ShadowChoreographer.setPaused(true);
        // Registers the button sound's resource URI as a 60 ms clip with no preparation delay, so
        // the shadow player has media info for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://pt.iservices.fotobenfica/" + R.raw.button),
                new ShadowMediaPlayer.MediaInfo(60, 0));
        // Every player the activity creates adds its shadow here.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    /** Each sound's player is released once it has played. */
    @After
    public void soundsAreReleased() {
        // 100 ms is longer than the 60 ms clip, so every started player has completed before its
        // state is checked.
        idle(100);
        for (ShadowMediaPlayer sound : sounds) {
            // END means `release()` was called; a player that was only stopped or completed stays
            // in another state.
            assertEquals(ShadowMediaPlayer.State.END, sound.getState());
        }
    }

    private Intent launcherIntent() {
        // Resolves the activity the manifest marks as launcher, so the tests start the screen the
        // same way a user does.
        return app.getPackageManager().getLaunchIntentForPackage("pt.iservices.fotobenfica");
    }

    private ProfileActivity open() {
        // `setup()` runs create, start, resume and makes the window visible, so views and their
        // initial animation exist on return.
        return Robolectric.buildActivity(ProfileActivity.class, launcherIntent()).setup().get();
    }

    private SharedPreferences prefs() {
        // The same default store the activity reads; writes made with `commit()` are visible at
        // once.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Advances the clock in steps shorter than a frame, so that each frame runs in its turn. */
    private void idle(long millis) {
        // For example, `idle(500)` runs 100 looper steps of 5 ms each.
        for (long t = 0; t < millis; t += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    @Test
    public void launcherOpensProfileInItsFont() {
        // Proves the launcher entry points at ProfileActivity rather than a login or splash
        // screen.
        assertEquals(ProfileActivity.class.getName(), launcherIntent().getComponent().getClassName());
        TextView name = open().findViewById(R.id.userFbNameTV);
        // Robolectric's typeface shadow records the asset path given to it as the family name.
        assertEquals("fonts/helvetica-rounded-lt-bold-condensed.ttf", shadowOf(name.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void photoCountShowsStoredValueAndPulsesOnlyAtZero() {
        TextView count = open().findViewById(R.id.numberPhotoCount);
        // With no stored `available_photos`, the count shows 0.
        assertEquals("0", count.getText().toString());
        Animation up = count.getAnimation();
        idle(500);
        Animation down = count.getAnimation();
        idle(500);
        Animation upAgain = count.getAnimation();
        assertNotNull(down);
        assertNotNull(upAgain);
        assertNotSame(up, down);
        assertNotSame(down, upAgain);
        // Three distinct animation objects after 0, 500 and 1000 ms show that the pulse keeps
        // replacing its animation rather than ending.
        assertNotSame(up, upAgain);

        // Written before a second launch, so the new instance reads 7 during start.
        prefs().edit().putInt("available_photos", 7).commit();
        count = open().findViewById(R.id.numberPhotoCount);
        assertEquals("7", count.getText().toString());
        // Any non-zero count leaves the view without an animation.
        assertNull(count.getAnimation());
    }

    @Test
    public void storedNameIsGreetedElseLayoutTextStays() {
        // With no `fb_name` stored, the layout's own text is left in place.
        assertEquals("Olá!", ((TextView) open().findViewById(R.id.userFbNameTV)).getText().toString());
        prefs().edit().putString("fb_name", "Rui").commit();
        assertEquals("Olá Rui!", ((TextView) open().findViewById(R.id.userFbNameTV)).getText().toString());
    }

    @Test
    public void storedPhotoLoadsElsePlaceholderStays() throws Exception {
        // The placeholder from the layout is not a BitmapDrawable, so this separates it from a
        // loaded photo.
        assertFalse(((ImageView) open().findViewById(R.id.profileImg)).getDrawable() instanceof BitmapDrawable);
        File photo = File.createTempFile("photo", ".png");
        photo.deleteOnExit();
        // Writes a real 4×4 PNG so that decoding the stored URI can succeed.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        prefs().edit().putString("fb_photo", Uri.fromFile(photo).toString()).commit();
        ImageView img = open().findViewById(R.id.profileImg);
        // Sleeps real time as well as idling the looper, so work that finishes on another thread
        // and posts back is picked up; it gives up after 200 rounds, about 2 s of sleep.
        for (int i = 0; i < 200 && !(img.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(10);
            idle(5);
        }
        assertTrue(img.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void soundSwitchStoresTapsAndSoundPlaysOnlyWhileOn() {
        prefs().edit().putBoolean("sound_enabled", true).commit();
        ToggleButton sound = open().findViewById(R.id.soundSwitch);
        assertTrue(sound.isChecked());
        // The tap that turns sound off still plays, since sound was on when tapped: one player.
        sound.performClick();
        assertFalse(prefs().getBoolean("sound_enabled", true));
        assertEquals(1, sounds.size());
        sound.performClick();
        assertTrue(prefs().getBoolean("sound_enabled", false));
        // The tap that turns sound back on plays nothing, so the count stays at 1.
        assertEquals(1, sounds.size());
    }

    @Test
    public void soundOffShowsSwitchOffAndNothingPlays() {
        prefs().edit().putBoolean("sound_enabled", false).commit();
        ProfileActivity profile = open();
        assertFalse(((ToggleButton) profile.findViewById(R.id.soundSwitch)).isChecked());
        // Opening the screen leaves the stored false untouched.
        assertFalse(prefs().getBoolean("sound_enabled", true));
        profile.findViewById(R.id.reviewBt).performClick();
        // With sound off, no player is even created.
        assertEquals(0, sounds.size());
    }

    @Test
    public void logoutClearsLoginAndOpensLogIn() {
        ProfileActivity profile = open();
        // Seeded after launch, so only the logout click reads them.
        prefs().edit().putBoolean("skiped_login", true).putBoolean("facebook_login", true)
                .putString("fb_name", "Rui").putString("fb_photo", "file:///p.png").commit();
        profile.findViewById(R.id.logoutBt).performClick();
        assertEquals(1, sounds.size());
        // The default of true means a removed key would fail here, so both flags must be stored as
        // false.
        assertFalse(prefs().getBoolean("skiped_login", true) || prefs().getBoolean("facebook_login", true));
        assertFalse(prefs().contains("fb_name") || prefs().contains("fb_photo"));
        Intent login = shadowOf(profile).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), login.getComponent().getClassName());
        // Masks out other flags; only CLEAR_TOP is required.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void notificationSettingsOpenAppDetailsElseAllApps() {
        ProfileActivity profile = open();
        // Without activity checking, Robolectric records any started intent, so the first choice
        // is always taken.
        profile.findViewById(R.id.pushEnableBt).performClick();
        assertEquals(1, sounds.size());
        Intent details = shadowOf(profile).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:pt.iservices.fotobenfica", details.getDataString());

        // From here on, starting an intent with no resolved activity throws, so the details intent
        // fails and the fallback must be used.
        shadowOf(app).checkActivities(true);
        // Makes only the manage-applications intent resolvable.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), new ResolveInfo());
        profile.findViewById(R.id.pushEnableBt).performClick();
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(profile).getNextStartedActivity().getAction());
    }

    @Test
    public void storeButtonOpensStore() {
        ProfileActivity profile = open();
        profile.findViewById(R.id.storeBt).performClick();
        assertEquals(1, sounds.size());
        assertEquals(StoreActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareOpensFacebookDialogWithStoreLinkAndReportsItsResult() {
        // Runs the Facebook SDK's init provider so the SDK is initialized before the dialog is
        // built.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // The SDK's dialog path checks for this permission.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        ProfileActivity profile = open();
        profile.findViewById(R.id.shareAppBt).performClick();
        assertEquals(1, sounds.size());
        // The dialog is started for a result, which later drives the success and cancel logs.
        Intent dialog = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        Bundle args = NativeProtocol.getMethodArgumentsFromIntent(dialog);
        assertEquals("feed", args.getString("action"));
        assertEquals("http://play.google.com/store/apps/details?id=pt.iservices.fotobenfica", args.getBundle("params").getString("link"));

        // OK with an empty result bundle is reported as success.
        shadowOf(profile).receiveResult(dialog, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog, new Bundle(), null));
        profile.findViewById(R.id.shareAppBt).performClick();
        dialog = shadowOf(profile).getNextStartedActivityForResult().intent;
        // A cancel carrying FacebookOperationCanceledException is reported as canceled.
        shadowOf(profile).receiveResult(dialog, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(dialog, null, new FacebookOperationCanceledException()));
        // Logs are kept in order, so index 0 is the first share and index 1 the second.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("teste");
        assertEquals("shared with success!", logs.get(0).msg);
        assertEquals("canceled share!", logs.get(1).msg);
    }

    @Test
    public void reviewOpensMarketPageElseSaysSo() {
        ProfileActivity profile = open();
        profile.findViewById(R.id.reviewBt).performClick();
        assertEquals(1, sounds.size());
        Intent market = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=pt.iservices.fotobenfica", market.getDataString());

        // With checking on, the market intent has no handler, so its start throws and the toast is
        // shown instead.
        shadowOf(app).checkActivities(true);
        profile.findViewById(R.id.reviewBt).performClick();
        assertEquals("Não foi possível abrir a loja de aplicações.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backPlaysSoundAndCloses() {
        ProfileActivity profile = open();
        // Back also plays the button sound before the screen finishes.
        profile.onBackPressed();
        assertEquals(1, sounds.size());
        assertTrue(profile.isFinishing());
    }
}
