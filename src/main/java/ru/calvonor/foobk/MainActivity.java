/*
 * Runs the app's main screen: a toolbar and navigation drawer, a TabFragment in the main frame, an
 * analytics tracker, and a start of RegistrationService. The session (id_user, token, email, pass)
 * lives in MyStorage and is copied into fields by LoadPreferences on create, on resume and after
 * logout; id_user above zero means signed in. Server data is fetched off the UI thread, either by
 * raw HttpClient calls on plain threads (loadInfo, loadUser) or by the MyLoadUser AsyncTask. Each
 * of these fills activity fields and then reaches showAppInfo or showUserInfo on the UI thread,
 * through runOnUiThread or onPostExecute.
 */
package ru.calvonor.foobk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.multidex.MultiDex;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the drawer's item listener; onCreate registers it with the NavigationView.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    View menu;
    NavigationView navigationView;
    View header;
    /**
     * Start empty; sendInfoRequest fills them on a worker thread and showAppInfo reads them on the
     * UI thread.
     */
    String info_cashback = "", info_cashback_old = "", info_text = "",  info_text_promo = "";
    CircularProgressButton circularButton1;
    String infoUser_name_last;
    public long iShows;
    MyStorage Storage = new MyStorage();
    String sVersion = "1";

    /**
     * Raw body and parsed object of the last info request, kept as fields instead of locals.
     */
    String result1 = null;
    JSONObject jObj1 = null;

    String resultUser = null;
    JSONObject jObjUser = null;
    /**
     * The "..." values show until a user request or showUserInfo's reads from MyStorage replace
     * them.
     */
    String infoUser_name_first = "", infoUser_balance = "...", infoUser_balance_hold = "...",
            infoUser_balance_ref = "...", infoUser_count_pay_money = "...",
            infoUser_count_buy = "...", infoUser_count_pay="...";

    LinearLayout layout_nav;

    /**
     * Being static, these are shared by every instance of this activity. id_user is 0 when signed
     * out and positive when signed in; every branch on session state tests it.
     */
    private static int id_user = 0;
    private static String userPhoto = "http://portal.example/favicon.png";
    private static String userEmail = "";

    private Tracker mTracker;
    private static final String TAG = "LOG1";
    /**
     * Filled by LoadPreferences; token is appended to the signed-in help URL and to the user API
     * URLs.
     */
    String email,pass, token;
    TextView text_cashback, text_text, text_text_promo;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded for the rest of startup.
        MultiDex.install(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The cast requires the manifest to declare AnalyticsApplication as the application class;
        // otherwise it throws ClassCastException.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);

        // Must come before LoadPreferences below, which reads all session values from MyStorage.
        MyStorage.init(this);
        Log.d("LOG", "STORAGE initialized");


        LoadPreferences();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelp();
            }
        });
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        // Every run of onCreate, including recreation after a configuration change, puts a new
        // TabFragment into mainFrame.
        mFragmentTransaction.replace(R.id.mainFrame, new TabFragment()).commit();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Header index 0 holds the sign-in buttons and the user widgets; showUserInfo looks its
        // views up here again on each call.
        header = navigationView.getHeaderView(0);

        // Both header buttons only write a log line when tapped.
        Button button_signIn = (Button) header.findViewById(R.id.sign_in_button);
        button_signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LOG", "LOGIN_REGISTER");
            }
        });
        Button button_signUp = (Button) header.findViewById(R.id.sign_up_button);
        button_signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LOG", "LOGIN_REGISTER");
            }
        });

        Log.d("LOG", "Start service PUSH");
        // Started on every onCreate; startService on a service that is already running delivers
        // another start command to it.
        Intent i= new Intent(this, RegistrationService.class);
        startService(i);

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("LOG", "onResume");
        // Re-reads the session on every resume, so values written to MyStorage while this screen
        // was paused are picked up.
        LoadPreferences();
        Log.d("LOG", "id_user is " + id_user);
        if(id_user>0) {
        }
    }

    /**
     * Shows a help prompt whose positive button opens a support page in the browser. Signed out,
     * the plain help URL is opened. Signed in, id_user and token are appended: id_user 42 gives
     * "...help&id_user=42&token=" followed by the token.
     */
    public void showHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Вам помочь?");
        builder.setMessage("Если у вас есть вопрос по проекту, вы можете на главной странице нашего приложения найти ответы на все вопросы. Но если у вас есть особенный вопрос, на который нет ответа внутри этого приложения, вы можете написать нам. Вам нужна помощь по проекту?").setPositiveButton("Да, не нашел ответа", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(id_user==0) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/help.php?help"));
                            startActivity(browserIntent);
                        } else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/help.php?help&id_user=" + id_user + "&token=" + token));
                            startActivity(browserIntent);
                        }

                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    // AlertDialog dismisses itself on button taps, so Cancel needs no code.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Items with empty branches do nothing but close the drawer below. The hold-balance item
        // and the friends item both open FriendsActivity.
        if (id == R.id.nav_balance) {

        } else if (id == R.id.nav_balance_hold) {
            Intent i = new Intent(this, FriendsActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_balance_ref) {

        } else if (id == R.id.nav_count_buy) {

        } else if (id == R.id.nav_count_pay) {


        } else if (id == R.id.nav_friend) {
            Intent i = new Intent(this, FriendsActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_faq) {
                Intent i= new Intent(this,FAQActivity.class);
                startActivity(i);

        } else if (id == R.id.star1) {
            // Each star item sends one analytics event in the "Отзыв" category, with the star
            // count as the action, then opens a store page.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Отзыв")
                    .setAction("1 звезда")
                    .build());
            myOpenUrl("https://play.google.com/store/apps/details?id=ru.calvonor.foobk");
        } else if (id == R.id.star2) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Отзыв")
                    .setAction("2 звезды")
                    .build());
            myOpenUrl("https://play.google.com/store/apps/details?id=ru.calvonor.foobk");
        } else if (id == R.id.star3) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Отзыв")
                    .setAction("3 звезда")
                    .build());
            myOpenUrl("https://play.google.com/store/apps/details?id=ru.calvonor.foobk");
        } else if (id == R.id.star4) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Отзыв")
                    .setAction("4 звезды")
                    .build());
            myOpenUrl("https://play.google.com/store/apps/details?id=ru.appmoneta.yo");
        } else if (id == R.id.star5) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Отзыв")
                    .setAction("5 звезд")
                    .build());
            myOpenUrl("https://play.google.com/store/apps/details?id=ru.calvonor.foobk");
        }

        // Runs for every item, so any tap closes the drawer; returning true marks the item as
        // handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Opens the URL in whichever app handles ACTION_VIEW; if none is installed, startActivity
     * throws ActivityNotFoundException.
     */
    public void myOpenUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Writes to this activity's private preferences file from getPreferences, which is separate
     * from MyStorage. commit writes synchronously and its boolean result is ignored.
     */
    private void SavePreferences(String key, String value) {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Clears the four stored session keys, then zeroes the static id_user and reloads, so token,
     * email and pass become the cleared values. showUserInfo then takes its signed-out branch. It
     * touches views, so call it on the UI thread.
     */
    public void logout() {
        MyStorage.addPropertyInt("id_user", 0);
        MyStorage.addProperty("token", "");
        MyStorage.addProperty("email", "");
        MyStorage.addProperty("pass", "");

        id_user = 0;
        LoadPreferences();
        showUserInfo();
    }

    /**
     * Copies the session from MyStorage into fields; id_user comes from the int property, the rest
     * from string properties.
     */
    private void LoadPreferences() {
        id_user = MyStorage.getPropertyInt("id_user");
        token = MyStorage.getProperty("token");
        email = MyStorage.getProperty("email");
        pass = MyStorage.getProperty("pass");
        Log.d("LOG1", "id_user " + id_user);
    }


    /**
     * Runs sendInfoRequest on a plain thread that is not tied to the activity lifecycle. Any
     * exception escaping the request is only printed and logged.
     */
    public void loadInfo() {
        Thread threadYes1 = new Thread() {
            @Override
            public void run() {
                try {
                    sendInfoRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("ERRORS"," "+e);
                }
            }
        };
        threadYes1.start();
    }


    /**
     * The id_user check runs on the worker thread, so a signed-out user makes no request at all.
     */
    public void loadUser() {
        Thread threadYes1 = new Thread() {
            @Override
            public void run() {
                try {
                    if(id_user>0) {
                        sendUserRequest();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("ERRORS"," "+e);
                }
            }
        };
        threadYes1.start();
    }

    /**
     * Sends a bodyless POST and reads the whole response line by line, adding "\n" after each
     * line. It expects an "items" array with exactly one element: with 0 or 2 items, nothing is
     * assigned and the UI is not updated. A missing key throws JSONException from getString, which
     * is logged. Fields assigned before the failing key keep their new values, and showAppInfo is
     * not posted.
     */
    public void sendInfoRequest(){
        Log.d("LOG", "sendRequestLoginRegister TIGER");
        HttpClient httpclient = getNewHttpClient();
        String s = Build.MODEL;
        try {
            s = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        HttpPost httppost = new HttpPost("http://api-server.example/aliexpress.php?&device=Android");

        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();
            // Decodes the body as UTF-8 through a reader with an 8-character buffer.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            reader.close();
            result1 = sb.toString();
            Log.d("LOG", "ALICASHBACK" + result1);
            try {
                jObj1 = new JSONObject(result1);
                try {
                    JSONArray contacts = jObj1.getJSONArray("items");

                    if(contacts.length()==1) {
                        final HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject c = contacts.getJSONObject(0);
                        info_cashback = c.getString("cashback");
                        info_cashback_old = c.getString("cashback_old");
                        info_text = c.getString("text");
                        info_text_promo = c.getString("text_promo");
                        String info_text_promo_reg = c.getString("text_promo_reg");

                        Log.d("LOG","cashback "+info_cashback);

                        // Persists both promo texts under the keys "text_promo" and
                        // "text_promo_reg", so they outlive this request.
                        MyStorage.addProperty("text_promo", info_text_promo);
                        MyStorage.addProperty("text_promo_reg", info_text_promo_reg);

                        // Views may only be changed on the UI thread, so the display update is
                        // posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAppInfo();
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("LOG1", "Error converting result " + e.toString());
                }

            } catch (JSONException e) {
                Log.d("LOG1", "ALICASHBACK Error parsing data " + e.toString());
                Log.d("LOG1", "ALICASHBACK Error converting result " + e.toString());
            }

        } catch (Exception e) {
            Log.d("LOG", "ALICASHBACK" + e.toString());
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Builds a new client on every call. It registers plain HTTP on port 80 and TLS on port 443,
     * caps the pool at 30 connections in total and 30 per route, turns off expect-continue so a
     * POST is not held waiting for a 100 reply, and uses HTTP/1.1. If any step of setup throws, it
     * falls back to a DefaultHttpClient with default settings.
     */
    public HttpClient getNewHttpClient() {
        DefaultHttpClient client;
        try {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            HttpParams params = new BasicHttpParams();
            params.setParameter("http.conn-manager.max-total", 30);
            params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
            params.setParameter("http.protocol.expect-continue", false);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            // The thread-safe manager lets the client be used from several threads, such as the
            // worker threads started by loadInfo and loadUser.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            client = new DefaultHttpClient(cm, params);
        } catch (Exception e) {
            client = new DefaultHttpClient();
        }

        return client;
    }


    /**
     * Works like sendInfoRequest, but the URL carries id_user and token, and the response must
     * hold an "info" object with ten string keys. If any key is missing, the keys read before it
     * have already overwritten their fields, and showUserInfo is not posted.
     */
    public void sendUserRequest(){
        Log.d("LOG", "sendRequestLoginRegister TIGER");
        HttpClient httpclient = getNewHttpClient();
        String s = Build.MODEL;
        try {
            s = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        HttpPost httppost = new HttpPost("https://api-server.example/api.php?id_user="+id_user+"&token="+token+"&info&device=Android");

        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            reader.close();
            resultUser = sb.toString();
            Log.d("LOG1", "ALICASHBACK" + resultUser);
            try {
                jObjUser = new JSONObject(resultUser);
                try {
                    JSONObject c = jObjUser.getJSONObject("info");
                    final HashMap<String, String> map = new HashMap<String, String>();
                    infoUser_name_first = c.getString("name_first");
                    // userPhoto and userEmail are static, so these writes are seen by every
                    // instance of the activity.
                    userPhoto = c.getString("photo");
                    userEmail = c.getString("email");
                    infoUser_name_last = c.getString("name_last");
                    infoUser_balance = c.getString("balance");
                    infoUser_balance_hold = c.getString("balance_hold");
                    infoUser_balance_ref = c.getString("balance_ref");
                    infoUser_count_pay_money = c.getString("count_pay_money");
                    infoUser_count_buy = c.getString("count_buy");
                    infoUser_count_pay = c.getString("count_pay");
                    Log.d("LOG1","infoUser_name_first "+infoUser_name_first +" Photo "+userPhoto);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUserInfo();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("LOG1", "Error converting result " + e.toString());
                }

            } catch (JSONException e) {
                Log.d("LOG1", "ALICASHBACK Error parsing data " + e.toString());
                Log.d("LOG1", "ALICASHBACK Error converting result " + e.toString());
            }

        } catch (Exception e) {
            Log.d("LOG", "ALICASHBACK" + e.toString());
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Looks up the header views on each call and sets them and the menu's "user" group by id_user.
     * When signed in, it shows values read from MyStorage under "_user_" keys, which overwrite the
     * fields the requests filled. An empty stored photo falls back to a fixed logo URL. Picasso
     * shows the placeholder while loading and on error.
     */
    public void showUserInfo(){
        TextView text_name = (TextView) header.findViewById(R.id.name);
        TextView text_email = (TextView) header.findViewById(R.id.email);
        TextView text_welcome = (TextView) header.findViewById(R.id.text_welcome);
        ImageView photo = (ImageView) header.findViewById(R.id.photo);
        LinearLayout layout_buttons = (LinearLayout) header.findViewById(R.id.layout_buttons);
        LinearLayout layout_user = (LinearLayout) header.findViewById(R.id.layout_user);
        layout_nav = (LinearLayout) header.findViewById(R.id.layout_nav);
        // Cleared first, so an old greeting is gone when signed out or when the stored first name
        // is empty.
        text_welcome.setText("");

        Menu menu = navigationView.getMenu();

        MenuItem nav_balance = menu.findItem(R.id.nav_balance);
        MenuItem nav_balance_hold = menu.findItem(R.id.nav_balance_hold);
        MenuItem nav_balance_ref = menu.findItem(R.id.nav_balance_ref);
        MenuItem nav_count_buy = menu.findItem(R.id.nav_count_buy);
        MenuItem nav_count_pay = menu.findItem(R.id.nav_count_pay);

        Log.d("LOG1","ID USER"+id_user);

        if(id_user>0){
            menu.setGroupVisible(R.id.user, true);
            text_name.setVisibility(View.VISIBLE);
            text_email.setVisibility(View.VISIBLE);
            photo.setVisibility(View.VISIBLE);

            userPhoto = MyStorage.getProperty("_user_photo");
            if(userPhoto.length()==0) {userPhoto = "http://api-server.example/img/logo.png";}
            Picasso.with(getApplicationContext())
                    .load(userPhoto)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(photo);

            layout_buttons.setVisibility(View.GONE);
            layout_user.setVisibility(View.VISIBLE);



            infoUser_balance = MyStorage.getProperty("_user_balance");
            infoUser_balance_ref = MyStorage.getProperty("_user_balance_ref");

            infoUser_count_pay_money = MyStorage.getProperty("_user_count_pay_money");
            infoUser_count_buy = MyStorage.getProperty("_user_count_buy");
            infoUser_count_pay = MyStorage.getProperty("_user_count_pay");
            userEmail = MyStorage.getProperty("_user_email");
            infoUser_name_first = MyStorage.getProperty("_user_name_first");
            // For id_user 42 this shows "Мой ID: 42" with the stored "_user_email" value on the
            // next line.
            text_name.setText("Мой ID: "+id_user+"\n"+userEmail);
            if(infoUser_name_first.length()!=0) {
                text_welcome.setText("Привет, "+infoUser_name_first);
            }
            // This line shows the login email from LoadPreferences, not the stored "_user_email".
            text_email.setText(email);

            // Each title is the value, then an arrow, then a label: a balance of "150" gives "150
            // → Баланс". The hold item shows the "_user_balance_ref" value, and the ref item shows
            // "_user_count_pay_money".
            nav_balance.setTitle(infoUser_balance + " → Баланс");
            nav_balance_hold.setTitle(infoUser_balance_ref + " → На друзьях");
            nav_balance_ref.setTitle(infoUser_count_pay_money + " → Выплачено");
            nav_count_buy.setTitle(infoUser_count_buy + " → Выполнено");
            nav_count_pay.setTitle(infoUser_count_pay + " → Выплаты");

        } else {
            // INVISIBLE keeps the layout space of the name, email and photo views; GONE removes
            // layout_user from the layout entirely.
            menu.setGroupVisible(R.id.user, false);
            text_name.setVisibility(View.INVISIBLE);
            text_email.setVisibility(View.INVISIBLE);
            photo.setVisibility(View.INVISIBLE);
            layout_user.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the three info fields into their TextViews; it must run on the UI thread, as
     * sendInfoRequest ensures.
     */
    public void showAppInfo(){
        text_text.setText(info_text);
        text_cashback.setText(info_cashback);
        text_text_promo.setText(info_text_promo);
    }

    /**
     * Refreshes only id_user from MyStorage, leaving token, email and pass as they were, then
     * redraws the header and menu.
     */
    public void updateUIBalance(){
        Log.d("LOG1","update ui main activity");
        id_user = MyStorage.getPropertyInt("id_user");
        showUserInfo();
    }

    /**
     * An AsyncTask route to the same user endpoint: doInBackground runs on a worker thread and
     * onPostExecute on the UI thread. Its own jObjUser field hides the activity's field of the
     * same name, so the parsed object stays inside the task.
     */
    private class MyLoadUser extends AsyncTask<Void, Void, Void> {

        String sResult = "";
        JSONObject jObjUser;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            String url = "https://api-server.example/api.php?id_user="+id_user+"&token="+token+"&info&device=Android";
            // the URL carries the session token, so only the user id is logged
            Log.d("LOG1","request user info id_user="+id_user);
            // HttpHandler performs the request; the null check below treats a null result as a
            // failed connection.
            String jsonStr = sh.makeServiceCall(url);

            Log.d(TAG, "Response user: " + jsonStr);

            // On null, a connection-error toast is shown and no field changes.
            if (jsonStr != null) {
                try {
                    jObjUser = new JSONObject(jsonStr);

                    JSONObject c = jObjUser.getJSONObject("info");
                    final HashMap<String, String> map = new HashMap<String, String>();
                    infoUser_name_first = c.getString("name_first");
                    userPhoto = c.getString("photo");
                    userEmail = c.getString("email");
                    infoUser_name_last = c.getString("name_last");
                    infoUser_balance = c.getString("balance");
                    infoUser_balance_hold = c.getString("balance_hold");
                    infoUser_balance_ref = c.getString("balance_ref");
                    infoUser_count_pay_money = c.getString("count_pay_money");
                    infoUser_count_buy = c.getString("count_buy");
                    infoUser_count_pay = c.getString("count_pay");

                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(),
                                    "Json parsing error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(),
                                "Ошибка соединения",
                                Toast.LENGTH_LONG).show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground in every case, including after errors.
            // showUserInfo still draws, from MyStorage, whatever is stored there.
            super.onPostExecute(result);
            showUserInfo();
        }
    }

}
