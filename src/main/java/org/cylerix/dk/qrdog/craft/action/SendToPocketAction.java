/*
 * Picks the link from the result list by code type and adds a headless SendFragment to the
 * activity. SendFragment starts PocketActivity for a result. When an access token comes back, a
 * ProgressTask adds the link with a PocketClient and then shows a dialog saying whether the add
 * worked.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aokyu.pocket.AccessToken;
import com.aokyu.pocket.ConsumerKey;
import com.aokyu.pocket.PocketClient;

import java.util.List;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.PocketActivity;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.ProgressTask;

/**
 * Saves the link to Pocket: PocketActivity signs in and returns the tokens, then the link is added
 * with the access token. Bookmarks keep their link at index 2, locations their map link at index 1,
 * other codes at index 0.
 */
public class SendToPocketAction implements IAction {
    private static final String CONSUMER_KEY = "YOUR_POCKET_CONSUMER_KEY";

    private final FragmentActivity activity;
    private final QrDogCommons.CODE_TYPES codeType;

    public SendToPocketAction(FragmentActivity activity, QrDogCommons.CODE_TYPES codeType) {
        this.activity = activity;
        this.codeType = codeType;
    }

    public static String getConsumerKey() {
        return CONSUMER_KEY;
    }

    @Override
    public void perform(Object arg) {
        if (arg != null) {
            List<String> list = (List<String>) arg;
            // Example: for a bookmark list [title, note, link] the link at index 2 is sent. For a
            // list that is too short for its index, nothing happens.
            int index = codeType == QrDogCommons.CODE_TYPES.BOOKMARK ? 2 : codeType == QrDogCommons.CODE_TYPES.LOCATION ? 1 : 0;
            if (list.size() > index) {
                SendFragment fragment = new SendFragment();
                Bundle args = new Bundle();
                args.putString("url", list.get(index));
                fragment.setArguments(args);
                // The fragment has no view and exists only to receive the activity result. State
                // loss is allowed so the action also works when the activity has already saved its
                // state.
                activity.getSupportFragmentManager().beginTransaction().add(fragment, "SendToPocket").commitAllowingStateLoss();
            }
        }
    }

    @Override
    public String toString() {
        return activity.getResources().getString(R.string.send_to_pocket);
    }

    /**
     * Starts PocketActivity for its result and saves the link once it has an access token.
     */
    public static class SendFragment extends Fragment {
        /**
         * Request code that marks PocketActivity's answer; results with any other code are
         * ignored.
         */
        private static final int REQUEST_POCKET = 0x504b;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only a fresh fragment starts the sign-in. A fragment restored from saved state is
            // already waiting for that result and does not start a second one.
            if (savedInstanceState == null) {
                startActivityForResult(new Intent(getActivity(), PocketActivity.class), REQUEST_POCKET);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_POCKET) {
                return;
            }
            // The activity and the url are read before the fragment removes itself below, and the
            // task uses only these captured values.
            final FragmentActivity activity = getActivity();
            final String url = getArguments().getString("url");
            final AccessToken accessToken = data == null ? null : (AccessToken) data.getSerializableExtra("resultAccess");
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // PocketActivity answers 0 whether or not it signed in, so the token tells.
            if (accessToken == null || activity == null) {
                return;
            }
            new ProgressTask(activity, activity.getResources().getString(R.string.send_to_pocket), new ProgressTask.IProgressTask() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public Object doInBackground(ProgressTask task) {
                    try {
                        // A new client is built with the consumer key for each add. Any exception
                        // becomes FALSE, which selects the "not sent" message.
                        new PocketClient(new ConsumerKey(getConsumerKey())).add(accessToken, url);
                        return Boolean.TRUE;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return Boolean.FALSE;
                    }
                }

                @Override
                public void onPostExecute(Object result) {
                    Defaults.buildMessageDialog(activity, activity.getResources().getString(
                            Boolean.TRUE.equals(result) ? R.string.action_sent_to_pocket : R.string.action_not_sent_to_pocket)).show();
                }
            }).execute();
        }
    }
}
