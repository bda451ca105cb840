/*
 * Checks a scanned URL or bookmark against Google Safe Browsing and writes the outcome into the
 * parse results shown to the user. buildSafetyWarnings adds a "checking" row and a disclaimer
 * warning, then calls lookupUrl, which either answers at once (iTunes addresses, malformed or
 * unopenable URLs) or hands a HEAD connection to an AsyncTask. The task follows redirects in the
 * background and passes the final address to SafetyNet's lookupUri. Its listeners, or
 * onPostExecute on an early failure, report a QRDOG_SAFE_BROWSING status through the Result
 * callback. The callback in buildSafetyWarnings replaces the placeholder row, may add a redirect
 * row, and appends a status row, warning text and flag.
 */
package org.cylerix.dk.qrdog.craft;

import android.content.Context;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.shared.IGenericOnComplete;
import org.cylerix.dk.qrdog.shared.Logger;

/**
 * One instance serves one lookup; its callback may fire synchronously inside lookupUrl or later
 * from the task or the SafetyNet listeners.
 */
public class QrDogSafeBrowsingLookup {
    //-------------------------------------------
    public static enum QRDOG_SAFE_BROWSING {CLEAN_URL, MALWARE_URL, PHISHING_URL, MALWARE_AND_PHISING_URL, QUERY_FAILED}
    //-------------------------------------------
    public interface Result {
        /**
         * url is the input address when the lookup ends before connecting, otherwise the
         * connection's address after redirects.
         */
        public void onSafetyResult(QRDOG_SAFE_BROWSING status, String url);
    };
    //-------------------------------------------
    private final Result resultCallback;
    //-------------------------------------------
    public QrDogSafeBrowsingLookup(Result onNotification) {
        // A null callback is allowed; every report checks for it and is then dropped.
        resultCallback = onNotification;
    }
    //-------------------------------------------
    private boolean isItunesUrl(String url) {
        // to avoid unnecessary Safety lookups to itunes.apple.com
        if ((url.length() >= 25 && url.toLowerCase(Locale.US).startsWith("https://itunes.apple.com/")) || (url.length() >= 24 && url.toLowerCase(Locale.US).startsWith("http://itunes.apple.com/"))) {
            Logger.trackEvent("Safe Browsing API","Check","Clean URL", 0);
            return true;
        }
        return false;
    }

