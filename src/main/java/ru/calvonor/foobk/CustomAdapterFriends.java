/*
 * Binds DataModelFriends records to rows inflated from list_layout_offers, reusing rows through a
 * ViewHolder kept in each row's tag. getView numbers rows from one and fills the name, the balance
 * with its currency, and the registration date over a second-line balance, while Picasso loads the
 * photo. Each bound row slides in, and a lastPosition field shared by all rows picks the
 * direction.
 */
package ru.calvonor.foobk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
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

public class CustomAdapterFriends extends ArrayAdapter<DataModelFriends> implements View.OnClickListener{

    private ArrayList<DataModelFriends> dataSet;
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
    public CustomAdapterFriends(ArrayList<DataModelFriends> data, Context context) {
        super(context, R.layout.list_layout_offers, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        // Expects the clicked view's tag to be an Integer list position; the handler then only
        // logs a fixed message.
        int position=(Integer) v.getTag();
        Object object= getItem(position);
        DataModelOffers dataModel=(DataModelOffers)object;
        Log.d("LOG1", "Click item");

    }

    /**
     * Starts at -1 so that row 0, the first row bound, counts as moving down.
     */
    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DataModelFriends dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // Null means no recycled row is on hand, so a new row is inflated and its holder stored in
        // the tag; otherwise the holder is read back from that tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Passing parent with false takes layout params from the list without attaching; the
            // list attaches the returned row itself.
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

        // Example: after row 4 is bound, row 5 rises from the bottom and row 3 drops from the top.
        Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        result.startAnimation(animation);
        lastPosition = position;

        // Position 0 shows as "1. " followed by the first name.
        viewHolder.meta_name.setText((position + 1) + ". " + dataModel.getName_first());
        viewHolder.payment.setText(dataModel.getBalance() + " " + dataModel.getCurrency());
        viewHolder.status.setText(dataModel.getDate_reg() + "\n" + dataModel.getBalance_you());

        // Loads asynchronously and shows the placeholder meanwhile and on failure; a new request
        // into a recycled ImageView replaces its pending one.
        Picasso.with(mContext)
                .load(dataModel.getPhoto())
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
