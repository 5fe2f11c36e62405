/*
 * Loads the shop's FRP configuration and shows its account and password. getFrpConfig(retailerId)
 * returns a raw body, which is parsed by hand into a JSONObject. The fetch runs on every onResume,
 * after setupViews in onCreate has read the shop id and built the loader. A code-200 answer fills
 * both views and writes the account into preferences under frpMasterKey; codes 401, 403 and 406 go
 * to the shared dialogs. Receivers are registered in onStart and released in onStop.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;

import org.json.JSONObject;

import app.broadcasts.OpenActivityReceiver;
import app.network.ConnectivityReceiver;
import app.prefs.PrefStore;
import app.support.ui.ActivityHelper;
import app.support.ui.SessionDialogs;
import app.support.ui.SupportHelper;
import app.support.ui.ToolbarHelper;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The termination password screen: the factory-reset-protection account the shop's locked phones
 * are bound to and its termination password, as Config/frp gives them
 * ({"code", "frp_account", "termination_password"}). The account is stored under frpMasterKey.
 */
public class FrpAccountActivity extends AppCompatActivity {

    AppLoader           loader;
    SharedPreferences   prefs;
    /**
     * Filled only on code 200; any other result leaves them with the layout's text or the previous
     * load's text.
     */
    TextView            accountView, passwordView;
    /**
     * The only value the request sends; this screen reads no login token.
     */
    int                 retailerId;

    ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    OpenActivityReceiver openActivityReceiver = new OpenActivityReceiver();

    private void setupViews(){
        ToolbarHelper.setupToolbar(this, getString(R.string.account_termination_password));

        prefs           = PrefStore.getPrefs(this);
        retailerId      = PrefStore.readInt(prefs, PrefStore.shopIdKey);
        loader          = SessionDialogs.createLoader(this, getResources().getString(R.string.getting_data));

        accountView     = findViewById(R.id.tv_frp_account);
        passwordView    = findViewById(R.id.tv_frp_password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frp_account);
        ActivityHelper.applyWindowInsets(this);
        setupViews();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs on each resume, so both the views and the stored frpMasterKey value are refreshed
        // whenever the screen comes back.
        loadFrpConfig();
    }

    @Override
    protected void onStart(){
        // Not exported, so only this app's own broadcasts reach these receivers.
        ContextCompat.registerReceiver(this, connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, openActivityReceiver, new IntentFilter("OPEN_NEW_ACTIVITY"), ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Pairs with onStart; a receiver unregistered without a matching registration throws
        // IllegalArgumentException.
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(openActivityReceiver);
        super.onStop();
    }

    /** Shown as given; an empty value reads "Not set". */
    private void show(TextView view, String value){
        // value.isEmpty() needs a non-null value; both callers use optString with a "" fallback,
        // so a missing key also reads as not set.
        view.setText(value.isEmpty() ? getString(R.string.frp_not_set) : value);
    }

    public void loadFrpConfig(){
        loader.show();
        Retrofit_Client.getInstance().getApi()
                       .getFrpConfig(retailerId)
                       .enqueue(new Callback<ResponseBody>(){
                           @Override
                           public void onFailure(Call<ResponseBody> call, Throwable th){
                               Log.d("Emi Locker frp", th.toString());
                               loader.cancel();
                           }

                           @Override
                           public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response){
                               // The loader is cancelled before parsing, so a parse failure cannot
                               // leave it on screen.
                               loader.cancel();
                               JSONObject root;
                               // ResponseBody.string() consumes the body, so it is read once here.
                               try (ResponseBody body = response.body()) {
                                   if(body == null) return;
                                   root = new JSONObject(body.string());
                               } catch (Exception e) {
                                   Log.d("Emi Locker frp", e.toString());
                                   return;
                               }
                               // A body with no code counts as 200, so a plain object holding just
                               // frp_account and termination_password is still shown.
                               switch (root.optInt("code", 200)){
                                   case 200:
                                       // Kept in a local variable because the same value is both
                                       // shown and stored.
                                       String account = root.optString("frp_account", "");
                                       show(accountView, account);
                                       show(passwordView, root.optString("termination_password", ""));
                                       // Written even when it is empty, so an account cleared on
                                       // the server also clears the stored value.
                                       PrefStore.writeString(prefs, PrefStore.frpMasterKey, account);
                                       break;
                                   case 401:
                                       SessionDialogs.showSignedInElsewhere(FrpAccountActivity.this);
                                       break;
                                   case 403:
                                       SupportHelper.openApprovalPending(FrpAccountActivity.this);
                                       break;
                                   case 406:
                                       // When the body has no message, the notice gets "".
                                       SessionDialogs.showNotice(FrpAccountActivity.this, root.optString("message", ""));
                                       break;
                               }
                           }
                       });
    }
}
