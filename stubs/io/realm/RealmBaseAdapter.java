// Stand-in for Realm's list adapter (see Realm.java): shows adapterData until updateData replaces it.
package io.realm;

import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {

    protected OrderedRealmCollection<T> adapterData;

    /**
     * Registers no change listener, unlike Realm's adapter, which refreshes after writes.
     */
    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        adapterData = data;
    }

    @Override
    public int getCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        adapterData = data;
        notifyDataSetChanged();
    }
}
