/*
 * Fetches the user's bonus days from the server when logged in, shows a dialog offering them, and,
 * if the user accepts, redeems them and stores the returned expiry time. checkBonus passes the
 * parsed count to showBonusDialog, whose accept button calls acceptReward; both server calls hand
 * their JSON to AioJsonHandler success callbacks. loadJbsList is separate: it decrypts an embedded
 * hex string with RC4 and returns the strings of the "jbs" array in the resulting JSON.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.azoedream.via.org.full.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBonus {

	public static void checkBonus(final Context context) {
		// No request is made while AppConfig.loggedIn is false.
		if ( !AppConfig.loggedIn ) return;
		ApiRequests.fetchUserBonus(new AioJsonHandler(new AioJsonHandler.SuccessListener() {
			@Override
			public void onResult(JSONObject obj) {
				if(obj!=null && obj.has("bonusDays")){
					try {
						// bonusDays is read as a string and then parsed, so a non-numeric value
						// ends in a printed NumberFormatException and no dialog.
						int bonusDays = Integer.parseInt(obj.getString("bonusDays"));
						showBonusDialog(context,bonusDays);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}));
	}

	protected static void showBonusDialog(final Context context,
			int bonusDays) {
		// Zero or negative counts show nothing; for example, bonusDays 0 returns here.
		if(bonusDays<=0)return;
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(R.string.user_bonus_title);
		builder.setCancelable(true);

    	LayoutInflater inflater = LayoutInflater.from(context);
    	View layout = inflater.inflate(R.layout.dialog_user_bonus, null);
    	
    	TextView title = (TextView)layout.findViewById(R.id.userBonusSubTitle);
		title.setTypeface(AppConfig.instance.getTypeface());
		TextView content = (TextView)layout.findViewById(R.id.userBonusValue);
		content.setTypeface(AppConfig.instance.getTypeface());
		// The string resource is used as a format pattern with bonusDays as its only argument.
		content.setText(String.format(context.getString(R.string.user_bonus_content), bonusDays));
		builder.setView(layout);

		// Cancel only closes the dialog; nothing is redeemed.
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				acceptReward(context);
			}
		});

		// The context must be an Activity or this cast throws ClassCastException; the dialog is
		// skipped while that activity is finishing.
		if ( !((Activity)context).isFinishing() ) {
			builder.create().show();
		}
	}

	protected static void acceptReward(final Context context) {
		ApiRequests.fetchBonusUse(new AioJsonHandler(new AioJsonHandler.SuccessListener() {
			
			@Override
			public void onResult(JSONObject obj) {
				try {
					// The expiry is updated only when "res" equals "ok", ignoring case; a missing
					// "res" or "userExpire" throws JSONException, which is printed, and then no
					// toast appears.
					if(obj!=null && obj.getString("res").equalsIgnoreCase("ok")){
						AppConfig.setExpireTime(obj.getLong("userExpire"));
						Toast.makeText(context, R.string.reward_accepted, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}));
	}

    public static java.util.List<String> loadJbsList() {
    	java.util.List<String> list = new java.util.ArrayList<String>();
    	String pad = "icome"+""+"igo";
    	byte[] keyBytes = pad.getBytes();
		// The key bytes come from the concatenated literal in the platform default charset.
		Key key = new SecretKeySpec(keyBytes,"RC4");
		try {
	        final Cipher cipher = Cipher.getInstance("ARCFOUR");
	        String chars = "b8f2dc247aa5e6b988e0e1358dbfaa2271ba1ad8bff95781cfb016592defa9302205d1a243ec8623d08cb868423f0c9ebabd1d0d5b3852e0aae29e5c6d9fd5ac709ee64b1a730737bf214acf0cf02efeaad98ada2dcf83ad414cb626912b50e8617b4360d1906f58e7324e52ea6baa2773df2d7a3b82c439684b7e7c9a3020aba9cfd0df5df11bc570bb2ef94ebc3fc092ec4da1967ce89a5fc732abe2f56aa2f9c48c0405975c34efa9684dc42bc924842f073979f812f9d86d4217507928a098f9c4f978880cd7ce3d73e46ff0f206f0f2efcc90a59acdbab06ed67fe4b37a005a5f301c208b3d4540ad55181cc4b75cf5c62d51e86bec114d478c55271258b9dd37462d3915326cb3a5737bca0f377911ad726ab0bce9c9036598f6df37c5a205812b8cf8b8043338ba0403a3401ef33bdd079ca0637f2eeaec3aa66a756159f7d1b3659402151c753a0b57a040c5eb43fc714bd3cffa15289adb2e7651e60f961aa875ee1b6adf280a94d194082aafb56b1c7f8d635a49948051f4a46fca729a1b7f9862e8e3823d5d04694531eee218233d86d5bbfa25fa16f92149306807291c1ee93ad648b105344df08693f4a1108e478040f53c37def146de5cb77ed0c7163a04c15bb28129def02cbd88144eee8d0f1cc0a433da90023f749ba7cb3e0be66f4b6bbf6d2a0dbb23aca7b7bea1859d7d039b464a4dfb0b1361b22e6dfd97db373b225c1616a150a1c80e612090bbd0b9df552b458b133bc6bb410c09f949d33dcdcd9af747bef023266c550701e32a67e7dc9cd0e5e72c6f41ded9594ab8c4b9e7cfc94849";
	        cipher.init(Cipher.DECRYPT_MODE, key);
			// The hex text becomes bytes and is decrypted in one doFinal call; RC4 is a stream
			// cipher, so the output has as many bytes as the input.
			byte[] result = cipher.doFinal(Hex.decodeHex(chars.toCharArray()));
			JsonParser parser = new JsonParser();
	        // The decrypted bytes are decoded with the default charset and must form a JSON
	        // object.
	        JsonObject data = parser.parse(new String(result)).getAsJsonObject();
			Iterator<JsonElement> ja = data.get("jbs").getAsJsonArray().iterator();
			while (ja.hasNext()) {
				JsonElement array = ja.next();
				// Each element of "jbs" must be a JSON primitive, or getAsString throws.
				list.add(array.getAsString());
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Any failure, including bad JSON or a missing "jbs" key, is printed, and the method
			// returns the strings gathered so far: an empty list if the failure came before the
			// loop.
			e.printStackTrace();
		}
        
		
		return list;
	}

}
