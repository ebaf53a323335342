/*
 * Drives a test screen for in-app billing. A start page with one button leads to a page of buttons
 * that each start a purchase or status check through a billing helper, or fetch the item code
 * list. The helper reports back through overridden callbacks, which stage pending point, download
 * and flag-item messages in fields and persist the latest download response under the DLDATA
 * preference key. Those staged messages are then shown one dialog at a time, each OK press
 * triggering the next. When the V3 helper launches its purchase activity, the result comes back
 * through onActivityResult, which asks the helper to re-check payment state.
 */
package syronor.sample.pac;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import free.syronor.wws.eofa.R;

import syronor.sample.pac.http.itemcodeGet;
import syronor.sample.pac.inapp.savePreData;

public class BillingTestActivity extends Activity implements View.OnClickListener{
	
private static final String TAG = "BillingTestActivity";
	LinearLayout layout_view;	
	LinearLayout start_layout_view;
	TextView text;
	private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	BillingMain billingmain;
	SharedPreferences pref;
	SharedPreferences.Editor e;
	/**
	 * Last download response stored under DLDATA at creation; item_Get_method compares new
	 * responses against it to decide whether download items changed.
	 */
	String dl_res;
	public int code = 0;
	AlertDialog ok_Dialog;
	/**
	 * Pending notifications: a nonzero point count and comma-joined item lists waiting to be
	 * shown; updata_chack clears each one after showing its dialog.
	 */
	int test_point = 0;	
	String test_dlitem = "";
	String test_flagitem = "";
	itemcodeGet item;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		//タイトル無し
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		start_layout_view = new LinearLayout(this);
		start_layout_view.setBackgroundColor(Color.WHITE);
		start_layout_view.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(this);
		image.setImageResource(R.drawable.zzzkemco);
		start_layout_view.addView(image);
		// Button tags are numeric strings that onClick parses into its switch cases, so every tag
		// passed to MakeButton must parse as an int.
		start_layout_view.addView(MakeButton("次の画面へ","6"));
		layout_view = new LinearLayout(this);
		layout_view.setBackgroundColor(Color.WHITE);
		layout_view.setOrientation(LinearLayout.VERTICAL);
		setContentView(start_layout_view);
		layout_view.addView(MakeButton("test_item002","0"));
		layout_view.addView(MakeButton("test00point01","2"));
		layout_view.addView(MakeButton("test00item01","3"));
		layout_view.addView(MakeButton("test00item02","4"));
		layout_view.addView(MakeButton("更新開始","1"));
		layout_view.addView(MakeButton("アイテムコード取得","5"));
		String pacName = getPackageName();
		savePreData dat = new savePreData(this, pacName);
		String uid = dat.resUuid();
		text = new TextView(this);
		text.setText(uid);
		layout_view.addView(text);
		pref = getSharedPreferences(pacName, MODE_PRIVATE);
		e = pref.edit();
		dl_res = pref.getString("DLDATA", "");
		// Devices above Android 2.1 get the V3 helper; both branches override the same three
		// callbacks identically.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
			billingmain = new BillingV3Main(this, dl_res){
				public void notBilling(){
					BillingTestActivity.this.Toast_messegDraw("追加コンテンツに更新はありません");
					BillingTestActivity.this.chackDialog("購入","購入データは見つかりませんでした");
				}
				public void item_Get(int p,String[] dlitem,String dlrespons,String[] flagitem){
					BillingTestActivity.this.item_Get_method(p, dlitem, dlrespons, flagitem);
				}
				public void biillingError(String err_code){
					BillingTestActivity.this.Toast_messegDraw(err_code);
					BillingTestActivity.this.chackDialog("エラー","エラーコード=" + err_code);
				}
			};
		}else{
			billingmain = new BillingMain(this, dl_res){
				public void notBilling(){
					BillingTestActivity.this.Toast_messegDraw("追加コンテンツに更新はありません");
					BillingTestActivity.this.chackDialog("購入","購入データは見つかりませんでした");
				}
				public void item_Get(int p,String[] dlitem,String dlrespons,String[] flagitem){
					BillingTestActivity.this.item_Get_method(p, dlitem, dlrespons, flagitem);
				}
				public void biillingError(String err_code){
					BillingTestActivity.this.Toast_messegDraw(err_code);
					BillingTestActivity.this.chackDialog("エラー","エラーコード=" + err_code);
				}
			};
		}
		item = new itemcodeGet(this){
			public void itemList(int itemCnt,String[] codelist,int[] pay,int[] point){
				String list = "";
				// Point codes are read per item: positive is a point pack, zero an unlock item, -1
				// a repeatable purchase; any other negative value adds nothing to the list.
				for(int i=0;i<itemCnt;i++){
					if(point[i] > 0){
						list = list + codelist[i] + "は" + pay[i] + "円の" + point[i] + "ポイントだよ。" + " ";
					}else if(point[i] == 0){
						list = list + codelist[i] + "は" + pay[i] + "円の" + "アンロックアイテムだよ。" + " ";
					}else if(point[i] == -1){
						list = list + codelist[i] + "は" + pay[i] + "円の" + "複数回購入可能アイテムだす。" + " ";
					}
				}
				BillingTestActivity.this.chackDialog("成功","アイテム数は" + itemCnt + " " + list);
			}
			public void itemListError(String err_code){
				BillingTestActivity.this.Toast_messegDraw(err_code);
				BillingTestActivity.this.chackDialog("エラー","エラーコード=" + err_code);
			}
		};
}
	/**
	 * Index 0 of each array is skipped because the helper splits a field such as "DATAOK1,a,b" on
	 * commas, leaving the marker first; that input appends "a,b". Download items are collected
	 * only when the response differs from the stored one, while flag items are always appended.
	 */
	protected void item_Get_method(int p,String[] dlitem,String dlrespons,String[] flagitem){
	test_point = p;
	if(!dlrespons.equals(dl_res)){
		for(int c=1;c<dlitem.length;c++){
			if(test_dlitem.equals("")){
				test_dlitem = dlitem[c];
			}else{
				test_dlitem = test_dlitem + "," +dlitem[c];
				}
			}
		}
		for(int c=1;c<flagitem.length;c++){
			if(test_flagitem.equals("")){
					test_flagitem = flagitem[c];
				}else{
					test_flagitem = test_flagitem + "," +flagitem[c];
				}
			}
		
		// Shows the first staged message, then persists the response.
		updata_chack();
		save(dlrespons);
	}
	
	public void save(String dat){
		e.putString("DLDATA", dat);
		e.commit();	
	}
	
	private Button MakeButton(String text , String tag){
		Button button = new Button(this);
		button.setText(text);
		button.setTag(tag);
		button.setOnClickListener(this);
		button.setLayoutParams(new LinearLayout.LayoutParams(WC,WC));
		return button;
	}
	protected void onResume() {
		super.onResume();
	}
	protected void onStop() {
		super.onStop();
		if(ok_Dialog!=null){
		ok_Dialog = null;
		}
		}
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Consumes the back key by always asking for confirmation; other keys return false so default
	 * handling proceeds.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
			.setMessage("終了しますか？")
			.setPositiveButton("Yes", (
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							System.exit(-1);
						}
					}))
			.setNegativeButton("No", (
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
}))
			.show();
		result = true;
	    }
	    return result;
	}
	public void onClick(View view) {
		
		Log.i(TAG, "onClick");
		
		// Tag "1" passes an empty item code, so payment state is queried with no item id for the
		// purchase activity.
		int tag = Integer.parseInt((String) view.getTag());
		switch (tag) {
		case 0:
			Log.i(TAG, "onClick - case 0");
			billingmain.start_Billing("var3_item_02");
			break;
		case 1:
			billingmain.start_Billing("");
		break;
		case 2:
			billingmain.start_Billing("test00point01");
		break;
		case 3:
			billingmain.start_Billing("test00item01");
			break;
		case 4:
			billingmain.start_Billing("test00item02");
			break;
		case 5:
			item.listGet_start();
			break;
		case 6:
			setContentView(layout_view);
			break;			
		}	
	}
	/**
	 * Request code 0 is the one used when the V3 helper starts the purchase activity. A RESPONS
	 * extra of "RESULT" re-queries payment state; any other value is reported as an error code,
	 * and a missing intent is reported as "NULL".
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {	
		case 0:
			if(data!=null){
				String res = data.getStringExtra("RESPONS");
				if(res.equals("RESULT")){
					billingmain.payInfo();
				}else{
					billingmain.payInfo_error(res);
				}
			}else{
				billingmain.payInfo_error("NULL");
			}
			break;
		}
	}
	public void Toast_messegDraw(String text){
			Toast.makeText(BillingTestActivity.this,text,Toast.LENGTH_SHORT).show();
			}
	/**
	 * The previous dialog reference is replaced, so only the newest dialog is tracked.
	 */
	public void chackDialog(String title ,String messege){
		if(ok_Dialog!=null){
			ok_Dialog = null;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(messege);
			// Swallow the search and back keys so the dialog can only be closed with OK
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
					public boolean onKey(DialogInterface dialog , int keyCode ,KeyEvent event){
					return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
		}});
			// OK chains into dialog_play, so staged messages surface one after another.
			builder.setNeutralButton(("OK"),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
			dialog_play();
			}});
			ok_Dialog = builder.create();
			ok_Dialog.show();
	}
	public void dialog_play(){
	updata_chack();
			}
	
	/**
	 * Shows at most one dialog per call, in priority order: points, then download items, then flag
	 * items. Because each dialog's OK calls back here, all staged messages appear in turn until
	 * none remain.
	 */
	public void updata_chack(){
		if(test_point!=0){
			chackDialog("購入",test_point+"Point入手しました");
			test_point = 0;
		}else if(!test_dlitem.equals("")){
			chackDialog("DLデータが更新されました",test_dlitem);
			test_dlitem = "";
		}else if(!test_flagitem.equals("")){
			chackDialog("課金アイテムを入手しました",test_flagitem);
			test_flagitem = "";
		}
	}
}
