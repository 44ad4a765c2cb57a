/*
 * Spinner adapter for question kinds: rows show each item's toString, and the open list uses the
 * standard dropdown layout.
 */
package db.ghapp.Adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import db.ghapp.Model.D_qKind;

import java.util.List;

public class QKindAdapter extends ArrayAdapter<D_qKind> {

    public QKindAdapter(Context context, List<D_qKind> list) {
        super(context, android.R.layout.simple_spinner_item, list);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
