/*
 * Fetches the item list for this app's package name over HTTP GET and reports it through callbacks
 * that subclasses override. listGet_start checks connectivity first, then an httpres subclass
 * delivers the body on the UI thread, where it is split on commas and parsed by item_chack.
 * Failures reach itemListError as "NOTACCESS", "ACCESSERROR" or the server's own "ERR".
 */
package syronor.sample.pac.http;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class itemcodeGet {
	private String pacname;
	private Activity act;
	private httpres http;
	
	//非同期通信でのアイテムリストを所得するurl
	private static final String ITEM_LIST_URL = "http://android.vendor.example/app/item/getitemlist.php?";

	public itemcodeGet(Activity _act){
		act = _act;
		pacname = act.getPackageName();
	}
	//通信でItemListのコールバック1
	public void itemList(int itemCnt,String[] codeList,int[] payList,int[] pointList){
	}
	//通信でItemPointListのコールバック2
	public void itemPointList(int itemPointCnt,String[] pointcodeList,int[] paypointList,int[] pointpointList){
	}
	//通信でのエラー時
	public void itemListError(String err_code){
		
	}
	//アイテムリスト所得開始
	public void listGet_start(){
		String url = ITEM_LIST_URL+"pname="+pacname;
		ConnectivityManager cm = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		// No active network, or one not yet connected, fails at once without starting a request.
		if(nInfo == null || !nInfo.isConnected()){
			itemListError("NOTACCESS");			
		}else{
			http = new httpres(act,url,false){
				@Override
				public void dataLoad(String resStr) {
					if(resStr==null||resStr.isEmpty()){
						itemListError("ACCESSERROR");			
					}else if(resStr.equals("ERR")&&!resStr.equals("=")){
						itemListError(resStr);			
					}else{
						String[] listDat = resStr.split(",",0);
						item_chack(listDat);
					}
				}
			};
			http.execute("start");
		}
	}
	//アイテムリスト所得
	private void item_chack(String[] list){
		boolean flag = true;
		int len = list.length;
		int m=0;
		//3番目の値が0より大きいアイテムだけを別リストにも集める
		String[] itemList = new String[len];
		int[] pointList = new int[len];
		int[] payList = new int[len];
		
		String[] itemListAll = new String[len];
		int[] pointListAll = new int[len];
		int[] payListAll = new int[len];
		
		for(int i=0;i<len;i++){			
			// An entry needs exactly three fields, code=pay=point; any other entry is skipped,
			// leaving null and 0 at its index in the full lists while len still counts it.
			String[] chack_str = list[i].split("=",0);
			if(chack_str.length==3){
				// Example: "a=100=5,b=200=0" puts both entries in the full lists but only a in the
				// filtered lists, so m is 1.
				if(Integer.parseInt(chack_str[2])>0){
					itemList[m] = chack_str[0];
					payList[m] = Integer.parseInt(chack_str[1]);
					pointList[m] = Integer.parseInt(chack_str[2]);
					m++;
				}
				itemListAll[i] = chack_str[0];
				payListAll[i] = Integer.parseInt(chack_str[1]);
				pointListAll[i] = Integer.parseInt(chack_str[2]);
	        }	
		}
		// If no entry has a point value above 0, even a well-formed list is reported as
		// ACCESSERROR and neither list callback runs.
		if(m==0)flag=false;
		
		if(flag){
			itemList(len,itemListAll,payListAll,pointListAll);
			itemPointList(m,itemList,payList,pointList);
		}else{
			itemListError("ACCESSERROR");
		}
	}
}
