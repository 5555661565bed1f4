/*
 * Shows DataModelOffers records as list rows with a name, a payment in rubles, an icon and a
 * status line, and reacts to taps on each row's info icon. getView stores the row position in the
 * info icon's tag, and onClick reads it back to find the offer and report its availability. The
 * status line merges an installed-package check with a per-offer integer kept in MyStorage under
 * "status_offer_" plus the offer id. getView itself writes that integer the first time it finds
 * the package installed.
 */
package ru.calvonor.foobk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CustomAdapterOffers extends ArrayAdapter<DataModelOffers> implements View.OnClickListener{

    private ArrayList<DataModelOffers> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView meta_name;
        TextView status;
        TextView payment;
        ImageView meta_icon;
        /**
         * Info icon, made visible and wired to this adapter's onClick when a row is first
         * inflated.
         */
        ImageView item_info;
        LinearLayout layerItem;
    }

    public CustomAdapterOffers(ArrayList<DataModelOffers> data, Context context) {
        super(context, R.layout.list_layout_offers, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        // The tag is reset to the row position on every bind, so it still names the right offer
        // after the row is recycled.
        int position=(Integer) v.getTag();
        DataModelOffers dataModel = getItem(position);
        Log.d("LOG1", "Click item");

        switch (v.getId())
        {
            case R.id.item_info:
                int iAvailable = dataModel.getAvailable();
                // An available value of 0 counts as unavailable ("Недоступен"), and any other
                // value counts as available ("Доступен").
                String strIsAvailable = iAvailable == 0 ? "Недоступен" : "Доступен";

                Snackbar.make(v, "Статус: " + strIsAvailable, Snackbar.LENGTH_LONG)
                        .setAction("No action", null).show();

                // Unavailable offers also get an alert dialog whose only button closes it with no
                // other action.
                if(iAvailable == 0){
                    new AlertDialog.Builder(getContext())
                            .setTitle("Оффер недоступен")
                            .setMessage("Этот оффер недоступен для вас. Приносим свои извинения.")
                            .setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }

                break;

        }

    }

    /**
     * Starts at -1 so that row 0, the first row bound, animates as moving down.
     */
    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DataModelOffers dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_layout_offers, parent, false);

            viewHolder.meta_name = (TextView) convertView.findViewById(R.id.meta_name);
            viewHolder.status = (TextView) convertView.findViewById(R.id.status);
            viewHolder.payment = (TextView) convertView.findViewById(R.id.payment);
            viewHolder.meta_icon = (ImageView) convertView.findViewById(R.id.meta_icon);
            viewHolder.item_info = (ImageView) convertView.findViewById(R.id.item_info);
            // These run only for newly inflated rows; a recycled row keeps the visibility and
            // listener it already has.
            viewHolder.item_info.setVisibility(View.VISIBLE);
            viewHolder.item_info.setOnClickListener(this);

            Typeface typeface=Typeface.createFromAsset(mContext.getAssets(),"pnr.ttf");

            result=convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        result.startAnimation(animation);
        lastPosition = position;

        // Must be refreshed on each bind because a recycled row can now stand for another
        // position, and onClick reads this tag.
        viewHolder.item_info.setTag(position);
        viewHolder.meta_name.setText(dataModel.getMeta_name());
        // The ruble sign is added to the raw payment text, whatever the offer's currency field
        // holds.
        viewHolder.payment.setText(dataModel.getPayment() + " ₽");

        Log.d("LOG1", "meta_icon: " + dataModel.getMeta_icon());

        String status = "активно";
        // Example: an offer id of "17" gives the key "status_offer_17".
        String sKeyCurrent = "status_offer_"+ dataModel.getId_offer();

        // Stored offer state: 1 - in progress, 2 - installed, 3 - unavailable
        if(appInstalledOrNot(dataModel.getMeta_id()) && MyStorage.getPropertyInt(sKeyCurrent) == 0){
            // Trace: on the first bind with the package installed and a stored 0, this writes 3
            // and shows "было установлено" (was installed). Later binds see 3, skip this branch,
            // and reach the else-if, which shows "недоступно" (unavailable).
            MyStorage.addPropertyInt(sKeyCurrent, 3);
            status = "было установлено";
        }

        // Unless the install check above just matched, the stored value checks run in order and
        // each match overwrites status, so the stored value checked last wins.
        else if(MyStorage.getPropertyInt(sKeyCurrent) == 3){
            status = "недоступно";
        }

        if(MyStorage.getPropertyInt(sKeyCurrent) == 1){
            status = "в процессе";
        }


        if(MyStorage.getPropertyInt(sKeyCurrent) == 2){
            status = "установлено";
        }

        // Runs after all the state checks, so an ad offer always shows its subtitle in place of
        // any state text.
        if(dataModel.getIs_ads() == 1) {
            status = dataModel.getSubtitle();
        }

        viewHolder.status.setText(status);

        // Picasso shows the placeholder while loading and if the icon fails to load.
        Picasso.with(mContext)
                .load(dataModel.getMeta_icon())
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(viewHolder.meta_icon);

        return convertView;
    }

    /**
     * Returns true when getPackageInfo finds the package name and false when it throws
     * NameNotFoundException.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getContext().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

}
