/*
 * Lists the user's questions as rows from the given layout, each showing qContent and qTime. Row
 * views are recycled, and the add and clear helpers wrap ArrayAdapter calls that refresh the list.
 */
package db.ghapp.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import db.ghapp.Model.Question;
import db.ghapp.R;

import java.util.List;

//我的问题列表，显示问题的内容和时间
public class MsgContentAdapter extends ArrayAdapter<Question> {

    /**
     * Layout id for each row; it must contain tvQContent and tvQTime.
     */
    private int resource;

    public MsgContentAdapter(Context context, int resource, List<Question> list) {
        super(context, resource, list);
        this.resource = resource;
    }

    public void addItem(List<Question> list) {
        addAll(list);
    }

    public void clearItems() {
        clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only inflated when the list has no old row to reuse.
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        Question question = getItem(position);
        ((TextView) convertView.findViewById(R.id.tvQContent)).setText(question.qContent);
        ((TextView) convertView.findViewById(R.id.tvQTime)).setText(question.qTime);
        return convertView;
    }
}
