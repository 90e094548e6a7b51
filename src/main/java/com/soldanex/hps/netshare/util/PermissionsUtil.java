/*
 * Requests every permission the app's manifest declares in one prompt, but only on Android 6.0 and
 * later, and only when at least one of them is not yet granted.
 */
package com.soldanex.hps.netshare.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsUtil
{
    public static final int PERMISSION_ALL = 1;

    public static boolean doesAppNeedPermissions()
    {
        // Runtime permissions start with API 23, the first level above LOLLIPOP_MR1.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }
    private static String[] getPermissions(Context context) throws PackageManager.NameNotFoundException
    {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        // This is null when the manifest requests no permissions; checkPermissions() then returns
        // true and nothing is asked.
        return packageInfo.requestedPermissions;
    }
    public static void askPermissions(Activity activity)
    {
        if(doesAppNeedPermissions())
        {
            try {
                String[] permissions = getPermissions(activity);
                if (!checkPermissions(activity, permissions)) {
                    // PERMISSION_ALL is the request code that comes back with the answer in the
                    // activity's permission result callback.
                    ActivityCompat.requestPermissions(activity, permissions, PERMISSION_ALL);
                }
            }catch(Exception e)
            {
                // A missing package or a failed request is only logged.
                e.printStackTrace();
            }
        }
    }
    private static boolean checkPermissions(Context context, String... permissions) {
        // Returns false at the first permission that is not granted; below API 23, or with null
        // input, it returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
