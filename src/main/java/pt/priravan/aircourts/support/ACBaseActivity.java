/*
 * Gives subclassing screens shared helpers: one tracked progress dialog, OK-style messages that
 * can finish the screen or start another one afterwards, typed view lookups, and a three-column
 * picker dialog for day, half-hour time and either duration or sport. Both public picker methods
 * build labels and starting indexes and hand them to one private method, which fills three
 * StringPicker views. getTodayAsString and getNowAsString produce strings in the formats that
 * method reads.
 */
package pt.priravan.aircourts.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pt.priravan.aircourts.R;

/**
 * Base of every AirCourts activity: messages, loading, view getters and the date / time picker
 */
public class ACBaseActivity extends Activity {

    /**
     * Lets anonymous listeners in subclasses refer to the activity, where a bare this would mean
     * the listener.
     */
    protected ACBaseActivity self = this;
    ProgressDialog loading = null;

    public void log(String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }

    public void showLoading(int titleRes, int msgRes) {
        showLoading(getString(titleRes), getString(msgRes));
    }

    public void showLoading(String title, String msg) {
        // Closing any earlier dialog first keeps only one tracked, so a single hideLoading call
        // clears it.
        hideLoading();
        // indeterminate is true and cancelable is false, so the back key cannot close it and code
        // must call hideLoading.
        loading = ProgressDialog.show(self, title, msg, true, false);
    }

    public void hideLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    /**
     * Shows the message with an OK button; then runs onDismiss (if any)
     */
    private void showMessage(String msg, DialogInterface.OnDismissListener onDismiss) {
        // A null button listener still dismisses the dialog, and the dismiss listener also runs
        // when the back key closes it, so onDismiss runs either way.
        new AlertDialog.Builder(self)
                .setMessage(msg)
                .setPositiveButton(R.string.dialog_ok, null)
                .setOnDismissListener(onDismiss)
                .show();
    }

    public void showError(String msg) {
        showMessage(msg, null);
    }

    public void showErrorAndFinish(String msg) {
        showMessage(msg, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    public void showSuccessAndFinish(String msg) {
        showErrorAndFinish(msg);
    }

    public void showErrorAndGoTo(String msg, final Intent next) {
        showMessage(msg, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // next starts only after the dialog is gone. This activity is not finished, so it
                // stays on the back stack.
                startActivity(next);
            }
        });
    }

    public TextView getTextView(int id) {
        return (TextView) findViewById(id);
    }

    public ImageView getImageView(int id) {
        return (ImageView) findViewById(id);
    }

    public LinearLayout getLinearLayout(int id) {
        return (LinearLayout) findViewById(id);
    }

    public Spinner getSpinnerView(int id) {
        return (Spinner) findViewById(id);
    }

    public RelativeLayout getRelativeLayout(int id) {
        return (RelativeLayout) findViewById(id);
    }

    public ListView getListView(int id) {
        return (ListView) findViewById(id);
    }

    public Button getButtonView(int id) {
        return (Button) findViewById(id);
    }

    public EditText getEditTextView(int id) {
        return (EditText) findViewById(id);
    }

    public String getTextFromEditView(int id) {
        return getEditTextView(id).getText().toString();
    }

