/*
 * Binds Realm NetStatus records to list rows, one row per record in the given ordered collection.
 * Row views are inflated once and reused through a holder stored in the view tag, so findViewById
 * runs only for new rows. Each row shows a formatted timestamp, the operator, the band and dBm,
 * with "-" for values that fall outside their valid range, and coordinates to five decimals.
 */
package com.zenneno.ktc.netchecknow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

import java.text.SimpleDateFormat;

public class NetStatusAdapter extends RealmBaseAdapter<NetStatus> {

    /**
     * Caches the six column views of a row so recycled rows skip the lookups.
     */
    private static class NetStatusViewHolder {
        protected TextView date;
        protected TextView operatorName;
        protected TextView band;
        protected TextView dBm;
        protected TextView lat;
        protected TextView lon;
    }

    public NetStatusAdapter(OrderedRealmCollection<NetStatus> realmResults) {
        super(realmResults);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NetStatusViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.net_stat_list_row, parent, false);
            viewHolder = new NetStatusViewHolder();
            viewHolder.date         = convertView.findViewById(R.id.colDate);
            viewHolder.operatorName = convertView.findViewById(R.id.colOperatorName);
            viewHolder.band         = convertView.findViewById(R.id.colBand);
            viewHolder.dBm          = convertView.findViewById(R.id.colDBm);
            viewHolder.lat          = convertView.findViewById(R.id.colLat);
            viewHolder.lon          = convertView.findViewById(R.id.colLon);

            // The tag is what lets a recycled convertView give back its holder in the else branch.
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (NetStatusViewHolder) convertView.getTag();
        }

        // adapterData is the collection passed to the constructor, held by RealmBaseAdapter.
        final NetStatus netStatus = adapterData.get(position);
        String strDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(netStatus.getDate());
        // Five decimals, so 35.681236 becomes 35.68124, and the decimal separator follows the
        // default locale.
        String strLat = String.format("%.5f", netStatus.getLatitude());
        String strLon = String.format("%.5f", netStatus.getLongitude());

        viewHolder.date.setText(strDate);
        viewHolder.operatorName.setText(netStatus.getOperatorName());
        // Band 0, negative bands and values at or above the NoffsDL length show "-". A band of 3
        // shows "3" only when NoffsDL has more than three entries.
        if (0 < netStatus.getBand() && netStatus.getBand() < MainActivity.NoffsDL.length) {
            viewHolder.band.setText(String.valueOf(netStatus.getBand()));
        }
        else {
            viewHolder.band.setText("-");
        }
        // Integer.MAX_VALUE marks a missing signal reading and shows "-".
        if (netStatus.getDbm() != Integer.MAX_VALUE) {
            viewHolder.dBm.setText(String.valueOf(netStatus.getDbm()));
        }
        else {
            viewHolder.dBm.setText("-");
        }
        viewHolder.lat.setText(strLat);
        viewHolder.lon.setText(strLon);

        return convertView;
    }
}
