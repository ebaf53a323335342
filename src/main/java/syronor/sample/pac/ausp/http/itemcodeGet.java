/*
 * Fetches the item list for the app's package and passes the parsed arrays to overridable
 * callbacks. listGet_start sends a GET through httpres. Its dataLoad treats the reply as
 * comma-separated "code=pay=point" entries, and item_chack turns them into arrays for every item
 * plus a compacted set for items with positive points. itemList and then itemPointList receive
 * these, or itemListError receives an error code.
 */
package syronor.sample.pac.ausp.http;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class itemcodeGet {

	private Activity act;//Activity
	private httpres http;//非同期通信クラス
	private String pacname;//パッケージネーム格納
	private static final String ITEM_LIST_URL="http://android.vendor.example/app/item/getitemlist.php?";//リスト取得先のURL

	//コンストラクタ Activity obj ：Activityのオブジェクトを引数として渡す
	public itemcodeGet(Activity obj){
		act=obj;
		pacname=act.getPackageName();
		}

	//ItemList取得
	public void itemList(int itemCnt,String[] codelist,int[] pay,int[] point ) {	
	//int itemCnt：取得したアイテムの件数
	//String[] codelist　：取得したアイテムコードリスト
	//int[] pay　：アイテムコードに定義された金額リスト
	//int[] point：アイテムコードに定義されたポイントリスト
		
	}
	
	//ItemPointList取得
	public void itemPointList(int itemCnt,String[] codelist,int[] pay,int[] point ) {
	// int itemCnt：ポイントが定義されたアイテムの件数
	// String[] codelist　：取得したアイテムコードリスト
	// int[] pay　：アイテムコードに定義された金額リスト
	// int[] point：アイテムコードに定義されたポイントリスト
		}

	//itemListError 取得失敗 
	public void itemListError(String err_code){}
		
		//アイテムリストを獲得します
		public void listGet_start(){
			String url = ITEM_LIST_URL;
			url+="pname="+pacname;
			ConnectivityManager cm = (ConnectivityManager)act.getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo nInfo = cm.getActiveNetworkInfo();
			if(nInfo != null && nInfo.isConnected()){
				http = new httpres(act,url,false){
					public void dataLoad(String resStr){
						// An empty reply gives "ACCESSERROR", a reply of "ERR" is passed through
						// as the error code, and anything else is parsed.
						if(resStr!=null && resStr != ""){
							if((resStr.equals("ERR"))&&!(resStr.equals("="))){
								itemListError(resStr);
							}else{
								String[] listDat=resStr.split(",", 0);
								item_chack(listDat);
							}
						}else{
							itemListError("ACCESSERROR");
						}
					}
				};
				http.execute("start");
			}else{
				itemListError("NOTACCESS");
			}
		}	
		
		private void item_chack(String[] list){
			boolean flag=true;
			String[] chack_str;
			// For "a=100=10,b=200=0,c", the all-item arrays are [a,b,null], [100,200,0] and
			// [10,0,0]. The point arrays hold a in slot 0 with item_cnt 1, and the remaining slots
			// stay null or 0.
			int itemCnt=list.length;
			int item_cnt = 0;
			int p=0;
			String[] dataPat_itemCode = new String[itemCnt];
			int[] dataPac_pointCode = new int[itemCnt];
			int[] datapayPac_code = new int[itemCnt];
			String[] dataAll_itemCode = new String[itemCnt];
			int[] dataAll_pointCode = new int[itemCnt];
			int[] dataPayAll_code = new int[itemCnt];
			for (int i = 0; i < itemCnt; i++){
				chack_str = list[i].split("=", 0);
				// Entries without exactly three parts are skipped but still take up a slot in the
				// all-item arrays.
				if(chack_str.length == 3){
					if(Integer.parseInt( chack_str[ 2 ] ) > 0 ){//ポイント定義量を条件に
						dataPat_itemCode[p]=chack_str[0];	//アイテムコード
						datapayPac_code[p]=Integer.parseInt(chack_str[1]);	//pay格納
						dataPac_pointCode[p]=Integer.parseInt(chack_str[2]);//point格納
						item_cnt++;
						p++;
					}
					dataAll_itemCode[i]=chack_str[0];	//アイテムコード
					dataPayAll_code[i]=Integer.parseInt(chack_str[1]);	//pay格納
					dataAll_pointCode[i]=Integer.parseInt(chack_str[2]);//point格納
				}
			}
			// When no item has positive points, only itemListError("ACCESSERROR") is called, even
			// though the list itself parsed.
			if(item_cnt == 0){
				flag = false;
			}
			if(flag){
				// itemCnt counts every entry, including skipped ones, while item_cnt counts only
				// the compacted point entries.
				itemList(itemCnt,dataAll_itemCode,dataPayAll_code,dataAll_pointCode);
				itemPointList(item_cnt, dataPat_itemCode, datapayPac_code, dataPac_pointCode);
			}else{
				itemListError("ACCESSERROR");
			}
			
		}

}
