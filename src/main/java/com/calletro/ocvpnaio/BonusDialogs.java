/*
 * Builds the dialogs that show, copy and share a bonus code. The code dialog offers a copy button.
 * Copying puts the code on the clipboard and then opens the share dialog, whose buttons either
 * open the store listing or send the code through the system text chooser. Both share paths are
 * logged through ApiRequests.logShare.
 */
package com.calletro.ocvpnaio;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.azoedream.via.org.full.R;

public class BonusDialogs {

    /**
     * Returns the dialog without showing it, so the caller must call show(). A null or empty code
     * hides the code text and its icon, and the copy button then only closes the dialog.
     */
    public static AlertDialog createBonusCodeDialog(final Context context, String dialogTitle, final String bonusCode){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(dialogTitle);
        builder.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        View receiveBonusView = inflater.inflate(R.layout.dialog_bonus_code, null);
        TextView tvBonusCode = (TextView)receiveBonusView.findViewById(R.id.bonusCodeValue);
        ImageView bonusCodeIcon = (ImageView)receiveBonusView.findViewById(R.id.bonusCodeIcon);
        boolean empty = bonusCode == null || bonusCode.equals("");
        if(empty){
            tvBonusCode.setVisibility(View.GONE);
            bonusCodeIcon.setVisibility(View.GONE);
        }
        else {
            // Every text view takes its typeface from AppConfig.instance, which must be set before
            // any of these dialogs is built.
            tvBonusCode.setTypeface(AppConfig.instance.getTypeface());
            tvBonusCode.setText(bonusCode);
            tvBonusCode.setVisibility(View.VISIBLE);
            bonusCodeIcon.setVisibility(View.VISIBLE);

        }
        TextView receiveBonusInfo = (TextView)receiveBonusView.findViewById(R.id.bonusCodeInfo);
        receiveBonusInfo.setTypeface(AppConfig.instance.getTypeface());
        TextView receiveBonusInfoP1 = (TextView)receiveBonusView.findViewById(R.id.bonusInfo1);
        receiveBonusInfoP1.setTypeface(AppConfig.instance.getTypeface());
        TextView receiveBonusInfoP2 = (TextView)receiveBonusView.findViewById(R.id.bonusInfo2);
        receiveBonusInfoP2.setTypeface(AppConfig.instance.getTypeface());
        TextView receiveBonusInfoP3 = (TextView)receiveBonusView.findViewById(R.id.bonusInfo3);
        receiveBonusInfoP3.setTypeface(AppConfig.instance.getTypeface());
        builder.setView(receiveBonusView);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(R.string.copy_to_clipboard, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!empty) {
                    copyBonusCode(context, bonusCode);
                }
            }
        });

        return builder.create();
    }


    public static AlertDialog createReceiveBonusDialog(Context context, String bonusCode){
        return createBonusCodeDialog(context, context.getString(R.string.receive_bonus_title), bonusCode);
    }

    /**
     * Besides copying, this shows a toast and then opens the share dialog, so every copy leads on
     * to the share choice.
     */
    public static void copyBonusCode(Context context, String bonusCode){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(context.getString(R.string.bonus_code_title), bonusCode);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, context.getString(R.string.bonus_copy_success), Toast.LENGTH_SHORT).show();
        createShareDialog(context, context.getString(R.string.share),bonusCode).show();
    }

    public static AlertDialog createBonusPromoDialog(Context context){
        // Uses the static AppConfig.bonusCode. When that is null or empty, the dialog shows only
        // the info texts.
        return createBonusCodeDialog(context, context.getString(R.string.bonus_code_promo_title), AppConfig.bonusCode);
    }

    public static void shareBonusCode(Context context, String bonusCode){
        // A localized shareText from AppConfig takes precedence. A null or blank one falls back to
        // the bundled share_text resource. The app_name placeholder is filled first, then
        // bonus_code.
        String shareText = AppConfig.instance.getLocalizedString("shareText");
        if(shareText == null || shareText.trim().equals("")){
            shareText = context.getString(R.string.share_text);
        }
        shareText = AppConfig.replacePlaceholder(shareText, "app_name", context.getString(R.string.app_name));
        shareText = AppConfig.replacePlaceholder(shareText, "bonus_code", bonusCode);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, shareText);
        share.setType("text/plain");
        context.startActivity(Intent.createChooser(share, context.getResources().getText(R.string.share)));
        // Logged as direct once the chooser has started, whether or not the user then picks a
        // target.
        ApiRequests.logShare("direct");
    }

    /**
     * The layout's two buttons act on click without dismissing the dialog. There are no builder
     * buttons, so the dialog closes by back or an outside touch, which setCancelable(true) allows.
     */
    public static AlertDialog createShareDialog(final Context context, String dialogTitle, final String bonusCode){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        View receiveBonusView = inflater.inflate(R.layout.dialog_share, null);

        Button shareToMarketButton = (Button)receiveBonusView.findViewById(R.id.shareToMarketButton);
        shareToMarketButton.setTypeface(AppConfig.instance.getTypeface());
        shareToMarketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RateAppDialog(context, false).openStoreListing();
                // Logged as store right after the listing is opened.
                ApiRequests.logShare("store");
            }
        });

        Button shareDirectlyButton = (Button)receiveBonusView.findViewById(R.id.shareDirectlyButton);
        shareDirectlyButton.setTypeface(AppConfig.instance.getTypeface());
        shareDirectlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBonusCode(context, bonusCode);
            }
        });


        builder.setView(receiveBonusView);

        return builder.create();
    }

}
