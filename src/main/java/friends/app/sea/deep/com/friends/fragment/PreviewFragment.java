/*
 * Shows a profile in full: avatar, name, location, description, introduction and a grid of photos.
 * onCreateView builds the views and the PictureAdapter, and initData must come after it because it
 * writes into both. Tapping a grid cell turns the photo paths into server URLs and opens the image
 * preview screen at the tapped position. refreshGridView sets the grid's height so that every row
 * of photos fits at once.
 */
package friends.app.sea.deep.com.friends.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.himangi.imagepreview.ImagePreviewActivity;
import com.himangi.imagepreview.PreviewFile;

import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.adapter.PictureAdapter;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.model.Profile;

import java.util.ArrayList;

public class PreviewFragment extends Fragment {
    private ImageView imageView;
    private TextView textName;
    private TextView textLocation;
    private TextView textDescription;
    private TextView textIntroduction;
    private GridView gridView;
    private PictureAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview, container, false);
        imageView = view.findViewById(R.id.imageView);
        textName = view.findViewById(R.id.textName);
        textLocation = view.findViewById(R.id.textLocation);
        textDescription = view.findViewById(R.id.textDescription);
        textIntroduction = view.findViewById(R.id.textIntroduction);
        gridView = view.findViewById(R.id.gridView);

        adapter = new PictureAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<PreviewFile> files = new ArrayList<>();
                // Each stored path becomes a full address through getStaticUrl, keeping the
                // adapter's order so positions line up with the preview list.
                for (String picture : adapter.getDatas()) {
                    if (!adapter.isAddItem(position))//不是添加按钮
                    {
                        files.add(new PreviewFile (ApiManager.getInstance().getStaticUrl(picture),""));
                    }
                }
                Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
                intent.putExtra(ImagePreviewActivity.IMAGE_LIST, files);//PreviewFile必须实现Serializable
                // The tapped position becomes the preview's starting image.
                intent.putExtra(ImagePreviewActivity.CURRENT_ITEM, position);
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Expects a non-null profile and the views created by onCreateView.
     */
    public void initData(Profile profile) {
        Glide.with(getContext()).load(ApiManager.getInstance().getStaticUrl(profile.getAvatar()))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.picture_placeholder)
                        .error(R.drawable.picture_placeholder)
                        .timeout(30000)).into(imageView);
        textName.setText(profile.getName());
        textLocation.setText(profile.getLocation());
        textIntroduction.setText(profile.getIntroduction());
        textDescription.setText(profile.getDescription(getContext()));
        // The photos must be set before refreshGridView, which sizes the grid from the adapter's
        // count.
        adapter.setDatas(profile.getPhotos());
        refreshGridView();
    }

    private void refreshGridView() {
        int count = adapter.getDatas().size();
        // 每行3张，向上取整
        int rowCount = (count + 2) / 3;
        // Size and spacing are cut to whole pixels one at a time, e.g. 100.5 and 8.7 give 100 + 8
        // = 108.
        int rowHeight = (int) getActivity().getResources().getDimension(R.dimen.item_picture_size) +
                (int) getActivity().getResources().getDimension(R.dimen.item_picture_spacing);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) gridView.getLayoutParams();
        // With 3 rows of 108 the grid is 324 pixels tall.
        params.height = rowHeight * rowCount;
        gridView.setLayoutParams(params);
    }
}
