package syronor.sample.pac.inapp;

/**
 * マーケット課金(version 2)の定数
 */
public class Consts {

	/** REQUEST_IDが返らなかった時の値 */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	/** マーケットの応答コード(序数がマーケットのコード) */
	public enum Syronor_ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** 不明なコードはRESULT_ERROR */
		public static Syronor_ResponseCode valueOf(int index) {
			Syronor_ResponseCode[] values = values();
			return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
		}
	}

	/** 購入状態 */
	public enum Syronor_PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** 不明な状態はCANCELED */
		public static Syronor_PurchaseState valueOf(int index) {
			Syronor_PurchaseState[] values = values();
			return index >= 0 && index < values.length ? values[index] : CANCELED;
		}
	}
}
