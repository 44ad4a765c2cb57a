/*
 * Spinner adapter for practice areas: rows show each item's toString, and the open list uses the
 * standard dropdown layout.
 */
package db.ghapp.Adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import db.ghapp.Model.D_BeGood;

import java.util.List;

public class GoodAdapter extends ArrayAdapter<D_BeGood> {

    public GoodAdapter(Context context, List<D_BeGood> list) {
        super(context, android.R.layout.simple_spinner_item, list);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
