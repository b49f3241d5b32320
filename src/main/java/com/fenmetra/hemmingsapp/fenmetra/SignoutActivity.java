package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.adobe.mobile.Analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the signed-in email and clears the local session on sign-out.
 */
public class SignoutActivity extends ActionBarActivity {

    private  Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_out);

        Intent i = getIntent();
        // The email is passed as the "params" string extra.
        String email = i.getStringExtra("params");

        context = getApplicationContext();

        TextView email_data= (TextView) findViewById(R.id.email_data);
        email_data.setText(email);

        Button btn_signout = (Button) findViewById(R.id.sign_out_button);
        btn_signout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the session keys, so "is_logged_in" reads false again and the sign-in
                // screen stays open. The cached lists are removed too.
                SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("hmn", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.remove("user_info_obj");
                editor.remove("is_logged_in");
                editor.remove("favorites");
                // Each count is set to 0 rather than removed, so readers see zero for every list.
                editor.putInt("favorite_count", 0);

                editor.remove("savedsearches");
                editor.putInt("savedsearch_count", 0);

                editor.remove("car_transactions");
                editor.putInt("car_transaction_count", 0);
                editor.remove("part_transactions");
                editor.putInt("part_transaction_count", 0);

                editor.remove("transactions");
                editor.putInt("transaction_count", 0);

                editor.commit();

                SignoutActivity.this.finish();
            }
        });

        Map<String, Object> contextData = new HashMap<String, Object>();
        contextData.put("Channel", "Classifieds");
        contextData.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);

        Analytics.trackState("HEM:Account:Signout", contextData);

    }
}
