/*
 * Reuses the gender picker for changing an existing account's gender. Only clickSubmit is
 * replaced: it sends the chosen gender through ApiManager.saveGender and stores it in LoginStore
 * on success. It then opens AvatarActivity if no avatar is stored, or HomeActivity otherwise, and
 * finishes itself.
 */
package friends.app.sea.deep.com.friends;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;

import org.json.JSONObject;

public class GenderSettingActivity extends GenderActivity {
    @Override
    public void clickSubmit() {
        if (!check()){
            return;
        }
        // The avatar is read before the request, so the choice of next screen uses the value
        // stored at submit time.
        final String avatar = LoginStore.getInstance().getAvatar(this);
        ApiManager.getInstance().saveGender(super.gender, new BaseResponseProcessor(this) {
            @Override
            public void success(JSONObject responseJSON) {
                LoginStore.getInstance().setGender(GenderSettingActivity.this, gender);
                // Both null and an empty string count as no avatar.
                if (avatar==null||avatar.isEmpty()){
                    ActivityTransitioner.start(GenderSettingActivity.this, AvatarActivity.class);
                    GenderSettingActivity.this.finish();
                }else {
                    ActivityTransitioner.start(GenderSettingActivity.this, HomeActivity.class);
                    GenderSettingActivity.this.finish();
                }
            }
        });

    }
}
