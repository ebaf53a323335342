/*
 * Variant of BillingMain that repeats the same payment check and result routing. It keeps its own
 * private copies of act, http, item, http_flag, dlContent and pacName, because the base class's
 * fields are private. Every base method that does work is overridden here, so only these copies
 * are read and written. It differs in two ways. An empty UUID triggers accessHttp_uuid_get, which
 * fetches a UUID from the server, saves it and opens syronorBillingV3Act. getGplayItemList opens
 * that same activity with a GET_ITEM_LIST request built from item codes.
 */
package syronor.inappbillingvar3.pac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import syronor.inappbillingvar3.pac.http.httpres;
import syronor.inappbillingvar3.pac.inapp.syronorBillingV3Act;
import syronor.inappbillingvar3.pac.inapp.savePreData;
import syronor.inappbillingvar3.pac.util.SkuDetails;

/** コンテンツ選択処理クラス1
 * このクラスを継承して使う
 * Google Play用クラス
 */
public class BillingV3Main extends BillingMain {

    static final String TAG = "BillingV3Main";

    /** uuid取得用httpリクエスト変数 */
    private httpres gethttp;
    /** httpリクエスト用変数 */
    private httpres http;
    /** 商品コード */
    private String item = "";
	/** 呼び出し元アクティブティ */
    private Activity act;
	/** httpリクエスト中　or　通信成功回数 */
    private boolean http_flag;
	/** ダウンロードコンテンツ */
    private String dlContent;
	/** パッケージネーム */
    private String pacName;

	/** コンストラクタ
 	 * syronorBillingV3Actクラス呼び出し用コンストラクタ
 	 * @param activity : 呼び出し元アクティブティ
  	 * @param dl_code  : ダウンロードコンテンツ
     */
    public BillingV3Main(Activity activity,String dl_code)
    {
    	// コンストラクタ
    	super(activity,dl_code);
        // The base constructor has already set its own copies; these assignments fill this class's
        // separate fields.
        act = activity;
        // Starts true, so the first zero result matching dlContent opens the billing activity.
        http_flag = true;
        dlContent = dl_code;
        pacName = act.getPackageName();
    }

	/** アイテムリスト取得
	 * @param point     : 結果コード(正常時：0以上、異常時：-1)
	 * @param dlitem    : ダウンロードコンテンツコード
	 * @param dlrespons : ダウンロード履歴履歴に保存する結果
	 * @param flagitem  : BillingPlayItemオブジェクトのItemCodeType配列
	 */
	public void item_Get(int point,String[] dlitem,String dlrespons, String[] flagitem){
	}

    /** 課金試行中、非課金アイテムDLへ移行の際呼び出される
     */
    public void notBilling(){}

    /** 課金処理で異常があった場合呼び出される
     * @param err_code : "NOTACCESS"：ネットワーク未接続
     */
    public void biillingError(String err_code){}

	/** GooglePlayのアイテム情報取得時のコールバック
     * @param itemMap : GooglePlayに登録されている価格等を持ったマップ
     */
    public void getGplayItem(Map<String, SkuDetails> itemMap){}
    
    /** アイテムリスト取得のためのActivity呼び出し
     */
    public void getGplayItemList(String[] itemCodeList){
        // Example: ["a","b"] yields "GET_ITEM_LIST,a,b,", with a comma after each code; an empty
        // array yields "GET_ITEM_LIST,".
        String itemCode = "GET_ITEM_LIST,";
        for( int i=0; i<itemCodeList.length; i++ ){
        	itemCode += itemCodeList[i] + ",";
        }
        // Stored in item so that access_Activity sends the list request as the SYRONOR_ITEM_ID
        // extra; a later start_Billing overwrites it.
        this.item = itemCode;
        
        //ネットワークで接続可能か確認 	
    	boolean isAccess = true;
      ConnectivityManager cm = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE); 
      NetworkInfo nInfo = cm.getActiveNetworkInfo();
      if(nInfo!=null && nInfo.isConnected()){
      }else{
    	  isAccess = false;
      }
      
