/*
 * Collects the first name, last name and newsletter choice and hands them to
 * RegisterStepTwoActivity as extras. Only the first name is required, and nothing is sent to the
 * server at this step.
 */
package pt.priravan.aircourts.v1;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Toast;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.ACBaseActivity;

/**
 * First registration step: the user's names and newsletter choice
 */
public class RegisterActivity extends ACBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_step_one);

        findViewById(R.id.register_next).setOnClickListener(this);
        findViewById(R.id.menu_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.register_next) {
            next();
        } else if (v.getId() == R.id.menu_back) {
            finish();
        }
    }

    /**
     * Checks the name and continues to step two
     */
    void next() {
        String name = getTextFromEditView(R.id.register_first_name).trim();
        // Checked after trimming, so a name of only spaces is refused.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, getResources().getString(R.string.register_empty_name), Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(self, RegisterStepTwoActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("last_name", getTextFromEditView(R.id.register_last_name).trim());
        // The newsletter choice travels as the string "1" or "0", not as a boolean extra.
        intent.putExtra("newsletter", ((CheckBox) findViewById(R.id.register_newsletter)).isChecked() ? "1" : "0");
        // This screen is not finished, so it stays in the back stack beneath step two.
        startActivity(intent);
    }
}
