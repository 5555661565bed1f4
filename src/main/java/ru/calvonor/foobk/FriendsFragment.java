/*
 * Shows the signed-in user's invited friends in a list. A header row holds the invite title and a
 * button that opens FriendsActivity. Friends are fetched by MyLoadFriends, which onResume and a
 * swipe refresh start only when the stored id_user is non-zero. The task parses the JSON reply off
 * the main thread and, back on it, replaces the shared dataModels list, updates the adapter and
 * stops the refresh spinner. Tapping a row shows that friend's name, balance, currency and
 * location in a Snackbar.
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

/**
 * Registered as the swipe layout's listener in onCreateView, so a pull-down gesture calls
 * onRefresh.
 */
public class FriendsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    TextView text_text;
    TextView text_cashback;
    TextView text_text_promo;
    String id_user, email, pass, token;
    TextView friend_invite_title;
    NavigationView navigationView;
    View header;
    View menu;
    ListView listView;
    int idUser = 0, iPage=0;
    Boolean isLoading=false;
    int iAll=0;
    LinearLayout layout_nav;
    LinearLayout layoutMoney;
    Button btnInvite;

    private static final String TAG = "LOG1";

    private CustomAdapterFriends adapter;
    ArrayList<DataModelFriends> dataModels;

    private SwipeRefreshLayout swipeRefreshLayout;

    MyStorage Storage = new MyStorage();

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the layout's root layout parameters are not applied.
        View view = inflater.inflate(R.layout.content_friends_fragment, null);
        LoadPreferences();

        // onResume runs after this method, so Storage is ready by the time onResume reads the
        // title and user id.
        Storage.init(getContext());

        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        listView=(ListView)view.findViewById(R.id.listView);

        View v = inflater.inflate(R.layout.header_friends, null);

        btnInvite = (Button)v.findViewById(R.id.btnInvite);
        friend_invite_title = (TextView)v.findViewById(R.id.friend_invite_title);
        friend_invite_title.setMovementMethod(LinkMovementMethod.getInstance());

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "pnr.ttf");
        friend_invite_title.setTypeface(font);

        // The header takes list position 0, shifting every friend row down by one position.
        listView.addHeaderView(v, null, true);

        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LOG","OPEN friends");
                Intent i = new Intent(getContext(), FriendsActivity.class);
                startActivity(i);
            }
        });

        dataModels= new ArrayList<>();

        // The adapter holds the same list object that the load task later clears and refills in
        // place, so notifyDataSetChanged is enough to redraw it.
        adapter = new CustomAdapterFriends(dataModels, getContext());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position 0 is the header view
                if (position < 1) {
                    return;
                }

                // Undoes the header offset: tapping position 3 reads dataModels index 2.
                DataModelFriends dataModel= dataModels.get(position-1);

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Друг")
                        .setAction("Подробная информация")
                        .build());

                Snackbar.make(view, dataModel.getName_first()+" с балансом "+dataModel.getBalance()+" "+dataModel.getCurrency()+". "+dataModel.getIp_city()+" "+dataModel.getIp_country(), Snackbar.LENGTH_LONG)
                        .setAction("No action", null).show();


            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState){

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,  int visibleItemCount, int totalItemCount){
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if((lastInScreen == totalItemCount) && !(isLoading) && (idUser !=0) && totalItemCount>3 ){
                }
            }
        });


        return view;
    }

    private Tracker mTracker;

    CircularProgressButton circularButton1;

    /**
     * Hands the URL to the system with ACTION_VIEW, letting the browser or another app that
     * handles the scheme open it.
     */
    public void myOpenUrl(String url){

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);

    }

    @Override
    public void onRefresh() {

        LoadPreferences();
        iPage = 0;
        // Emptying the list and notifying the adapter right away makes old rows vanish before the
        // new load returns.
        dataModels.clear();
        isLoading=false;
        adapter.notifyDataSetChanged();
        Log.d("LOG","REFRESH BUYS");
        idUser=Storage.getPropertyInt("id_user");

        if (idUser !=0) {
            new MyLoadFriends().execute();
        }else{
            // With no user id no task is started, so the spinner is stopped here; otherwise
            // onPostExecute stops it.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();

        isLoading=false;
        iPage = 0;

        // Re-read on each resume, so a title value stored while the fragment was hidden is shown
        // on return.
        friend_invite_title.setText(Html.fromHtml(Storage.getProperty("_friend_invite_title")));

        Log.d("LOG","onResume BUYS");

        swipeRefreshLayout.setRefreshing(false);
        idUser=Storage.getPropertyInt("id_user");

        if (idUser != 0) {
            // Each resume starts a new load; if it overlaps a refresh, the task that finishes last
            // decides the list, since each clears it before adding.
            new MyLoadFriends().execute();
        }

    }

    private void LoadPreferences(){

    }

    /**
     * Fetches the friend list for the stored user and swaps it into dataModels. doInBackground
     * only fills its own rows list; onPostExecute, on the main thread, is the only step that
     * touches the shared list and the views.
     */
    private class MyLoadFriends extends AsyncTask<Void, Void, Void> {
        String sResult="";
        /**
         * Each task instance collects into its own list, so concurrent tasks never write into each
         * other's rows.
         */
        ArrayList<DataModelFriends> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            HttpHandler sh = new HttpHandler();

            // The token passes through Uri.encode so characters such as & or + cannot split or
            // change the query; friends is sent as a bare flag with no value.
            String url = "https://api.example/api.php?id_user="+Storage.getPropertyInt("id_user")+"&token="+Uri.encode(Storage.getProperty("token"))+"&friends";
            Log.d(TAG, "Loading friends for user " + Storage.getPropertyInt("id_user"));
            String jsonStr = sh.makeServiceCall(url);
            Log.e(TAG, "Response from url: " + jsonStr);

            // The rows are collected here and replace the list in onPostExecute, so a failed or
            // unreadable response leaves the list empty rather than stale.

            if (jsonStr != null) {
                try {
                    // The reply must be an object with an items array; a missing key or malformed
                    // text throws JSONException and is handled below.
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    JSONArray contacts = jsonObj.getJSONArray("items");

                    // looping through All Contacts
                    for (int i = 0; i < contacts.length(); i++) {
                        JSONObject c = contacts.getJSONObject(i);

                        // Each array entry is passed as a whole to the DataModelFriends
                        // constructor. If one fails to parse, the rows added before it stay and
                        // are still shown.
                        rows.add(new DataModelFriends(c));
                    }
                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    zzip.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // By the time this runs the fragment may be detached, and getContext
                            // is then null, so the toast is skipped.
                            if (getContext() != null) Toast.makeText(getContext(),"Json parsing error: " + e.getMessage(),Toast.LENGTH_LONG).show();
                        }
                    });

                }

            } else {
                Log.e(TAG, "Couldn't get json from server.");
                zzip.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() != null) Toast.makeText(getContext(),"Couldn't get json from server. Check LogCat for possible errors!",Toast.LENGTH_LONG).show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the main thread, replacing the shown rows with this task's rows; on failure
            // rows may be empty, which empties the list.
            dataModels.clear();
            dataModels.addAll(rows);
            adapter.notifyDataSetChanged();
            // Stops the spinner in every case, including failed loads, so a pull-to-refresh never
            // stays spinning.
            swipeRefreshLayout.setRefreshing(false);

        }

    }

}
