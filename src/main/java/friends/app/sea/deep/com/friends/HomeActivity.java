/*
 * Hosts the main screen with four tabs. Each tab's fragment is created on first selection, kept in
 * pageFragmentMap and from then on only hidden or shown. onCreate opens the database and creates
 * its tables, builds the tabs and binds MessageGotService. onStart registers a receiver for
 * broadcasts whose action is that service's class name. Each such broadcast plays the notification
 * sound, vibrates and refreshes the unread dot, which onResume also refreshes. The back key must
 * be pressed twice within two seconds to leave, and leaving sets
 * LaunchActivity.LAUNCH_RESULE_CLOSE_CODE as the result.
 */
package friends.app.sea.deep.com.friends;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.fragment.AccountFragment;
import friends.app.sea.deep.com.friends.fragment.ChatFragment;
import friends.app.sea.deep.com.friends.fragment.DateFragment;
import friends.app.sea.deep.com.friends.fragment.HomeFragment;
import friends.app.sea.deep.com.friends.service.MessageGotService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HomeActivity extends AppCompatActivity implements ServiceConnection, View.OnClickListener {
    /**
     * Keyed by tab view id and holding only fragments already added, so it grows from one entry up
     * to four as tabs are visited.
     */
    private Map<Integer, Fragment> pageFragmentMap = new HashMap<>();
    private HomeReceiver receiver;
    /**
     * Set when the bound service connects through its MessageBinder, and cleared on disconnect.
     */
    private MessageGotService messageGotService;
    /**
     * Unread dot on the chat tab, toggled by setupReadTip.
     */
    private View viewReadTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The database is opened and its tables created before initPage and before onResume
        // reaches refresh, which queries the chat table.
        DbHelper.getInstance().openDatabase(this);
        DbHelper.getInstance().createTable();
        initPage();
        bindService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears every notification this app has posted each time the home screen comes to the
        // foreground, then updates the unread dot.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        refresh();

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                // The token itself is a credential and is not written to the log
                Log.i(getPackageName(), "instance id token received");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered at the first onStart only and unregistered in onDestroy, so a return from
        // the background keeps the one receiver.
        if (receiver == null) {
            receiver = new HomeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(MessageGotService.class.getName());
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in onStart and the service binding made in onCreate.
        unregisterReceiver(receiver);
        unbindService(this);
    }

    public void bindService() {
        // BIND_AUTO_CREATE creates the service if needed, and the binder arrives in
        // onServiceConnected.
        bindService(new Intent(this, MessageGotService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View view) {
        // Only the tab views are given this listener in initPage, so the clicked id is always a
        // tab id.
        showPage(view.getId());
    }

    private void initPage() {
        for (PageFragmentEnum pfe : PageFragmentEnum.values()) {
            View imageView = findViewById(pfe.tabId);
            imageView.setOnClickListener(this);
        }
        viewReadTip = findViewById(R.id.tab_chat_image_read_tip);
        // Shows the first tab at start, which creates HomeFragment.
        showPage(R.id.tab_1);
    }

    private void showPage(int tabId) {
        selectTab(tabId);
        showFragment(tabId);
    }

    private void hideAllFragment(FragmentTransaction transaction) {
        Iterator<Map.Entry<Integer, Fragment>> iterator = pageFragmentMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Fragment> entry = iterator.next();
            transaction.hide(entry.getValue());
        }
    }

    /**
     * Each call hides every known fragment, adds the fragment for tabId on first use and shows it,
     * all in one transaction. For example, tab_1 then tab_3 leaves both fragments attached with
     * HomeFragment hidden; returning to tab_1 reuses the same HomeFragment.
     */
    private void showFragment(int tabId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        hideAllFragment(transaction);
        if (!pageFragmentMap.containsKey(tabId)) {
            try {
                Fragment fragment = PageFragmentEnum.findPageByTabId(tabId).tabFragmentClass.newInstance();
                pageFragmentMap.put(tabId, fragment);
                transaction.add(R.id.main_content, fragment);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        transaction.show(pageFragmentMap.get(tabId));
        // commitAllowingStateLoss lets the switch commit even after the activity state has been
        // saved, and that change is then not part of the saved state.
        transaction.commitAllowingStateLoss();
    }

    private void selectTab(int tabId) {
        for (PageFragmentEnum pfe : PageFragmentEnum.values()) {
            // The selected tab gets its enabled drawable and each of the other three gets its
            // disabled one.
            ImageView imageView = findViewById(pfe.tabImageId);
            if (pfe.tabId == tabId) {
                imageView.setImageResource(pfe.tabDrawable);
                continue;
            }
            imageView.setImageResource(pfe.tabDisableDrawable);
        }
    }

    public void refresh() {
        setupReadTip();
    }

    private void setupReadTip() {
        boolean hasUnRead = DbHelper.getInstance().getDbTableChat().hasUnRead();
        // The dot is shown when the chat table reports any unread chat; INVISIBLE keeps its layout
        // space.
        int visibility = hasUnRead ? View.VISIBLE : View.INVISIBLE;
        viewReadTip.setVisibility(visibility);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            // Skipping the super call keeps the default back handling from running on this press,
            // so only exit() decides.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first press sets isExit, shows a toast and schedules a message that clears the flag 2000
     * ms later. A press while the flag is set calls onBackPressed. For example, presses at 0 s and
     * 1.5 s close the screen; presses at 0 s and 2.5 s only show the toast twice.
     */
    private void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), getString(R.string.re_press), Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // The close code is set as this activity's result before the default back finishes it.
        setResult(LaunchActivity.LAUNCH_RESULE_CLOSE_CODE);
        super.onBackPressed();
    }

    /**
     * Static, so the flag is shared by all HomeActivity instances rather than held by one.
     */
    private static boolean isExit = false;

    /**
     * Any message it handles clears isExit, and exit() is the only sender.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            isExit = false;
            return true;
        }
    });

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only a MessageBinder yields the service reference; any other binder leaves the field
        // unchanged.
        if (service instanceof MessageGotService.MessageBinder) {
            messageGotService = ((MessageGotService.MessageBinder) service).getService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        messageGotService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on only to the second tab's fragment, and only once that fragment has
        // been created.
        if (pageFragmentMap.containsKey(R.id.tab_2)) {
            pageFragmentMap.get(R.id.tab_2).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Links each tab's click id, image id and two drawables to the fragment class that
     * showFragment creates.
     */
    enum PageFragmentEnum {
        Home(R.id.tab_1, R.id.image_view_tab_1, R.id.text_view_tab_1, R.drawable.tab_home_enable, R.drawable.tab_home_disable, HomeFragment.class),
        ZHIBO(R.id.tab_2, R.id.image_view_tab_2, R.id.text_view_tab_2, R.drawable.tab_date_enable, R.drawable.tab_date_disable, DateFragment.class),
        ME(R.id.tab_3, R.id.image_view_tab_3, R.id.text_view_tab_3, R.drawable.tab_chat_enable, R.drawable.tab_chat_disable, ChatFragment.class),
        MORE(R.id.tab_4, R.id.image_view_tab_4, R.id.text_view_tab_4, R.drawable.tab_me_enable, R.drawable.tab_me_disable, AccountFragment.class);

        private int tabId;
        private int tabImageId;
        private int tabDisableDrawable;
        private int tabDrawable;
        private Class<? extends Fragment> tabFragmentClass;

        PageFragmentEnum(int tabId, int tabImageId, int tabTextId, int tabDrawable, int tabDisableDrawable, Class<? extends Fragment> tabFragmentClass) {
            this.tabId = tabId;
            this.tabImageId = tabImageId;
            this.tabDisableDrawable = tabDisableDrawable;
            this.tabDrawable = tabDrawable;
            this.tabFragmentClass = tabFragmentClass;
        }

        /**
         * Unknown ids fall back to Home, so showFragment always receives a fragment class.
         */
        static PageFragmentEnum findPageByTabId(int tabId) {
            for (PageFragmentEnum pfe : PageFragmentEnum.values()) {
                if (pfe.tabId == tabId)
                    return pfe;
            }
            return PageFragmentEnum.Home;
        }

    }

    private class HomeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the single action added to the filter in onStart.
            if (intent.getAction().equals(MessageGotService.class.getName())) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                // Gives the system UI package read access to the ringtone URI before it is played.
                grantUriPermission("com.android.systemui", notification, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ringtone.play();
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Vibrates for 300 ms, then refreshes so the unread dot reflects the new message
                // at once.
                vibrator.vibrate(300);
                refresh();
            }
        }
    }
}
