// Stand-in for util.UpdateAppUtils, which no registry serves: only the builder members Tools calls.
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Collects update settings through chained setters, then update() compares the server version code
 * with the installed one and, only if the server's is higher, shows a dialog whose Update button
 * opens apkPath by intent when downloadBy is the browser value; forcing removes cancel and the
 * Later button.
 */
public class UpdateAppUtils {
    /** downloadBy: the apk is downloaded by the browser. */
    private static final int DOWNLOAD_BY_BROWSER = 1004;

    private final Activity activity;
    private int serverVersionCode;
    private String serverVersionName;
    private String apkPath;
    private String updateInfo;
    private boolean isForce;
    private int downloadBy;

    private UpdateAppUtils(Activity activity) {
        this.activity = activity;
    }

    public static UpdateAppUtils from(Activity activity) {
        return new UpdateAppUtils(activity);
    }

    public UpdateAppUtils serverVersionCode(int serverVersionCode) {
        this.serverVersionCode = serverVersionCode;
        return this;
    }

    public UpdateAppUtils serverVersionName(String serverVersionName) {
        this.serverVersionName = serverVersionName;
        return this;
    }

    public UpdateAppUtils apkPath(String apkPath) {
        this.apkPath = apkPath;
        return this;
    }

    public UpdateAppUtils updateInfo(String updateInfo) {
        this.updateInfo = updateInfo;
        return this;
    }

    public UpdateAppUtils isForce(boolean isForce) {
        this.isForce = isForce;
        return this;
    }

    /** Only matters for an in-app download, which this stand-in does not do. */
    public UpdateAppUtils needFitAndroidN(boolean needFitAndroidN) {
        return this;
    }

    public UpdateAppUtils downloadBy(int downloadBy) {
        this.downloadBy = downloadBy;
        return this;
    }

    /** Shows the update dialog when the server's version code is newer than the app's. */
    public void update() {
        int localVersionCode;
        try {
            localVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (serverVersionCode <= localVersionCode) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("New version " + serverVersionName)
                .setMessage(updateInfo)
                .setCancelable(!isForce)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (downloadBy == DOWNLOAD_BY_BROWSER) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkPath)));
                        }
                    }
                });
        if (!isForce) {
            builder.setNegativeButton("Later", null);
        }
        builder.show();
    }
}
