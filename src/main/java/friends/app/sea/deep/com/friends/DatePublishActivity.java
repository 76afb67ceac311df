/*
 * Form for creating a new appointment, or editing one passed in through the intent, built from two
 * spinners and three text fields. Country and city are prefilled from LoginStore, or resolved from
 * the stored location by a server call and cached there. An appointment being edited replaces them
 * with its own values. On submit the fields are length-checked and sent as an add or an edit
 * request. The resulting appointment is then returned as the activity result and the screen
 * closes.
 */
package friends.app.sea.deep.com.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.Appointment;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;
import friends.app.sea.deep.com.friends.tool.FormVerifier;
import friends.app.sea.deep.com.friends.tool.RemoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DatePublishActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView imageReturn;
    private EditText editCountry, editCity, editPlan;
    private Spinner spinnerType, spinnerTime;
    private Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_date_publish);

        imageReturn = findViewById(R.id.imageReturn);
        editCountry = findViewById(R.id.editCountry);
        editCity = findViewById(R.id.editCity);
        spinnerType = findViewById(R.id.spinnerType);
        spinnerTime = findViewById(R.id.spinnerTime);
        editPlan = findViewById(R.id.editPlan);
        btnSubmit = findViewById(R.id.btnSubmit);

        imageReturn.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        // Both cached values must be present to be used. If either is missing but a location
        // exists, they are fetched and cached, and the fields are filled only for a new
        // appointment.
        if (LoginStore.getInstance().getCountry() != null && LoginStore.getInstance().getCity() != null) {
            editCountry.setText(LoginStore.getInstance().getCountry());
            editCity.setText(LoginStore.getInstance().getCity());
        } else if (LoginStore.getInstance().getLocation() != null) {
            ApiManager.getInstance().getLocationDisplay(LoginStore.getInstance().getLocation(), new BaseResponseProcessor(this) {
                @Override
                public void success(JSONObject response) {
                    try {
                        LoginStore.getInstance().setCountry(response.getString("country"));
                        LoginStore.getInstance().setCity(response.getString("city"));
                        // An appointment being edited keeps its own place.
                        if (getEditAppointment() == null) {
                            editCountry.setText(LoginStore.getInstance().getCountry());
                            editCity.setText(LoginStore.getInstance().getCity());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // initData runs right after the prefill, so an edited appointment's place replaces the
        // cached one at once; the asynchronous location reply checks for edit mode on its own.
        initData();
    }

    private void initData() {
        final Appointment appointment = getEditAppointment();
        if (appointment != null) {
            editCountry.setText(appointment.getCountry());
            editCity.setText(appointment.getCity());

            spinnerType.setSelection(getSpinnerPosition(spinnerType, appointment.getType()));
            spinnerTime.setSelection(getSpinnerPosition(spinnerTime, appointment.getWhen()));
            editPlan.setText(appointment.getContent());
        }
    }

    /**
     * Linear search that compares adapter items with equals. If nothing matches, such as a stored
     * type no longer in the list, position 0 is returned and the first item is selected.
     */
    private int getSpinnerPosition(Spinner spinner, Object value) {
        int position = 0;
        int count = spinner.getCount();
        for (int index = 0; index < count; index++) {
            if (spinner.getAdapter().getItem(index).equals(value)) {
                position = index;
                break;
            }
        }

        return position;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageReturn:
                onBackPressed();
                break;
            case R.id.btnSubmit:
                clickSubmit();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        ActivityTransitioner.finish(this);
    }

    /**
     * Each field is registered with its label resource and two bounds: 1 and 50 for country, 2 and
     * 50 for city, 5 and 200 for the plan. The boolean from checkNull decides whether submission
     * goes ahead.
     */
    private boolean check() {
        FormVerifier fv = new FormVerifier();
        fv.addElement(R.string.country, editCountry, 1, 50);
        fv.addElement(R.string.city, editCity, 2, 50);
        fv.addElement(R.string.date_plan, editPlan, 5, 200);

        return fv.checkNull(this);
    }

    private void clickSubmit() {
        if (check()) {
            // A fresh Appointment is built from the form on each submit. When editing, only the id
            // is carried over from the edited appointment.
            final Appointment appointment = new Appointment();
            appointment.setType(spinnerType.getSelectedItem().toString());
            appointment.setWhen(spinnerTime.getSelectedItem().toString());
            appointment.setCountry(editCountry.getText().toString());
            appointment.setCity(editCity.getText().toString());
            appointment.setContent(editPlan.getText().toString());

            final Appointment editAppointment = getEditAppointment();
            if (editAppointment == null) {
                ApiManager.getInstance().addAppointments(appointment, new BaseResponseProcessor(this) {
                    @Override
                    public void success(JSONObject response) {
                        RemoteLog.logEvent(DatePublishActivity.this, RemoteLog.Event.date_publish_success);
                        try {
                            // The server-assigned id is set before the appointment is returned. If
                            // id is missing, the JSON exception leaves the screen open with no
                            // result.
                            appointment.setId(response.getString("id"));
                            afterSuccess(appointment);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                appointment.setId(editAppointment.getId());
                ApiManager.getInstance().editAppointments(appointment, new BaseResponseProcessor(this) {
                    @Override
                    public void success(JSONObject response) {
                        afterSuccess(appointment);
                    }
                });
            }
        }
    }

    /**
     * Edit mode depends on the extra's type: no extra, or anything other than an Appointment,
     * means a new appointment.
     */
    private Appointment getEditAppointment() {
        final Object obj = getIntent().getSerializableExtra(ActivityTransitioner.INTENT_DATA);
        return obj instanceof Appointment ? (Appointment) obj : null;
    }

    /**
     * Returns the submitted appointment with RESULT_OK and closes through onBackPressed, which
     * calls ActivityTransitioner.finish.
     */
    private void afterSuccess(Appointment appointment) {
        Intent intent = new Intent();
        intent.putExtra(ActivityTransitioner.INTENT_DATA, appointment);
        setResult(RESULT_OK, intent);
        onBackPressed();
    }
}
