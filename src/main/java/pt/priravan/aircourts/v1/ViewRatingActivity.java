/*
 * Shows a club's rating summary: the average as stars and as text, the review count, a list of
 * reviews, and a per-star breakdown with percentage labels and proportional bars. onCreate reads
 * the club from the extras and takes the reviews from the shared Globals.lastReviews. onResume
 * fills the summary and the list, shows a loading dialog and posts a 3-second delayed task. That
 * task runs processRatings to count the reviews and size the bars, then hides the dialog.
 * onDestroy drops any task still pending.
 */
package pt.priravan.aircourts.v1;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.adapters.RatingsListAdapter;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.Globals;

public class ViewRatingActivity extends ACBaseActivity {

    JSONObject club = null;
    JSONArray ratings = null;
    /**
     * Created with the activity on the main thread, so the runnables it runs are delivered there;
     * onDestroy clears it.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_rating);

        Bundle extras = getIntent().getExtras();

        // The club extra and the shared review array must both be present; otherwise the screen
        // closes before any listener is wired.
        if (extras == null || !extras.containsKey("club") || Globals.lastReviews == null) {
            finish();
            return;
        }

        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        try {

            club = new JSONObject(extras.getString("club"));

        } catch (JSONException e) {

            e.printStackTrace();

            // On a malformed club string the method returns early, leaving club and ratings null
            // for onResume.
            return;

        }

        ratings = Globals.lastReviews;
        
    }

    /**
     * Counts how many reviews carry each score from 1 to 5, turns the counts into rounded
     * percentages for the labels, and sets each bar's width to that share of its container's
     * width. It reads measured view widths, so bars get a size only once layout has run.
     */
    void processRatings(JSONArray ratings) throws JSONException {

        int i = 0;
        int total = 0;

        int five = 0;
        int four = 0;
        int three = 0;
        int two = 0;
        int one = 0;

        for (i = 0; i < ratings.length(); i++) {

            JSONObject item = ratings.getJSONObject(i);

            // A score outside 1 to 5 falls through every branch but still counts in total, so the
            // five percentages then add up to less than 100.
            if (item.getInt("rating") == 5) {

                five++;

            } else if (item.getInt("rating") == 4) {

                four++;

            } else if (item.getInt("rating") == 3) {

                three++;

            } else if (item.getInt("rating") == 2) {

                two++;

            } else if (item.getInt("rating") == 1) {

                one++;

            }

            total++;

        }

        TextView fiveStar = (TextView)findViewById(R.id.five_star_percent);
        TextView fourStar = (TextView)findViewById(R.id.four_star_percent);
        TextView threeStar = (TextView)findViewById(R.id.three_star_percent);
        TextView twoStar = (TextView)findViewById(R.id.two_star_percent);
        TextView oneStar = (TextView)findViewById(R.id.one_star_percent);

        // With three of four reviews at five stars this is 300 / 4.0 = 75.0, shown as "75%". With
        // no reviews total is 0, the float division gives NaN, and Math.round(NaN) returns 0, so
        // every label reads "0%".
        float fiveStarPercent = ((five * 100) / (float)total);
        fiveStar.setText( Math.round(fiveStarPercent)  + "%" );
        float fourStarPercent = ((four * 100) / (float)total);
        fourStar.setText( Math.round(fourStarPercent)  + "%" );
        float threeStarPercent = ((three * 100) / (float)total);
        threeStar.setText( Math.round(threeStarPercent)  + "%" );
        float twoStarPercent = ((two * 100) / (float)total);
        twoStar.setText( Math.round(twoStarPercent)  + "%" );
        float oneStarPercent = ((one * 100) / (float)total);
        oneStar.setText( Math.round(oneStarPercent)  + "%" );

        RelativeLayout fiveStarBg = (RelativeLayout)findViewById(R.id.five_star_progress_bar);
        RelativeLayout fourStarBg = (RelativeLayout)findViewById(R.id.four_star_progress_bar);
        RelativeLayout threeStarBg = (RelativeLayout)findViewById(R.id.three_star_progress_bar);
        RelativeLayout twoStarBg = (RelativeLayout)findViewById(R.id.two_star_progress_bar);
        RelativeLayout oneStarBg = (RelativeLayout)findViewById(R.id.one_star_progress_bar);

        // getWidth reports 0 until a view has been laid out; each bar uses its parent container's
        // width as its full-scale reference.
        int fiveStarBgWidth = ((View)fiveStarBg.getParent()).getWidth();
        int fourStarBgWidth = ((View)fourStarBg.getParent()).getWidth();
        int threeStarBgWidth = ((View)threeStarBg.getParent()).getWidth();
        int twoStarBgWidth = ((View)twoStarBg.getParent()).getWidth();
        int oneStarBgWidth = ((View)oneStarBg.getParent()).getWidth();

        // Use the first measured container width for every bar
        if (fiveStarBgWidth > 0) {

            fiveStarBgWidth = fiveStarBgWidth;
            fourStarBgWidth = fiveStarBgWidth;
            threeStarBgWidth = fiveStarBgWidth;
            twoStarBgWidth = fiveStarBgWidth;
            oneStarBgWidth = fiveStarBgWidth;

        } else if (fourStarBgWidth > 0) {

            fiveStarBgWidth = fourStarBgWidth;
            fourStarBgWidth = fourStarBgWidth;
            threeStarBgWidth = fourStarBgWidth;
            twoStarBgWidth = fourStarBgWidth;
            oneStarBgWidth = fourStarBgWidth;

        } else if (threeStarBgWidth > 0) {

            fiveStarBgWidth = threeStarBgWidth;
            fourStarBgWidth = threeStarBgWidth;
            threeStarBgWidth = threeStarBgWidth;
            twoStarBgWidth = threeStarBgWidth;
            oneStarBgWidth = threeStarBgWidth;

        } else if (twoStarBgWidth > 0) {

            fiveStarBgWidth = twoStarBgWidth;
            fourStarBgWidth = twoStarBgWidth;
            threeStarBgWidth = twoStarBgWidth;
            twoStarBgWidth = twoStarBgWidth;
            oneStarBgWidth = twoStarBgWidth;

        } else if (oneStarBgWidth > 0) {

            fiveStarBgWidth = oneStarBgWidth;
            fourStarBgWidth = oneStarBgWidth;
            threeStarBgWidth = oneStarBgWidth;
            twoStarBgWidth = oneStarBgWidth;
            oneStarBgWidth = oneStarBgWidth;

        }


        // For the five-star bar the division by 100 is applied when the width is assigned below: a
        // 400-pixel container at 75% gives 400 * 75 = 30000, then 300 pixels. If no container
        // reported a positive width, every reference is 0 and every bar gets width 0.
        int fiveWidth = fiveStarBgWidth * Math.round(fiveStarPercent);

        // The other bars scale in one step: a 400-pixel container at 50% gives 400 * 50 / 100.0 =
        // 200 pixels, truncated to int.
        int fourWidth = (int)(fourStarBgWidth * Math.round(fourStarPercent) / 100.0 * 1);
        int threeWidth = (int)(threeStarBgWidth * Math.round(threeStarPercent) / 100.0 * 1);
        int twoWidth = (int)(twoStarBgWidth * Math.round(twoStarPercent) / 100.0 * 1);
        int oneWidth = (int)(oneStarBgWidth * Math.round(oneStarPercent) / 100.0 * 1);

        ((RelativeLayout.LayoutParams)fiveStarBg.getLayoutParams()).width = (int)(fiveWidth / 100.0 * 1);
        ((RelativeLayout.LayoutParams)fourStarBg.getLayoutParams()).width = fourWidth;
        ((RelativeLayout.LayoutParams)threeStarBg.getLayoutParams()).width = threeWidth;
        ((RelativeLayout.LayoutParams)twoStarBg.getLayoutParams()).width = twoWidth;
        ((RelativeLayout.LayoutParams)oneStarBg.getLayoutParams()).width = oneWidth;

        fiveStarBg.invalidate();
        fourStarBg.invalidate();
        threeStarBg.invalidate();
        twoStarBg.invalidate();
        oneStarBg.invalidate();

        // The layout params are changed in place, so requestLayout is what makes the new widths
        // apply on the next layout pass.
        fiveStarBg.requestLayout();
        fourStarBg.requestLayout();
        threeStarBg.requestLayout();
        twoStarBg.requestLayout();
        oneStarBg.requestLayout();

    }

