package com.lge.gallery;

import android.app.Activity;
import android.app.Application;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.gallery.stubs.MediaStoreProvider;
import com.lge.vrplayer.R;
import com.lge.vrplayer.constants.MenuConstants;
import com.lge.vrplayer.ui.subtitleui.subtitlesettings.SubtitleLanguageSelectActivity;
import com.lge.vrplayer.ui.subtitleui.subtitlesettings.SubtitleSetting;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one program in its host, Robolectric, and prints what its screen shows.
 * Arguments: the activity class, then any of --app=ApplicationClass, --data=uri,
 * --type=mime, --file=path (a file copied into the phone's storage and opened by its MediaStore Uri),
 * --extra=key=value (true/false give a boolean extra), --wifi=ssid (the Wi-Fi network the phone is on),
 * --subtitle=path with --language=index (picked in the player's Subtitle menu) and --at=seconds[,seconds...]
 * (when the screen is printed; 2 s after the start by default).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final String ARGS = "launcher.args";
    private static final String APP = "launcher.app";

    public static void main(String[] args) {
        StringBuilder joined = new StringBuilder();
        for (String arg : args) {
            if (arg.startsWith("--app=")) System.setProperty(APP, arg.substring(6));
            else joined.append(arg).append('\n');
        }
        System.setProperty(ARGS, joined.toString());
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's configuration: the application class that the command names. */
    public static class AppConfig implements GlobalConfigProvider {
        @Override
        @SuppressWarnings("unchecked")
        public Config get() {
            String app = System.getProperty(APP);
            Config.Builder builder = new Config.Builder();
            try {
                if (app != null) builder.setApplication((Class<? extends Application>) Class.forName(app));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(app, e);
            }
            return builder.setShadows(MediaScanner.class).build();
        }
    }

    /**
     * Takes Robolectric's recording shadow off MediaScannerConnection, so that scanFile runs the
     * platform's code: it asks the "media" provider (the MediaStore stand-in) to scan each file and
     * hands the item URI to the listener.
     */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
    }

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty(ARGS, "").split("\n");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        Uri data = null;
        String type = null;
        File file = null;
        File subtitle = null;
        int language = -1;
        String[] times = {"2"};
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("--data=")) data = Uri.parse(arg.substring(7));
            else if (arg.startsWith("--type=")) type = arg.substring(7);
            else if (arg.startsWith("--file=")) file = new File(arg.substring(7));
            else if (arg.startsWith("--wifi=")) joinWifi(arg.substring(7));
            else if (arg.startsWith("--subtitle=")) subtitle = new File(arg.substring(11));
            else if (arg.startsWith("--language=")) language = Integer.parseInt(arg.substring(11));
            else if (arg.startsWith("--at=")) times = arg.substring(5).split(",");
            else if (arg.startsWith("--extra=")) {
                String[] kv = arg.substring(8).split("=", 2);
                if ("true".equals(kv[1]) || "false".equals(kv[1])) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                else intent.putExtra(kv[0], kv[1]);
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // The host decodes no video: every data source plays as a one-minute media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        if (file != null) {
            // The phone's copy of the file, in the host's storage; MediaStore indexes it on start.
            File copy = new File(Environment.getExternalStorageDirectory(), "DCIM/" + file.getName());
            copy.getParentFile().mkdirs();
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            file = copy;
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        if (file != null) {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                    MediaStore.Files.getContentUri("external"), new String[] {"_id", "media_type", "mime_type"},
                    "_data = ?", new String[] {file.getAbsolutePath()}, null)) {
                c.moveToFirst();
                data = ContentUris.withAppendedId(c.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
                if (type == null) type = c.getString(2);
            }
        }
        if (data != null) intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(data, type);
        hostServices();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(args[0]);
        // An activity that finishes in onCreate is not started or resumed, as on a device.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        Activity activity = controller.get();
        if (subtitle != null) pickSubtitle(activity, subtitle, language);
        long elapsed = 0;
        for (String at : times) {
            for (; elapsed < Double.parseDouble(at) * 1000; elapsed += 100) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            System.out.println("== " + cls.getSimpleName() + (activity.isFinishing() ? " (finished)" : "")
                    + (times.length > 1 ? " at " + at + " s" : ""));
            print(activity.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) System.out.println("started: " + started);
    }

    /**
     * As a user does in the player: the Subtitle menu, "Subtitle file" (the file picker hands the
     * file back), then, for a language index, the Subtitle menu again, "Subtitle language", that row
     * and back. Each result of the settings screen goes back to the player.
     */
    private static void pickSubtitle(Activity player, File file, int language) {
        SubtitleSetting settings = subtitleSettings(player, "subtitle_file");
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        returnResult(player, settings);
        if (language >= 0) {
            settings = subtitleSettings(player, "subtitle_language");
            SubtitleLanguageSelectActivity select = Robolectric.buildActivity(SubtitleLanguageSelectActivity.class,
                    shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
            shadowOf((ListView) select.findViewById(R.id.list)).performItemClick(language);
            settings.onBackPressed();
            returnResult(player, settings);
        }
        shadowOf(player).clearNextStartedActivities();
    }

    /** Opens the settings screen from the player's Subtitle menu and clicks the preference. */
    private static SubtitleSetting subtitleSettings(Activity player, String key) {
        shadowOf(player).clickMenuItem(MenuConstants.MENU_SUBTITLE);
        SubtitleSetting settings = Robolectric.buildActivity(SubtitleSetting.class,
                shadowOf(player).peekNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragContainer);
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference(key));
        return settings;
    }

    private static void returnResult(Activity player, Activity settings) {
        shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivityForResult().intent,
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The phone is on the Wi-Fi network of that name (e.g. a camera's "OSCCAM-1A2B.OSC"). */
    private static void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * As the system does: the app's task is in the recent list, and binding one of the app's
     * services connects to it (created here, bound through onBind).
     */
    private static void hostServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.id = 1;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setRecentTasks(Collections.singletonList(task));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES);
        for (int i = 0; info.services != null && i < info.services.length; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls =
                    (Class<? extends Service>) Class.forName(info.services[i].name);
            ComponentName name = new ComponentName(app, cls);
            Service service = Robolectric.buildService(cls).create().get();
            Intent bind = new Intent().setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name,
                    service.onBind(bind));
        }
    }

    /** The texts and lists of the views that lie on the screen. */
    private static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            System.out.println("[list: " + ((RecyclerView) view).getAdapter().getItemCount() + " items]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
