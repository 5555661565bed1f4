/*
 * Shows a partner-tasks screen. It fills a title and body from stored HTML strings, loads an icon,
 * reports a screen view to analytics, and keeps the "show tasks" button tied to the NativeX ad
 * lifecycle. On every resume it opens a monetization session for the stored user id, registers the
 * reward listener and requests an ad for the "GoPartner" placement. The session listener requests
 * one again once the session is valid, and the ad-event listener enables the button when an ad is
 * FETCHED. A background task separately reads and logs the advertising ID.
 */
package ru.calvonor.foobk;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.reward.Reward;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

public class PartnersActivity extends AppCompatActivity {

    String id_offer = "0", name_url = "", name = "", email, pass, token, id_user;
    int idUser = 0, iPage = 1;
    Boolean isLoading = false;
    int iAll = 0;

    View parentLayout;
    NavigationView navigationView;
    View header,menu;
    TextView txtPartnersTitle,txtPartnersText,meta_rules,meta_name;
    ImageView meta_icon,friend_icon;
    EditText promocode;
    LinearLayout layout_nav;
    Button btnGo,btnCheck;
    TextView payment;
    ArrayList<DataModelOffers> dataModels;
    ListView listView;
    DataModelOffers dataModel;
    private ProgressDialog pDialog;
    MyStorage Storage= new MyStorage();
    CircularProgressButton circularButton1;
    /**
     * Storage key whose integer status showButtons reads; it starts as an empty string.
     */
    String sKeyCurrent="";
    TextView txtComplete;
    CardView cardComplete;
    private SwipeRefreshLayout swipeRefreshLayout;

