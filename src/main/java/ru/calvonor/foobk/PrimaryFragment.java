/*
 * Drives the app's main screen: a list of offers under a balance and promo-code header, with
 * Google sign-in and several server calls. On creation and on each resume it reloads the signed-in
 * user id and token from MyStorage into static fields. It then runs the first-run promo and
 * sign-in gating, and starts MyLoadUser once a user id exists. Each AsyncTask builds a GET URL,
 * parses the JSON on a worker thread, writes results into fields and MyStorage, and updates views
 * in onPostExecute. MyLoadUser chains showUserInfo, MyLoadOffers and MyGetTexts; sign-in feeds
 * MyGoogleAuth, which stores the new id and token and then starts MyLoadUser.
 */
package ru.calvonor.foobk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzip;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the swipe-to-refresh listener and as the failure listener of the
 * auto-managed Google API client; the host activity must be a MainActivity because showUserInfo
 * casts to it.
 */
public class PrimaryFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Instance handle used for some reads and writes while other calls go through static MyStorage
     * methods; both forms use the same key names, e.g. _txtPromocode is written by MyGetTexts via
     * MyStorage and read in showAppInfo via Storage.
     */
    MyStorage Storage = new MyStorage();

    /**
     * Request code passed to startActivityForResult in showLoginActivity; onActivityResult handles
     * only results that carry this code.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
    private static final String USERINFO_SCOPE = "https://www.googleapis.com/auth/userinfo.profile";
    private static final String EMAIL_SCOPE = "https://www.googleapis.com/auth/userinfo.email";
    private static final String G_PLUS_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.me";
    /**
     * Static, so it outlives the fragment instance; holds the ID token from the last successful
     * sign-in and is sent by MyGoogleAuth. It stays empty until handleSignInResult sees a success.
     */
    private static String tokenGoogle = "";
    private GoogleApiClient mGoogleApiClient;
    private TextView mStatusTextView;
    private ProgressDialog mProgressDialog;

    private static final String TAG = "LOG1";
    View header;
    String info_cashback = "";
    String info_cashback_old = "";
    String info_text = "";
    String info_text_promo = "";
    String info_text_faq = "";
    /**
     * iVersion is written to storage as version on each onCreateView; sVersion is compared with
     * the stored rate value in showRateDialog, so the rate timer runs only while that stored value
     * differs from it.
     */
    int iVersion = 1;
    String sVersion = "1";
    String sCurrentVersion = "0";
    int iOnlyBrowser = 0;
    String sOnlyBrowserTitle = "";
    String sOnlyBrowserYes = "";
    String sOnlyBrowserNo = "";
    String sOnlyBrowserText = "";
    /**
     * Set true only after MyLoadUser has read every field of the info object.
     */
    Boolean isWorked = false;
    int info_super = 0;
    /**
     * False on the pass that first opens PromoActivity and true afterwards; onResume asks for
     * sign-in only when it is true, so the promo comes before any login prompt.
     */
    Boolean boolLoginPromo = false;
    /**
     * Set when the Google sign-in screen has been launched; after that onResume shows the
     * login-or-exit dialog instead of launching sign-in again.
     */
    Boolean isLoginShow = false;
    /**
     * Set only when a sign-in result succeeds; while it is false and sign-in has already been
     * shown, each onResume shows the dialog again.
     */
    Boolean isLoginAttemp = false;
    View vTopPromocode;

    String result1 = null;
    /**
     * Holds the last texts response parsed by MyGetTexts.
     */
    JSONObject jObj1 = null;

    String resultUser = null;
    JSONObject jObjUser = null;

    TextView text_faq;
    TextView text_text;
    TextView text_text_promo;
    /**
     * Static session state shared by every instance and by the AsyncTasks: LoadPreferences refills
     * token, email and pass from MyStorage, MyGoogleAuth overwrites token from a worker thread,
     * and MyLoadUser sets device_id from the server.
     */
    private static String promocode = "";
    private static String email = "";
    private static String pass = "";
    private static String token = "";
    private static String device_id = "";
    /**
     * Created and shown by MyPromocode.onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog pDialog;
    TextView textBalance;
    TextView textBalanceRef;
    TextView textPaid;
    EditText inputPromocode;
    LinearLayout layoutPromocode;
    Button btnPromocodeNo;
    Button btnInfo;
    Button btnCashbackTutorial;
    TextView txtPromocode;
    TextView txtPromo;
    TextView txtFaq;
    private Tracker mTracker;
    NavigationView navigationView;
    LinearLayout layout_nav;
    View menu;
    int idUser;
    /**
     * Zero means no signed-in user; every load path checks it before calling the server.
     * id_partner comes from the user info and, when positive, hides the promo-code block in
     * showUserInfo.
     */
    private static int id_user = 0;
    private static int id_partner = 0;
    public long iShows;

    ListView listView;
    private CustomAdapterOffers adapter;
    /**
     * Backing list for the adapter; only MyLoadOffers.onPostExecute replaces its contents. Because
     * of the header view, list positions are one higher than indexes into it.
     */
    ArrayList<DataModelOffers> dataModels;
    SwipeRefreshLayout swipeRefreshLayout;
    View view;
    String infoUser_name_first = "";
    String infoUser_name_last;
    /**
     * String copies of the user's figures as the server returns them; infoUser_count_buy must
     * parse as an int because showRateDialog passes it to Integer.parseInt, and its default is 0.
     */
    String infoUser_balance = "0";
    String infoUser_balance_hold = "0";
    String infoUser_balance_ref = "0";
    String infoUser_count_buy = "0";
    String infoUser_count_pay = "0";
    String infoUser_count_pay_money = "0";

    CircularProgressButton circularButton1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.content_main_old, null);
        // MyStorage must be initialised with a context before LoadPreferences reads id_user,
        // token, email and pass from it.
        MyStorage.init(getContext());

        LoadPreferences();
        listView = (ListView) view.findViewById(R.id.listView);
        // Balance and promo-code header; adding it as a list header shifts every list position by
        // one relative to dataModels.
        final View   vTop = inflater.inflate(R.layout.top_balance, null);
        txtPromo = (TextView) vTop.findViewById(R.id.txtPromo);
        txtPromocode = (TextView) vTop.findViewById(R.id.txtPromocode);
        View bottomLayout = inflater.inflate(R.layout.list_layout_offers, null);
        ImageView icon = (ImageView) bottomLayout.findViewById(R.id.meta_icon);
        // The header is added before setAdapter below, the order that older ListView versions
        // require for header views.
        listView.addHeaderView(vTop, null, true);

        dataModels = new ArrayList<>();
        LinearLayout layerItem = (LinearLayout) bottomLayout.findViewById(R.id.layerItem);

        layerItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d("LOG1", "Click friends");

                Intent i = new Intent(getContext(), FriendsActivity.class);
                startActivity(i);

            }
        });

        // MyLoadOffers refreshes the list by clearing and refilling dataModels and then calling
        // notifyDataSetChanged on this adapter.
        adapter = new CustomAdapterOffers(dataModels, getContext());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, final View view,
                                    int position, long id) {

                // position 0 is the header view
                if (position < 1) {
                    return;
                }
                // Subtracts one for the header: tapping the first offer gives position 1 and reads
                // dataModels index 0.
                DataModelOffers dataModel = dataModels.get(position - 1);
                Log.d("LOG1", "Click");
                dataModel.getAvailable();
                // Offer status is kept in storage under a per-offer key, e.g. offer id 42 gives
                // status_offer_42; a stored 3 on a non-ad offer blocks reopening it and shows a
                // Snackbar instead.
                String sKeyCurrent = "status_offer_" + dataModel.getId_offer();
                if (MyStorage.getPropertyInt(sKeyCurrent) == 3 && dataModel.getIs_ads() == 0) {
                    String status = "Вы уже установили это приложение ранее :)";
                    Snackbar.make(view, status, Snackbar.LENGTH_LONG)
                            .setAction("No action", null).show();

                } else {
                    // meta_id routes the tap: friends and partners, matched case-insensitively,
                    // open their own screens; anything else is logged to analytics and opens
                    // OfferActivity.
                    if (dataModel.getMeta_id().equalsIgnoreCase("friends")) {
                        Intent i = new Intent(getContext(), FriendsActivity.class);
                        startActivity(i);
                    } else if (dataModel.getMeta_id().equalsIgnoreCase("partners")) {
                        Intent i = new Intent(getContext(), PartnersActivity.class);
                        startActivity(i);
                    } else {
                        // The event category includes the offer's meta name, so each offer is
                        // counted under its own category.
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Показать оффер " + dataModel.getMeta_name()).setAction("Нажал").build());
                        Intent i = new Intent(getContext(), OfferActivity.class);
                        // OfferActivity gets the whole list plus the raw list position, which
                        // still includes the header offset, so the first offer arrives as position
                        // 1.
                        i.putExtra("dataModels", dataModels);
                        i.putExtra("position", position);
                        startActivity(i);
                    }
                }

            }
        });

        // Configure sign-in to request the user's ID, email address, ID token and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        String server_client_id = getResources().getString(R.string.server_client_id);

        GoogleSignInOptions gso;
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(server_client_id)
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .enableAutoManage(getActivity(), this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();


        // Requires the application object to be an AnalyticsApplication; the tracker kept here is
        // also used for offer click events.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        String name = "Главная страница";
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        text_text = (TextView) view.findViewById(R.id.text);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(this);

        text_faq = (TextView) view.findViewById(R.id.txtFaq);
        text_text_promo = (TextView) view.findViewById(R.id.text_promo);
        textBalance = (TextView) view.findViewById(R.id.textBalance);
        textBalanceRef = (TextView) view.findViewById(R.id.textBalanceRef);
        textPaid = (TextView) view.findViewById(R.id.textPaid);
        inputPromocode = (EditText) vTop.findViewById(R.id.promocode);
        btnPromocodeNo = (Button) vTop.findViewById(R.id.btnPromocodeNo);
        layoutPromocode = (LinearLayout) vTop.findViewById(R.id.layoutPromocode);

        Button btnPromocode = (Button) vTop.findViewById(R.id.btnPromocode);

        btnPromocode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is copied into the static promocode field, which MyPromocode reads on
                // its worker thread; codes shorter than three characters are rejected locally and
                // send no request.
                promocode = inputPromocode.getText().toString();
                if (promocode.length() < 3) {
                    Toast.makeText(getContext(), "Слишком короткий промокод.", Toast.LENGTH_LONG).show();
                } else {
                    new MyPromocode().execute();
                }
            }

        });

        btnPromocodeNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutPromocode.setVisibility(view.GONE);
                // Hiding is persisted as hide_layout_promocode = 1, which the check below reads on
                // the next onCreateView so the block stays hidden.
                MyStorage.addPropertyInt("hide_layout_promocode", 1);
            }
        });

        // Restores the hidden state saved by the No button; showUserInfo for partners and a
        // successful promo code also hide the block, but only for the current view.
        int iHidePromo = MyStorage.getPropertyInt("hide_layout_promocode");
        if (iHidePromo == 1) {
            layoutPromocode.setVisibility(view.GONE);
        }

        // Overwrites any earlier stored version with iVersion on each view creation.
        MyStorage.addPropertyInt("version", iVersion);

        // Texts load in the background while showUserInfo fills the header at once from values
        // cached by earlier loads; it changes nothing until a user id is stored.
        new MyGetTexts().execute();
        showUserInfo();

        return view;

    }



    /**
     * Shows PromoActivity only while no positive promo_time is stored: it saves the current time,
     * opens the promo and leaves boolLoginPromo false, so onResume skips the login prompt on this
     * pass. On a later call the stored time is positive and boolLoginPromo becomes true.
     */
    public void showPromoStart(){
        Log.d("LOG", "SHOW PROMO START");
        Long iShowsPromo = MyStorage.getPropertyLong("promo_time");
        Log.d("LOG", "iShowsPromo " + iShowsPromo);

        if (iShowsPromo < 1) {
            boolLoginPromo = false;
            // Seconds, not milliseconds, the same unit showRateDialog uses for rate_time.
            iShowsPromo = System.currentTimeMillis() / 1000;
            MyStorage.addPropertyLong("promo_time", iShowsPromo);
            iShowsPromo = MyStorage.getPropertyLong("promo_time");
            Intent iPromo = new Intent(getContext(), PromoActivity.class);
            startActivity(iPromo);
        } else {
            boolLoginPromo = true;
        }
    }

    /**
     * Treats a package as installed when the package manager finds its info; NameNotFoundException
     * is the only exception caught, so any other one propagates.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getContext().getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Runs the sign-in gate each time the fragment resumes. Example with no stored user after the
     * promo was seen: the first resume launches Google sign-in; if that fails, the result arrives
     * before the next onResume, isLoginAttemp is still false, and the dialog offers sign-in again
     * or exit. After a successful sign-in isLoginAttemp is true, so no dialog appears while
     * MyGoogleAuth runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("LOG", "onResume FRAGMENT");

        LoadPreferences();

            Log.d("LOG", "email " + email);
            // Must run before the check below because it sets boolLoginPromo.
            showPromoStart();

            if (id_user == 0 && boolLoginPromo) {
                if (!isLoginShow) {
                    showLoginActivity();
                } else {
                    if (isLoginAttemp == false) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Войдите");
                        builder.setMessage("Для заработка денег и работе в нашем приложении вам нужно войти через ваш Google аккаунт. ");

                        builder.setPositiveButton("Войти сейчас", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showLoginActivity();

                            }
                        });
                        builder.setNegativeButton("Выход", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                exitApp();
                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    }
                }
            }

            // Once a user id is stored, every resume reloads the user info, which in turn reloads
            // offers and texts.
            if (id_user!=0){
                new MyLoadUser().execute();
            }

    }

    public void exitApp(){
        getActivity().finish();
    }

    /**
     * Marks sign-in as shown before launching it, so a later onResume shows the dialog instead of
     * relaunching; the result returns through onActivityResult with RC_SIGN_IN.
     */
    public void showLoginActivity(){
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        isLoginShow = true;
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Writes to the activity's own private preferences, not to MyStorage; commit() blocks until
     * the write completes.
     */
    private void SavePreferences(String key, String value){
        SharedPreferences sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
    /**
     * Refreshes the static session fields from MyStorage; it is called at creation, resume and
     * refresh so that a login stored by MyGoogleAuth is picked up.
     */
    private void LoadPreferences(){
        id_user = MyStorage.getPropertyInt("id_user");
        token = MyStorage.getProperty("token");
        email = MyStorage.getProperty("email");
        pass = MyStorage.getProperty("pass");
        Log.d("LOG1", "id_user "+id_user);
    }

    public void onStop(){
        super.onStop();
        Log.d("LOG1", "onStop");
        // Undoes the enableAutoManage registration made in onCreateView before disconnecting; a
        // new client is built only when onCreateView runs again.
        mGoogleApiClient.stopAutoManage(getActivity());
        mGoogleApiClient.disconnect();
    }

    /**
     * Gets a HttpClient for communication over HTTP and HTTPS.
     *
     * @return HttpClient to be used for communication.
     */
    public HttpClient getNewHttpClient() {

        // Builds a pooled client: plain HTTP on port 80 and HTTPS on 443 in one registry, up to 30
        // connections in total and 30 per route, HTTP/1.1 and no Expect: 100-continue handshake.
        // If any step throws, it returns a DefaultHttpClient with default settings instead of
        // failing.
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            HttpParams params = new BasicHttpParams();
            params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
            params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            // A thread-safe manager lets one client serve several worker threads at once.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * Fills the header from texts cached by MyGetTexts; txtPromo is rendered as HTML with
     * LinkMovementMethod so the links in it can be tapped.
     */
    public void showAppInfo(){
        txtPromo.setText(Html.fromHtml(MyStorage.getProperty("_txtPromo")));
        txtPromo.setMovementMethod(LinkMovementMethod.getInstance());
        txtPromocode.setText(Storage.getProperty("_txtPromocode"));

        Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "pnr.ttf");

    }

    /**
     * Pull-to-refresh: with a user id it reloads through MyLoadUser, whose showUserInfo call stops
     * the spinner; without one it sets placeholder dashes and stops the spinner here, because
     * showUserInfo returns without touching views when id_user is 0.
     */
    @Override
    public void onRefresh() {
        LoadPreferences();
        if (id_user != 0) {
            Log.d("LOG", "Load user " + id_user);
            new MyLoadUser().execute();
        } else {
            Log.d("LOG", "User not logged " + id_user);
            infoUser_balance = "-";
            infoUser_balance_hold = "-";
            infoUser_count_pay_money = "-";
            showUserInfo();
            swipeRefreshLayout.setRefreshing(false);
        }

    }

    public void loadOffers(){
        new MyLoadOffers().execute();
    }

    /**
     * Acts only for a signed-in user and reads balances from storage rather than from the infoUser
     * fields, so it shows what MyLoadUser last saved. It also stops the refresh spinner, runs the
     * rate timer, hides the promo block for partners, and starts push registration whenever
     * device_id is shorter than 30 characters, e.g. the empty string before the first user load.
     */
    public void showUserInfo(){
        if (id_user > 0) {
            infoUser_balance = Storage.getProperty("_user_balance");
            textBalance.setText(infoUser_balance);
            infoUser_balance_ref = Storage.getProperty("_user_balance_ref");
            textBalanceRef.setText(infoUser_balance_ref);
            infoUser_count_pay_money = Storage.getProperty("_user_count_pay_money");
            textPaid.setText(infoUser_count_pay_money);
            swipeRefreshLayout.setRefreshing(false);
            showRateDialog();
            if (id_partner > 0) {
                layoutPromocode.setVisibility(view.GONE);
            }
            Log.d("LOG1", "device_id = "+device_id);
            if (device_id.length()<30){
                Log.d("LOG1", "Push.execute()");
                new MyPushRegister().execute();
            }
            ((MainActivity)getActivity()).updateUIBalance();
        }
    }

    /**
     * Needs infoUser_count_buy to be an integer string, otherwise parseInt throws. With at least
     * one purchase and a stored rate value different from sVersion, it refreshes rate_time once
     * more than 86400 seconds have passed: stored 1000 and now 90000 gives 89000, so 90000 is
     * saved; now 50000 gives 49000 and nothing changes.
     */
    public void showRateDialog(){
        int balance = Integer.parseInt(infoUser_count_buy);
        Log.d("LOG", "BALANCE " + balance);
        if (balance >= 1) {
            Log.d("LOG", "SHOW BALANCE");
            String rate = MyStorage.getProperty("rate");
            if (!rate.contentEquals(sVersion)) {
                iShows = Storage.getPropertyLong("rate_time");
                Log.d("LOG", "iShows ");
                Log.d("LOG", "iShows " + (System.currentTimeMillis() / 1000 - iShows));
                if ((System.currentTimeMillis() / 1000 - iShows) > 24 * 3600) {


                    iShows = System.currentTimeMillis() / 1000;
                    Storage.addPropertyLong("rate_time", iShows);

                }
            }
        }
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if no app does.
     */
    public void myOpenUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Handles only results for RC_SIGN_IN; the status code is logged before the result is passed
     * on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            int statusCode = result.getStatus().getStatusCode();
            Log.d("LOG", "statusCodeT:" + statusCode);
            handleSignInResult(result);
        }
    }

    /**
     * On success it stores the account email and ID token in static fields and starts
     * MyGoogleAuth, which exchanges the token for this service's id and token. A failed result
     * changes nothing, so isLoginAttemp stays false and the next onResume shows the login dialog.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("LOG1", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully, exchange the ID token for a session on the server.
            GoogleSignInAccount acct = result.getSignInAccount();
            Log.d("LOG", "Name is " + acct.getEmail());
            acct.getServerAuthCode();
            email = acct.getEmail();
            // The ID token is available because onCreateView set requestIdToken; only whether it
            // is present is logged.
            tokenGoogle = acct.getIdToken();
            Log.d("LOG", "authCode received: " + (tokenGoogle != null));
            isLoginAttemp = true;
            new MyGoogleAuth().execute();

        }
    }

    /**
     * Fetches the signed-in user's profile using the static id_user and token, caches it in fields
     * and storage, and then chains the rest of the screen's loads on the UI thread.
     */
    private class MyLoadUser extends AsyncTask<Void, Void, Void> {
        JSONObject jObjUser;
        String sResult = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            String url = "https://api-server.example/api.php?id_user=" + id_user + "&token=" + token + "&info&device=Android";
            // The token is part of the query string, so the log line masks it by replacing the
            // exact &token= value with ***.
            Log.d("LOG1", "url=" + url.replace("&token=" + token, "&token=***"));
            String jsonStr = sh.makeServiceCall(url);
            Log.d("LOG1", "Response user: " + jsonStr);
            if (jsonStr != null) {
                try {
                    // Every value is read with a throwing getter, so one missing key ends parsing
                    // there; fields and storage keys set before that key keep their new values and
                    // isWorked stays unchanged.
                    jObjUser = new JSONObject(jsonStr);
                    JSONObject c = jObjUser.getJSONObject("info");
                    HashMap<String, String> contact = new HashMap<>();
                    infoUser_name_first = c.getString("name_first");
                    infoUser_name_last = c.getString("name_last");
                    infoUser_balance = c.getString("balance");
                    infoUser_balance_hold = c.getString("balance_hold");
                    infoUser_balance_ref = c.getString("balance_ref");
                    infoUser_count_buy = c.getString("count_buy");
                    infoUser_count_pay = c.getString("count_pay");
                    infoUser_count_pay_money = c.getString("count_pay_money");

                    Storage.addProperty("_user_email", c.getString("email"));
                    Storage.addProperty("_user_name_first", infoUser_name_first);
                    Storage.addProperty("_user_photo", c.getString("photo"));
                    Storage.addProperty("_user_count_buy", infoUser_count_buy);
                    Storage.addProperty("_user_count_pay", infoUser_count_pay);
                    Storage.addProperty("_user_balance", infoUser_balance);
                    Storage.addProperty("_user_balance_ref", infoUser_balance_ref);
                    Storage.addProperty("_user_count_pay_money", infoUser_count_pay_money);
                    Storage.addPropertyInt("_user_purse_type", c.getInt("purse_type"));
                    Storage.addProperty("_user_purse", c.getString("purse"));

                    // Stored in the static field that showUserInfo measures to decide on push
                    // registration.
                    device_id = c.getString("device_id");

                    id_partner = c.getInt("id_partner");
                    Log.d("LOG1", "id_partner "+id_partner);

                    isWorked = true;

                } catch (final JSONException e) {
                    Log.e("LOG1", "Json parsing error: " + e.getMessage());
                    // doInBackground runs off the main thread, so the Toast is wrapped in a
                    // Runnable; it checks getContext because the fragment may have been detached
                    // in the meantime.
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
                Log.e("LOG1", "Couldn't get json from server.");
                zzip.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() != null) Toast.makeText(getContext(),
                                "Ошибка соединения",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The fragment may be detached by the time the request finishes; without an activity
            // the view updates below are skipped.
            if (getActivity() == null) {
                return;
            }

            // Runs even when the request or parsing failed, so the header falls back to cached
            // storage values and offers and texts are still reloaded.
            showUserInfo();
            loadOffers();
            new MyGetTexts().execute();

        }

    }

    /**
     * Downloads server-provided screen texts and icons and caches each one under an
     * underscore-prefixed storage key for this and other screens to read.
     */
    private class MyGetTexts extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pDialogPush;
        String sResult = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            // These locals, read from storage, shadow the static id_user and token.
            String token = Storage.getProperty("token");
            int id_user = Storage.getPropertyInt("id_user");
            String url = "https://api-server.example/appmoneta.php?token=" + token + "&id_user=" + id_user + "&platform_id=Android";
            Log.d("LOG1", url.replace("token=" + token, "token=***"));
            String jsonStr = sh.makeServiceCall(url);
            Log.e("LOG1", "Response from url txt: " + jsonStr);
            if (jsonStr != null) {
                try {
                    jObj1 = new JSONObject(jsonStr);
                    // Any exception in this block, such as a missing key, is swallowed here
                    // without a Toast: keys stored before it remain and the ones after it are
                    // skipped.
                    try {
                        JSONArray items = jObj1.getJSONArray("items");
                        // Texts are stored only when items has exactly one element; with zero or
                        // several nothing is cached.
                        if (items.length() == 1) {
                            JSONObject c = items.getJSONObject(0);
                            MyStorage.addProperty("_txtPromo", c.getString("txtPromo"));
                            MyStorage.addProperty("_txtFaq", c.getString("txtFaq"));
                            MyStorage.addProperty("_txtPayments", c.getString("txtPayments"));
                            MyStorage.addProperty("_friend", c.getString("friend"));
                            MyStorage.addProperty("_friend_icon", c.getString("friend_icon"));
                            MyStorage.addProperty("_friend_invite_title", c.getString("friend_invite_title"));
                            MyStorage.addProperty("_friend_invite_text", c.getString("friend_invite_text"));
                            MyStorage.addProperty("_promocode", c.getString("promocode"));
                            MyStorage.addProperty("_friend_ref", c.getString("friend_ref"));
                            MyStorage.addProperty("_txtAppRules", c.getString("txtAppRules"));
                            MyStorage.addProperty("_friend_you", c.getString("friend_you"));
                            MyStorage.addProperty("_friend_invite_1", c.getString("friend_invite_1"));
                            MyStorage.addProperty("_friend_invite_2", c.getString("friend_invite_2"));
                            MyStorage.addProperty("_friend_invite_3", c.getString("friend_invite_3"));

                            MyStorage.addProperty("_friend_payment_text", c.getString("friend_payment_text"));
                            MyStorage.addProperty("_txtPromocode", c.getString("txtPromocode"));
                            MyStorage.addProperty("_txtPaymentsTitle", c.getString("txtPaymentsTitle"));
                            MyStorage.addProperty("_txtPaymentsWarning", c.getString("txtPaymentsWarning"));
                            MyStorage.addProperty("_txtPartnersTitle", c.getString("txtPartnersTitle"));
                            MyStorage.addProperty("_txtPartnersText", c.getString("txtPartnersText"));
                            MyStorage.addProperty("_partners_icon", c.getString("partners_icon"));

                            Log.d("LOG1", "txtPromo "+txtPromo);


                        }
                    } catch (final Exception E) {

                    }

                } catch (final JSONException e) {
                    Log.e("LOG1", "Json parsing error: " + e.getMessage());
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
                Log.e("LOG1", "Couldn't get json from server.");
                zzip.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() != null) Toast.makeText(getContext(),
                                "Couldn't get json from server. Check LogCat for possible errors!",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                return;
            }

            // Runs after any outcome and re-renders the header from whatever is cached.
            showAppInfo();

        }

    }

    /**
     * Loads the offer list into a private rows list on a worker thread and swaps it into
     * dataModels only in onPostExecute, so the adapter's list changes only on the UI thread.
     */
    private class MyLoadOffers extends AsyncTask<Void, Void, Void> {
        String sResult = "";
        ArrayList<DataModelOffers> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            String url = "https://api-server.example/api.php?id_user=" + id_user + "&token=" + token + "&offers";
            Log.d("LOG1", url.replace("&token=" + token, "&token=***"));
            String jsonStr = sh.makeServiceCall(url);
            Log.e("LOG1", "Response from url: " + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONArray contacts = jsonObj.getJSONArray("items");
                    // Each item becomes a DataModelOffers; if one fails to parse, the loop stops
                    // and rows keeps the offers read before it.
                    for (int i = 0; i < contacts.length(); i++) {
                        HashMap<String, String> contact = new HashMap<>();
                        JSONObject presents = contacts.getJSONObject(i);
                        rows.add(new DataModelOffers(presents));
                    }
                } catch (final JSONException e) {
                    Log.e("LOG1", "Json parsing error: " + e.getMessage());
                    zzip.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getContext() != null) Toast.makeText(getContext(),
                                    "Ошибка" + e.getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                }

            } else {
                Log.e("LOG1", "Couldn't get json from server.");
                zzip.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() != null) Toast.makeText(getContext(),
                                "Ошибка соединения! Проверьте интернет или зайдите позже.",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Replaces the list even when the request failed, so an error leaves an empty or
            // partial list rather than the previous offers.
            dataModels.clear();
            dataModels.addAll(rows);
            adapter.notifyDataSetChanged();

        }

    }

    /**
     * Sends the stored push_token to the server for the current user; the outcome is only logged
     * and no fields change, so the device_id check in showUserInfo depends on the value MyLoadUser
     * later reads from the server.
     */
    private class MyPushRegister extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pDialogPush;
        String sResult = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            String token = Storage.getProperty("token");
            int id_user = Storage.getPropertyInt("id_user");
            // This local, read from storage key push_token, shadows the static device_id.
            String device_id = Storage.getProperty("push_token");
            String url = "https://api-server.example/api.php?push&token=" + token + "&id_user=" + id_user + "&platform_id=Android&device_id=" + device_id;
            Log.d("LOG1", url.replace("token=" + token, "token=***"));
            String jsonStr = sh.makeServiceCall(url);
            Log.e("LOG1", "Response from url: " + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    int i = jsonObj.getInt("iSuccess");
                    if (i == 1) {
                        Log.d("LOG1", "Push successfully");
                    } else {
                        Log.d("LOG1", "Ошибка push");
                    }

                } catch (final JSONException e) {
                    Log.e("LOG1", "Json parsing error: " + e.getMessage());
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
                Log.e("LOG1", "Couldn't get json from server.");
                zzip.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() != null) Toast.makeText(getContext(),
                                "Couldn't get json from server. Check LogCat for possible errors!",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }

    }

    /**
     * Submits the entered code for the current user behind a non-cancelable progress dialog, then
     * shows the server's sMessage as a Toast.
     */
    private class MyPromocode extends AsyncTask<Void, Void, Void> {
        Boolean successPromocode = false;

        String sResult = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(getContext());
            pDialog.setMessage("Идет проверка...");
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            // Uri.encode escapes the typed code, so characters such as spaces or & cannot break
            // the query string.
            String url = "https://api-server.example/api.php?id_user=" + id_user + "&token=" + token + "&promocode=" + Uri.encode(promocode);
            Log.d("LOG1", url.replace("&token=" + token, "&token=***"));
            String jsonStr = sh.makeServiceCall(url);
            Log.e("LOG1", "Response from url: " + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    int i = jsonObj.getInt("iSuccess");
                    if (i == 1) {
                        successPromocode = true;
                        Log.d("LOG1", "Promocode successfully");
                    } else {
                        successPromocode = false;
                        Log.d("LOG1", "Промокода нет");
                    }
                    // sMessage is read after iSuccess; if either key is missing, sResult stays
                    // empty and the Toast in onPostExecute has no text.
                    sResult = jsonObj.getString("sMessage");
                } catch (final JSONException e) {
                    Log.e("LOG1", "Json parsing error: " + e.getMessage());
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
                Log.e("LOG1", "Couldn't get json from server.");
                zzip.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() != null) Toast.makeText(getContext(),
                                "Couldn't get json from server. Check LogCat for possible errors!",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // pDialog is the fragment field set in onPreExecute; it is dismissed whatever the
            // outcome.
            if (pDialog.isShowing())
                pDialog.dismiss();

            // A success hides the promo block and reloads the user so the new balances appear.
            if (successPromocode) {
                layoutPromocode.setVisibility(view.GONE);
                new MyLoadUser().execute();

            }
            if (getContext() != null) Toast.makeText(getContext(),
                    sResult,
                    Toast.LENGTH_LONG)
                    .show();
        }

    }



    /**
     * Exchanges the Google ID token for this service's user id and token, behind a progress dialog
     * the user can cancel.
     */
    private class MyGoogleAuth extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog1 = new ProgressDialog(getContext());
            pDialog1.setMessage("Идет загрузка...");
            pDialog1.setCancelable(true);
            pDialog1.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            String url = "https://api-server.example/ajax.php?task=users&sub_task=login_google&token=" + tokenGoogle + "&device=Android";
            String jsonStr = sh.makeServiceCall(url);
            // Only whether a response arrived is logged, not its body.
            Log.e("LOG1", "LoadUser received: " + (jsonStr != null));
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    int i = jsonObj.getInt("iSuccess");
                    if (i == 1) {

                        // On iSuccess 1 the static token and id_user are replaced and persisted,
                        // so LoadPreferences on later resumes sees a signed-in user; any other
                        // iSuccess leaves them untouched.
                        token = jsonObj.getString("token");
                        id_user = jsonObj.getInt("id_user");

                        MyStorage.addPropertyInt("id_user", id_user);
                        MyStorage.addProperty("token", token);

                        Log.d("LOG1", "Login successfully");
                    }

                } catch (final JSONException e) {
                    Log.e("LOG1", "Json parsing error: " + e.getMessage());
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
                Log.e("LOG1", "Couldn't get json from server.");
                zzip.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() != null) Toast.makeText(getContext(),
                                "Ошибка соединения с сервером. Попробуйте немножко позже.",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed only if it is still showing, because the user may already have cancelled
            // this dialog.
            if (pDialog1.isShowing())
                pDialog1.dismiss();

            Log.d("LOG1", "LoadUserInfo id_user = " + id_user);
            // Loads the profile only when a user id is now known; a failed exchange leaves the
            // screen without a user.
            if (id_user > 0) {
                new MyLoadUser().execute();
            }

        }

    }


}
