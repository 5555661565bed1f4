/*
 * Shows one offer picked from a list and walks the user through its tasks: opening the offer link,
 * confirming the target app is installed, and an optional later repeat launch. Progress for each
 * offer lives in MyStorage under the key held in sKeyCurrent. It goes to 1 when the offer link is
 * opened and to 2 once the server confirms completion, and showButtons turns that value into
 * button visibility. The check buttons set a tap flag and launch the target app; onPause stamps
 * the time, and onResume measures how long the user was away before checkFirstInstall either warns
 * or starts one of two AsyncTasks, which call the server and store status 2 on success.
 */
package ru.calvonor.foobk;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferActivity extends AppCompatActivity {

    private static final String TAG = "LOG1";
    /**
     * Shared by both AsyncTasks: each onPreExecute replaces it with a new non-cancelable dialog
     * and the matching onPostExecute dismisses it.
     */
    private ProgressDialog pDialog;
    ImageView meta_icon;
    TextView meta_name, meta_rules, text_warning, payment;
    TextView txtAppRules, text_text, text_text_promo, text_cashback, timer_text;
    Button btnGo, btnGoSecond, btnCheck;
    TextView txtComplete;
    CardView cardComplete;
    LinearLayout layout_timer, faqAppLayer;
    LinearLayout layout_nav, layout_tasks;
    View header, menu;
    ListView listView;
    NavigationView navigationView;
    private SwipeRefreshLayout swipeRefreshLayout;

    CircularProgressButton circularButton1;

    String id_offer = "0";
    String name_url = "";
    String name = "";
    String is_mobile = "0";
    String id_magazine = "";
    String info_cashback = "";
    String info_cashback_old = "";
    String info_text = "";
    String info_text_promo = "";

    int idUser = 0;
    int iPage = 1;
    Boolean isLoading = false;
    int iAll = 0;

    String id_user, email, token, pass;
    /**
     * Storage key for this offer's progress, built in onCreate from the offer id; read as 0
     * (nothing done), 1 (offer link opened) or 2 (completed) by showButtons and by the
     * repeat-launch button.
     */
    String sKeyCurrent = "";
    /**
     * Unix time in seconds of the last onPause; until the first pause it holds the time this
     * activity object was created. checkFirstInstall subtracts it from the current time, and
     * MyCompleteOffer stores it as the offer's first start.
     */
    Long firstStart = (System.currentTimeMillis() / 1000L);

    MyStorage Storage = new MyStorage();
    HashMap<String, String> tasks;
    private Tracker mTracker;

    Double task_open_payment = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Все задания");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Storage must be initialised before any property is read, including the rules text just
        // below and every status lookup later.
        Storage.init(this);

        meta_name = (TextView) findViewById(R.id.meta_name);

        faqAppLayer = (LinearLayout) findViewById(R.id.faqAppLayer);
        layout_timer = (LinearLayout) findViewById(R.id.layout_timer);
        // Hidden by default; shown again below only for offers whose is_ads is 0.
        layout_timer.setVisibility(LinearLayout.GONE);
        text_warning = (TextView) findViewById(R.id.text_warning);
        text_warning.setMovementMethod(LinkMovementMethod.getInstance());
        txtAppRules = (TextView) findViewById(R.id.txtAppRules);
        txtAppRules.setText(Html.fromHtml(Storage.getProperty("_txtAppRules")));
        txtAppRules.setMovementMethod(LinkMovementMethod.getInstance());

        payment = (TextView) findViewById(R.id.payment);
        meta_rules = (TextView) findViewById(R.id.meta_rules);
        meta_icon = (ImageView) findViewById(R.id.meta_icon);

        btnGo = (Button) findViewById(R.id.btnGo);
        btnCheck = (Button) findViewById(R.id.btnCheck);
        btnGoSecond = (Button) findViewById(R.id.btnGoSecond);
        txtComplete = (TextView) findViewById(R.id.txtComplete);
        cardComplete = (CardView) findViewById(R.id.cardComplete);
        timer_text = (TextView) findViewById(R.id.timer_text);

        meta_rules.setMovementMethod(LinkMovementMethod.getInstance());
        Typeface font1 = Typeface.createFromAsset(getAssets(), "pnr.ttf");

        meta_rules.setTypeface(font1);
        meta_name.setTypeface(font1);
        timer_text.setTypeface(font1);

        Bundle extras = getIntent().getExtras();
        dataModels = new ArrayList<>();
        if (extras != null) {
            int position = extras.getInt("position");
            // The whole offer list arrives as a serializable extra and the tapped entry is taken
            // from it.
            dataModels = (ArrayList<DataModelOffers>) getIntent().getSerializableExtra("dataModels");
            // "position" is 1-based
            dataModel = dataModels.get(position - 1);

            meta_name.setText(dataModel.getMeta_name());
            meta_rules.setText(dataModel.getMeta_rules());
            meta_rules.setText(Html.fromHtml(dataModel.getMeta_rules()));
            payment.setText(dataModel.getPayment()+" "+dataModel.getCurrency()+" → заработок");

            // Keying by offer id gives each offer its own stored status, kept across separate
            // openings of this screen.
            sKeyCurrent = "status_offer_"+dataModel.getId_offer();

            Picasso.with(getBaseContext())
                    .load(dataModel.getMeta_icon())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(meta_icon);

            // Non-ads offers (is_ads 0) reveal the help block and the timer line that tells the
            // user how many seconds to spend in the target app.
            if(dataModel.getIs_ads() == 0){
                faqAppLayer.setVisibility(LinearLayout.VISIBLE);
                layout_timer.setVisibility(LinearLayout.VISIBLE);
            }

            // An empty warning hides its view; otherwise the HTML is rendered with clickable
            // links, using the movement method set earlier.
            if(dataModel.getText_warning().length() == 0){
                text_warning.setVisibility(TextView.GONE);
            } else {
                text_warning.setText(Html.fromHtml(dataModel.getText_warning()));
                text_warning.setVisibility(TextView.VISIBLE);
            }

            btnGo.setText(dataModel.getButton());

            timer_text.setText(dataModel.getTask_open() + " сек нужно провести в приложении " + dataModel.getMeta_name() + ".");

            // The repeat-launch button is shown only for offers that pay for a later open, that
            // is, when task_open_payment is above zero.
            if(dataModel.getTask_open_payment() > 0.0){
                btnGoSecond.setVisibility(Button.VISIBLE);
            }else{
                btnGoSecond.setVisibility(Button.GONE);
            }
            btnGoSecond.setText(dataModel.getTask_open_btn());
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // The offer name plus a suffix is used as the screen name, so each offer reports as its
        // own screen.
        mTracker.setScreenName(dataModel.getMeta_name() + " оффер");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "CLICK");

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Выполнить задание")
                        .setAction(dataModel.getMeta_name())
                        .build());

                // Marks the offer as started (status 1) before leaving, so that on return
                // showButtons reveals the install-check button.
                Storage.addPropertyInt(sKeyCurrent, 1);

                int id_user = Storage.getPropertyInt("id_user");
                String id_offer = dataModel.getId_offer();
                String token = Storage.getProperty("token");
                int version = Storage.getPropertyInt("version");
                // Tracking link carrying the user id, offer id, token and app version; the log
                // line below hides the token by replacing its exact query segment.
                String url = "https://offers.example/go.php?go&id_user=" + id_user + "&id_offer=" + id_offer + "&token=" + token + "&v=" + version;
                Log.d(TAG, "url " + url.replace("&token=" + token, "&token=***"));

                // Ads offers skip the tracking link and open their own meta_link. The status is
                // still set to 1, but showButtons keeps ads offers on the go button only.
                if(dataModel.getIs_ads() == 1){
                    url = dataModel.getMeta_link();
                }

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });

        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "CLICK "+dataModel.getMeta_id());

                // Only an installed package counts. The flag is set before launching, so when the
                // user comes back, checkFirstInstall in onResume measures the time spent and
                // reports the install.
                if(appInstalledOrNot(dataModel.getMeta_id()) == true) {
                    isTapCheckInstall = true;
                    Log.d(TAG, "Installed " + dataModel.getMeta_id());
                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(dataModel.getMeta_id());
                    startActivity(LaunchIntent);

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Проверить установку")
                            .setAction(dataModel.getMeta_name())
                            .build());

                } else {
                    Toast.makeText(getBaseContext(), Storage.getProperty("_user_name_first") + ", ты еще не установил приложение. Читай внимательно инструкцию.", Toast.LENGTH_LONG).show();
                }
            }
        });

        btnGoSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "CLICK second");

                // A repeat launch is allowed only when the app is installed and the first stage
                // has already reached status 2; every other case falls through to the toast asking
                // the user to check the install first.
                if(appInstalledOrNot(dataModel.getMeta_id()) == true){
                    if(Storage.getPropertyInt(sKeyCurrent) == 2){
                        // Set before launching so that checkFirstInstall, on return, sends the
                        // repeat-launch check instead of the install check.
                        isTapCheckInstallDay = true;

                        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(dataModel.getMeta_id());
                        startActivity(LaunchIntent);

                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Запуск через 3 дня проверка")
                                .setAction(dataModel.getMeta_name())
                                .build());

                        return;
                    }
                }

                Toast.makeText(getBaseContext(), Storage.getProperty("_user_name_first") + ", сначала проверь установку.", Toast.LENGTH_LONG).show();

            }
        });
    }

    DataModelOffers dataModel;
    ArrayList<DataModelOffers> dataModels;

    /**
     * Maps the stored status to the buttons: 0 hides the check button, 1 shows it, and 2 hides
     * both go and check and shows the completion card; any other value leaves go and check as they
     * are. Ads offers override all of this and show only the go button. Called on every resume and
     * after a successful completion.
     */
    public void showButtons(){
        int iStatus = Storage.getPropertyInt(sKeyCurrent);
        cardComplete.setVisibility(CardView.GONE);
        if(iStatus == 0){
            btnCheck.setVisibility(Button.GONE);
        } else if(iStatus == 1){
            btnCheck.setVisibility(Button.VISIBLE);
        } else if(iStatus == 2){
            btnGo.setVisibility(Button.GONE);
            btnCheck.setVisibility(Button.GONE);
            cardComplete.setVisibility(CardView.VISIBLE);
        }
        if(dataModel.getIs_ads() == 1){
            btnGo.setVisibility(Button.VISIBLE);
            btnCheck.setVisibility(Button.GONE);
            cardComplete.setVisibility(CardView.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Buttons are refreshed before the time check, so they reflect any status change made
        // while the user was away.
        showButtons();

        checkFirstInstall();
    }

    @Override
    public void onPause(){
        super.onPause();

        Log.d(TAG, "onPause");

        // Stamps the moment the user leaves, for example to the launched app; the next onResume
        // measures time away from this value.
        firstStart = (System.currentTimeMillis() / 1000L);
        Log.d(TAG, "Current Timestamp: " + firstStart);
    }

    /**
     * Runs on each resume but acts only when the offer's package is installed. Example: paused at
     * 1000 s, resumed at 1025 s, task_open 30, a check flag set: 25 < 30, so the warning dialog
     * shows and nothing is sent. Resuming at 1040 s instead gives 40, and the completion request
     * goes out. With neither flag set, as on the first resume after onCreate, the else branch only
     * logs and no request is made.
     */
    public void checkFirstInstall(){

        if(appInstalledOrNot(dataModel.getMeta_id()) == true){

            // Seconds spent away from this screen since the last onPause
            Long firstStartEnd = (System.currentTimeMillis() / 1000L);
            Long timeInApp = (firstStartEnd-firstStart);
            int timeInAppNeed = dataModel.getTask_open();

            Log.d(TAG, "timeInApp = " + timeInApp);

            if ((timeInApp < timeInAppNeed) && (isTapCheckInstall == true || isTapCheckInstallDay == true)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Внимание!");
                builder.setMessage("Ты пробыл в приложении "+dataModel.getMeta_name()+" только " + timeInApp + " сек вместо нужных " + timeInAppNeed + " сек. Повтори попытку и проведи в приложении нужное время.")
                        .setPositiveButton("Понятно, сделаю!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                            }
                        });
                // Create the AlertDialog object and show it
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }else{

                Log.d(TAG, "Installed and timer ok");
                
                // The repeat-launch flag wins when both are set, so at most one request starts per
                // resume. Each flag is cleared only by its task on server success, so a check that
                // fails is sent again on the next resume that passes the time test.
                if(isTapCheckInstallDay == true){

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Приложение открыто на 3 день")
                            .setAction(dataModel.getMeta_name())
                            .build());

                    new MyCompleteOfferTaskOpen().execute();
                }else if (isTapCheckInstall == true) {

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Приложение установлено")
                            .setAction(dataModel.getMeta_name())
                            .build());

                    new MyCompleteOffer().execute();
                }
            }
        }
    }

    Boolean isTapCheckInstall = false;
    Boolean isTapCheckInstallDay = false;

    /**
     * Treats a package as installed when PackageManager can return its info; a
     * NameNotFoundException means it is absent. The argument is the package name taken from
     * meta_id.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

    /**
     * Reports the repeat launch: calls the server with the check_install_day flag and, on iSuccess
     * 1, records the second start time and hides the repeat-launch button.
     */
    private class MyCompleteOfferTaskOpen extends AsyncTask<Void, Void, Void> {
        int success = 0;
        String sResult = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(OfferActivity.this);
            pDialog.setMessage("Проверка задания...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            HttpHandler sh = new HttpHandler();

            // Making a request to url and getting response
            int id_user = Storage.getPropertyInt("id_user");
            String token = Storage.getProperty("token");
            int v = Storage.getPropertyInt("version");
            String url = "https://offers.example/api.php?id_user="+id_user+"&token="+token+"&id_offer="+dataModel.getId_offer()+"&check_install_day&v="+v;
            Log.d(TAG, url.replace("&token=" + token, "&token=***"));

            String jsonStr = sh.makeServiceCall(url);

            Log.e(TAG, "Response from url: " + jsonStr);

            // A null body or malformed JSON leaves success at 0 and sResult empty; the error toast
            // is posted to the UI thread because doInBackground runs off it.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // success is assigned before sMessage is read, so a reply that has iSuccess
                    // but no sMessage still counts as success, with an empty message.
                    success = jsonObj.getInt("iSuccess");
                    if(success == 1){
                        Log.d(TAG, "successfully");
                    } else {
                        Log.d(TAG, "Ошибка");
                    }
                    sResult = jsonObj.getString("sMessage");

                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "Json parsing error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(),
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
            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();

            // Taken when the server's answer is handled, not when the user returned to this
            // screen.
            Long secondStart = (System.currentTimeMillis() / 1000L);

            if(success == 1){
                // Status is already 2 on this path, since the repeat button requires it; the
                // separate key for this offer id records when the second launch was confirmed.
                Storage.addPropertyInt(sKeyCurrent, 2);
                Storage.addPropertyLong("_offer_secont_start_"+dataModel.getId_offer(), secondStart);

                isTapCheckInstallDay = false;

                btnGoSecond.setVisibility(Button.GONE);
            }

            Toast.makeText(getBaseContext(), sResult, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reports the first install after the user spent enough time in the app. On iSuccess 1 it
     * moves the offer to status 2, saves firstStart as the offer's first-start time and redraws
     * the buttons so the completion card appears.
     */
    private class MyCompleteOffer extends AsyncTask<Void, Void, Void> {
        int success = 0;
        String sResult = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(OfferActivity.this);
            pDialog.setMessage("Проверка задания...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            HttpHandler sh = new HttpHandler();

            // Making a request to url and getting response
            int id_user = Storage.getPropertyInt("id_user");
            String token = Storage.getProperty("token");
            int v = Storage.getPropertyInt("version");
            // Differs from the repeat-launch request only by the offer_complete flag in place of
            // check_install_day.
            String url = "https://offers.example/api.php?id_user="+id_user+"&token="+token+"&id_offer="+dataModel.getId_offer()+"&offer_complete&v="+v;
            Log.d(TAG, url.replace("&token=" + token, "&token=***"));

            String jsonStr = sh.makeServiceCall(url);

            Log.e(TAG, "Response from url: " + jsonStr);

            // Failure handling matches MyCompleteOfferTaskOpen: success stays 0, so no status is
            // stored and isTapCheckInstall stays set.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    success = jsonObj.getInt("iSuccess");
                    if(success == 1){
                        Log.d(TAG, "successfully");
                    } else {
                        Log.d(TAG, "Ошибка");
                    }

                    sResult = jsonObj.getString("sMessage");


                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "Json parsing error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(),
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
            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();

            if(success == 1){
                Storage.addPropertyInt(sKeyCurrent, 2);
                // firstStart still holds the onPause time from before the user went to the app, so
                // the stored value marks when the user left for it.
                Storage.addPropertyLong("_offer_first_start_"+dataModel.getId_offer(), firstStart);

                isTapCheckInstall = false;
                showButtons();
            }

            Toast.makeText(getBaseContext(), sResult, Toast.LENGTH_LONG).show();
        }

    }

}
