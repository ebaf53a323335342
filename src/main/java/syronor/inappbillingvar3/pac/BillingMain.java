/*
 * Checks a user's payment state against a server and routes the outcome to overridable callbacks.
 * start_Billing records the item code and calls payInfo, which builds a check request from the
 * package name and a stored UUID, verifies connectivity and sends the request through httpres. Its
 * dataLoad parses the colon-separated reply and passes it to pay_result. pay_result then launches
 * syronorBillingAct for a result, calls notBilling, or hands split item lists to item_Get;
 * failures go through payInfo_error to biillingError. item_Get, notBilling and biillingError have
 * empty bodies, so results reach a caller only through a subclass that overrides them.
 */
package syronor.inappbillingvar3.pac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import syronor.inappbillingvar3.pac.http.httpres;
import syronor.inappbillingvar3.pac.inapp.syronorBillingAct;
import syronor.inappbillingvar3.pac.inapp.savePreData;

public class BillingMain {
	/** 呼び出し元アクティブティ */
    private Activity act;
    /** httpリクエスト用変数 */
    private httpres http;
	/** httpリクエスト中　or　通信成功回数 */
	private boolean http_flag;
	/** ダウンロードコンテンツ */
    private String dlContent;
	/** パッケージネーム */
    private String pacName;
    /** 商品コード */
    private String item;

	/** コンストラクタ
	 * syronorBillingActクラス呼び出し用コンストラクタ
	 * @param activity : 呼び出し元アクティブティ
	 * @param dl_code  : ダウンロードコンテンツ
	 */
    public BillingMain(Activity activity,String dl_code)
    {
        //----< 初期化 >----
        this.item ="";
        //----< activity取得 >----
        act = activity;
        
        // Starts true. A zero result matching dlContent flips it, so the first such result opens
        // the billing activity and the next one calls notBilling.
        this.http_flag = true;
        //----< 現時点で表示しているコンテンツ >----
        dlContent = dl_code;
        //----< パッケージネームの取得 >----
        pacName = act.getPackageName();
    }

	/** アイテムリスト取得
	 * @param point     : 結果コード(正常時：0以上、異常時：-1)
	 * @param dlitem    : ダウンロードコンテンツコード
	 * @param dlrespons : ダウンロード履歴履歴に保存する結果
	 * @param flagitem  : BillingPlayItemオブジェクトのItemCodeType配列
	 */
	public void item_Get(int point,String[] dlitem,String dlrespons, String[] flagitem){}

    /** 課金試行中、非課金アイテムDLへ移行の際呼び出される
     */
    public void notBilling(){}

    /** 課金処理で異常があった場合呼び出される
     * @param err_code : "NOTACCESS"：ネットワーク未接続
     */
    public void biillingError(String err_code){}
    
 	/** 課金処理開始の呼び出しメソッド
     * @param item_code : 課金ID
     */
    public void start_Billing(String item_code)
    {
    	// Kept for access_Activity, which sends it as the SYRONOR_ITEM_ID extra.
    	this.item = item_code;
        payInfo();
    }
    
