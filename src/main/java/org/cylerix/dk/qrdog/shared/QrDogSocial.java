/*
 * Detects which sharing apps are installed, opens a share screen for a URL, and uploads files or
 * byte arrays to Dropbox. Most share methods first call a can-share check. When the app is
 * present, it gets an ACTION_SEND intent with the URL as EXTRA_TEXT and its package set. Otherwise
 * a web share page opens with the URL form-encoded by urlEncode. The upload methods read the
 * stored Dropbox token and start sign-in when it is absent. Otherwise they show a spinner, run an
 * upload task, and replace the spinner with a result dialog from the task's callback.
 */
package org.cylerix.dk.qrdog.shared;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.DropboxServer;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.cylerix.dk.barkcode.R;

public class QrDogSocial {
    /**
     * Returns true when at least one activity resolves an ACTION_VIEW intent for the parsed uri
     * with type text/plain; an empty result list gives false.
     */
    public static boolean canOpenUri(Context context, String uri) {
        boolean returnValue = false;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(uri), "text/plain");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(i, 0);

        if (list.size() > 0) {
            returnValue = true;
        }

        return returnValue;
    }

    public static boolean canShareOnFacebook(Context context) {
        return isSharePackageInstalled(context, "com.facebook.katana");
    }

    public static boolean canCheckInWithFoursquare(Context context) {
        return isSharePackageInstalled(context, "com.joelapenna.foursquared");
    }

    /**
     * Queries activities that accept ACTION_SEND of text/plain within the package named by prefix.
     * Returns true on the first one whose lowercased package name starts with prefix; no match or
     * an empty list gives false. Example: prefix "com.twitter.android" matches an installed
     * package of that exact name.
     */
    public static boolean isSharePackageInstalled(Context context, String prefix) {
        boolean returnValue = false;
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Restricting the query to this package leaves the result list empty when the app is not
        // installed.
        intent.setPackage(prefix);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.packageName;
            if (packageName.toLowerCase().startsWith(prefix)) {
                returnValue = true;
                break;
            }
        }

        return returnValue;
    }

    public static boolean canShareOnSinaWeibo(Context context) {
        return isSharePackageInstalled(context, "com.sina.weibo");
    }

    /**
     * Always false, so shareOnQq always takes its web-page branch.
     */
    public static boolean canShareOnTencentWeibo(Context context) {
        return false;
    }

    public static boolean canShareOnTwitter(Context context) {
        return isSharePackageInstalled(context, "com.twitter.android");
    }

    /**
     * Sends url to the installed app as plain text, or opens the web sharer in whatever handles
     * the link when the app is missing. Exceptions from startActivity are not caught here and
     * reach the caller.
     */
    public static void shareOnFacebook(Context context, String url) {
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        Intent intent;

        if (!canShareOnFacebook(context)) {
            // The URL is form-encoded so it stays intact as the value of the u query parameter;
            // for example "a b" becomes "a+b".
            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + urlEncode(url);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
        } else {
            intent = sendIntent;
            intent.setPackage("com.facebook.katana");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        }

        context.startActivity(intent);
    }

    /**
     * Opens url with ACTION_VIEW limited to the Foursquare package; unlike the other share methods
     * it has no web fallback.
     */
    public static void shareOnFoursquare(Context context, String url) {
        canCheckInWithFoursquare(context);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("text/plain");
        intent.setData(Uri.parse(url));
        intent.setPackage("com.joelapenna.foursquared");
        context.startActivity(intent);
    }

    /**
     * Same pattern as shareOnFacebook: the installed app gets ACTION_SEND, otherwise the Weibo web
     * share page opens with the encoded url and the other query parameters fixed.
     */
    public static void shareOnWeibo(Context context, String url) {
        Intent intent = null;

        if (!canShareOnSinaWeibo(context)) {
            intent = new Intent();
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://service.weibo.com/share/share.php?url=" + urlEncode(url)
                    + "&appkey=&title=Description&" + "pic=&ralateUid="));
        } else {
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.setPackage("com.sina.weibo");
        }

        context.startActivity(intent);
    }

    public static void shareOnQq(Context context, String url) {
        Intent intent = null;

        // canShareOnTencentWeibo returns false, so this web branch runs on every call.
        if (!canShareOnTencentWeibo(context)) {
            intent = new Intent();
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://v.t.qq.com/share/share.php?url=" + urlEncode(url) + "&title="));
        } else {
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.setPackage("com.sina.weibo");
        }

        context.startActivity(intent);
    }

    /**
     * Posts url through the installed app, or through the web tweet intent page with url as the
     * encoded text parameter.
     */
    public static void shareOnTwitter(Context context, String url) {
        Intent intent = null;

        if (!canShareOnTwitter(context)) {
            intent = new Intent();
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + urlEncode(url)));
        } else {
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.setPackage("com.twitter.android");
        }

        context.startActivity(intent);
    }

    /**
     * Uploads file to the Dropbox root under its own name. Without a stored "dropbox_token" it
     * only starts OAuth sign-in and returns without uploading, so another call is needed once a
     * token is saved.
     */
    public static void uploadFileToDropbox(final Context context, File file) {
        String accessToken = Defaults.getInstance().getPreferences().getString("dropbox_token", null);
        if (accessToken == null) {
            Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so only the task callbacks below dismiss the spinner.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getResources().getString(R.string.upload_to_dropbox));
            progressDialog.show();

            DbxRequestConfig config = new DbxRequestConfig("QrDog", "tr", DropboxServer.requestor());
            // The task is run with an empty folder prefix, so the remote path is "/" plus the file
            // name, e.g. "/scan.png", replacing any file of that name.
            DbxClientV2 dbxClient = new DbxClientV2(config, accessToken);

            (new UploadFileTask(context, dbxClient, file, new UploadFileTask.Callback() {
                // Both callbacks run from the task's onPostExecute on the main thread, where
                // dialogs can be shown; each shows its message and then dismisses the spinner.
                @Override
                public void onUploadComplete(FileMetadata result) {
                    AlertDialog.Builder builder = Defaults.buildMessageDialog(context, String.format(context
                            .getResources().getString(R.string.upload_to_dropbox_completed_for_file_ppat_), file
                            .getName()));
                    builder.show();
                    progressDialog.dismiss();
                }

                @Override
                public void onError(Exception e) {
                    AlertDialog.Builder builder = Defaults.buildMessageDialog(context, String.format(context
                            .getResources().getString(R.string.upload_to_dropbox_failed_for_file_ppat__please_try_again_later_), file
                            .getName()));
                    builder.show();
                    progressDialog.dismiss();
                }
            })).execute("");
        }
    }

    /**
     * Same flow as uploadFileToDropbox, but uploads the in-memory content under filename, and the
     * dialogs show filename.
     */
    public static void uploadBytesToDropbox(final Context context, final String filename, byte[] content) {
        String accessToken = Defaults.getInstance().getPreferences().getString("dropbox_token", null);
        if (accessToken == null) {
            Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getResources().getString(R.string.upload_to_dropbox));
            progressDialog.show();

            DbxRequestConfig config = new DbxRequestConfig("QrDog", "tr", DropboxServer.requestor());
            DbxClientV2 dbxClient = new DbxClientV2(config, accessToken);

            (new UploadBytesTask(context, dbxClient, filename, content, new UploadBytesTask.Callback() {
                @Override
                public void onUploadComplete(FileMetadata result) {
                    AlertDialog.Builder builder = Defaults.buildMessageDialog(context, String.format(context
                            .getResources().getString(R.string.upload_to_dropbox_completed_for_file_ppat_), filename));
                    builder.show();
                    progressDialog.dismiss();
                }

                @Override
                public void onError(Exception e) {
                    AlertDialog.Builder builder = Defaults.buildMessageDialog(context, String.format(context
                            .getResources().getString(R.string.upload_to_dropbox_failed_for_file_ppat__please_try_again_later_), filename));
                    builder.show();
                    progressDialog.dismiss();
                }
            })).execute("");
        }
    }

    private static String urlEncode(String url) {
        String encodedUrl = "";
        try {
            encodedUrl = URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }

        return encodedUrl;
    }
}
