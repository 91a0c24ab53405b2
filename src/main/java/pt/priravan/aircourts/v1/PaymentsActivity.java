/*
 * Loads the signed-in user's pending and completed payments from the "user_payments" endpoint and
 * shows them on two tabbed pages, grouped by club. Each time the activity resumes, loadPayments
 * fetches the data, and formatEntry adds display fields to each raw entry in place. The entries
 * are then stored in two lists: entries for pending items and paidEntries for completed ones.
 * loadEntriesList groups those lists into one summary object per club and binds the page currently
 * shown in the ViewPager. A tab change reruns that grouping for the new page without a network
 * call. Tapping a club opens ClubPaymentsActivity with that club's summary.
 */
package pt.priravan.aircourts.v1;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.adapters.PaymentClubsAdapter;
import pt.priravan.aircourts.adapters.PaymentsPagerAdapter;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;
import pt.priravan.aircourts.support.SideBarActivity;

/**
 * Implements the page-change listener so that selecting a tab triggers onPageSelected, which
 * rebuilds the list for the page just shown.
 */
public class PaymentsActivity extends SideBarActivity implements ViewPager.OnPageChangeListener {

    /**
     * Pending items from the nine non-payment arrays of the response, appended category by
     * category in response order; emptied at the start of each successful response.
     */
    ArrayList<JSONObject> entries = new ArrayList<>();
    /**
     * Completed payments from the response's "payments" array, each formatted with the "paid"
     * branch of formatEntry.
     */
    ArrayList<JSONObject> paidEntries = new ArrayList<>();

    /**
     * Club summaries keyed by club_id; both maps are replaced with new ones on every
     * loadEntriesList call, so clubs from an earlier load never linger.
     */
    HashMap<Integer, JSONObject> pendingMap = new HashMap<>();
    HashMap<Integer, JSONObject> paidMap = new HashMap<>();

    /**
     * Assigned in onCreate; loadEntriesList reads its current page, so it must not run before
     * onCreate has set this.
     */
    ViewPager viewPager = null;
    /**
     * Built at field initialisation with this activity; loadEntriesList reads its views list at
     * index 0 for pending and index 1 for paid.
     */
    PaymentsPagerAdapter pagerAdapter = new PaymentsPagerAdapter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content;
        // after that call the request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payments);

        // setup custom title
        this.getTextView(R.id.menu_title).setText(this.getString(R.string.pagamentos));

        // setup view pager
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        // Pages come from pagerAdapter, whose page views loadEntriesList later fills in.
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // setup tabs
        TabLayout tabLayout = (TabLayout)findViewById(R.id.sliding_tabs);
        // Builds the tabs from the pager's pages and keeps tab taps and swipes in step with the
        // pager.
        tabLayout.setupWithViewPager(viewPager);

