/*
 * Edits the user's profile fields, prefilled in onStart from a Profile extra. Birth is picked with
 * a date picker instead of the keyboard, and both picking and prefilling use DATE_FORMAT. Submit
 * validates with FormVerifier, builds a new Profile and saves it through ApiManager.saveProfile.
 * On success it updates the stored nickname, sets RESULT_OK and closes.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bigkoo.pickerview.TimePickerView;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Profile;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;
import friends.app.sea.deep.com.friends.tool.FormVerifier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Shared for parsing the stored birth and formatting the picked date, so both sides use the
	 * form "1990-05-17".
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	ImageView imageReturn;
	EditText editNickname;
	EditText editIntroduction;
	EditText editBirth;
	EditText editCity;
	EditText editJob;
	EditText editHeight;
	Button buttonSubmit;

	TimePickerView timePickerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		imageReturn = findViewById(R.id.imageReturn);
		editNickname = findViewById(R.id.editNickname);
		editIntroduction = findViewById(R.id.editIntroduction);
		editBirth = findViewById(R.id.editBirth);
		editCity = findViewById(R.id.editCity);
		editJob = findViewById(R.id.editJob);
		editHeight = findViewById(R.id.editHeight);
		buttonSubmit = findViewById(R.id.buttonSubmit);

		// Focusing the birth field must not raise the keyboard; the focus listener opens the
		// picker instead.
		editBirth.setShowSoftInputOnFocus(false);
		// The picker has to exist before onStart presets its date and before the focus listener
		// shows it.
		initDatePicker();

		imageReturn.setOnClickListener(this);
		buttonSubmit.setOnClickListener(this);

		editBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					hideSoftInput(v);
					timePickerView.show();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, so the fields are reset to the extra's values each time the screen
		// becomes visible.
		Profile profile = (Profile) getIntent().getSerializableExtra(ActivityTransitioner.INTENT_DATA);
		editNickname.setText(profile.getName());
		editCity.setText(profile.getLocation());
		editBirth.setText(profile.getBirth());
		// Presets the picker to the stored birth date; if the text does not parse, the picker
		// keeps today's date from initDatePicker.
		if (profile.getBirth() != null) {
			try {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(DATE_FORMAT.parse(profile.getBirth()));
				timePickerView.setDate(calendar);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		editIntroduction.setText(profile.getIntroduction());
        // A height of 0 or less leaves the field empty.
        if (profile.getHeight() > 0) {
            editHeight.setText(String.valueOf(profile.getHeight()));
        }
        editJob.setText(profile.getJob());
	}

	private void initDatePicker() {
		Calendar startDate = Calendar.getInstance();
		// Calendar months start at 0, so this is 1 January 1970; the picker allows dates from then
		// up to today.
		startDate.set(1970, 0, 1);
		final Calendar today = Calendar.getInstance();

		timePickerView = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {
                editBirth.setText(DATE_FORMAT.format(date));
			}
		})
				.setType(new boolean[]{true, true, true, false, false, false})
				.setCancelText(getString(R.string.cancel))
				.setSubmitText(getString(R.string.ok))
				.setTitleText(getString(R.string.birth))
				.setRangDate(startDate, today)
				.setDate(today)
				.build();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.imageReturn:
				onBackPressed();
				break;
			case R.id.buttonSubmit:
				clickSubmit();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		ActivityTransitioner.finish(this);
	}

	private boolean check() {
		FormVerifier fv = new FormVerifier();
		fv.addElement(R.string.nickname, editNickname, 3, 50);
		// The introduction must be 10 to 200 characters; birth, city, job and height up to 50.
		fv.addElement(R.string.introduction, editIntroduction, 10, 200);
        fv.addElement(R.string.birth, editBirth, 0, 50);
        fv.addElement(R.string.city, editCity, 0, 50);
        fv.addElement(R.string.job, editJob, 0, 50);
        fv.addElement(R.string.height, editHeight, 0, 50);

		return fv.checkNull(this);
	}

	private void clickSubmit() {
		if (check()) {
			// 存储Profile
			final Profile profile = new Profile();
			profile.setName(editNickname.getText().toString());
			profile.setBirth(editBirth.getText().toString());
			profile.setIntroduction(editIntroduction.getText().toString());
			profile.setLocation(editCity.getText().toString());
			profile.setJob(editJob.getText().toString());
			// check() has refused an empty height, and the field takes digits only.
			profile.setHeight(Integer.valueOf(editHeight.getText().toString()));

			ApiManager.getInstance().saveProfile(profile, new BaseResponseProcessor(this) {
				@Override
				public void success(JSONObject response) {
					// 更新nickname
					LoginStore.getInstance().setName(getContext(), profile.getName());

					// Signals success to the caller with an empty result intent before closing.
					setResult(RESULT_OK, new Intent());
					onBackPressed();
				}
			});


		}
	}

	private void hideSoftInput(View v) {
		// If the input service is unavailable, the keyboard is left as it is.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