      // No payment check is made for a list request; connectivity alone decides between opening
      // the activity and a NOTACCESS error.
      if( isAccess ){
          access_Activity();
      } else {
      //----< エラー表示 >----
      	String err_code = "NOTACCESS";
        payInfo_error(err_code);
      }
    }

    /** コンテンツ処理開始の呼び出しメソッド
     * @param item_code : 商品ID
     */
    public void start_Billing(String item_code)
    {
        Log.i(TAG, "start_Billing");
    	// タップしたコンテンツを渡す
    	this.item = item_code;
    	// 通信による支払い処理準備へ
        payInfo();
    }

    /** 課金確認
     */
    public void payInfo()
    {
      //----< 他アクセス中のhttpresインスタンスを消す >---- 
      if(http!=null)
      {
        // Only one check request is kept; an earlier one is released first, and the UUID request
        // in gethttp is left alone.
        http.free_httpres();
        http=null;
      }
      //----< 課金チェックのURLを作る >----
      String url="https://billing.example/app/item/paymentcheck.php?";
      //----< UUID取得 >----
      savePreData dat = new savePreData(act,pacName);
      // An empty UUID diverts to accessHttp_uuid_get instead of sending the check.
      String uid  = dat.resUuid();
        
      //----< 通信用URL作り >----
      url+="pname="+pacName;
      url+="&u_id="+uid;

    	boolean isAccess = true;
      ConnectivityManager cm = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE); 
      NetworkInfo nInfo = cm.getActiveNetworkInfo();
      // No active network, or one that is not connected, ends in payInfo_error with NOTACCESS.
      if(nInfo!=null && nInfo.isConnected()){
      }else{
    	  isAccess = false;
      } 

      //----< 通信確認 >----
      if( isAccess ){
      	//-----< uuidがないと次回へ >-----
        if(!uid.equals("")){
            Log.i(TAG, "uid is not empty: " + uid);
            //-----< 通信 >-----
            http = new httpres(act,url,false){
                @Override
                public void dataLoad(String resStr)
                {
                    // Parsing follows BillingMain. For example "0:DATAOK1a:DATAOK2b" gives point
                    // 0, data1 "DATAOK1a" and data2 "DATAOK2b", while "0:" splits to only ["0"].
                    Log.i("httpres", "http res: " + resStr);
                    //----< 文字列のパース >----
                    String[] payDat = resStr.split(":", 0);
                    int len = payDat.length;

                    //----< パラメーターの初期化 >----
                    String data1 = "";
                    String data2 = "";
                    int  point = -1;
                    boolean resultFlag = true;
                    //----< 各パラメーターに入れる >----
                    //   アイテム前半
                    point = payPoint_re(payDat[0]);
                    // A non-numeric first part, an empty reply or a literal -1 stops here, and the
                    // full reply becomes the error code.
                    if(point == -1){
                        //----< エラー処理 >----
                    	resultFlag = false;
                    	payInfo_error(resStr);
                    }
                    else if(len>1){
	                    //   アイテム後半
                    	if (payDat[1].indexOf("DATAOK1") != -1) {
                    		data1 = payDat[1];
                    		if (len>2) {
                    			// A third part after a DATAOK1 second part must contain DATAOK2,
                    			// or the whole reply is an error; for example "0:DATAOK1a:x" is
                    			// reported as "0:DATAOK1a:x".
                    			if (payDat[2].indexOf("DATAOK2") != -1) {
                    				data2 = payDat[2];
                    			}else{
       							    //----< エラー処理 >----
                    				resultFlag = false;
               						payInfo_error(resStr);
                				}
	                    	}
                    	}else if (payDat[1].indexOf("DATAOK2") != -1) {
                    		// A DATAOK2 second part means there is no DATAOK1 list, and any third
                    		// part is not examined.
                    		data2 = payDat[1];
                    	}else{
						    //----< エラー処理 >----
                    		resultFlag = false;
               				payInfo_error(resStr);
                    	}
                    }
                    // A reply holding only a point, such as "5", reaches pay_result as (5, "",
                    // "").
                    if(resultFlag){
                    	//----< 各pay結果処理 >----
                    	pay_result(point,data1,data2);
                    }
                }
            };
            
            //----< 通信スタート >----
            http.execute(new String[]{"start"});
        }
        //----< UUID取得されていない場合 >----
        else
        {
        	Log.i(TAG, "uid is empty");
        	// No billing activity is opened from here; the outcome of the UUID request decides the
        	// next step.
        	accessHttp_uuid_get();
        }
      }
      //----< ネットワークの使用不可能 >----
      else
      {
        //----< エラー表示 >----
        String err_code = "NOTACCESS";
        // payInfo_error resets http_flag to true before calling biillingError.
        payInfo_error(err_code);
      }
    }

    /** ペイ状況の取得
     * @param code : 支払い状況・実質ポイント残と考える
     */
    public int payPoint_re(String code)
    {
    	int i = -1;
    	//    String点数(配列番号0)・・・正常０　以外ネットワークエラー
    	String result_code = code;
    	try{
    		// Any non-integer text fails here and leaves the -1 failure value.
    		i = Integer.parseInt(result_code);
    	}catch (NumberFormatException nfe){
    		//数値ではなかったらエラー処理
    	}
    	return i;
    }

    /** ペイ状況後の処理
     * @param Point    : 支払い状況・実質ポイント残と考える
     * @param dlitem   : ダウンロードコンテンツコード
     * @param flagitem : BillingPlayItemオブジェクトのItemCodeType配列
     */
    public void pay_result(int Point,String dlitem,String flagitem)
    {
        Log.i(TAG, "pay result:" + "p-" + Integer.toString(Point) + ",item1-" + dlitem + ",item2-" + flagitem);
      //----< 0かつハウンロードアイテムがすでにDLしているもののみ >----
      if(Point==0&&dlitem.equals(dlContent)&&flagitem.equals(""))
      {
    	  
          // Example: with dlContent "DATAOK1a", the first reply "0:DATAOK1a" clears the flag and
          // opens the activity, and a second identical reply sets it again and calls notBilling.
          if(http_flag==true)
          {
              //----< 課金に移行可能状態へ >----
              http_flag = false;

              //----< 呼び出し>----
              access_Activity();          
          }
          else
          {
              //----< 通信成功とする >----
              http_flag = true;

              //----< 非課金DLに移行する >----
              notBilling();
          }
      }
      else
      {
        //----< 今のDLアイテムを代入 >----
        dlContent = dlitem;
        
        //----< ","で商品ごとに分ける >----
     	String[] dataok1 = dlitem.split(",",0);
     	// An empty string splits to [""], so item_Get gets one empty element for an absent part.
     	// dlContent now holds this reply's list for later comparisons.
     	String[] dataok2 = flagitem.split(",",0);
        //----< データをコールバックで返す >----
        http_flag = true;
        // Resetting the flag means a later matching zero result starts again on the
        // billing-activity path.
        item_Get(Point,dataok1,dlitem,dataok2);
      }
    }

    /**  課金処理エラー ネットワーク接続エラーなど
     * @param code : エラーコード
     */
    public void payInfo_error(String code)
    {
      //----< 通信成功とする >----
		  http_flag = true;
      //----< 呼び出し >----
		  biillingError(code);
    }

    /**  payInfo用
     */
    public void access_Activity()
    {
    	Intent i = new Intent(act.getApplicationContext(), syronorBillingV3Act.class);
    	// 商品情報の受け渡し
    	i.putExtra("SYRONOR_ITEM_ID",this.item);
    	// Request code 0 is used, so the result returns to act's onActivityResult with that code.
    	act.startActivityForResult(i, 0);
    }

    /**  uuid取得のための通信
     */
    public void accessHttp_uuid_get(){

      //----< UID関連の記述です >----
      //文字列を設定しておく
      String UID_URL = "https://billing.example/app/item/getuuid.php?";

      //-----< 端末名をURLエンコードしておく >-----
      String en_str = "";
      //----< try構文にかけなければいけない >----
      try
      {
        //-----< エンコード >-----
        en_str = URLEncoder.encode(android.os.Build.MODEL,"utf-8");
      }
      //-----< 何かのエラーが発生 >-----
      catch(UnsupportedEncodingException e)
      {
        //-----< エラーを表示 >-----
        Log.d("error",""+e);
      }
     
      //----< URLを作る >----
      //-----< nameとid >-----
      String url = UID_URL+
        "pname="+pacName+
        "&dev="+en_str;
 
      //----< httpres使う >----
      //-----< 他アクセス中のhttpresインスタンスを消す >-----
      if(gethttp!=null)
      {
          // The URL now holds pname and the URL-encoded device model, or an empty dev value if
          // encoding threw. Only the earlier UUID request is released; a pending payment check in
          // http is untouched.
          gethttp.free_httpres();
          gethttp=null;
      }

      //----< 接続されているか確認 >----
      //-----< ネットワークの管理を行うためのクラスを取得 >-----
      //---< getSystemServiceはokだがインターネットの確認メソッドが >---
      //----< 使えないため、ConnectivitytManagerにキャスト >----
      ConnectivityManager cm = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE); 
      //-----< ネットワークの情報を取得 >-----
      NetworkInfo nInfo = cm.getActiveNetworkInfo();
      //----< nInfoに情報があれば >----
      if( (nInfo!=null)&&(nInfo.isConnected()) )
      {
        //----< gethttpにごにょごにょを入れる >----
        gethttp = new httpres(act,url,false){
          // The reply is accepted as a UUID only when it is exactly 32 bytes in the default
          // charset; for example 32 ASCII characters pass and 31 fail. It is then saved through
          // savePreData, so the next payInfo finds it, and the billing activity opens at once
          // without rerunning the payment check.
          @Override
          public void dataLoad(String resStr)
          {
          	//バイト化してやる
            byte[] byte_len = resStr.getBytes();
            //----< 32バイトあるか比較 = uuidが正常かどうか >----
            if( byte_len.length == 32 )
            {
            	//Preferenceインスタンス生成
                savePreData dat = new savePreData(BillingV3Main.this.act,BillingV3Main.this.pacName);
                //uuidをここへ格納。
                String uuid = resStr.toString();
                //そしてPreferenceに上書き
                dat.savUuid(uuid);
                //-----< 最初に戻す>-----
                //----< 呼び出し>----
				access_Activity();
            }
           	//----< UID取得できない場合 >----
            else
            {
            	//-----< 文字列が""かnull >-----
            	if(resStr.equals("") || resStr == null) {
                    //----< エラー表示 >----
                    String err_code = "ACCESSERROR";
                    // An empty reply maps to ACCESSERROR; any other reply of the wrong length is
                    // passed on verbatim as the error code.
                    payInfo_error(err_code);
            	}else{
            	//-----< 文字列が""でもnullでもない場合は受信した文字列をエラーとして返す >-----
                    payInfo_error(resStr);
            	}
            }
          }
        };
        //-----< 通信スタート >-----
        gethttp.execute(new String[]{"start"});
      }
      //----< ネットワークの使用不可能 >----
      else
      {
        //----< エラー表示 >----
        String err_code = "NOTACCESS";
        // With no connected network no UUID is requested, and NOTACCESS is reported through
        // payInfo_error.
        payInfo_error(err_code);
      }
      //---< UID関連の記述です ここまで >---
    }
}