    /**
     * Runs on every resume, so each return to the screen rebuilds the list and repeats the delayed
     * breakdown under a loading dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {

            RatingBar rating = (RatingBar)findViewById(R.id.ratings_stars);

            rating.setRating((float) Globals.getDoubleFromObject(club, "rating"));

            getTextView(R.id.ratings_count).setText(club.getInt("rating_count") + " " + getString(R.string.avaliacoes));

            // The text average is formatted with one decimal in the default locale, so the decimal
            // separator follows the device settings.
            getTextView(R.id.ratings_club).setText(""+ String.format("%.1f", club.getDouble("rating")));

            ArrayList<JSONObject> rows = new ArrayList<JSONObject>();

            int i = 0;

            for (i = 0; i < ratings.length(); i++) {

                rows.add(ratings.getJSONObject(i));

            }

            RatingsListAdapter adapter = new RatingsListAdapter(self, rows, club);

            ListView list = (ListView)findViewById(R.id.ratings_list);

            list.setAdapter(adapter);

            // The dialog stays up until processRatings completes; if it throws a JSONException,
            // that is only logged and hideLoading is skipped.
            showLoading(getString(R.string.a_carregar),getString(R.string.a_carregar_por_favor_aguarde));

            // processRatings is run 3000 ms later rather than here, since it relies on the widths
            // that getWidth reports only after layout.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // The handler already delivers on the main thread, so runOnUiThread runs this
                    // block immediately.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                processRatings(ratings);

                                hideLoading();

                            } catch (JSONException e) {

                                e.printStackTrace();

                            }


                        }
                    });

                }

            }, 3000);



        } catch (JSONException e) {

            e.printStackTrace();

        }

        
    }

    @Override
    protected void onDestroy() {
        // Removing every pending callback keeps the delayed breakdown from running against the
        // views of a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
