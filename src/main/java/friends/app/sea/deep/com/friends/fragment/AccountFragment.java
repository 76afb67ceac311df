/*
 * Shows the signed-in user's own profile: avatar, name, description, percent, like counts, VIP and
 * point status, and a photo grid that always ends in an add tile. onStart and onHiddenChanged
 * reload the profile from ApiManager, while onResume only re-reads VIP and points from LoginStore.
 * Tapping the avatar or the add tile opens ImagePicker, the picked image comes back through
 * onActivityResult and goes to the crop screen, and the cropped result is uploaded and then saved
 * as the avatar or into the photo list. picOperate and picPosition carry the chosen action across
 * these activity round trips, so they must be set before selectImage is called.
 */
package friends.app.sea.deep.com.friends.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.himangi.imagepreview.ImagePreviewActivity;
import com.himangi.imagepreview.PreviewFile;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import friends.app.sea.deep.com.friends.AvatarActivity;
import friends.app.sea.deep.com.friends.PersonActivity;
import friends.app.sea.deep.com.friends.ProfileActivity;
import friends.app.sea.deep.com.friends.PurchasesActivity;
import friends.app.sea.deep.com.friends.PurchasesPointActivity;
import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.SettingActivity;
import friends.app.sea.deep.com.friends.adapter.PictureAdapter;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Profile;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的Fragment
 */

public class AccountFragment extends Fragment implements View.OnClickListener {

    private View layoutVip;
    private ImageView imageVip;
    private View layoutPoint;
    private View layoutFollow;
    private TextView textFollow;
    private View layoutLike;
    private TextView textLike;
    // Profile
    private View layoutEdit;
    private ImageView imageAvatar;
    private TextView textName;
    private TextView textDescription;
    private TextView textPercent;
    // Setting
    private View layoutSetting;
    private TextView textPoint;
    private GridView gridView;
    private TextView textVip;

    private PictureAdapter adapter;
    private Profile profile;

    /**
     * Request code used when ProfileActivity is opened from clickEdit.
     */
    private static final int EDIT_PROFILE_REQUEST_CODE = 302;

