/*
 * Shows one recommended profile at a time as a card and lets the user open it, skip to another,
 * like it or start a chat. refresh() clears the current profile, asks the server for a
 * recommendation and fills the views from the answer; its end() then decides whether the daily
 * gift screen opens. Skipping, liking and chatting are priced in points checked through
 * LoginStore, and when the check fails showBuyActivity opens the purchase screen with a message
 * naming the cost. The profile field is shared by every click handler, and the card, like and chat
 * handlers do nothing while it is null.
 */
package friends.app.sea.deep.com.friends.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import friends.app.sea.deep.com.friends.ChatImmediateActivity;
import friends.app.sea.deep.com.friends.DailyGiftActivity;
import friends.app.sea.deep.com.friends.LoginActivity;
import friends.app.sea.deep.com.friends.PreviewActivity;
import friends.app.sea.deep.com.friends.PurchasesPointActivity;
import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Profile;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;
import friends.app.sea.deep.com.friends.tool.MessageStore;
import friends.app.sea.deep.com.friends.tool.RemoteLog;

import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code for the chat screen; onActivityResult here passes every result straight to the
     * superclass.
     */
    public static final int MESSAGE_REQUEST_CODE = 9001;
    private ImageView imagePersonal;
    private ImageView imageAvatar;
    private TextView textName;
    private TextView textLocation;
    private TextView textDescription;
    private ImageView imageMessage;
    private ImageView imageHeart;
    private ImageView imageDelete;
    private CardView cardView;
    private ImageView imageLocation;

    /**
     * The recommendation on screen; null from the start of refresh() until a successful answer
     * carrying "userid", and stays null if the answer lacks it.
     */
    private Profile profile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // initView must run before refresh(), because the success callback writes into the views
        // that initView looks up.
        initView(view);
        refresh();
        return view;
    }

    private void initView(View view) {
        cardView = view.findViewById(R.id.cardView);
        imagePersonal = view.findViewById(R.id.imagePersonal);
        imageAvatar = view.findViewById(R.id.imageAvatar);
        textName = view.findViewById(R.id.textName);
        textLocation = view.findViewById(R.id.textLocation);
        textDescription = view.findViewById(R.id.textDescription);
        imageDelete = view.findViewById(R.id.imageDelete);
        imageHeart = view.findViewById(R.id.imageHeart);
        imageMessage = view.findViewById(R.id.imageMessage);
        imageLocation = view.findViewById(R.id.imageLocation);
        cardView.setOnClickListener(this);
        imageDelete.setOnClickListener(this);
        imageHeart.setOnClickListener(this);
        imageMessage.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each branch logs its analytics event before acting, so the event is recorded even when
        // the action is then refused for lack of points or of a profile.
        switch (view.getId()) {
            case R.id.cardView:
                RemoteLog.logEvent(getContext(), RemoteLog.Event.home_click_card);
                clickCard();
                break;
            case R.id.imageDelete:
                RemoteLog.logEvent(getContext(), RemoteLog.Event.home_click_next);
                clickDelete();
                break;
            case R.id.imageHeart:
                RemoteLog.logEvent(getContext(), RemoteLog.Event.home_click_like);
                clickLike();
                break;
            case R.id.imageMessage:
                RemoteLog.logEvent(getContext(), RemoteLog.Event.home_click_chat);
                clickMessage();
                break;
        }
    }

    public void refresh() {
        // Cleared before the request, so card, like and chat clicks made while it is in flight are
        // ignored.
        profile = null;
        ApiManager.getInstance().getRecommend(new BaseResponseProcessor(getContext()) {
            @Override
            public void success(JSONObject response) {
                // An answer without "userid" leaves profile null while the previous card's texts
                // and images stay on screen.
                if (response.has("userid")) {
                    profile = new Profile(response);
                    textName.setText(profile.getName());
                    textDescription.setText(profile.getDescription(getContext()));
                    if (profile.getLocation() != null && !profile.getLocation().isEmpty())//如果位置为空就不显示图标吧
                    {
                        imageLocation.setVisibility(View.VISIBLE);
                    } else {
                        imageLocation.setVisibility(View.GONE);
                    }
                    // Set even when the location is null or empty, which clears the text left by
                    // the previous card.
                    textLocation.setText(profile.getLocation());

                    // A half-size thumbnail shows first; the placeholder covers loading and
                    // failure, and the load gives up after 30000 ms.
                    Glide.with(getContext())
                            .load(ApiManager.getInstance().getStaticUrl(profile.getAvatar())).thumbnail(0.5f)
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.picture_placeholder)
                                    .error(R.drawable.picture_placeholder)
                                    .timeout(30000))
                            .into(imageAvatar);

                    // With no primary photo, imagePersonal keeps whatever image it already had,
                    // such as the previous card's photo.
                    if (null != profile.getPrimaryPhoto()) {
                        Glide.with(getContext())
                                .load(ApiManager.getInstance().getStaticUrl(profile.getPrimaryPhoto())).thumbnail(0.5f)
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.picture_placeholder)
                                        .error(R.drawable.picture_placeholder)
                                        .timeout(30000))
                                .into(imagePersonal);
                    }

                    imageHeart.setImageResource(profile.isLike() ? R.drawable.heart : R.drawable.heart_disable);
                }
            }

            @Override
            public void errorAuth(JSONObject response) {
                // After the default auth-error handling, the host activity is closed and the login
                // screen is started in its place.
                super.errorAuth(response);
                getActivity().finish();
                ActivityTransitioner.start(getActivity(), LoginActivity.class);
            }

            @Override
            public void end() {
                super.end();
                // Chained onto end() so the gift check comes after the recommendation request has
                // finished, not alongside it.
                dailyGift();
            }
        });
    }

    /**
     * 每日礼物
     */
    private void dailyGift() {
        if (LoginStore.getInstance().needRefreshUser(getContext())) {
            Intent intent = new Intent();
            intent.setClass(getContext(), DailyGiftActivity.class);
            startActivity(intent);
        }
    }

    private void clickCard() {
        if (profile != null) {
            ActivityTransitioner.start(getActivity(), PreviewActivity.class, profile);
        }
    }

    private void clickDelete() {
        // A skip is charged before the next card is requested: modifyPoint gets the negated cost,
        // so a price of 5 becomes -5.
        if (LoginStore.getInstance().canDoThis(getContext(), LoginStore.getInstance().getRecommendPoint())) {
            LoginStore.getInstance().modifyPoint(getContext(), LoginStore.getInstance().getRecommendPoint() * -1);
            refresh();
        } else {
            showBuyActivity(LoginStore.getInstance().getRecommendPoint());
        }
    }

    private void clickLike() {
        if (profile != null) {
            // Unliking is allowed without a points check; liking needs the getLikePoint price to
            // pass canDoThis, otherwise the purchase screen opens.
            if (profile.isLike() || (!profile.isLike() && LoginStore.getInstance().canDoThis(getContext(), LoginStore.getInstance().getLikePoint()))) {
                // The answer may come after a skip has replaced or cleared the card's profile.
                final Profile liked = profile;
                // The request asks for the opposite of the current state, so a liked profile gets
                // unliked and the other way round.
                ApiManager.getInstance().likePerson(liked.getId(), !liked.isLike(), new BaseResponseProcessor(getContext()) {
                    @Override
                    public void success(JSONObject response) {
                        // The local state flips only once the server has answered with success.
                        liked.setLike(!liked.isLike());
                        // The heart is redrawn only if this profile is still the one on the card,
                        // so a late answer cannot repaint the icon of a newer card.
                        if (liked == profile) {
                            imageHeart.setImageResource(liked.isLike() ? R.drawable.heart : R.drawable.heart_disable);
                        }
                        // Points are taken only when the outcome is a like, after the server
                        // confirmed it; an unlike gives nothing back.
                        if (liked.isLike()) {
                            LoginStore.getInstance().modifyPoint(getContext(), LoginStore.getInstance().getLikePoint() * -1);
                        }
                    }
                });
            } else {
                showBuyActivity(LoginStore.getInstance().getLikePoint());
            }
        }
    }

    private void clickMessage() {
        if (profile == null) {
            return;
        }
        // Chatting needs getChatPoint points to pass canDoThis but deducts none here; the chat
        // found or created for this profile is handed to the chat screen.
        if (LoginStore.getInstance().canDoThis(getContext(), LoginStore.getInstance().getChatPoint())) {
            ActivityTransitioner.startForResult(
                    this,
                    ChatImmediateActivity.class,
                    MESSAGE_REQUEST_CODE,
                    MessageStore.findOrCreateChat(getContext(), profile.getId(), profile.getName(), profile.getAvatar()));
        } else {
            showBuyActivity(LoginStore.getInstance().getChatPoint());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showBuyActivity(int point) {
        Intent intent = new Intent();
        intent.setClass(getContext(), PurchasesPointActivity.class);
        // The need_that_point string is filled with the cost, e.g. a price of 5 puts 5 into its
        // format placeholder.
        intent.putExtra(ActivityTransitioner.INTENT_DATA, String.format(getContext().getString(R.string.need_that_point), point));
        startActivity(intent);
    }
}
