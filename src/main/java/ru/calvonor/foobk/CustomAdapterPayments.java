/*
 * Binds DataModelPayments records to rows of the list_layout_offers layout, reusing rows through a
 * ViewHolder kept in the row tag. Each row shows a one-based number with the purse string, the
 * amount with its currency, and the payment date over its status, plus an icon loaded by Picasso.
 * Each row slides in from below or above, depending on whether its position comes after the last
 * bound one. The click handler expects an Integer position tag and acts only on the item_info view
 * id.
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

public class CustomAdapterPayments extends ArrayAdapter<DataModelPayments> implements View.OnClickListener{

    private ArrayList<DataModelPayments> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView meta_name;
        TextView status;
        TextView payment;
        ImageView meta_icon;
        LinearLayout layerItem;

    }

    /**
     * ArrayAdapter serves getItem and getCount straight from this list, so edits to it appear
     * after notifyDataSetChanged.
     */
    public CustomAdapterPayments(ArrayList<DataModelPayments> data, Context context) {
        super(context, R.layout.list_layout_offers, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        // Reads the list position from the clicked view's tag, which must hold an Integer.
        int position=(Integer) v.getTag();
        Object object= getItem(position);
        DataModelOffers dataModel=(DataModelOffers)object;
        Log.d("LOG1", "Click item");

        // Only the item_info id is handled; any other view does nothing beyond the log line.
        switch (v.getId())
        {
            case R.id.item_info:
                // A value of 0 puts "Недоступен" (unavailable) in the snackbar and also opens an
                // alert dialog whose button only closes it.
                int iAvailable = dataModel.getAvailable();
                String strIsAvailable = iAvailable == 0 ? "Недоступен" : "Доступен";

                Snackbar.make(v, "Статус: " + strIsAvailable, Snackbar.LENGTH_LONG)
                        .setAction("No action", null).show();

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
     * Starts at -1 so that row 0, the first row bound, counts as moving down.
     */
    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DataModelPayments dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // Null means no recycled row is on hand, so a row is inflated and its holder stored in the
        // tag; otherwise the holder is read back from that tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_layout_offers, parent, false);

            viewHolder.meta_name = (TextView) convertView.findViewById(R.id.meta_name);
            viewHolder.status = (TextView) convertView.findViewById(R.id.status);
            viewHolder.payment = (TextView) convertView.findViewById(R.id.payment);
            viewHolder.meta_icon = (ImageView) convertView.findViewById(R.id.meta_icon);

            Typeface typeface=Typeface.createFromAsset(mContext.getAssets(),"pnr.ttf");

            result=convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // Example: after row 2 is bound, row 3 rises from the bottom and row 1 drops from the top.
        Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        result.startAnimation(animation);
        lastPosition = position;

        int orderId = position+1;
        // Position 0 shows as "1. " followed by the purse string.
        viewHolder.meta_name.setText((position+1) + ". " + dataModel.getR_purse());
        viewHolder.payment.setText(dataModel.getMoney() + " " + dataModel.getCurrency());
        // The newline puts the status on a second line under the payment date.
        viewHolder.status.setText(dataModel.getDate_pay() + "\n" + dataModel.getStatus());

        // Picasso shows the placeholder while loading and on failure; a new request into a
        // recycled ImageView replaces its pending one.
        Picasso.with(mContext)
                .load(dataModel.getIcon())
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
