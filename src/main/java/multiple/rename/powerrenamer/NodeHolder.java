/*
 * Caches the views of one list row so that a RecyclerView adapter can fill in a node's current
 * name, date, preview name, selection and direction buttons, the two scrollable backgrounds and
 * its thumbnail without looking them up again.
 */
package multiple.rename.powerrenamer;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class NodeHolder extends RecyclerView.ViewHolder {
    final TextView name, date, newName;
    final ImageButton select, direction;
    final HorizontalScrollView from_background, to_background;
    final ImageView thumbnail;

    /**
     * Every view is looked up by id once, when the row is created; a missing id leaves that field
     * null.
     */
    NodeHolder(View view) {
        super(view);
        this.name = view.findViewById(R.id.e_fromname);
        this.date = view.findViewById(R.id.e_date);
        this.newName = view.findViewById(R.id.e_toname);
        this.direction = view.findViewById(R.id.direction);
        this.select = view.findViewById(R.id.select1);
        this.from_background = view.findViewById(R.id.from_background);
        this.to_background = view.findViewById(R.id.to_background);
        this.thumbnail = view.findViewById(R.id.thumbNail);
    }
}