        // setup side bar
        setupSidebar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on every resume means that coming back from another screen, such as the
        // ClubPaymentsActivity opened from the lists, shows fresh data.
        loadPayments();
    }

    void loadPayments() {
        // Both the success and error callbacks hide this loading indicator.
        this.showLoading(this.getString(R.string.a_carregar), this.getString(R.string.a_carregar_pagamentos_por_favor_aguarde));

        JSONObject user = Globals.getUserProfile();
        // With no stored profile the activity shows an error, finishes, and sends no request.
        if (user == null) {
            this.showErrorAndFinish(this.getResources().getString(R.string.edit_profile_no_user_error));
            return;
        }

        // send to network manager
        NetworkManager.getInstance().get("user_payments", NetworkManager.api2("user_payments?paid=all"), null, new NetworkManager.NetworkManagerDelegate() {
            // Callback for the "user_payments" request, which asks the paid=all endpoint for both
            // pending and paid items; the response is expected to be a JSON object with a boolean
            // success and ten arrays.
            @Override
            public void onSuccess(String requestId, String response) {
                // Hidden first so that every later exit path, including the error return and the
                // JSON exception, leaves no loading indicator up.
                hideLoading();

                try {
                    // clear array list
                    entries.clear();
                    // Both lists are cleared before parsing so that a repeat load on resume
                    // replaces the old items instead of adding duplicates.
                    paidEntries.clear();

                    // parse response
                    JSONObject json = new JSONObject(response);
                    // A missing or false success flag shows an error and returns without calling
                    // loadEntriesList. The lists are already empty by then, but the pages keep
                    // their previous adapters until a tab change regroups them.
                    if (!json.has("success") || json.getBoolean("success") == false) {
                        // got error
                        showError(getString(R.string.erro_pedido_nao_concluido));
                        return;
                    } else {
                        // init local vars
                        JSONArray bookings;

                        // get bookings
                        bookings = json.getJSONArray("bookings");
                        // All ten arrays are required: getJSONArray throws JSONException for a
                        // missing key or a value that is not an array. All ten lookups run before
                        // any loop, so such a response leaves both lists empty and nothing is
                        // rebound.
                        JSONArray recurringEvents = json.getJSONArray("recurring_events");
                        JSONArray schedules = json.getJSONArray("schedules");
                        JSONArray packs = json.getJSONArray("packs");
                        JSONArray individualClasses = json.getJSONArray("individual");
                        JSONArray memberFees = json.getJSONArray("members");
                        JSONArray shopItems = json.getJSONArray("itens");
                        JSONArray cardSales = json.getJSONArray("card_sales");
                        JSONArray cardRecharges = json.getJSONArray("card_recharges");
                        // Each loop passes a type string that picks the matching formatEntry
                        // branch, so these literals must match the branch names exactly; an
                        // unmatched string would be added unformatted. formatEntry changes the
                        // response's own objects and returns them.
                        JSONArray payments = json.getJSONArray("payments");

                        // loop through bookings
                        for (int i = 0; i < bookings.length(); i++)
                            entries.add(formatEntry(bookings.getJSONObject(i), "booking"));

                        // loop through recurring booking payments
                        for (int i = 0; i < recurringEvents.length(); i++)
                            entries.add(formatEntry(recurringEvents.getJSONObject(i), "recurring_event"));

                        // loop through monthly class payments
                        for (int i = 0; i < schedules.length(); i++)
                            entries.add(formatEntry(schedules.getJSONObject(i), "class_monthly"));

                        // loop through class pack payments
                        for (int i = 0; i < packs.length(); i++)
                            entries.add(formatEntry(packs.getJSONObject(i), "class_pack"));

                        // loop through individual class payments
                        for (int i = 0; i < individualClasses.length(); i++)
                            entries.add(formatEntry(individualClasses.getJSONObject(i), "class_individual"));

                        // loop through member fee payments
                        for (int i = 0; i < memberFees.length(); i++)
                            entries.add(formatEntry(memberFees.getJSONObject(i), "member_fee"));

                        // loop through shop item payments
                        for (int i = 0; i < shopItems.length(); i++)
                            entries.add(formatEntry(shopItems.getJSONObject(i), "shop_item"));

                        // loop through card sale payments
                        for (int i = 0; i < cardSales.length(); i++)
                            entries.add(formatEntry(cardSales.getJSONObject(i), "card_sales"));

                        // loop through card recharge payments
                        for (int i = 0; i < cardRecharges.length(); i++)
                            entries.add(formatEntry(cardRecharges.getJSONObject(i), "card_recharge"));

                        // loop through completed payments
                        for (int i = 0; i < payments.length(); i++)
                            paidEntries.add(formatEntry(payments.getJSONObject(i), "paid"));
                    }
                    // Grouping runs only after both lists are fully filled.
                    loadEntriesList();
                } catch (JSONException e) {
                    // A non-object element in any array stops parsing here. The entries added so
                    // far stay stored, but loadEntriesList is not called, so the screen is not
                    // updated.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String requestId, String responseError) {
                // Network failure: the error is logged and a generic server error shown. The lists
                // are left untouched, so earlier data stays available to a tab change.
                hideLoading();
                Log.e("[Payments]", responseError);
                showError(getString(R.string.profile_error_server));
            }
        });
    }

    /**
     * Groups entries and paidEntries into per-club summaries with the keys id, name, type
     * ("pending" or "paid"), currency and a payments array of the full entries. It then binds only
     * the visible page's ListView, showing the empty-state view when the relevant raw list is
     * empty.
     */
    void loadEntriesList() {
        // init maps
        pendingMap = new HashMap<>();
        paidMap = new HashMap<>();

        // pending payments by club
        for (int i = 0 ; i < this.entries.size() ; i++) {
            // get json
            JSONObject json = this.entries.get(i);

            try {
                // check for club entry
                if (!pendingMap.containsKey(json.getInt("club_id"))) {
                    JSONObject club = new JSONObject();
                    club.put("id", json.getInt("club_id"));
                    club.put("name", json.getString("club_name"));
                    club.put("type", "pending");
                    club.put("currency", json.getString("currency"));
                    club.put("payments", new JSONArray());
                    // The summary is stored only after all its fields are set, so a missing
                    // club_name or currency throws before any half-built club reaches the map.
                    pendingMap.put(json.getInt("club_id"), club);
                }

                // add to club
                pendingMap.get(json.getInt("club_id")).getJSONArray("payments").put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // paid payments by club
        for (int i = 0 ; i < this.paidEntries.size() ; i++) {
            // get json
            JSONObject json = this.paidEntries.get(i);

            try {
                // check for club entry
                if (!paidMap.containsKey(json.getInt("club_id"))) {
                    JSONObject club = new JSONObject();
                    club.put("id", json.getInt("club_id"));
                    club.put("name", json.getString("club_name"));
                    club.put("type", "paid");
                    club.put("currency", json.getString("currency"));
                    club.put("payments", new JSONArray());
                    paidMap.put(json.getInt("club_id"), club);
                }

                // add to club
                paidMap.get(json.getInt("club_id")).getJSONArray("payments").put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // convert maps to arrays
        final ArrayList<JSONObject> flatPending = new ArrayList<>();
        final ArrayList<JSONObject> flatPaid = new ArrayList<>();
        // HashMap defines no iteration order, so clubs appear in whatever order the map yields,
        // not in response order or sorted by id.
        for (Map.Entry<Integer, JSONObject> entry : pendingMap.entrySet())
            flatPending.add(entry.getValue());
        for (Map.Entry<Integer, JSONObject> entry : paidMap.entrySet())
            flatPaid.add(entry.getValue());

        // create adaptor
        PaymentClubsAdapter adapterPending = new PaymentClubsAdapter(this, flatPending);
        PaymentClubsAdapter adapterPaid = new PaymentClubsAdapter(this, flatPaid);

        // check which page is in view
        if (this.viewPager.getCurrentItem() == 0) {

            // get first page view
            View v = pagerAdapter.views.get(0);
            // The empty state follows the raw entry count, not the number of grouped clubs.
            if (this.entries.size() == 0) {
                v.findViewById(R.id.pending_payments_list).setVisibility(View.GONE);
                v.findViewById(R.id.pending_payments_empty).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.pending_payments_list).setVisibility(View.VISIBLE);
                v.findViewById(R.id.pending_payments_empty).setVisibility(View.GONE);
            }

            // setup list view
            ((ListView)v.findViewById(R.id.pending_payments_list)).setAdapter(adapterPending);
            ((ListView)v.findViewById(R.id.pending_payments_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // position indexes flatPending, the same list this page's adapter was given, so
                // the tapped row maps to its club summary.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // get club
                    JSONObject club = flatPending.get(position);

                    // show payments of selected club
                    Intent paymentIntent = new Intent(self, ClubPaymentsActivity.class);
                    // JSONObject is not Parcelable, so the summary, including its payments array,
                    // travels as a JSON string, and "type" tells the next screen which set it
                    // holds.
                    paymentIntent.putExtra("club", club.toString());
                    paymentIntent.putExtra("type", "pending");
                    startActivity(paymentIntent);
                }
            });

        } else {
            // Any NullPointerException raised while setting up the second page's views is logged,
            // and the paid page is left as it was.
            try {
                // get second page view
                View v = pagerAdapter.views.get(1);
                // The empty state follows the raw paid count, as on the pending page.
                if (this.paidEntries.size() == 0) {
                    v.findViewById(R.id.paid_payments_list).setVisibility(View.GONE);
                    v.findViewById(R.id.paid_payments_empty).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.paid_payments_list).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.paid_payments_empty).setVisibility(View.GONE);
                }

                // setup list view
                ((ListView) v.findViewById(R.id.paid_payments_list)).setAdapter(adapterPaid);
                ((ListView) v.findViewById(R.id.paid_payments_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // position indexes flatPaid, matching this page's adapter; the intent carries
                    // "paid" as its type.
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // get club
                        JSONObject club = flatPaid.get(position);

                        // show payments of selected club
                        Intent paymentIntent = new Intent(self, ClubPaymentsActivity.class);
                        paymentIntent.putExtra("club", club.toString());
                        paymentIntent.putExtra("type", "paid");
                        startActivity(paymentIntent);
                    }
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds type, payment_set_type, type_letter, description, date and price to ent in place and
     * returns the same object; an unknown type returns it untouched. Each branch catches every
     * exception, so a malformed entry is still returned, either unformatted or with only the keys
     * put before the failure.
     */
    JSONObject formatEntry(JSONObject ent, String type) {
        if (type.equals("booking")) {
            try {
                // booking date format
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat bookingFormat = new SimpleDateFormat(this.getString(R.string.date_format_dd_de_mmmm_de_yyyy_hh_mm));
                SimpleDateFormat bookingSimpleFormat = new SimpleDateFormat(this.getString(R.string.date_format_as_hh_mm));
                SimpleDateFormat bookingDueFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");

                // get dates
                Date start = dbFormat.parse(ent.getString("start"));
                Date end = dbFormat.parse(ent.getString("end"));
                Date dueDate = dbFormat.parse(ent.getString("created_on"));

                // format description
                String description = String.format(this.getString(R.string.reserva_de_as_no),
                        ent.getString("booking_id"),
                        bookingFormat.format(start),
                        bookingSimpleFormat.format(end),
                        ent.getString("court_name"));

                // All parsing comes before the puts, so a bad timestamp leaves the entry without
                // any added keys, while a missing remaining_value or currency fails only at the
                // price line, after type through date are set.
                ent.put("type", type);
                ent.put("payment_set_type", type);
                ent.put("type_letter", "R");
                ent.put("description", description);
                ent.put("date", bookingDueFormat.format(dueDate));
                // Price example: remaining_value 12.5 and currency "€" make the pattern "%.2f€",
                // which gives "12.50€". Locale.US keeps a dot as the decimal separator whatever
                // the device locale.
                ent.put("price", String.format(Locale.US, "%.2f" + ent.getString("currency"), ent.getDouble("remaining_value")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("recurring_event")) {
            try {
                // formatters
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

                // get dates
                Date createdOn = dbFormat.parse(ent.getString("created_on"));
				Date eventDate = dbFormat.parse(ent.getString("start"));

				// Passes parent_id, remaining_value as its raw string, the event id and the
				// event's start date without time into the resource's format string.
				String description = String.format(this.getString(R.string.pagamento_evento_recorrente),
						ent.getString("parent_id"),
						ent.getString("remaining_value"),
						ent.getString("id"),
						dateFormat.format(eventDate));

				ent.put("type", type);
                ent.put("payment_set_type", type);
                ent.put("type_letter", "E");
                ent.put("description", description);
                // The list date is the creation time, not the event date already in the
                // description.
                ent.put("date", dateTimeFormat.format(createdOn));
                ent.put("price", String.format(Locale.US, "%.2f" + ent.getString("currency"), ent.getDouble("remaining_value")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("class_monthly")) {
            try {
                // formatters
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");

                // get create date
                Date createdOn = dbFormat.parse(ent.getString("created_on"));

                // Month and year go into the description as the raw strings received.
                String description = String.format(this.getString(R.string.pagamento_mensalidade_relativa_a),
                        ent.getString("month"),
                        ent.getString("year"),
                        ent.getString("name"));

                ent.put("type", type);
                ent.put("payment_set_type", type);
                ent.put("type_letter", "M");
                ent.put("description", description);
                ent.put("date", dateTimeFormat.format(createdOn));
                ent.put("price", String.format(Locale.US, "%.2f" + ent.getString("currency"), ent.getDouble("remaining_value")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("class_pack")) {
            try {
                // formatters
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");

                // get create date
                Date createdOn = dbFormat.parse(ent.getString("created_on"));

                // The pack description uses only class_id.
                String description = String.format(this.getString(R.string.pagamento_pack),
                        ent.getString("class_id"));

                ent.put("type", type);
                ent.put("payment_set_type", type);
                ent.put("type_letter", "P");
                ent.put("description", description);
                ent.put("date", dateTimeFormat.format(createdOn));
                ent.put("price", String.format(Locale.US, "%.2f" + ent.getString("currency"), ent.getDouble("remaining_value")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("class_individual")) {
            try {
                // class date format
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Unlike the booking branch, these patterns hard-code their quoted literal words
                // instead of reading them from string resources. Five M letters give the full
                // month name, the same as four.
                SimpleDateFormat bookingFormat = new SimpleDateFormat("dd 'de' MMMMM 'das' HH:mm");
                SimpleDateFormat bookingSimpleFormat = new SimpleDateFormat("'às' HH:mm");
                SimpleDateFormat bookingDueFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");

                // get dates
                Date start = dbFormat.parse(ent.getString("start"));
                Date end = dbFormat.parse(ent.getString("end"));
                Date dueDate = dbFormat.parse(ent.getString("created_on"));

                // format description
                String description = String.format(this.getString(R.string.pagamento_aula_avulso),
                        ent.getString("booking_id"),
                        bookingFormat.format(start),
                        bookingSimpleFormat.format(end));

                ent.put("type", type);
                ent.put("payment_set_type", type);
                ent.put("type_letter", "A");
                ent.put("description", description);
                ent.put("date", bookingDueFormat.format(dueDate));
                ent.put("price", String.format(Locale.US, "%.2f" + ent.getString("currency"), ent.getDouble("remaining_value")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("member_fee")) {
            try {
                // formatters
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");

                // get create date
                Date createdOn = dbFormat.parse(ent.getString("created_on"));

                // Member fees use the same month, year and name fields as monthly classes, but a
                // different format string and letter.
                String description = String.format(this.getString(R.string.pagamento_quota),
                        ent.getString("month"),
                        ent.getString("year"),
                        ent.getString("name"));

                ent.put("type", type);
                ent.put("payment_set_type", type);
                ent.put("type_letter", "Q");
                ent.put("description", description);
                ent.put("date", dateTimeFormat.format(createdOn));
                ent.put("price", String.format(Locale.US, "%.2f" + ent.getString("currency"), ent.getDouble("remaining_value")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("shop_item")) {
            try {
                // formatters
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");

                // get create date
                Date createdOn = dbFormat.parse(ent.getString("created_on"));

                // The item code is internal_id when it is present and neither empty nor the text
                // "null"; otherwise it is item_id. Example: internal_id "null" with item_id "42"
                // shows 42. The quantity always carries the fixed word " unidades".
                String description = String.format(this.getString(R.string.pagamento_item_loja),
                        ent.has("internal_id") && !ent.getString("internal_id").equals("") && !ent.getString("internal_id").equals("null") ? ent.getString("internal_id") : ent.getString("item_id"),
                        ent.getString("name"),
                        ent.getString("quantity") + " unidades");

                ent.put("type", type);
                ent.put("payment_set_type", type);
                ent.put("type_letter", "L");
                ent.put("description", description);
                ent.put("date", dateTimeFormat.format(createdOn));
                ent.put("price", String.format(Locale.US, "%.2f" + ent.getString("currency"), ent.getDouble("remaining_value")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("card_sales")) {
            try {
                // formatters
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");

                // get create date
                Date createdOn = dbFormat.parse(ent.getString("created_on"));

                String description = String.format(this.getString(R.string.pagamento_venda_cartao),
                        ent.getString("name"));

                ent.put("type", type);
                ent.put("payment_set_type", type);
                // Card sales and card recharges share the letter C; only their type and
                // description differ.
                ent.put("type_letter", "C");
                ent.put("description", description);
                ent.put("date", dateTimeFormat.format(createdOn));
                ent.put("price", String.format(Locale.US, "%.2f" + ent.getString("currency"), ent.getDouble("remaining_value")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("card_recharge")) {
            try {
                // formatters
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");

                // get create date
                Date createdOn = dbFormat.parse(ent.getString("created_on"));

                String description = String.format(this.getString(R.string.pagamento_carregamento_cartao),
                        ent.getString("name"));

                ent.put("type", type);
                ent.put("payment_set_type", type);
                // Same letter as card sales, so the two categories look alike by letter in the
                // lists.
                ent.put("type_letter", "C");
                ent.put("description", description);
                ent.put("date", dateTimeFormat.format(createdOn));
                ent.put("price", String.format(Locale.US, "%.2f" + ent.getString("currency"), ent.getDouble("remaining_value")));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("paid")) {
            // Paid entries get no description here, and their price comes from value rather than
            // remaining_value.
            try {
                // formatters
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");

                // get create date
                Date createdOn = dbFormat.parse(ent.getString("created_on"));

                // Derives the letter from entity_type, which also accepts the aliases
                // class_schedule and card_sell, and falls back to T for anything else. A missing
                // entity_type throws before any put, leaving the entry without type, date or
                // price.
                switch (ent.getString("entity_type")) {
                    case "booking":
                        ent.put("type_letter", "R");
                        break;
                    case "recurring_event":
                        ent.put("type_letter", "E");
                        break;
                    case "class_schedule":
                    case "class_monthly":
                        ent.put("type_letter", "M");
                        break;
                    case "class_pack":
                        ent.put("type_letter", "P");
                        break;
                    case "class_individual":
                        ent.put("type_letter", "A");
                        break;
                    case "member_fee":
                        ent.put("type_letter", "Q");
                        break;
                    case "shop_item":
                        ent.put("type_letter", "L");
                        break;
                    case "card_sales":
                    case "card_recharge":
                    case "card_sell":
                        ent.put("type_letter", "C");
                        break;
                    default:
                        ent.put("type_letter", "T");
                        break;
                }

                // Every completed payment gets type "paid"; its original category survives only in
                // entity_type and the letter.
                ent.put("type", type);
                ent.put("payment_set_type", type);
                ent.put("date", dateTimeFormat.format(createdOn));
                ent.put("price", String.format(Locale.US, "%.2f" + ent.getString("currency"), ent.getDouble("value")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The same instance that was passed in, now with the added keys.
        return ent;
    }

    /**
     * Reuses the menu resource of the user reservations screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_reservations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Settings is consumed here with no action.
            return true;
        }

        // All other items go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Required by the listener interface; scroll state needs no handling here.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Required by the listener interface; partial scrolling needs no handling.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Each tab change regroups the stored lists and binds the newly shown page, with no
        // network request.
        this.loadEntriesList();
    }
}
