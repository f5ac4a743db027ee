package com.jalnerio.frederic.roadsafetymate.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;

/**
 * Shows the help text; its button goes back to the start screen. Opening it records the first use,
 * so later starts go straight to the start screen.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);

        UserConfiguration.getUserConf().initializeUserConf(this);
        UserConfiguration.getUserConf().setFirstUse(1);

        Button buttonOk = (Button) findViewById(R.id.buttonHelpOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                startActivity(new Intent(HelpActivity.this, StarterActivity.class));
                finish();
            }
        });
    }
}
