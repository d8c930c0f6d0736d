/*
 * Shows an agreement whose title and text come from the server. onCreate binds the views before it
 * starts the fetch. This order matters because the async callback writes into those view fields. A
 * failed fetch is only logged, and the views keep their layout contents. The OK button and the
 * toolbar home button both act like Back, with the closing animation turned off.
 */
package com.fenmelio.chatmeydanim.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.model.cmapimodel.AgreementResponse;
import com.fenmelio.chatmeydanim.rest.CMAdapter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserAggrementActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_aggrement);

        initViews();

        getAndroidAgreement();
    }

    private void initViews() {
        titleTextView = (TextView) findViewById(R.id.agreement_title);
        contentTextView = (TextView) findViewById(R.id.agreement_content);
        okTextView = (TextView) findViewById(R.id.agreement_ok);
        okTextView.setOnClickListener(this);
    }

    private void getAndroidAgreement() {

        Callback<AgreementResponse> callback = new Callback<AgreementResponse>() {
            @Override
            public void success(AgreementResponse agreementResponse, Response response) {

                String content = agreementResponse.getAgreement().getContent();
                // Replaces each literal two-character backslash-r sequence with the platform line
                // separator, so the text "A\rB" shows as two lines.
                content = content.replace("\\r", System.getProperty("line.separator"));

                titleTextView.setText(agreementResponse.getAgreement().getTitle());
                contentTextView.setText(content);
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        };

        CMAdapter.getService().getAgreement(callback);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home is handled through onBackPressed; the result of super is still returned for every
        // item.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the closing transition runs with no animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Assigned in initViews; the agreement callback writes into the first two.
     */
    private TextView titleTextView;
    private TextView contentTextView;
    private TextView okTextView;

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.agreement_ok) {
            onBackPressed();
        }

    }

}
