/*
 * Runs the Pocket sign-in inside this screen and returns the resulting tokens to the caller.
 * PocketClient.authorize gets a PocketAuthorization bound to the content container. When that
 * reports a request token, a ProgressTask exchanges it for an access token in doInBackground. The
 * activity then finishes with both tokens in its result intent, while errors thrown by authorize
 * close it with no result set.
 */
package org.cylerix.dk.qrdog;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.aokyu.pocket.AccessToken;
import com.aokyu.pocket.ConsumerKey;
import com.aokyu.pocket.PocketClient;
import com.aokyu.pocket.RequestToken;
import com.aokyu.pocket.error.InvalidRequestException;
import com.aokyu.pocket.error.PocketException;

import java.io.IOException;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.action.SendToPocketAction;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.IGenericOnComplete;
import org.cylerix.dk.qrdog.shared.PocketAuthorization;
import org.cylerix.dk.qrdog.shared.ProgressTask;

public class PocketActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // The inherited toolbar field is assigned before setSupportActionBar. The up icon is
        // tinted with the theme's toolbar foreground colour, and tapping it acts as back.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_up);

        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Defaults.resolveThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        }

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The same consumer key builds both the client and the authorization helper.
        final PocketClient client = new PocketClient(new ConsumerKey(SendToPocketAction.getConsumerKey()));

        try {
            client.authorize(new PocketAuthorization(this, SendToPocketAction.getConsumerKey(), getSupportFragmentManager(), R.id.activity_content_container, new IGenericOnComplete() {
                @Override
                public void onComplete(final Object result) {
                    // A null result does nothing, which leaves the activity open.
                    if (result != null) {
                        new ProgressTask(PocketActivity.this, getResources().getString(R.string.send_to_pocket), new ProgressTask.IProgressTask() {

                            @Override
                            public void onPreExecute() {

                            }

                            @Override
                            public Object doInBackground(ProgressTask task) {
                                try {
                                    // Any failure is printed and turned into null, so
                                    // onPostExecute still runs and passes on a null access token.
                                    return client.authenticate((RequestToken) result);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }

                            @Override
                            public void onPostExecute(Object accessTokenResult) {
                                RequestToken requestToken = (RequestToken) result;
                                AccessToken accessToken = (AccessToken) accessTokenResult;

                                Intent intent = new Intent();
                                intent.putExtra("resultAccess", accessToken);
                                intent.putExtra("resultRequest", requestToken);
                                // Result code 0, with the tokens under "resultAccess" and
                                // "resultRequest". The request token is returned even when the
                                // exchange failed.
                                setResult(0, intent);
                                finish();
                            }
                        }).execute();
                    }
                }
            }));
        } catch (IOException e) {
            // Each of these exceptions from authorize is printed, and the activity closes without
            // calling setResult.
            e.printStackTrace();
            finish();
        } catch (InvalidRequestException e) {
            e.printStackTrace();
            finish();
        } catch (PocketException e) {
            e.printStackTrace();
            finish();
        }
    }
}
