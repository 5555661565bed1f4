/*
 * Shows the signed-in user's payouts in a pull-to-refresh list whose header holds HTML text from
 * MyStorage and a button that opens PaymentsActivity. The stored user id, read by LoadPreferences,
 * gates every fetch: while it is 0 nothing is requested. onResume and onRefresh each start a
 * MyLoadPayments task. That task downloads JSON in the background, builds DataModelPayments rows,
 * and then on the UI thread puts them in place of the contents of the dataModels list that the
 * adapter renders. Tapping a row sends an analytics event and shows a Snackbar with that payout's
 * details.
 */
package ru.calvonor.foobk;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.internal.zzip;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    View header;
    private CustomAdapterPayments adapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    TextView txtPayments;

    Button btnInvite;

    View menu;
    LinearLayout layoutMoney;

    /**
     * Handed to the adapter once at creation, and afterwards only changed in place (clear/addAll)
     * followed by notifyDataSetChanged, never reassigned.
     */
    ArrayList<DataModelPayments> dataModels;
    ListView listView;

    String pass;
    String email;
    String token;
    String id_user;
    /**
     * Copied from the stored "id_user" by LoadPreferences; 0 means no user, so no request is made.
     */
    int idUser = 0;
    /**
     * Reset to 0 on every refresh and resume.
     */
    int iPage = 0;

    CircularProgressButton circularButton1;

    TextView text_text, text_cashback, text_text_promo;
    LinearLayout layout_nav;
    NavigationView navigationView;

    /**
     * Reset to false on refresh and resume, and checked by the scroll test below.
     */
    Boolean isLoading = false;
    int iAll = 0;
    private Tracker mTracker;

    private static final String TAG = "LOG1";

    /**
     * Initialised with the fragment's context in onCreateView; the background task reads the id
     * and token from it too.
     */
    MyStorage Storage = new MyStorage();

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_payments_fragment, null);


        LoadPreferences();
        Storage.init(getContext());


        // The cast requires the app's Application class to be AnalyticsApplication, otherwise it
        // throws ClassCastException.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        listView = (ListView) view.findViewById(R.id.listView);
        View headerView = inflater.inflate(R.layout.header_payments, null);

        btnInvite = (Button) headerView.findViewById(R.id.btnInvite);

        txtPayments = (TextView) headerView.findViewById(R.id.txtPayments);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "pnr.ttf");
        txtPayments.setTypeface(font);

        // The stored text is parsed as HTML, and the movement method set next makes its links
        // respond to taps.
        txtPayments.setText(Html.fromHtml(Storage.getProperty("_txtPayments")));
        txtPayments.setMovementMethod(LinkMovementMethod.getInstance());
        // Added as the first list row, so every payment sits one position lower than its index in
        // dataModels.
        listView.addHeaderView(headerView, null, true);

        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LOG","OPEN payments");
                Intent i = new Intent(getContext(), PaymentsActivity.class);
                startActivity(i);
            }
        });

        dataModels = new ArrayList<>();

        adapter = new CustomAdapterPayments(dataModels, getContext());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header view
                if (position < 1) {
                    return;
                }
                // For example, tapping the first payment gives position 1, which maps to index 0.
                DataModelPayments dataModel = dataModels.get(position - 1);

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Просмотр выплаты")
                        .setAction("Подробная информация")
                        .build());

                // The amount and currency are joined with no space between them, and the status
                // comes last.
                Snackbar.make(view, dataModel.getMoney() + dataModel.getCurrency() + " на " + dataModel.getMethod() + ". Статус: " + dataModel.getStatus(), Snackbar.LENGTH_LONG).setAction("No action", null).show();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {


            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


                // For example, with firstVisibleItem 5 and 4 visible rows, lastInScreen is 9,
                // which equals totalItemCount only when the last row is on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // The test holds when the bottom is reached, no load is flagged, a user is stored,
                // and the list has more than 3 items, the header counting as one.
                if ((lastInScreen == totalItemCount) && !(isLoading) && (idUser != 0) && (totalItemCount > 3)){
                }

            }
        });

        return view;
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if none does.
     */
    public void myOpenUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }


    @Override
    public void onRefresh() {
        // The id is read again because the user may have changed; the list is emptied and the
        // adapter notified at once, so old rows vanish before new ones arrive.
        LoadPreferences();
        iPage = 0;
        dataModels.clear();
        isLoading = false;
        adapter.notifyDataSetChanged();
        Log.d("LOG", "REFRESH BUYS");
        if (idUser != 0) {
            new MyLoadPayments().execute();
        }else{
            // No task will run to stop the spinner that the swipe started, so it is stopped here.
            swipeRefreshLayout.setRefreshing(false);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh fetch starts on every resume, not only the first; the spinner is cleared here
        // and turned back on by onPreExecute if a task starts.
        LoadPreferences();

            isLoading = false;
            iPage = 0;
            Log.d("LOG", "onResume BUYS");
            swipeRefreshLayout.setRefreshing(false);
            if (idUser != 0) {
                new MyLoadPayments().execute();
            }

    }

    private void LoadPreferences(){
        idUser = Storage.getPropertyInt("id_user");
    }

    /**
     * Each task fills its own rows list and only touches dataModels in onPostExecute, on the UI
     * thread. If resume and refresh tasks overlap, whichever finishes last decides the contents.
     */
    private class MyLoadPayments extends AsyncTask<Void, Void, Void> {
        String sResult = "";
        ArrayList<DataModelPayments> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the spinner shows for the whole
            // request.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();

            // The id and token are read from storage at request time; "payments" is sent as a flag
            // with no value.
            String url = "https://api.example/api.php?id_user=" + Storage.getPropertyInt("id_user") + "&token=" + Storage.getProperty("token") + "&payments";
            // The regex replaces everything from "token=" up to the next '&' so the token value
            // does not appear in the log.
            Log.d(TAG, url.replaceAll("token=[^&]*", "token=***"));

            String jsonStr = sh.makeServiceCall(url);

            Log.e(TAG, "Response from url: " + jsonStr);

            // Collected here and put in place of the list's rows in onPostExecute, so results
            // replace rows rather than append. A null response leaves the list empty. A parse
            // error (including a missing "items") keeps whatever rows were added before it.

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    JSONArray contacts = jsonObj.getJSONArray("items");

                    for (int i = 0; i < contacts.length(); i++) {
                        JSONObject c = contacts.getJSONObject(i);

                        // Each element of "items" is turned into one row by the DataModelPayments
                        // constructor.
                        DataModelPayments dataModelPayments = new DataModelPayments(c);

                        rows.add(dataModelPayments);


                    }
                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    // Toasts must be shown on the main thread; the null context check skips the
                    // toast if the fragment was detached while the request ran.
                    zzip.runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          if (getContext() != null) Toast.makeText(getContext(),
                                                  "Json parsing error: " + e.getMessage(),
                                                  Toast.LENGTH_LONG)
                                                  .show();
                                      }
                                  });

                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                zzip.runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      if (getContext() != null) Toast.makeText(getContext(),
                                              "Couldn't get json from server. Check LogCat for possible errors!",
                                              Toast.LENGTH_LONG).show();
                                  }
                              });

            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dataModels.clear();
            dataModels.addAll(rows);
            adapter.notifyDataSetChanged();
            // Called whether or not rows arrived, so the spinner always stops when a task
            // finishes.
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
