/*
 * Adapts the ShareTarget constants to a list or grid. The count, the item and the row all come
 * from values(), so a position maps straight to declaration order and the row id is the position.
 */
package app.feed.reader.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.feed.reader.ui.model.ShareTarget;
import udaku.special.app.R;

/**
 * The share targets' cells, icon and name, in the order ShareTarget declares them.
 */
public class ShareTargetAdapter extends BaseAdapter {

    public final Context context;

    public ShareTargetAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return ShareTarget.values().length;
    }

    @Override
    public Object getItem(int position) {
        return ShareTarget.values()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled view is reused as it is, and only its icon and name are set again.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_share_target, parent, false);
        }
        // Position 2, for example, maps to the third declared constant.
        ShareTarget target = ShareTarget.values()[position];
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(target.iconRes);
        ((TextView) view.findViewById(R.id.name)).setText(target.nameRes);
        return view;
    }
}