    // Photo Operate
    private int picPosition = -1;
    /**
     * Chooses what afterCropImage does with the cropped image: AVATAR, ADD or SET. picPosition is
     * the grid index that goes with it, 0 for ADD so new photos go first, and stays -1 until a
     * tile is tapped.
     */
    private String picOperate = PictureAdapter.ADD;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_account, container, false);

        initView(parentView);
        initGridView(parentView);

        return parentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A loading indicator is shown only while no profile has been loaded yet; later returns to
        // the screen reload without it.
        initData(profile == null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so VIP and point values bought in PurchasesActivity or
        // PurchasesPointActivity show as soon as the user comes back.
        refreshPurchases();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            initData(profile == null);
        }
    }

    private void initView(View parentView) {
        layoutLike = parentView.findViewById(R.id.layoutLike);
        layoutFollow = parentView.findViewById(R.id.layoutFollow);
        layoutVip = parentView.findViewById(R.id.layoutVip);
        layoutPoint = parentView.findViewById(R.id.layoutPoint);
        layoutEdit = parentView.findViewById(R.id.layoutEdit);

        imageAvatar = parentView.findViewById(R.id.imageAvatar);
        imageVip = parentView.findViewById(R.id.imageVip);
        textName = parentView.findViewById(R.id.textName);
        textDescription = parentView.findViewById(R.id.textDescription);
        textPercent = parentView.findViewById(R.id.textPercent);

        textLike = parentView.findViewById(R.id.textLike);
        textFollow = parentView.findViewById(R.id.textFollow);
        textVip = parentView.findViewById(R.id.textVip);
        textPoint = parentView.findViewById(R.id.textPoint);

        layoutSetting = parentView.findViewById(R.id.layoutSetting);

        layoutLike.setOnClickListener(this);
        layoutFollow.setOnClickListener(this);
        layoutVip.setOnClickListener(this);
        layoutPoint.setOnClickListener(this);
        layoutEdit.setOnClickListener(this);
        imageAvatar.setOnClickListener(this);
        layoutSetting.setOnClickListener(this);
    }

    private void refreshPurchases() {
        // Reads only local LoginStore state, with no network call; the VIP badge and the renew or
        // upgrade label both follow the same isVip check.
        imageVip.setImageResource(LoginStore.getInstance().isVip(getContext()) ? R.drawable.isvip : R.drawable.vip);
        textVip.setText(LoginStore.getInstance().isVip(getContext()) ? R.string.renew : R.string.up_vip);
        textPoint.setText(String.valueOf( LoginStore.getInstance().getPoint(getContext())));
    }

    private void initGridView(View parentView) {
        gridView = parentView.findViewById(R.id.gridView);
        adapter = new PictureAdapter();
        // The adapter starts empty; initData fills it once the profile arrives.
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                clickPhoto(i);
            }
        });
    }

    /**
     * Refreshes purchase info, then fetches the profile for the stored user id and, on success,
     * fills every text view, the avatar and the grid. Views are written inside the callback, so
     * they must already exist from onCreateView.
     */
    private void initData(boolean showLoading) {
        refreshPurchases();

        ApiManager.getInstance().getProfile(LoginStore.getInstance().getUserId(getContext()),
                new BaseResponseProcessor(getContext(), showLoading) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        profile = new Profile(jsonObject);

                        textName.setText(profile.getName());
                        textDescription.setText(profile.getDescription(getContext()));
                        textPercent.setText(profile.getPercent());
                        textLike.setText(String.valueOf(profile.getLikeCount()));
                        // The follow counter shows how many users like this one, which matches
                        // clickFollow opening the LIKE_ME list.
                        textFollow.setText(String.valueOf(profile.getLikeMeCount()));

                        // The avatar path is turned into a full URL; the placeholder is shown
                        // while loading and on error, with a 30000 ms timeout.
                        Glide.with(getContext()).load(ApiManager.getInstance().getStaticUrl(profile.getAvatar())).apply(
                                RequestOptions.placeholderOf(R.drawable.picture_placeholder).error(R.drawable.picture_placeholder).timeout(30000)).into(imageAvatar);

                        // The photos are copied so that appending the ADD marker leaves the
                        // profile's own list unchanged; the marker is always last, e.g. photos [a,
                        // b] give grid data [a, b, ADD].
                        List<String> images = new ArrayList<>(profile.getPhotos());
                        images.add(PictureAdapter.ADD);

                        adapter.setDatas(images);
                        adapter.notifyDataSetChanged();

                        // The grid height depends on the item count, so it has to be recomputed
                        // after new data is set.
                        refreshGridView();
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Dispatches the seven click listeners registered in initView by view id.
        switch (view.getId()) {
            case R.id.layoutVip:
                clickVip();
                break;
            case R.id.layoutPoint:
                clickPoint();
                break;
            case R.id.layoutFollow:
                clickFollow();
                break;
            case R.id.layoutLike:
                clickLike();
                break;
            case R.id.imageAvatar:
                clickAvatar();
                break;
            case R.id.layoutEdit:
                clickEdit();
                break;
            case R.id.layoutSetting:
                clickSetting();
                break;
            default:
                break;
        }
    }

    private void clickLike() {
        ActivityTransitioner.start(getActivity(), PersonActivity.class, PersonFragment.I_LIKE);
    }

    private void clickFollow() {
        ActivityTransitioner.start(getActivity(), PersonActivity.class, PersonFragment.LIKE_ME);
    }

    private void clickEdit() {
        // Nothing happens until the profile has loaded, because the profile object is passed to
        // ProfileActivity.
        if (profile != null) {
            ActivityTransitioner.startForResult(this, ProfileActivity.class, EDIT_PROFILE_REQUEST_CODE, profile);
        }
    }

    private void clickAvatar() {
        picOperate = PictureAdapter.AVATAR;
        selectImage();
    }

    private void clickVip() {
        // Only non-VIP users get the purchase screen; taps from VIP users are ignored.
        if (!LoginStore.getInstance().isVip(getContext())) {
            Intent intent = new Intent();
            intent.setClass(getContext(), PurchasesActivity.class);
            startActivityForResult(intent, PurchasesActivity.PURCHASES_REQUEST_CODE);
        }
    }

    private void clickPoint() {
        Intent intent = new Intent();
        intent.setClass(getContext(), PurchasesPointActivity.class);
        // Reuses PurchasesActivity's request code; the new point total reaches the screen through
        // refreshPurchases in onResume.
        startActivityForResult(intent, PurchasesActivity.PURCHASES_REQUEST_CODE);
    }

    private void clickPhoto(int position) {
        // The add tile sets ADD at position 0 and opens the picker. A photo tile only records SET
        // and its index, then opens a full-size preview.
        if (adapter.isAddItem(position)) {
            // 点击 Add
            picPosition = 0;
            picOperate = PictureAdapter.ADD;
            selectImage();
        } else {
            // 点击Photo
            picPosition = position;
            picOperate = PictureAdapter.SET;

            //查看大图
            ArrayList<PreviewFile> files = new ArrayList<>();
            // The ADD marker is skipped. Because it is always the last entry, each photo keeps its
            // grid index, so CURRENT_ITEM = position opens the tapped photo.
            for (String picture : adapter.getDatas()) {
                if (!PictureAdapter.ADD.equals(picture)) {
                    files.add(new PreviewFile(ApiManager.getInstance().getStaticUrl(picture), ""));
                }
            }

            //大图预览
            Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
            intent.putExtra(ImagePreviewActivity.IMAGE_LIST, files);
            intent.putExtra(ImagePreviewActivity.CURRENT_ITEM, position);
            startActivity(intent);
        }
    }

    private void clickSetting() {
        ActivityTransitioner.start(getActivity(), SettingActivity.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Image image = null;
        // The ImagePicker result is read before calling super; any other result is handled only
        // when it is RESULT_OK with data.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            image = ImagePicker.getFirstImageOrNull(data);
        }
        super.onActivityResult(requestCode, resultCode, data);

        if (image != null) {
            // The picker gives a file path, which is converted to a media Uri so it can go through
            // the same crop step as an intent result.
            afterPickImage(AvatarActivity.getMediaUriFromPath(getContext(), image.getPath()));
        } else if (data != null && resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 200:
                    afterPickImage(data);
                    break;
                // 203 is the request code afterPickImage uses to start the crop screen, so this
                // case receives the cropped image.
                case 203:
                    afterCropImage(data);
                    break;
            }
        }
    }

    private void selectImage() {
        // Created with this fragment, so the result is delivered to this fragment's
        // onActivityResult. Exactly one image can be chosen, with the camera allowed and videos
        // excluded.
        ImagePicker.create(this)
                .toolbarFolderTitle(getString(R.string.app_name))
                .toolbarImageTitle(getString(R.string.app_name))
                .includeVideo(false)
                .single()
                .limit(1)
                .showCamera(true)
                .start();
    }

    private void afterPickImage(Intent data) {
        afterPickImage(data.getData());
    }

    private void afterPickImage(Uri uri) {
        // Opens the crop screen with guidelines shown, under request code 203, which
        // onActivityResult routes to afterCropImage.
        startActivityForResult(CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .getIntent(getActivity()), 203);
    }

    private void afterCropImage(Intent data) {
        // Get the URI of the cropped picture
        CropImage.ActivityResult result = CropImage.getActivityResult(data);

        // Only an avatar tap leads to uploadAvatar; ADD and SET both go to uploadPhoto with the
        // stored position.
        if (picOperate.equals(PictureAdapter.AVATAR)) {
            uploadAvatar(result.getUri());
        } else {
            uploadPhoto(picPosition, picOperate, result.getUri());
        }
    }

    //图片上传服务器获取url后显示
    private void uploadAvatar(final Uri uri) {
        // Uploads the cropped file and shows the local Uri at once. It then saves the first entry
        // of the response's "url" array as the avatar. LoginStore is updated only if that save
        // succeeds.
        ApiManager.getInstance().upload(uri, new BaseResponseProcessor(getContext()) {
            // Kept so the inner save's end() ends this processor again.
            final BaseResponseProcessor parentProcessor = this;

            @Override
            public void success(JSONObject jsonObject) {
                imageAvatar.setImageURI(uri);

                try {
                    // A response without a "url" array, or with an empty one, throws
                    // JSONException. It is only logged, and no save is attempted.
                    final String url = jsonObject.getJSONArray("url").getString(0);
                    ApiManager.getInstance().saveAvatar(url, new BaseResponseProcessor(getContext(), false) {
                        @Override
                        public void success(JSONObject jsonObject) {
                            LoginStore.getInstance().setAvatar(getContext(), url);
                        }

                        @Override
                        public void end() {
                            super.end();
                            parentProcessor.end();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //图片显示，更改后或由上传服务器获取url
    private void uploadPhoto(final int position, final String operate, Uri uri) {
        // Uploads the file, then builds the new photo list from a copy of the grid data. Example:
        // data [a, b, ADD] with ADD at 0 and url u gives [u, a, b, ADD], then [u, a, b]. SET at 1
        // gives [a, u, ADD], then [a, u].
        ApiManager.getInstance().upload(uri, new BaseResponseProcessor(getContext()) {
            final BaseResponseProcessor parentProcessor = this;

            @Override
            public void success(JSONObject jsonObject) {

                try {
                    final String url = jsonObject.getJSONArray("url").getString(0);
                    // The copy keeps the adapter unchanged until the server has accepted the new
                    // list.
                    final List<String> urls = new ArrayList<>(adapter.getDatas());

                    if (operate.equals(PictureAdapter.ADD)) {
                        urls.add(position, url);
                    } else {
                        urls.set(position, url);
                    }
                    // remove(Object) drops the ADD marker so that only real photo URLs are sent to
                    // savePhotos.
                    urls.remove(PictureAdapter.ADD);

                    ApiManager.getInstance().savePhotos(urls, new BaseResponseProcessor(getContext(), false) {
                        @Override
                        public void success(JSONObject jsonObject) {
                            // The marker is put back at the end only after a successful save, so
                            // the add tile stays last; if the save fails, the grid keeps its old
                            // data.
                            urls.add(PictureAdapter.ADD);
                            adapter.setDatas(urls);
                            adapter.notifyDataSetChanged();
                            refreshGridView();
                        }

                        @Override
                        public void end() {
                            super.end();
                            parentProcessor.end();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void refreshGridView() {
        int size = adapter.getDatas().size();
        // Rounds up to whole rows of three items; e.g. 4 items give 4/3 + 1 = 2 rows, and 6 items
        // give 2 rows.
        int lines = size / 3 + (size % 3 > 0 ? 1 : 0);

        int itemSize = (int) getActivity().getResources().getDimension(R.dimen.item_picture_size);
        int spacing = (int) getActivity().getResources().getDimension(R.dimen.item_picture_spacing);

        // Each row counts as one item plus one spacing, so 2 rows are 2 * (itemSize + spacing)
        // pixels tall.
        int height = (itemSize + spacing) * lines;

        // The cast requires the grid's parent to be a ConstraintLayout; any other LayoutParams
        // type would throw ClassCastException.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) gridView.getLayoutParams();
        params.height = height;
        gridView.setLayoutParams(params);
    }
}