    //-------------------------------------------
    public static ArrayList<Object>buildSafetyWarnings(Context context, CodeParserResultData parsedResults, IGenericOnComplete onSafeReadComplete){
        // One entry per warning present on entry; the callback appends more to this same list, so
        // entries can arrive after it has been returned.
        ArrayList<Object>warningFlags=new ArrayList<Object>();
        // Other code types get an empty list and no lookup.
        if ((parsedResults.codeType == QrDogCommons.CODE_TYPES.BOOKMARK) || (parsedResults.codeType == QrDogCommons.CODE_TYPES.URL)){
            for(int i=0;i < parsedResults.warnings.size();i++){
                warningFlags.add(1);
            }
            // The safety check is on unless the preference has been turned off.
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_scanner_url_safety_check", true)) {
                final QrDogSafeBrowsingLookup lookup;
                int urlIndex = 0;
                if (parsedResults.codeType == QrDogCommons.CODE_TYPES.BOOKMARK) {
                    // For bookmarks the address checked is the third entry of urls rather than the
                    // first.
                    urlIndex = 2;
                }
                String urlStr = parsedResults.urls.get(urlIndex);
                lookup = new QrDogSafeBrowsingLookup(new QrDogSafeBrowsingLookup.Result() {
                    @Override
                    public void onSafetyResult(QrDogSafeBrowsingLookup.QRDOG_SAFE_BROWSING status, String url) {
                        boolean flagWarningsBecauseOfStatus = true;
                        // Drops the "checking" row added before lookupUrl; this relies on that row
                        // still being last in texts and urls.
                        int lastIndex = parsedResults.texts.size();
                        parsedResults.texts.remove(lastIndex - 1);
                        parsedResults.urls.remove(parsedResults.urls.size() - 1);
                        if (url != null) {
                            String prefRedirectURL = String.format("%s%s", parsedResults.urls.get(parsedResults.urls.size() - 1), "/");
                            String origRedirectURL = parsedResults.urls.get(parsedResults.urls.size() - 1);
                            if (!url.equals(origRedirectURL) && !url.equals(prefRedirectURL)) {
                                parsedResults.texts.add("->");
                                parsedResults.urls.add(url);
                            }
                        }
                        // Only the three threat statuses set the flag; CLEAN_URL and QUERY_FAILED
                        // both clear it.
                        if (status == QrDogSafeBrowsingLookup.QRDOG_SAFE_BROWSING.CLEAN_URL) {
                            parsedResults.texts.add(context.getResources().getString(R.string.safety));
                            parsedResults.urls.add(context.getResources().getString(R.string.no_problems_detected));
                            flagWarningsBecauseOfStatus = false;
                        } else if (status == QrDogSafeBrowsingLookup.QRDOG_SAFE_BROWSING.MALWARE_AND_PHISING_URL) {
                            String warningTitle = String.format("%s!", context.getResources().getString(R.string.warning));
                            String malwareWarning = context.getResources().getString(R.string.warningcolon_this_page_appears_to_contain_malicious_code_that_could_be_downloaded_to_your_device_without_your_consent__you_can_learn_more_about_harmful_web_content_including_viruses_and_other_malicious_code_and_how_to_protect_your_device_at_stopbadware_org_);
                            String phishingWarning = context.getResources().getString(R.string.warningcolon_this_page_may_be_a_forgery_or_imitation_of_another_websitecomma_designed_to_trick_users_into_sharing_personal_or_financial_information__entering_any_personal_information_on_this_page_may_result_in_identity_theft_or_other_abuse__you_can_find_out_more_about_phishing_from_antiphishing_org_);
                            parsedResults.texts.add(warningTitle);
                            parsedResults.urls.add(context.getResources().getString(R.string.suspected_malware_urlexc));
                            // Both texts are joined into one warning, separated by a blank line.
                            parsedResults.warnings.add(String.format("%s\n\n%s", malwareWarning, phishingWarning));
                            warningFlags.add(1);
                        } else if (status == QrDogSafeBrowsingLookup.QRDOG_SAFE_BROWSING.MALWARE_URL) {
                            String warningTitle = String.format("%s!", context.getResources().getString(R.string.warning));
                            parsedResults.texts.add(warningTitle);
                            parsedResults.urls.add(context.getResources().getString(R.string.suspected_malware_urlexc));
                            parsedResults.warnings.add(context.getResources().getString(R.string.warningcolon_this_page_appears_to_contain_malicious_code_that_could_be_downloaded_to_your_device_without_your_consent__you_can_learn_more_about_harmful_web_content_including_viruses_and_other_malicious_code_and_how_to_protect_your_device_at_stopbadware_org_));
                            warningFlags.add(1);
                        } else if (status == QrDogSafeBrowsingLookup.QRDOG_SAFE_BROWSING.PHISHING_URL) {
                            String warningTitle = String.format("%s!", context.getResources().getString(R.string.warning));
                            parsedResults.texts.add(warningTitle);
                            parsedResults.urls.add(context.getResources().getString(R.string.suspected_phishing_urlexc));
                            parsedResults.warnings.add(context.getResources().getString(R.string.warningcolon_this_page_may_be_a_forgery_or_imitation_of_another_websitecomma_designed_to_trick_users_into_sharing_personal_or_financial_information__entering_any_personal_information_on_this_page_may_result_in_identity_theft_or_other_abuse__you_can_find_out_more_about_phishing_from_antiphishing_org_));
                            warningFlags.add(1);
                        }
                        else{
                            // QUERY_FAILED lands here and shows a "no information" row instead of
                            // a warning.
                            parsedResults.texts.add(context.getResources().getString(R.string.safety));
                            parsedResults.urls.add(context.getResources().getString(R.string.no_information));
                            flagWarningsBecauseOfStatus = false;
                        }
                        // onComplete gets true only when a threat row and warning were added.
                        if (onSafeReadComplete != null) {
                            onSafeReadComplete.onComplete(flagWarningsBecauseOfStatus);
                        }
                    }
                });
                try {
                    // The placeholder must be added before lookupUrl, because the callback can run
                    // synchronously inside it and removes the last row.
                    parsedResults.texts.add(context.getResources().getString(R.string.safety));
                    parsedResults.urls.add(context.getResources().getString(R.string.checking___));
                    String httpIntro = context.getResources().getString(R.string.qrdog_has_a_builtminusin_safety_feature_that_checks_urls_in_scanned_codes_for_malicious_sites__this_feature_aims_to_protect_you_from_harmful_content_);
                    String httpCredits = context.getResources().getString(R.string.advisory_provided_by_google_);
                    String httpAdvisory = "https://developers.google.com/safe-browsing/safebrowsing_faq#whyAdvisory";
                    String httpDelta = context.getResources().getString(R.string.be_aware_that_google_works_to_provide_the_most_accurate_and_upminustominusdate_phishing_and_malware_information__howevercomma_it_cannot_guarantee_that_its_information_is_comprehensive_and_errorminusfree__some_risky_sites_may_not_be_identifiedcomma_and_some_safe_sites_may_be_identified_in_error_);
                    // The disclaimer is added as a warning even when the lookup later reports a
                    // clean URL.
                    parsedResults.warnings.add(String.format("%s\n\n%s\n\n%s\n\n%s",httpIntro, httpCredits,httpAdvisory,httpDelta));
                    lookup.lookupUrl(context, urlStr);
                }
                catch(Exception e){
                    onSafeReadComplete.onComplete(false);
                }
            }
        }
        // Returned before an asynchronous lookup finishes.
        return warningFlags;
    }
    //-------------------------------------------
    // Follows redirects of the URL and checks the final address with the Safe Browsing API
    public void lookupUrl(Context context, String url){
        // to avoid unnecessary Safety lookups to itunes.apple.com
        if (isItunesUrl(url)) {
            // iTunes addresses are reported clean with the input URL and no connection is made.
            if(resultCallback!=null)
                resultCallback.onSafetyResult(QRDOG_SAFE_BROWSING.CLEAN_URL, url);
            return;
        }
        URL webpage=null;
        try {
            webpage = new URL(url);
        }
        catch (MalformedURLException e) {
        }
        // A MalformedURLException leaves webpage null, which is reported as QUERY_FAILED.
        if(webpage == null){
            if(resultCallback!=null)
                resultCallback.onSafetyResult(QRDOG_SAFE_BROWSING.QUERY_FAILED, url);
            return;
        }
        HttpURLConnection urlConnection;
        try {
            urlConnection = (HttpURLConnection)webpage.openConnection();
            // openConnection does not contact the server; the request is sent only in the task's
            // getResponseCode call.
            urlConnection.setRequestMethod("HEAD");
            // Each lookup starts its own task, so one instance can have several tasks reporting to
            // the same callback.
            DownloadWebpageTask downTask=new DownloadWebpageTask(context);
            downTask.execute(urlConnection);
        } catch (IOException e) {
            if(resultCallback!=null)
                resultCallback.onSafetyResult(QRDOG_SAFE_BROWSING.QUERY_FAILED, url);
        }
    }
    //-------------------------------------------
    // Connects away from the main UI thread so redirects are followed, then starts the
    // Safe Browsing lookup of the resulting URL. The outcome is delivered to the callback.
    private class DownloadWebpageTask extends AsyncTask<HttpURLConnection, Void, QRDOG_SAFE_BROWSING> {
        /**
         * Kept as a field so onPostExecute and the SafetyNet listeners can read the address
         * reached after redirects.
         */
        HttpURLConnection connection;
        Context context;

        /**
         * The context is used to obtain the SafetyNet client in the background step.
         */
        public DownloadWebpageTask(Context context) {
            this.context = context;
        }

        @Override
        protected QRDOG_SAFE_BROWSING doInBackground(HttpURLConnection... params) {
            // Only the first connection passed to execute is used.
            connection = params[0];
            try {
                connection.setRequestMethod("HEAD");
            } catch (ProtocolException e) {
                return QRDOG_SAFE_BROWSING.QUERY_FAILED;
            }
            connection.setDoInput(true);
            // Redirects are followed when the response is read, so after getResponseCode() getURL()
            // returns the final address, and that is the address checked.
            connection.setInstanceFollowRedirects(true);
            try{
                // The status code itself is ignored; any response counts, and only an IOException
                // fails the lookup.
                connection.getResponseCode();
            }catch (IOException e) {
                return QRDOG_SAFE_BROWSING.QUERY_FAILED;
            }
            // The lookup is started from the background thread; its result arrives later through
            // the listeners registered below, not through this method's return value.
            Task<SafetyNetApi.SafeBrowsingResponse> lookupTask = SafetyNet.getClient(context)
                    .lookupUri(connection.getURL().toString(), "YOUR_SAFE_BROWSING_API_KEY",
                            4, 5);
            lookupTask.addOnSuccessListener(new OnSuccessListener<SafetyNetApi.SafeBrowsingResponse>() {
                @Override
                public void onSuccess(SafetyNetApi.SafeBrowsingResponse safeBrowsingResponse) {
                    // The request was successful, we can grab the result.
                    if(safeBrowsingResponse.getDetectedThreats().size() == 0) {
                        // An empty threat list means Safe Browsing found no match for the final
                        // address.
                        if(resultCallback != null)
                            resultCallback.onSafetyResult(QRDOG_SAFE_BROWSING.CLEAN_URL, connection.getURL().toString());
                    }
                    else if(safeBrowsingResponse.getDetectedThreats().get(0).getThreatType() == 5){
                        if(resultCallback != null)
                            resultCallback.onSafetyResult(QRDOG_SAFE_BROWSING.PHISHING_URL, connection.getURL().toString());
                    }
                    else{
                        if(resultCallback != null)
                            resultCallback.onSafetyResult(QRDOG_SAFE_BROWSING.MALWARE_URL, connection.getURL().toString());
                    }
                }
            });
            lookupTask.addOnFailureListener(
                    new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed lookup is reported as QUERY_FAILED together with the final
                            // address.
                            if(resultCallback!=null)
                                resultCallback.onSafetyResult(QRDOG_SAFE_BROWSING.QUERY_FAILED, connection.getURL().toString());
                        }
                    });
            // The listeners above report the outcome; null tells onPostExecute there is nothing to add.
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground; a null result means the listeners will
         * report instead.
         */
        @Override
        protected void onPostExecute(QRDOG_SAFE_BROWSING result) {
            // a failure before the lookup is delivered here; lookups report through their listeners
            if (result != null && resultCallback != null)
                resultCallback.onSafetyResult(result, connection.getURL().toString());
        }
    };
}
