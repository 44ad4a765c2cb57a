/*
 * Spinner adapter for areas: each row shows the item's toString, and the open list uses the
 * standard dropdown layout.
 */
package db.ghapp.Adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import db.ghapp.Model.D_Area;

import java.util.List;

public class AreaAdapter extends ArrayAdapter<D_Area> {

    public AreaAdapter(Context context, List<D_Area> list) {
        super(context, android.R.layout.simple_spinner_item, list);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
