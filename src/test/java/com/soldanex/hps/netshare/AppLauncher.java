package com.soldanex.hps.netshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.soldanex.hps.filepicker.common.Constant;
import com.soldanex.hps.filepicker.common.MediaFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Starts the app in Robolectric, its host here, and is kept out of the test run: the launcher
 * activity as Android starts it, the files named in -Dfiles (comma-separated) handed back as the
 * picker's result, Start pressed, and the page served for -Dseconds at http://127.0.0.1:8080/.
 * mvn test -Dtest=AppLauncher -Dfiles=README.md,pom.xml -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity activity = controller.get();

        ArrayList<MediaFile> files = new ArrayList<>();
        for (String name : System.getProperty("files", "").split(","))
            if (!name.isEmpty())
                files.add(new MediaFile(new File(name).getAbsoluteFile()));
        activity.findViewById(R.id.asr_btn_choose).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(Constant.EXTRA_SELECTED_FILES, files));

        activity.findViewById(R.id.asr_btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.asr_tv_status)).getText());
        System.out.println("Sharing " + files.size() + " files at http://127.0.0.1:8080/");
        Thread.sleep(Long.parseLong(System.getProperty("seconds", "60")) * 1000);
        controller.pause().stop().destroy();
    }
}
