/*
 * Lists lawyers as rows built from the given layout, each showing the lawyer's name and a photo
 * loaded from the Photo address by one shared ImageLoader. Recycled row views are reused, and the
 * loader's tag check keeps a late download from landing in a reused row. The add and clear helpers
 * wrap ArrayAdapter calls that refresh the list.
 */
package db.ghapp.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import db.ghapp.ImageLoader.ImageLoader;
import db.ghapp.Model.UserBase;
import db.ghapp.R;

import java.util.List;

//律师列表，显示律师的头像和姓名
public class LawyerAdapter extends ArrayAdapter<UserBase> {

    /**
     * Layout id for each row; it must contain tvName and imgPhoto.
     */
    private int resource;
    /**
     * One loader for all rows, so downloaded photos are cached across scrolling.
     */
    private ImageLoader imageLoader = new ImageLoader();

    public LawyerAdapter(Context context, int resource, List<UserBase> list) {
        super(context, resource, list);
        this.resource = resource;
    }

    public void addItems(List<UserBase> list) {
        addAll(list);
    }

    public void clearItems() {
        clear();
    }

    /**
     * Exposed so the owner can clear the photo cache.
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with attachToRoot false; the list attaches the returned view itself.
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        UserBase lawyer = getItem(position);
        ((TextView) convertView.findViewById(R.id.tvName)).setText(lawyer.Name);
        imageLoader.displayImage(lawyer.Photo, (ImageView) convertView.findViewById(R.id.imgPhoto));
        return convertView;
    }
}
