/*
 * Describes one activation failure as a numeric code plus name, cause and info text. The codes are
 * grouped by range into fixed results, license errors, timestamp errors, state errors and fatal
 * errors. Instances are filled through chained setters that each return the same instance, and
 * getDialog turns the info text into a simple error alert.
 */
package jp.syronor.activation;

import android.app.AlertDialog;
import android.content.Context;

public class ActivationError {

	// 戻り値が確定しているもの（0-99）
	public static final int NOT_PURCHASED = 0; // 購入していない
	public static final int PURCHASED = 1; // 購入済み
	
	// セキュリティエラー（100-199）
	public static final int LICENCED = 101; // 認証済み
	public static final int NOT_LICENCED = 102; // 未認証
	public static final int LICENCED_OLD_KEY = 103; // 旧キーで認証済み
	public static final int NOT_MANAGED = 104; // 未管理のPACKAGE
	public static final int SERVER_FAILURE = 105; // サーバー側エラー
	public static final int CONTACTING_SERVER = 106; // サーバー側に接続している
	public static final int INVALID_PACKAGE_NAME = 107; // PKGが違う
	public static final int INVALID_UID = 108; //UIDが違う(GoogleMarketエラー？）
	public static final int OVER_QUOTA = 109; //ユーザーの制限超過
	public static final int ACCESS_TIMED_OUT = 110;
	public static final int INVALID_SIGNATURE = 111;
	public static final int GOOGLE_PANIC = 199;
	
	// TIMESTAMPエラー(200-299)
	public static final int TIMESTAMP_ERROR = 201;
	public static final int TIME_REVERSE = 202;
	
	// 状態エラー(300-399)
	public static final int INVALID_COOKIE = 301;
	public static final int INVALID_SERVER_DATA = 302;
	public static final int INVALID_RETURN = 303;
	public static final int SYRONOR_SERVER_DOWN = 304;
	public static final int NO_3G_ACCESS = 305;
	public static final int NO_SIM_CARD = 306;
	
	// 致命的なエラー
	public static final int EMPTY_ERROR = 801;
	public static final int PROGRAM_ERROR = 802;
	public static final int UNKNOWN = 999;
	
	// DEBUG用
	public static final int DEBUG = 500;
	
	/**
	 * These two codes sit outside the ranged groups above and fall numerically inside the 0-99
	 * block used for fixed results.
	 */
	public static final int DEVICE_CHANGED = 2;
	public static final int INVALID_DEIVICE = 3; 
	
	
	public int code;
	public String name,cause,info;
	public boolean visible;
	/**
	 * Points back at this object and is set by both constructors, so Builder and every setter
	 * return the instance being configured.
	 */
	private ActivationError myInstance;
	public ActivationError(){
		myInstance = this;
	}
	/**
	 * This constructor sets visible to false; the no-argument constructor leaves it at Java's
	 * default false.
	 */
	public ActivationError(int c,String n){
		code  = c;
		name = n;
		visible = false;
		myInstance = this;
	}
	
	/**
	 * Returns this same object rather than a new one, so new
	 * ActivationError().Builder().setCode(...) configures the object that was just created.
	 */
	public ActivationError Builder(){
		if (myInstance == null){
			myInstance = new ActivationError();
		}
		return myInstance;
	}
	public ActivationError setCode(int c){
		code = c;
		return myInstance;
	}
	public ActivationError setName(String n){
		name = n;
		return myInstance;
	}
	public ActivationError setInfo(String inf){
		info = inf;
		return myInstance;
	}
	public ActivationError setVisible(boolean v){
		visible = v;
		return myInstance;
	}
	/**
	 * Only info appears in the dialog; code, name and visible are not shown. The OK button has no
	 * listener, so tapping it only dismisses the alert.
	 */
	public AlertDialog getDialog(Context mContext){
		AlertDialog ald = new AlertDialog.Builder(mContext)
		.setTitle("エラー")
		.setMessage(info)
		.setPositiveButton("OK",null)
		.create();
		return ald;
	}

}
