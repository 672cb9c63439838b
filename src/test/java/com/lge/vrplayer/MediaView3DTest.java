/*
 * Runs the player activity under Robolectric with a shadow media player and checks its behaviour
 * from outside. The tests cover starting playback and audio focus from a view intent, permission
 * and open errors, and pausing while a stream is still preparing. They also cover status-bar,
 * headset, storage-eject and shutdown broadcasts, the stream download menu and its dialogs, and
 * subtitle files picked through the settings screen. setUp captures each new shadow player in a
 * field; start() registers media info, runs the activity's whole startup and drains the main
 * looper. Time moves only when a test idles the main looper for a span, which is how subtitle cues
 * are reached.
 */
package com.lge.vrplayer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lge.vrplayer.constants.MenuConstants;
import com.lge.vrplayer.ui.subtitleui.subtitlesettings.SubtitleSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaView3DTest {
    /**
     * A file under the storage path that the eject test unmounts.
     */
    private static final Uri FILE = Uri.parse("file:///storage/ext/a.mp4");
    /**
     * A loopback http stream; only its path is expected at the download service.
     */
    private static final Uri STREAM = Uri.parse("http://127.0.0.1:8080/files/100/b.mp4");
    /**
     * Prefix of the broadcast actions that report how a download ended.
     */
    private static final String SERVICE = "com.lge.gallery.data.osc.connection.service.";

    private Application mApp;
    private ShadowMediaPlayer mPlayer;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Each new media player hands its shadow to this field, so mPlayer is the latest one the
        // activity made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);
    }

    private MediaView3D start(Intent intent) {
        // Must be granted before create; without it the activity finishes, as the permission test
        // shows.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The shadow player needs info registered for a source before it can open it; 60 s long,
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, intent.getData()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // setup runs create, start, post-create, resume and visible in order.
        MediaView3D activity = Robolectric.buildActivity(MediaView3D.class, intent).setup().get();
        // Drains posted main-thread work, so playback started from callbacks has happened before
        // the checks.
        idle();
        return activity;
    }

    private static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        // Receivers run on the main looper, so idling afterwards delivers the broadcast.
        mApp.sendBroadcast(intent);
        idle();
    }

    @Test
    public void opensTheUriAndPlays() {
        MediaView3D activity = start(view(FILE));
        assertTrue(activity.mMediaPlayer3D.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, mPlayer.getState());
        AudioManager am = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // A recorded focus request shows that playback asked for audio focus.
        assertNotNull(shadowOf(am).getLastAudioFocusRequest());
        assertEquals(View.GONE, activity.findViewById(R.id.status_text).getVisibility());
    }

    @Test
    public void finishesWithoutStoragePermission() {
        // Only create runs; with no permission granted, the activity finishes during it.
        MediaView3D activity = Robolectric.buildActivity(MediaView3D.class, view(FILE)).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void audioFocusPausesResumesAndDucks() {
        MediaView3D activity = start(view(FILE));
        AudioManager am = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(activity.mMediaPlayer3D.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(activity.mMediaPlayer3D.isPlaying());

        // Notification volume 5 gives a ducking floor of 6/15 of the player's gain.
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking is applied through timed main-looper work, so a second of idling lets the volume
        // reach its floor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.4f, mPlayer.getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus brings the gain back to full within two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1f, mPlayer.getLeftVolume(), 0.001f);

        // A permanent loss pauses, and unlike a transient one, a later gain does not resume play.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(activity.mMediaPlayer3D.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(activity.mMediaPlayer3D.isPlaying());
    }

    @Test
    public void showsAnErrorWhenTheUriDoesNotOpen() {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A registered exception makes the shadow player fail when it is given this source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(mApp, FILE), new IOException("gone"));
        MediaView3D activity = Robolectric.buildActivity(MediaView3D.class, view(FILE)).setup().get();
        TextView status = (TextView) activity.findViewById(R.id.status_text);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(activity.getString(R.string.vrplayer_play_error), status.getText().toString());
        assertFalse(activity.mMediaPlayer3D.isPlaying());
    }

    @Test
    public void staysPausedWhenLeftWhileConnecting() {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A 1000 ms preparation delay keeps the stream connecting after setup, with the progress
        // view shown.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, STREAM),
                new ShadowMediaPlayer.MediaInfo(60000, 1000));
        ActivityController<MediaView3D> controller =
                Robolectric.buildActivity(MediaView3D.class, view(STREAM)).setup();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.status_progress).getVisibility());
        // Paused before preparation ends: once the delay passes, the player is PREPARED but never
        // started.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.PREPARED, mPlayer.getState());
    }

    @Test
    public void statusBarHeadsetStorageAndPowerOff() {
        MediaView3D activity = start(view(FILE));
        // Expanding the status bar pauses and collapsing resumes; after an audio-becoming-noisy
        // pause, a collapse no longer resumes.
        send(new Intent("com.lge.statusbar.expanded"));
        assertFalse(activity.mMediaPlayer3D.isPlaying());
        send(new Intent("com.lge.statusbar.collapsed"));
        assertTrue(activity.mMediaPlayer3D.isPlaying());
        send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertFalse(activity.mMediaPlayer3D.isPlaying());
        send(new Intent("com.lge.statusbar.collapsed"));
        assertFalse(activity.mMediaPlayer3D.isPlaying());

        // Ejecting another volume leaves the activity open; ejecting the one the file lies under
        // finishes it.
        send(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/usb")));
        assertFalse(activity.isFinishing());
        send(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/ext")));
        assertTrue(activity.isFinishing());

        // A second activity, since the first is already finishing.
        MediaView3D other = start(view(FILE));
        send(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(other.isFinishing());
    }

    @Test
    public void downloadsACameraStreamFromTheMenu() {
        // Size and date extras ride on the view intent and are passed unchanged to the download
        // service.
        MediaView3D activity = start(view(STREAM).putExtra("size", 1234L).putExtra("datetaken", 5678L));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        assertNotNull(toolbar.getMenu().findItem(MenuConstants.MENU_DOWNLOAD));

        assertTrue(shadowOf(activity).clickMenuItem(MenuConstants.MENU_DOWNLOAD));
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals("com.lge.gallery.rc.service.OscDownloadService", service.getComponent().getClassName());
        // Only the URI's path is sent, without scheme, host or port.
        assertEquals("/files/100/b.mp4", service.getStringExtra("remote_uri"));
        assertEquals(1234L, service.getLongExtra("size", 0));
        assertEquals(5678L, service.getLongExtra("datetaken", 0));
        assertTrue(activity.mIsDownloading);
        // The popup shown while downloading; the completion broadcast dismisses it.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        send(new Intent(SERVICE + "DOWNLOAD_COMPLETED"));
        assertFalse(activity.mIsDownloading);
        assertFalse(popup.isShowing());

        // A second download whose service intent is drained, so the next one read is the retry's.
        shadowOf(activity).clickMenuItem(MenuConstants.MENU_DOWNLOAD);
        shadowOf(activity).getNextStartedService();
        send(new Intent(SERVICE + "DOWNLOAD_FAILED"));
        assertFalse(activity.mIsDownloading);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        // The failure dialog's positive button starts the same download again.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("/files/100/b.mp4", shadowOf(activity).getNextStartedService().getStringExtra("remote_uri"));

        AlertDialog cancel = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button of the dialog shown after the retry sends a cancel request to the
        // service and clears the downloading flag.
        cancel.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(activity).getNextStartedService().getBooleanExtra("download_cancel", false));
        assertFalse(activity.mIsDownloading);
    }

    /**
     * The Subtitle menu's settings screen hands the file back.
     */
    private static void pickSubtitle(MediaView3D activity, String name, String text) throws IOException {
        // A real file in the cache directory, so the result can point at a file URI.
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        ShadowActivity.IntentForResult settings = openSubtitleSettings(activity);
        // Returns the file URI as an OK result to the request the menu started.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    }

    private static ShadowActivity.IntentForResult openSubtitleSettings(MediaView3D activity) {
        shadowOf(activity).clickMenuItem(MenuConstants.MENU_SUBTITLE);
        // The menu item starts the settings screen for a result; the returned request carries the
        // extras the player sends it.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Clicks "Show subtitles" in the settings screen that many times, goes back and hands the
     * screen's result to the player.
     */
    private static void clickShowSubtitles(MediaView3D activity, int clicks) {
        Intent opened = openSubtitleSettings(activity).intent;
        // The settings screen runs for real from the player's intent, so its preferences start
        // from what the player passed.
        SubtitleSetting settings = Robolectric.buildActivity(SubtitleSetting.class, opened).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.fragContainer);
        for (int i = 0; i < clicks; i++) {
            fragment.findPreference("subtitle_enable").performClick(fragment.getPreferenceScreen());
        }
        // Going back sets the result that is then handed to the player.
        settings.onBackPressed();
        shadowOf(activity).receiveResult(opened, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
    }

    private static String subtitleAt(MediaView3D activity, long ms) {
        // Idles by the gap between the player's position and ms, so the player reaches that time
        // before the view is read; ms must not lie behind the current position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - activity.mMediaPlayer3D.getCurrentPosition()));
        return ((TextView) activity.findViewById(R.id.subtitle_view)).getText().toString();
    }

    @Test
    public void showsThePickedSubtitleAtThePlayersPosition() throws IOException {
        MediaView3D activity = start(view(FILE));
        // SRT with CRLF line ends and a two-line cue; times between cues show empty text.
        pickSubtitle(activity, "a.srt", "1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\nworld\r\n\r\n"
                + "2\r\n00:00:04,000 --> 00:00:05,000\r\nBye\r\n");
        assertEquals("", subtitleAt(activity, 500));
        assertEquals("Hello\nworld", subtitleAt(activity, 1200));
        assertEquals("", subtitleAt(activity, 3000));
        assertEquals("Bye", subtitleAt(activity, 4500));
        // An SRT file offers no language list to the settings screen.
        assertNull(openSubtitleSettings(activity).intent
                .getStringArrayExtra(SubtitleSetting.EXTRA_SUBTITLE_EXTERNAL_LANG_ARRAY));

        // SAMI with two classes per sync time; ENCC is shown first, and the &nbsp; cues at 9000
        // end both.
        pickSubtitle(activity, "b.smi", "<SAMI><BODY>\n<SYNC Start=5000><P Class=ENCC>Good<br>night"
                + "\n<SYNC Start=5000><P Class=KRCC>Jal ja\n<SYNC Start=9000><P Class=ENCC>&nbsp;"
                + "\n<SYNC Start=9000><P Class=KRCC>&nbsp;\n</BODY></SAMI>");
        assertEquals("Good\nnight", subtitleAt(activity, 6000));
        Intent settings = openSubtitleSettings(activity).intent;
        assertArrayEquals(new String[] {"ENCC", "KRCC"}, settings.getStringArrayExtra(
                SubtitleSetting.EXTRA_SUBTITLE_EXTERNAL_LANG_ARRAY));
        assertEquals(0, settings.getIntExtra(SubtitleSetting.EXTRA_CURRENT_INDEX_LANG, -1));
        // Choosing index 1 switches the shown text to the KRCC class.
        shadowOf(activity).receiveResult(settings, SubtitleSetting.RESULT_CHANGED_SUBTITLE_LANG_INDEX,
                new Intent().putExtra(SubtitleSetting.EXTRA_CHANGED_LANG_INDEX, 1));
        assertEquals("Jal ja", subtitleAt(activity, 6500));

        // Two clicks turn subtitles off and back on, leaving them shown; the single click after
        // them hides them.
        clickShowSubtitles(activity, 2);
        assertEquals("Jal ja", subtitleAt(activity, 7000));
        clickShowSubtitles(activity, 1);
        assertEquals("", subtitleAt(activity, 7500));
        // With subtitles hidden, the settings request carries neither a path nor a language list.
        settings = openSubtitleSettings(activity).intent;
        assertFalse(settings.hasExtra(SubtitleSetting.EXTRA_SUBTITLE_CUR_PATH));
        assertFalse(settings.hasExtra(SubtitleSetting.EXTRA_SUBTITLE_EXTERNAL_LANG_ARRAY));
        // Picking a new file shows subtitles again; LF-only line ends parse too.
        pickSubtitle(activity, "f.srt", "1\n00:00:07,000 --> 00:00:09,000\nAgain\n");
        assertEquals("Again", subtitleAt(activity, 8000));
        assertEquals("", subtitleAt(activity, 9500));
    }

    @Test
    public void subtitleFormatComesFromTheContentAndAFileWithoutCuesShowsNothing() throws IOException {
        MediaView3D activity = start(view(FILE));
        // A .smi name holding SRT text, and below a .srt name holding SAMI text, both show their
        // cues.
        pickSubtitle(activity, "c.smi", "1\n00:00:01,000 --> 00:00:04,000\nPlain\n");
        assertEquals("Plain", subtitleAt(activity, 1500));
        // Lowercase tags, &amp; decoding, and a classless SYNC at 3000 that ends the earlier cue.
        pickSubtitle(activity, "d.srt", "<sami><body><SYNC Start=2000><P Class=KRCC>Ha &amp; ho"
                + "<SYNC Start=3000>&nbsp;<SYNC Start=4000><P Class=KRCC>Again</body></sami>");
        assertEquals("Ha & ho", subtitleAt(activity, 2500));
        assertEquals("", subtitleAt(activity, 3500));
        assertEquals("Again", subtitleAt(activity, 4500));

        // A cue whose text line is empty.
        pickSubtitle(activity, "e.srt", "1\n00:00:05,000 --> 00:00:06,000\n\n");
        assertEquals("", subtitleAt(activity, 5500));
        assertNull(openSubtitleSettings(activity).intent
                .getStringArrayExtra(SubtitleSetting.EXTRA_SUBTITLE_EXTERNAL_LANG_ARRAY));
    }
}
