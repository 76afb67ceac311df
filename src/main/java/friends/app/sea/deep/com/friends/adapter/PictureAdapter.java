/*
 * Supplies the picture grid of a profile from a list of picture paths. Each path is loaded through
 * Glide from the URL that ApiManager builds for it, and an entry equal to ADD shows a fixed "add"
 * image instead. setDatas drops null and empty paths, while addData appends the value as given.
 */
package friends.app.sea.deep.com.friends.adapter;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.api.ApiManager;

import java.util.ArrayList;
import java.util.List;

public class PictureAdapter extends BaseAdapter {
    private List<String> datas = new ArrayList<>();

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Recycled views carry their ViewHolder in the tag, so findViewById runs only when a view is
     * first inflated.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder vh = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_picture, null);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        if (isAddItem(i)) {
            // Any Glide request still pending on this reused view is cancelled first; without
            // that, an old picture could finish loading and cover the add image.
            Glide.with(convertView.getContext()).clear(vh.imageView);
            vh.imageView.setImageResource(R.drawable.picture_add);
        } else {
            final String picturePath = ApiManager.getInstance().getStaticUrl(datas.get(i));
            Glide
                    .with(convertView.getContext())
                    .load(picturePath)
                    .apply(RequestOptions
                            .placeholderOf(R.drawable.picture_placeholder)
                            .error(R.drawable.picture_placeholder)
                            .timeout(60 * 1000))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning true stops Glide from setting the error drawable, so a
                            // failed load leaves the placeholder that was already shown.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The image is placed only if the loaded model is this row's URL;
                            // returning true leaves the view as it was.
                            if( picturePath.equals(model) ){
                                return false;
                            }
                            return true;
                        }
                    }).into(vh.imageView);
        }

        return convertView;
    }

    /**
     * Compares the stored string with ADD, so a path that is literally "add" is also drawn as the
     * add image.
     */
    public boolean isAddItem(int index) {
        return ADD.equals(datas.get(index));
    }

    public List<String> getDatas() {
        return datas;
    }

    /**
     * Copies into a new list and skips null and empty entries: the input ["a", null, "", "b"] is
     * stored as ["a", "b"].
     */
    public void setDatas(List<String> datas) {
        List<String> paths = new ArrayList<>();
        for (String data : datas) {
            if (data != null && !data.isEmpty()) {
                paths.add(data);
            }
        }
        this.datas = paths;
    }

    public void addData(String data) {
        datas.add(data);
    }

    public static final String ADD = "add";
    public static final String SET = "set";
    public static final String AVATAR = "avatar";

    class ViewHolder {
        ImageView imageView;

        ViewHolder(@NonNull View itemView) {
            imageView = itemView.findViewById(R.id.imagePicture);
        }
    }
}