    /** 課金確認
     * 今以上のコンテンツの起動があるかを確認
     * 他アクセス中httpresインスタンスがあるときは解放する
     * 通信準備
     */
    public void payInfo()
    {
      //----< 他アクセス中のhttpresインスタンスを消す >---- 
      if(http!=null)
      {
        // Only one check request is kept; any earlier one is released before a new one is created.
        http.free_httpres();
        http=null;
      }
      //----< 課金チェックのURLを作る >----
      String url="https://billing.example/app/item/paymentcheck.php?";
      //----< UUID取得 >----
      savePreData dat = new savePreData(act,pacName);
      // An empty UUID skips the request; http_flag is then cleared and the billing activity is
      // opened directly.
      String uid  = dat.resUuid();
      //----< 通信用URL作り >----
      url+="pname="+pacName;
      url+="&u_id="+uid;

      boolean isAccess = true;
      ConnectivityManager cm = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE); 
      NetworkInfo nInfo = cm.getActiveNetworkInfo();
      // No active network, or one that is not connected, counts as no access and ends in
      // payInfo_error with NOTACCESS.
      if(nInfo!=null && nInfo.isConnected()){
      }else{
    	  isAccess = false;
      }
      //----< 通信確認 >----
      if( isAccess )
      {
        //-----< uuidがないと次回へ >-----
        if(!uid.equals(""))
        {
          //-----< 通信 >-----
          http = new httpres(act,url,false){
            @Override
            public void dataLoad(String resStr)
            {
              //----< 文字列のパース >----
              String[] payDat = resStr.split(":", 0);
              // The reply has the form point, then up to two more parts separated by colons. For
              // example "0:DATAOK1a:DATAOK2b" gives point 0, data1 "DATAOK1a" and data2
              // "DATAOK2b". Split with limit 0 drops trailing empty parts, so "0:" yields only
              // ["0"].
              int len = payDat.length;
  
              //----< パラメーターの初期化 >----
              String data1 = "";
              String data2 = "";
              int  point = -1;
              boolean resultFlag = true;
              //----< 各パラメーターに入れる >----
              //   アイテム前半
              point = payPoint_re(payDat[0]);
              // A non-numeric first part, including an empty reply, parses to -1. A literal -1
              // from the server is handled the same way, and the whole reply becomes the error
              // code.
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
	            		  if (payDat[2].indexOf("DATAOK2") != -1) {
	            			  data2 = payDat[2];
	            		  }else{
	                          //----< エラー処理 >----
	                          resultFlag = false;
	                          payInfo_error(resStr);
	            		  }
	                  }
            	  }else if (payDat[1].indexOf("DATAOK2") != -1) {
            		  data2 = payDat[1];
            	  }else{
                      //----< エラー処理 >----
                      resultFlag = false;
                      payInfo_error(resStr);
            	  }
              }
              // A reply holding only a point, such as "3", leaves both data strings empty, so
              // pay_result receives (3, "", "").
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
          //----< 通信できていないことを入れておく >----
          http_flag = false;
          //----< 呼び出し>----
          access_Activity();
        }
      }
      //----< ネットワークの使用不可能 >----
      else
      {
      //----< エラー表示 >----
    	  String err_code = "NOTACCESS";
      	// payInfo_error also resets http_flag to true before reporting.
      	payInfo_error(err_code);
      }
    }

    /** ペイ状況の取得
     * @param code : 支払い状況・実質ポイント残と考える
     */
    public int payPoint_re(String code)
    {
    	// -1 is the failure value and is returned whenever code is not a decimal integer; parseInt
    	// throws NumberFormatException for null as well.
    	int i = -1;
      //    String点数(配列番号0)・・・正常０　以外ネットワークエラー
    	String result_code = code;
    	try{
    		i = Integer.parseInt(result_code);
    	}catch (NumberFormatException nfe){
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
      //----< 0かつハウンロードアイテムがすでにDLしているもののみ >----
      if(Point==0&&dlitem.equals(dlContent)&&flagitem.equals(""))
      {
        // Example: the object is built with dl_code "DATAOK1a". A reply "0:DATAOK1a" arrives with
        // http_flag true, so the flag becomes false and the billing activity starts. An identical
        // second reply then sets the flag back to true and calls notBilling.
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
 	   	// Split with limit 0 turns an empty string into [""], so an absent part reaches item_Get
 	   	// as one empty element, not an empty array. dlContent was replaced first, so the next
 	   	// comparison uses this reply's list.
 	   	String[] dataok2 = flagitem.split(",",0);
        //----< データをコールバックで返す >----
        http_flag = true;
        // Resetting the flag means a later matching zero result starts again on the
        // billing-activity path.
        item_Get(Point,dataok1,dlitem,dataok2);
      }
    }
    
    /**  課金処理エラー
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
        // Request code 0 is used, so the result returns to act's onActivityResult with that code.
        Intent i = new Intent(act.getApplicationContext(), syronorBillingAct.class);
        // 商品情報の受け渡し
        i.putExtra("SYRONOR_ITEM_ID",this.item);
        act.startActivityForResult(i, 0);
    }

    /**
     * Empty here; BillingV3Main overrides only the array form.
     */
    public void getGplayItemList(){
	}

    public void getGplayItemList(String[] itemCodeList){
	}
}