    private static final String TAG = "LOG1";
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partners);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Все задания");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Typeface font1 = Typeface.createFromAsset(getAssets(), "pnr.ttf");
        // Storage must be initialised with this activity before any getProperty call below, since
        // every text and the icon path come from it.
        Storage.init(PartnersActivity.this);

        parentLayout = findViewById(R.id.partners_form);

        txtPartnersTitle = (TextView) findViewById(R.id.txtPartnersTitle);
        // The stored value is rendered as HTML, and LinkMovementMethod makes any links in it
        // tappable; the body text below is handled the same way.
        txtPartnersTitle.setText(Html.fromHtml(Storage.getProperty("_txtPartnersTitle")));
        txtPartnersTitle.setMovementMethod(LinkMovementMethod.getInstance());

        txtPartnersTitle.setTypeface(font1);

        txtPartnersText = (TextView) findViewById(R.id.txtPartnersText);
        txtPartnersText.setText(Html.fromHtml(Storage.getProperty("_txtPartnersText")));
        txtPartnersText.setMovementMethod(LinkMovementMethod.getInstance());
        txtPartnersText.setTypeface(font1);
        meta_rules = (TextView) findViewById(R.id.meta_rules);
        friend_icon = (ImageView) findViewById(R.id.friend_icon);



        btnGo = (Button) findViewById(R.id.btnGo);
        btnCheck = (Button) findViewById(R.id.btnCheck);
        cardComplete = (CardView) findViewById(R.id.cardComplete);

        getIntent().getExtras();

        dataModels = new ArrayList<>();


        // Falls back to "icon.png" when the stored icon property is empty; a non-empty stored
        // value replaces it.
        String icon = "icon.png";
        if(Storage.getProperty("_partners_icon").length()!=0)
            icon = Storage.getProperty("_partners_icon");

        // Picasso shows the placeholder drawable while loading and also if the load fails.
        Picasso.with(getBaseContext()).load(icon)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(friend_icon);

        // The toolbar's up arrow just closes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        mTracker.setScreenName("Задания партнеров");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // NativeX: the button stays disabled until an ad has been fetched
        btnGo.setEnabled(false);
        // The label stays until onAdEventListener receives FETCHED, which enables the button and
        // replaces the text.
        btnGo.setText("идет загрузка...");
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "CLICK" );
                // Clicking only shows an ad that has already been fetched.
                load_NativeX();
            }
        });

        // Reading the advertising ID is a blocking call, so it runs off the UI thread and hands
        // its result to onPostExecute.
        AsyncTask<Void,Void,String> getstatus = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info idInfo = null;
                // Any of the three caught exceptions leaves idInfo null.
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String ADUID = null;
                // When idInfo is null, getId throws NullPointerException, which is caught, so
                // ADUID stays null and "ID null" is logged.
                try {
                    ADUID = idInfo.getId();
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return ADUID;
            }

            @Override
            protected void onPostExecute(String s) {
                // The ID is only logged; nothing else uses it here.
                Log.d(TAG, "ID "+s );
            }
        };
        getstatus.execute();

    }

    //NativeX
    public void load_NativeX() {
        // Shows the ad already fetched for "GoPartner"; the placement name must match the one used
        // in fetchAd.
        MonetizationManager.showReadyAd(PartnersActivity.this,"GoPartner", null);
    }


    private RewardListener rewardListener = new RewardListener() {
        @Override
        public void onRedeem(RedeemRewardData redeemRewardData) {

            // Each amount is added and then truncated to int. For example, rewards 2.5 and 3.7
            // give (int)(0+2.5)=2, then (int)(2+3.7)=5, not 6.
            int totalRewardAmount = 0;
            for(Reward reward : redeemRewardData.getRewards())
            {
                Log.d("Sample", "Reward: rewardName:" + reward.getRewardName() + " rewardId:" + reward.getRewardId() + " amount:" + Double.toString(reward.getAmount()));
                totalRewardAmount = (int) (totalRewardAmount + reward.getAmount());
            }

        }
    };

    public void copyCode(String promocode, String promo)
    {
        // Sends an analytics event whose action is the promo name, then puts the promocode text on
        // the clipboard and confirms with a snackbar.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Скопировать промокод")
                .setAction(promo )
                .build());
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", promocode);
        clipboard.setPrimaryClip(clip);

        // The snackbar action gets a null listener, so it has no click handler.
        Snackbar.make(parentLayout, "Скопировано в буфер обмена", Snackbar.LENGTH_LONG)
                .setAction("No action", null).show();


    }

    private SessionListener sessionListener = new SessionListener() {
        @Override
        public void createSessionCompleted(boolean isValidSession, boolean isOfferWallAvailable, String errorMessage) {
            // Only a valid session triggers another fetch with the same ad-event listener;
            // otherwise a message is printed and the button stays disabled.
            if(isValidSession)
            {
                System.out.println("Wahoo! Now I'm ready to show an ad.");
                MonetizationManager.fetchAd(PartnersActivity.this,"GoPartner", onAdEventListener);

            }
            else
            {
                System.out.println("Oh no! Something isn't set up correctly - re-read the documentation or ask customer support for some help - https://selfservice.nativex.com/Help");
            }
        }
    };

    // Status stored under sKeyCurrent: 0 - not started, 1 - can be checked, 2 - completed
    public void showButtons()
    {
        // The card is hidden first so that only status 2 shows it. Status 1 shows btnCheck without
        // touching btnGo. Any value other than 0, 1 or 2, e.g. 3, leaves both buttons as they
        // were.
        int iStatus = Storage.getPropertyInt(sKeyCurrent);
        cardComplete.setVisibility(View.GONE);
        if(iStatus==0)
            btnCheck.setVisibility(View.GONE);

        else {
            if (iStatus == 1)
                btnCheck.setVisibility(View.VISIBLE);

            else if (iStatus == 2) {
                btnGo.setVisibility(View.GONE);
                btnCheck.setVisibility(View.GONE);
                cardComplete.setVisibility(View.VISIBLE);
            }
        }
    }


    private OnAdEventV2 onAdEventListener = new OnAdEventV2() {
        @Override
        public void onEvent(AdEvent adEvent, AdInfo adInfo, String message) {
            // Every event logs its placement, but only FETCHED changes the UI.
            System.out.println("Placement: " + adInfo.getPlacement());
            switch (adEvent) {
                case FETCHED:
                    btnGo.setText("Показать задания");
                    btnGo.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.d("LOG", "onResume");
        // The stored integer user id is turned into a string, e.g. 42 becomes "42", for the
        // session call.
        String sUser = Storage.getPropertyInt("id_user")+"";
        // This runs on every resume, so returning to the screen starts a new session. The fetch at
        // the end is issued right away, and sessionListener fetches again once the session is
        // reported valid.
        MonetizationManager.createSession(getApplicationContext(),"YOUR_NATIVEX_APP_ID", sUser, sessionListener);
        MonetizationManager.setRewardListener(rewardListener);
        MonetizationManager.fetchAd(PartnersActivity.this,"GoPartner", onAdEventListener);


    }

    /**
     * Returns true when the package manager finds package info for the given package name;
     * NameNotFoundException yields false.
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
        return app_installed;
    }



}
