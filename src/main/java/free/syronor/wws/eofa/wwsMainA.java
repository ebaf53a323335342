package free.syronor.wws.eofa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/*
 * ゲーム画面のビュー
 * ゲーム本体はここには無い: 課金ポイントの価格とポイント、サウンドの状態を表示する仮の画面
 */
public class wwsMainA extends View {

	public int DPI;
	public int KDDI;
	public int pause_flg;
	public int[] KAKIN_POINT_YEN = new int[4];	//	課金ポイントの価格
	public int[] KAKIN_POINT_BUY = new int[4];	//	課金ポイントのポイント数

	private boolean soundOn;
	private final Paint paint = new Paint();

	public wwsMainA(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
	}

	//	サウンド再開(ポーズ中は再開しない)
	public void resumeSound() {
		if (pause_flg == 0) {
			soundOn = true;
		}
		invalidate();
	}

	//	サウンド停止
	public void stopSound() {
		soundOn = false;
		invalidate();
	}

	public void onDestroy() {
		stopSound();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.max(DPI, 160) / 8f;
		paint.setTextSize(size);
		for (int i = 0; i < KAKIN_POINT_YEN.length; i++) {
			canvas.drawText(KAKIN_POINT_YEN[i] + "円 " + KAKIN_POINT_BUY[i] + "pt", size, size * (i + 2), paint);
		}
		canvas.drawText(soundOn ? "SOUND ON" : "SOUND OFF", size, size * 7, paint);
	}
}