    public void openExternalLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Dialog with the layout as content; the caller shows it
     */
    public Dialog createCustomDialog(int layoutRes, String title) {
        // The dialog is returned unshown, so the caller can fill or wire its views before calling
        // show().
        Dialog dialog = new Dialog(self, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setContentView(layoutRes);
        dialog.setTitle(title);
        return dialog;
    }

    /**
     * Opens the day / hour / duration picker (30, 60, 90 or 120 min)
     */
    public Dialog openDemonPicker(String date, String time, int duration) {
        String[] durations = new String[4];
        for (int i = 0; i < 4; i++) {
            durations[i] = (i + 1) * 30 + " " + getString(R.string.min);
        }
        // duration / 30 - 1 maps 60 to index 1 and 120 to index 3. The last argument, 30, is taken
        // as maxDaysAhead, so the day column covers today plus 30 days.
        return openPicker(date, time, durations, duration / 30 - 1, 30);
    }

    /**
     * Opens the day / hour / sport picker, days limited to maxDaysAhead
     */
    public Dialog openDemonPickerWithSports(String date, String time, int sportIndex, ArrayList<JSONObject> sports, int maxDaysAhead) {
        String[] names = new String[sports.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = Globals.getString(Globals.getStringFromObject(sports.get(i), "name"));
        }
        return openPicker(date, time, names, sportIndex, maxDaysAhead);
    }

    /**
     * Shows the picker dialog: days from today, half hours from 00:00 and the last column's values
     */
    private Dialog openPicker(String date, String time, String[] last, int lastIndex, int maxDaysAhead) {
        Dialog dialog = new Dialog(self);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.demon_picker_dialog);

        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat labelFormat = new SimpleDateFormat("EEE, d MMM");
        Calendar c = Calendar.getInstance();
        String[] days = new String[maxDaysAhead + 1];
        int dayIndex = 0;
        for (int i = 0; i < days.length; i++) {
            // The first two entries use the R.string.hoje and R.string.amanha texts, and later
            // ones show the formatted day label.
            days[i] = i == 0 ? getString(R.string.hoje) : i == 1 ? getString(R.string.amanha) : labelFormat.format(c.getTime());
            // c advances only after the compare, so entry i stands for today plus i days. date
            // must be yyyy-MM-dd to match, and a date outside the range leaves the first entry
            // selected.
            if (dayFormat.format(c.getTime()).equals(date)) dayIndex = i;
            c.add(Calendar.DATE, 1);
        }

        String[] hours = new String[48];
        for (int i = 0; i < 48; i++) {
            // Entry i is hour i / 2, with ":30" for odd i. The zero prefix covers hours 0 to 9, so
            // i = 19 gives "09:30" and i = 20 gives "10:00".
            hours[i] = (i < 20 ? "0" : "") + i / 2 + (i % 2 > 0 ? ":30" : ":00");
        }
        String[] hm = time.split(":");
        // Rounds down to the half hour: "14:45" gives 14 * 2 + 1 = 29, shown as "14:30". time must
        // be hours and minutes split by a colon, or parsing throws.
        int hourIndex = Integer.parseInt(hm[0]) * 2 + (Integer.parseInt(hm[1]) >= 30 ? 1 : 0);

        ((StringPicker) dialog.findViewById(R.id.pick_day)).setValues(days, dayIndex);
        ((StringPicker) dialog.findViewById(R.id.pick_hour)).setValues(hours, hourIndex);
        ((StringPicker) dialog.findViewById(R.id.pick_duration)).setValues(last, lastIndex);
        dialog.show();
        return dialog;
    }

    public String getTodayAsString() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * Current time as HH:mm, or the next half hour
     */
    public String getNowAsString(boolean nextHalfHour) {
        Calendar c = Calendar.getInstance();
        // Adds what is left to reach the next half hour: 14:10 gains 20 minutes to 14:30, while
        // exactly 14:30 gains a full 30 to 15:00. Calendar carries into the next hour or day.
        if (nextHalfHour) c.add(Calendar.MINUTE, 30 - c.get(Calendar.MINUTE) % 30);
        return new SimpleDateFormat("HH:mm").format(c.getTime());
    }

    /**
     * Empty by default; subclasses override this and the time hook below to receive a chosen date
     * or time.
     */
    public void onDatePickerDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    }

    public void onTimePickerTimeSet(TimePicker view, int hourOfDay, int minute) {
    }

    /**
     * Asks the user to rate the app in the store
     */
    public void openRatingDialog() {
        new AlertDialog.Builder(self)
                .setTitle(R.string.avaliar_app_titulo)
                .setMessage(R.string.avaliar_app_mensagem)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's own store page through the market URI scheme. If no app
                        // handles that scheme, startActivity throws ActivityNotFoundException.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void expand(View v) {
        // The transition must begin before the visibility change so the parent animates it, and
        // v's parent has to be a ViewGroup for the cast.
        TransitionManager.beginDelayedTransition((ViewGroup) v.getParent());
        v.setVisibility(View.VISIBLE);
    }

    public void collapse(View v) {
        TransitionManager.beginDelayedTransition((ViewGroup) v.getParent());
        v.setVisibility(View.GONE);
    }
}
