/*
 * Runs the account screen: login state, VIP expiry and budget, points, bonus code, and dialogs for
 * register, login, password reset, password change and points exchange. It reads and writes static
 * state on AppConfig, such as loggedIn, accountName, points, bonusCode, expireTime and aliveLevel.
 * While it is alive it also stores itself in AppConfig.accountActivity. Dialogs gather input and
 * submit it through ApiRequests with AioJsonHandler callbacks. Success callbacks update AppConfig,
 * and account changes redraw the screen through updateAccountUi and refreshExpireViews.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.azoedream.via.org.full.R;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the account screen; its public show and refresh methods can also be reached
 * through AppConfig.accountActivity while it is registered.
 */
public class AccountActivity extends Activity {
    /**
     * Set from AppConfig.instance in onCreate; getAppState() reads the static instance anew on
     * each call instead of this field.
     */
    AppConfig appState;
    String deviceId;
    /**
     * Formats expireTime as local date and time in the device locale; built once per activity in
     * onCreate.
     */
    SimpleDateFormat dateFormat;
    /**
     * Built on the first showExchangeDialog call and reused afterwards, so its plan buttons and
     * their enabled states reflect the points held when it was first built.
     */
    AlertDialog exchangeDialog;
    Typeface typeface;
    /**
     * Intent extra key; if present, onCreate opens the login dialog when an account name is stored
     * and the register dialog otherwise.
     */
    public static String autoShowLoginExtra = "autoShowLogin";
    /**
     * Intent extra key; after a successful login or register, onLoggedIn goes straight to
     * startBuy, unless the autoConnect extra is also present, which takes precedence.
     */
    public static String autoBuyExtra = "autoBuy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Account", "onCreate");
        // The font is read and applied to the action bar before super.onCreate runs.
        typeface = getAppState().getTypeface();
        getAppState().applyActionBarFont(this, typeface);
        super.onCreate(savedInstanceState);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        // Must be assigned before bindListeners, which reads appState for the payment portal and
        // free points flags; moving it later would throw a NullPointerException there.
        appState = getAppState();
        setContentView(R.layout.activity_account);
        bindListeners();
        // Runs before showBonusCode, so showBonusCode can hide the bonus code section that
        // updateAccountUi shows for any logged-in user when the code is null or empty.
        updateAccountUi();
        // Both values come from the static cache; onResume then asks the server for fresh points.
        showPoints(AppConfig.points);
        showBonusCode(AppConfig.bonusCode);
        // The device id, not AppConfig.bonusCode, is what the points fetch and coupon exchange
        // send.
        this.deviceId = getAppState().getDeviceId();
        // Published so other code can reach this screen; onDestroy clears it only if it still
        // points here.
        AppConfig.accountActivity = this;

        // Only the presence of the extra is checked, not its value.
        if (getIntent().hasExtra(autoShowLoginExtra)) {
            if (AppConfig.accountName != null) {
                showLoginDialog();
            } else {
                showRegisterDialog();
            }
        }
        // Each stored payment record is submitted to the server again every time this activity is
        // created.
        for (PaypalPaymentStore.PaymentRecord paypalPaymentRecord : PaypalPaymentStore
                .loadRecords()) {
            ApiRequests.payPaypal(paypalPaymentRecord);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen; both requests run asynchronously, so the views
        // update only when their results arrive.
        ApiRequests.fetchPointsAndStore(deviceId);
        AppConfig.refreshAccountState();
    }

    @Override
    protected void onDestroy() {
        // The guard keeps an older instance that is destroyed late from clearing a newer instance
        // that has already registered itself.
        if (AppConfig.accountActivity == this) {
            AppConfig.accountActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Starts with the expiry label and value hidden. When logged out it also hides the budget.
     * When logged in it rebuilds the budget for the current aliveLevel and shows the expiry only
     * for a positive expireTime, read as epoch milliseconds. For example, logged in with
     * expireTime 0 shows the budget with no expiry line.
     */
    public void refreshExpireViews() {
        TextView expireLabel = (TextView) findViewById(R.id.expireLable);
        expireLabel.setTypeface(getAppState().getTypeface());
        TextView expireValue = (TextView) findViewById(R.id.expireValue);
        LinearLayout accountBudget = (LinearLayout) findViewById(R.id.accountBudget);
        hide(expireValue);
        hide(expireLabel);
        if (!AppConfig.loggedIn) {
            hide(accountBudget);
        } else {
            // Cleared first so repeated calls replace the budget view instead of stacking copies.
            accountBudget.removeAllViews();
            accountBudget
                    .addView(BudgetTextView.inflateForTier(getLayoutInflater(),
                            accountBudget, AppConfig.aliveLevel));
            show(accountBudget);
            // The null check must come first, because comparing with 0 unboxes the value.
            if (AppConfig.expireTime != null && AppConfig.expireTime > 0) {
                expireValue.setText(dateFormat.format(
                        new Date(AppConfig.expireTime)));
                show(expireValue);
                show(expireLabel);
            }
        }
    }

    private void hide(View view) {
        view.setVisibility(View.GONE);
    }

    private void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Switches the name, expiry and bonus sections and the login, register and logout buttons by
     * AppConfig.loggedIn. The name text is set only when logged in; when logged out its wrapper is
     * hidden. It ends with refreshExpireViews, so each account change also redraws the expiry and
     * budget.
     */
    private void updateAccountUi() {
        boolean loggedIn = AppConfig.loggedIn;
        View accountName = findViewById(R.id.accountNameWrap);
        View expireTime = findViewById(R.id.expireWrap);
        View bonusCode = findViewById(R.id.bonusCodeWrap);
        if (!loggedIn) {
            hide(accountName);
            hide(expireTime);
            hide(bonusCode);
        } else {
            show(accountName);
            show(expireTime);
            show(bonusCode);
        }
        Button logoutButton = (Button) findViewById(R.id.logoutButton);
        Button loginButton = (Button) findViewById(R.id.loginButton);
        Button registerButton = (Button) findViewById(R.id.registerButton);
        TextView accountNameText = (TextView) findViewById(R.id.accountName);
        accountNameText.setTypeface(getAppState().getTypeface());
        TextView accountLabel = (TextView) findViewById(R.id.accountLabel);
        accountLabel.setTypeface(getAppState().getTypeface());
        String accountNameValue = AppConfig.accountName;
        if (!loggedIn) {
            logoutButton.setVisibility(View.GONE);
            registerButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            accountLabel.setText(R.string.account_not_login);
        } else {
            logoutButton.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            accountNameText.setText(accountNameValue);
            accountLabel.setText(R.string.account);
        }
        refreshExpireViews();
    }

    /**
     * Called once from onCreate. Listeners read AppConfig at click time, not at bind time.
     */
    private void bindListeners() {
        Button logoutButton = (Button) findViewById(R.id.logoutButton);
        Button loginButton = (Button) findViewById(R.id.loginButton);
        Button registerButton = (Button) findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegisterDialog();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginDialog();
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        Button buy = (Button) findViewById(R.id.buyButton);
        buy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startBuy();

            }
        });
        // The click listener stays attached; only the button's visibility changes.
        if (appState.isPaymentPortalDisabled()) {
            buy.setVisibility(View.GONE);
        }
        Button getPts = (Button) findViewById(R.id.getPtsButton);
        getPts.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the offer screen where the user earns free points.
                TapjoyLauncher.showTapjoyOffers(AccountActivity.this);

            }
        });
        if (appState.isFreePointsDisabled()) {
            getPts.setVisibility(View.GONE);
        }

        ImageButton changePwd = (ImageButton) findViewById(R.id.changePwdBtn);
        changePwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showEditAccountDialog();
            }
        });
        Button exchangePts = (Button) findViewById(R.id.exchangePtsBtn);
        exchangePts.setTypeface(getAppState().getTypeface());
        exchangePts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showExchangeDialog();
            }
        });
        Button copyBonusCode = (Button) findViewById(R.id.copyBonusCodeBtn);
        copyBonusCode.setTypeface(getAppState().getTypeface());

        copyBonusCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads AppConfig.bonusCode when clicked, so a code applied after binding is the
                // one copied.
                BonusDialogs.copyBonusCode(AccountActivity.this,
                        AppConfig.bonusCode);
            }
        });
        Button bonusCodeInfo = (Button) findViewById(R.id.bonusCodeInfoBtn);
        bonusCodeInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BonusDialogs.createBonusPromoDialog(AccountActivity.this)
                        .show();
            }
        });

    }

    /**
     * Logged-out users get a toast and stay here; it is also called from onLoggedIn when the
     * autoBuy extra is present.
     */
    protected void startBuy() {
        if (!AppConfig.loggedIn) {
            showToast(R.string.buy_login_info);
            return;
        }
        Intent intent = new Intent(this, PayActivity.class);
        startActivity(intent);
    }

    /**
     * Shared result callback for login and register. It keeps the plain password so that it can
     * encode and save it, but only after the server reports success.
     */
    class AuthResultHandler implements AioJsonHandler.SuccessListener {

        String accountName;
        String password;
        boolean isRegister;

        public AuthResultHandler(String accountName, String password, boolean isRegister) {
            this.accountName = accountName;
            this.password = password;
            this.isRegister = isRegister;
        }

        @Override
        public void onResult(JSONObject jObject) {
            try {
                if (jObject != null) {
                    Gson gson = new Gson();
                    AioResult aioResult = gson.fromJson(jObject.toString(),
                            AioResult.class);
                    // On success the account is saved and the UI redrawn first (which may
                    // auto-connect or start a purchase), then the bonus code is applied and the
                    // toast shown, and the expiry is set last. A missing userExpire key throws
                    // JSONException after the account is already saved; it is only logged.
                    if (aioResult.isSuccess()) {
                        onLoggedIn(accountName, ApiRequests.encodeCredential(password));
                        getAppState().applyBonusCode(aioResult.bonusCode,
                                AccountActivity.this, true);
                        // Only the register path marks the app as registered; only the login path
                        // sets the statistics user id.
                        if (isRegister) {
                            showToast(R.string.success_register);
                            getAppState().markRegistered();
                        } else {
                            showToast(R.string.success_login);
                            StatMtaService.setUserId(AccountActivity.this, accountName);
                        }
                        AppConfig.setExpireTime(jObject.getLong("userExpire"));
                    } else {
                        // Failures are shown through the errCode mapping in showApiError.
                        showApiError(aioResult.errCode);
                    }
                } else {
                    // A null response body counts as a generic error.
                    showToast(R.string.error_occurred);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Validation runs in a fixed order: email format, then a non-empty password, then a matching
     * confirmation. For example, a valid email with passwords "a" and "b" shows the mismatch
     * toast. Each failure shows a toast and returns, so the dialog stays open for correction.
     */
    public void showRegisterDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.register_title));
        alert.setCancelable(true);
        alert.setView(inflateAccountDialog());
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        // A null listener here; the real one is attached in onShow, since the default listener
        // would dismiss the dialog on any click.
        alert.setPositiveButton(R.string.register_title, null);
        final AlertDialog dialog = alert.create();
        // the positive button handler is set on show so invalid input keeps
        // the dialog open
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog is shown, which is why this
                // runs inside onShow.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String accountNameToRegister = ((EditText) dialog
                                        .findViewById(R.id.accountNameValue))
                                        .getText().toString();
                                if (!isValidEmail(accountNameToRegister)) {
                                    showToast(R.string.invalid_email_addr);
                                    return;
                                }
                                EditText passwordEdit = (EditText) dialog
                                        .findViewById(R.id.passwordValue);
                                EditText passwordConfirm = (EditText) dialog
                                        .findViewById(R.id.passwordConfirmValue);
                                String pwdString = passwordEdit.getText()
                                        .toString();
                                String pwdConfString = passwordConfirm.getText()
                                        .toString();
                                // The empty check runs before the comparison; the confirmation
                                // then needs no check of its own, since it must equal a password
                                // that is not empty.
                                if (pwdString == null
                                        || pwdString.equals("")) {
                                    showToast(R.string.empty_password);
                                    return;
                                } else if (pwdString.equals(pwdConfString)) {
                                    // The fields are read from the dialog before it is dismissed.
                                    onRegisterConfirmed(dialog);
                                    dialog.dismiss();
                                } else {
                                    showToast(R.string.password_enter_not_match);
                                    return;
                                }
                            }
                        });
            }
        });
        dialog.show();
    }

    /**
     * Reuses the account dialog layout with the confirmation field hidden and the reset link
     * shown. There is no check on the client side here: the standard positive button closes the
     * dialog and submits whatever was typed.
     */
    public void showLoginDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.login_title));
        alert.setCancelable(true);
        View dialogView = inflateAccountDialog();
        hide(dialogView.findViewById(R.id.passwordConfirmValue));
        TextView pwdResetLink = (TextView) dialogView
                .findViewById(R.id.pwdResetLink);
        // make it looks like a link
        SpannableString spanString = new SpannableString(
                getString(R.string.forget_pwd));
        // Underlines the whole text, from index 0 to its length.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        pwdResetLink.setText(spanString);
        show(pwdResetLink);
        pwdResetLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reset dialog on top; the login dialog stays open underneath.
                showPasswordResetDialog();
            }
        });

        alert.setView(dialogView);
        final EditText accountNameText = (EditText) dialogView
                .findViewById(R.id.accountNameValue);
        // Fills in the stored account name so a returning user only types the password.
        if (AppConfig.accountName != null)
            accountNameText.setText(AppConfig.accountName);
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        alert.setPositiveButton(R.string.login_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onLoginConfirmed(dialog);
                    }
                });

        alert.create().show();

    }

    /**
     * Only the account name field stays visible; the link view is reused to show the reset
     * description as plain text.
     */
    private void showPasswordResetDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.pwd_reset_title));
        alert.setCancelable(true);
        View dialogView = inflateAccountDialog();
        hide(dialogView.findViewById(R.id.passwordValue));
        hide(dialogView.findViewById(R.id.passwordConfirmValue));
        TextView pwdResetLink = (TextView) dialogView
                .findViewById(R.id.pwdResetLink);
        pwdResetLink.setText(R.string.pwd_reset_desc);
        show(pwdResetLink);
        alert.setView(dialogView);
        final EditText accountNameText = (EditText) dialogView
                .findViewById(R.id.accountNameValue);
        if (AppConfig.accountName != null)
            accountNameText.setText(AppConfig.accountName);
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        alert.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The dialog is closed first; the final EditText reference can still be
                        // read after that.
                        dialog.cancel();
                        requestPasswordReset(accountNameText.getText()
                                .toString());
                    }
                });

        alert.create().show();
    }

    /**
     * When AppConfig.instance.canResetPassword() is false, a toast is shown and no request is
     * sent. Otherwise this activity is passed along for the result.
     */
    private void requestPasswordReset(String accountName) {
        if (!AppConfig.instance.canResetPassword()) {
            showToast(R.string.try_pwd_reset);
            return;
        }
        ApiRequests.sendPasswordReset(accountName, this);
    }

    /**
     * Inflates a fresh copy of the same four-field layout on each call and applies the app font to
     * every field. Callers hide the fields their dialog does not use.
     */
    private View inflateAccountDialog() {
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.dialog_account_register, null);
        ((EditText) layout.findViewById(R.id.accountNameValue))
                .setTypeface(getAppState().getTypeface());
        ((EditText) layout.findViewById(R.id.passwordValue))
                .setTypeface(getAppState().getTypeface());
        ((EditText) layout.findViewById(R.id.passwordConfirmValue))
                .setTypeface(getAppState().getTypeface());
        ((TextView) layout.findViewById(R.id.pwdResetLink))
                .setTypeface(getAppState().getTypeface());
        return layout;
    }

    /**
     * The first call builds the dialog and stores it in exchangeDialog. Later calls only show it
     * again, so the selected plan and typed coupon persist between openings.
     */
    public void showExchangeDialog() {
        if (exchangeDialog == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.points_exchange));
            alert.setCancelable(true);
            View dialogView = getLayoutInflater().inflate(
                    R.layout.dialog_exchange_points, null);
            RadioGroup radioGroup = (RadioGroup) dialogView
                    .findViewById(R.id.exchangePlanGroup);
            ((EditText) dialogView.findViewById(R.id.couponCodeExchange))
                    .setTypeface(getAppState().getTypeface());
            populateExchangePlans(radioGroup);
            alert.setView(dialogView);

            alert.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        }
                    });

            alert.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            exchangePoints(dialog);
                        }
                    });
            exchangeDialog = alert.create();
        }
        exchangeDialog.show();
    }

    /**
     * Returns with a toast when logged out, and silently when no plan is checked (-1). It then
     * turns the checked radio button id into a child index, reads that child's exchange type tag
     * and redeems it with the typed coupon code.
     */
    protected void exchangePoints(DialogInterface dialog) {
        if (!AppConfig.loggedIn) {
            showToast(R.string.buy_login_info);
            return;
        }
        AlertDialog alertDialog = (AlertDialog) dialog;
        RadioGroup radioGroup = (RadioGroup) alertDialog
                .findViewById(R.id.exchangePlanGroup);
        int radioButtonID = radioGroup.getCheckedRadioButtonId();
        if (radioButtonID == -1) {
            return;
        }
        // Ids above the child count are folded back into 1..planNum. With 3 plans, id 7 gives 7/3
        // = 2 with remainder 1, so 7 - 6 = 1. Id 6 has remainder 0, so the quotient drops from 2
        // to 1 and 6 - 3 = 3. Id 2 is not above 3 and is left as is.
        int planNum = radioGroup.getChildCount();
        if (radioButtonID > planNum) {
            // map the generated radio button id back into the range of the
            // group's children
            int calIdStart = radioButtonID / planNum;
            if (radioButtonID % planNum == 0) {
                calIdStart--;
            }
            radioButtonID = radioButtonID - calIdStart * planNum;
        }
        // The ids are treated as 1-based, so subtracting one gives the child index: 1 maps to
        // child 0, 3 to child 2.
        radioButtonID--;
        View radioButton = radioGroup.getChildAt(radioButtonID);
        // The Integer tag set in populateExchangePlans is unboxed into the exchange type sent to
        // the server.
        int exchangeType = (Integer) radioButton.getTag();
        EditText couponCode = (EditText) alertDialog
                .findViewById(R.id.couponCodeExchange);
        String couponCodeString = couponCode.getText().toString();
        // The coupon code is sent exactly as typed, including when empty.
        redeemCoupon(exchangeType, couponCodeString);
    }

    /**
     * Adds one radio button per entry of AioConfig.exchangeConfigs, in list order, so child order
     * matches config order. Each is labelled with its point cost and VIP days and tagged with its
     * exchange type. For example, a 500-point plan is disabled when AppConfig.points is 300.
     */
    private void populateExchangePlans(RadioGroup radioGroup) {
        for (TapjoyExchangeConfig exConfig : AioConfig.exchangeConfigs) {
            RadioButton radioButton = new RadioButton(radioGroup.getContext());
            radioButton.setTypeface(getAppState().getTypeface());
            radioButton.setText(String.format(
                    getString(R.string.exchange_info), exConfig.points,
                    exConfig.vipDays));
            if (AppConfig.points < exConfig.points) {
                // user does not have enough points
                radioButton.setEnabled(false);
            }
            radioButton.setTag(exConfig.exchangeType);
            radioGroup.addView(radioButton);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Hides the account name field and keeps both password fields. OK closes the dialog and hands
     * it to changePassword.
     */
    public void showEditAccountDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.edit_account));
        alert.setCancelable(true);
        View dialogView = inflateAccountDialog();
        hide(dialogView.findViewById(R.id.accountNameValue));
        alert.setView(dialogView);

        alert.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        alert.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        changePassword(dialog);
                    }
                });

        alert.create().show();
    }

    /**
     * Both entries are encoded and the encoded values compared; a mismatch shows a toast and sends
     * nothing.
     */
    protected void changePassword(DialogInterface dialog) {
        AlertDialog alertDialog = (AlertDialog) dialog;
        EditText passwordEdit = (EditText) alertDialog
                .findViewById(R.id.passwordValue);
        EditText passwordConfirm = (EditText) alertDialog
                .findViewById(R.id.passwordConfirmValue);
        final String encodedPassword = ApiRequests.encodeCredential(passwordEdit
                .getText().toString());
        String encodePasswordConf = ApiRequests.encodeCredential(passwordConfirm
                .getText().toString());
        if (!encodedPassword.equals(encodePasswordConf)) {
            showToast(R.string.password_enter_not_match);
            return;
        }
        ApiRequests.changePassword(encodedPassword, new AioJsonHandler(
                new AioJsonHandler.SuccessListener() {
                    @Override
                    public void onResult(JSONObject jObject) {
                        AioResult aioResult = new Gson().fromJson(jObject.toString(), AioResult.class);
                        if (aioResult.fail()) {
                            showApiError(aioResult.errCode);
                            return;
                        }
                        // The stored credential is replaced only after the server reports success,
                        // so a failed change leaves it as it was.
                        getAppState().savePassword(encodedPassword);
                        showToast(R.string.account_update_success);
                    }
                }));
    }

    protected void onLoginConfirmed(DialogInterface dialog) {
        submitAuth(dialog, false);
    }

    protected void onRegisterConfirmed(DialogInterface dialog) {
        submitAuth(dialog, true);
    }

    /**
     * Login and register share this path and differ only in isRegister. The plain password is sent
     * here; AuthResultHandler encodes it for saving once the server accepts it.
     */
    protected void submitAuth(DialogInterface dialog, boolean isRegister) {
        AlertDialog alertDialog = (AlertDialog) dialog;
        final EditText accountNameText = (EditText) alertDialog
                .findViewById(R.id.accountNameValue);
        EditText passwordEdit = (EditText) alertDialog
                .findViewById(R.id.passwordValue);
        final String accountName = accountNameText.getText().toString();
        String password = passwordEdit.getText().toString();
        ApiRequests.registerUser(false, accountName, password, isRegister,
                new AioJsonHandler(new AuthResultHandler(accountName, password,
                        isRegister)));

    }

    /**
     * A full match of the platform email pattern; an empty string fails.
     */
    private boolean isValidEmail(String target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Five known error codes each get their own message; any other code, including unknown new
     * ones, falls back to the generic error.
     */
    public void showApiError(int errCode) {
        if (errCode == AioResult.INVALID_PARAMS) {
            showToast(R.string.invalid_params);
        } else if (errCode == AioResult.USER_EXISTED) {
            showToast(R.string.user_exist);
        } else if (errCode == AioResult.USER_NOT_EXIST) {
            showToast(R.string.user_not_exist);
        } else if (errCode == AioResult.WRONG_PASSWORD) {
            showToast(R.string.wrong_password);
        } else if (errCode == AioResult.WRONG_PASSWORD_PROVIDE) {
            showToast(R.string.wrong_password_provide);
        } else {
            showToast(R.string.error_occurred);
        }
    }

    /**
     * Saves the account and redraws the screen, then follows the launch intent: autoConnect is
     * checked before autoBuy, so when both are present only the server connection starts. The
     * autoConnect path uses AppConfig.aioActivity as it stands.
     */
    public void onLoggedIn(String accountName, String encodedPassword) {
        appState.saveAccount(accountName, encodedPassword);
        updateAccountUi();
        if (getIntent().hasExtra("autoConnect")) {
            AppConfig.aioActivity.connectToServer();
        } else if (getIntent().hasExtra(autoBuyExtra)) {
            startBuy();
        }
    }

    /**
     * AppConfig clears the stored account; the redraw then shows the logged-out buttons and hides
     * the account sections.
     */
    public void logout() {
        appState.logout();
        updateAccountUi();
    }

    /**
     * Exchanges points for the chosen type with the device id. Success requires "res" to equal
     * "ok", ignoring case. It then updates expiry, points and bonus data from the same response
     * and runs the bonus check; any other reply shows the generic error.
     */
    public void redeemCoupon(int exchangeType, String couponCode) {
        ApiRequests.exchangePoints(deviceId, exchangeType, couponCode,
                new AioJsonHandler(new AioJsonHandler.SuccessListener() {
                    @Override
                    public void onResult(JSONObject jObject) {
                        try {
                            if (jObject != null
                                    && jObject.getString("res")
                                            .equalsIgnoreCase("ok")) {
                                AppConfig.setExpireTime(jObject
                                        .getLong("userExpire"));
                                AppConfig.setPoints(jObject.getInt("points"));
                                getAppState().applyBonusFromJson(jObject,
                                        AccountActivity.this);
                                UserBonus.checkBonus(AccountActivity.this);
                            } else {
                                showToast(R.string.error_occurred);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    protected void showPoints(int points) {
        TextView pointsText = (TextView) findViewById(R.id.ptsNumText);
        // Turned into a String first, because setText(int) would treat the number as a resource
        // id.
        pointsText.setText("" + points);
    }

    /**
     * Reads the static AppConfig.instance on each call.
     */
    public AppConfig getAppState() {
        return AppConfig.instance;
    }

    /**
     * Hides the section and returns when logged out or when the code is null or empty. Otherwise
     * it applies the font to the label and value and shows the code.
     */
    public void showBonusCode(String bonusCode) {
        View bonusCodeWrap = findViewById(R.id.bonusCodeWrap);
        if (!AppConfig.loggedIn || bonusCode == null
                || bonusCode.equals("")) {
            hide(bonusCodeWrap);
            return;
        }
        TextView labelText = (TextView) findViewById(R.id.promo_bonus_label);
        labelText.setTypeface(getAppState().getTypeface());
        TextView value = (TextView) findViewById(R.id.bonusCodeValue);
        value.setTypeface(getAppState().getTypeface());
        value.setText(bonusCode);
        show(bonusCodeWrap);

    }

}
