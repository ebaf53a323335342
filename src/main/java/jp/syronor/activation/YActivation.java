/*
 * Drives app activation through YSecretDeliver each time the activity resumes. eventHandler reads
 * the library's status and then does one of four things: starts activation, requests the secret,
 * hands success on to SyronorContainer, or shows an error dialog. Getting the secret is
 * asynchronous. SecretReceiver stores the bytes and posts eventHandler back through mHandler, so
 * the status is checked again on the thread that created the Handler. The deliver object and the
 * Handler are created in onCreate, so eventHandler depends on onCreate having run first. All error
 * dialogs share one text layout that ends with a help label made tappable by LinkClickableSpan.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.yahoo.android.ymarket.secretdeliver.YSecretDeliver;
import jp.co.yahoo.android.ymarket.secretdeliver.common.IYSecretDeliverStatus;
import jp.co.yahoo.android.ymarket.secretdeliver.common.IYSecretReceiver;

public class YActivation extends Activity {
	private YSecretDeliver mSecretDeliver;
	/**
	 * Holds the last secret bytes handed to SecretReceiver; the field is written on the callback's
	 * thread before the next status check is posted.
	 */
	private byte[] mSecret;
	/**
	 * Created in onCreate with no Looper argument, so it is bound to the thread running onCreate,
	 * and posted work runs there.
	 */
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSecretDeliver = new YSecretDeliver(this);
		mHandler = new Handler();
	}

	/**
	 * Runs on every resume, so each return to this activity re-reads the status and takes the next
	 * step of the flow.
	 */
	@Override
	protected void onResume() {
		// ステータス取得および分岐
		eventHandler();
		super.onResume();
	}

	/**
	 * リダイレクト
	 */
	private void returnTo() {
		Log.d("Yahoo認証成功、アプリケーションを起動します", mSecretDeliver.getStatus().toString());
		// Resets the container's static opened flag and publishes the deliver object through the
		// singleton before the shared callback runs, so the callback can read yahooSecretDeliver.
		SyronorContainer.opened = false;
		SyronorContainer cont = SyronorContainer.getInstance();
		cont.yahooSecretDeliver = mSecretDeliver;
		SyronorContainer.syronorCallback.onSuccessDialog(this);
	}

	/**
	 * ステータス取得および分岐
	 */
	private void eventHandler() {
		// ステータスを取得
		IYSecretDeliverStatus.SecretDeliverStatus status = mSecretDeliver.getStatus();
		// This code selects the message and title through getErrorMsg and getErrorTitle for
		// whichever dialog is built below.
		int errorcode = mSecretDeliver.getErrorCode();
		Log.d("YActivation", status.toString());

		// Statuses not named below fall to default and do nothing, which leaves the activity open
		// with no dialog.
		switch (status) {
			case SECRET_CANNOT_GETTED:
				// シークレット取得エラー：ヘルプ・お問い合わせリンクを作成
				String errorText = mSecretDeliver.getErrorMsg(errorcode) + "\n" +
						"(エラーコード" + mSecretDeliver.getErrorCode() + ")" +
						"\n\n " + "ヘルプ・お問い合わせ" + "\n";
				// The text is the message, the error code in brackets, a blank line, then the help
				// label, which is the only part turned into a link.
				Spannable mErrorSpannable = new SpannableString(errorText);

				// Each occurrence of the label gets its own span; the text contains it once, so
				// one span results, covering exactly the label's start to end characters.
				Pattern linkPattern = Pattern.compile("ヘルプ・お問い合わせ");
				Matcher linkMatcher = linkPattern.matcher(mErrorSpannable);
				while (linkMatcher.find()) {
					mErrorSpannable.setSpan(
							new LinkClickableSpan(),
							linkMatcher.start(),
							linkMatcher.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				// Only an exit button is offered, and it finishes the activity; the message view
				// comes from getErrorTextView so the link can be tapped.
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(mSecretDeliver.getErrorTitle(errorcode))
						.setView(getErrorTextView(mErrorSpannable))
						.setPositiveButton("終了",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										YActivation.this.finish();
									}
								}
						)
						.show();
				break;

			case SECRET_GETTED:
				// シークレット取得完了：ゲーム画面表示
				if (mSecret == null) {
				}
				// The secret is already in hand, so control passes straight to the container
				// callback.
				returnTo();
				break;

			// Requesting the secret is asynchronous; nothing more happens until SecretReceiver
			// posts the next status check.
			case ACTIVATED:
				// シークレットを取得
				mSecretDeliver.getSecret(new SecretReceiver());
				break;

			case NOT_ACTIVATED:
				// 初回起動：購入アプリの認証を実施
				mSecretDeliver.startActivate(this.getClass().getCanonicalName());
				break;

			// A version-up check takes the same activation path as a first launch.
			case CHECK_VERSION_UP:
				// 初回起動の路線で再認証
				mSecretDeliver.startActivate(this.getClass().getCanonicalName());
				break;

			case ACTIVATE_CANCELLED:
				// アプリ認証キャンセルエラー：終了/再認証ボタンを作成
				String errorText2 = mSecretDeliver.getErrorMsg(errorcode) +
						"\n\n " + "ヘルプ・お問い合わせ" + "\n";
				// Same layout as the other error texts, but without the bracketed error code line.
				Spannable spannable2 = new SpannableString(errorText2);

				Pattern linkPattern2 = Pattern.compile("ヘルプ・お問い合わせ");
				Matcher linkMatcher2 = linkPattern2.matcher(spannable2);
				while (linkMatcher2.find()) {
					spannable2.setSpan(
							new LinkClickableSpan(),
							linkMatcher2.start(),
							linkMatcher2.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(mSecretDeliver.getErrorTitle(errorcode))
						.setView(getErrorTextView(spannable2))
						.setPositiveButton("認証",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Retrying activation from the dialog uses the same class
										// name as the first launch, so the user can try again
										// without leaving.
										mSecretDeliver.startActivate(YActivation.this.getClass().getCanonicalName());
									}
								}
						)
						.setNegativeButton("終了",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										YActivation.this.finish();
									}
								}
						)
						.show();

				break;

			case ACTIVATE_FAILED:
				// アプリ認証失敗エラー：終了ボタンを作成
				String errorText3 = mSecretDeliver.getErrorMsg(errorcode) + "\n" +
						"(エラーコード" + mSecretDeliver.getErrorCode() + ")" +
						"\n\n " + "ヘルプ・お問い合わせ" + "\n";
				// Same text and link construction as the secret-retrieval error above.
				Spannable spannable3 = new SpannableString(errorText3);

				Pattern linkPattern3 = Pattern.compile("ヘルプ・お問い合わせ");
				Matcher linkMatcher3 = linkPattern3.matcher(spannable3);
				while (linkMatcher3.find()) {
					spannable3.setSpan(
							new LinkClickableSpan(),
							linkMatcher3.start(),
							linkMatcher3.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(mSecretDeliver.getErrorTitle(errorcode))
						.setView(getErrorTextView(spannable3))
						.setPositiveButton("終了",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										YActivation.this.finish();
									}
								}
						)
						.show();
				break;

			default:
				break;
		}
	}

	private TextView getErrorTextView(Spannable mSpannable) {
		TextView mTextView = new TextView(this);
		// LinkMovementMethod routes taps to ClickableSpan; without it the help label would be
		// drawn but would not respond.
		mTextView.setMovementMethod(LinkMovementMethod.getInstance());
		mTextView.setTextColor(Color.WHITE);
		// ClickableSpan draws its text in the view's link colour by default, so this keeps the
		// label white like the rest of the message.
		mTextView.setLinkTextColor(Color.WHITE);
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// Padding is given in pixels, while the text size above is scale-independent.
		mTextView.setPadding(6, 0, 6, 0);
		mTextView.setText(mSpannable);
		return mTextView;
	}

	private class LinkClickableSpan extends ClickableSpan {
		public void onClick(View widget) {
			// Opens the help page in whatever activity handles a VIEW intent for that address.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://srd.yahoo.jp/ymk/android/help/top"));
			startActivity(intent);
		}
	}

	/**
	 * シークレット受信
	 */
	private class SecretReceiver implements IYSecretReceiver {
		public void getSecret(byte[] secret, int hoseiValue) {
			// Posting makes the status check, and any dialog or returnTo it triggers, run on
			// mHandler's thread rather than on the thread that delivered the secret.
			mSecret = secret;
			mHandler.post(new Runnable() {
				public void run() {
					// ステータス取得および分岐
					eventHandler();
				}
			});
		}
	}
}
