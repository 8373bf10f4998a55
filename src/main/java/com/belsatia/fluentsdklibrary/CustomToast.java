package com.belsatia.fluentsdklibrary;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * This class demonstrates how a {@link Toast} can be modified to provide visual contextual information. For example, the style can change between failures or successes. Internally, this class manages the {@link Toast} instance so some behavior is tweaked compared to how users normally experience the more vanilla {@link Toast}, such as making it easier to cancel.
 *
 */
public class CustomToast {
	
	public enum ToastStyle {
	    NEUTRAL, SUCCESS, FAILURE
	}

	private final Context mContext;
	private final Toast mToast;
	
	/**
	 * Creates a CustomToast helper.
	 * @param parentCtx The context, typically the application.
	 */
	public CustomToast(Context parentCtx) {
		mContext=parentCtx;
		// One Toast is reused for every post, so a new post replaces the previous view and cancel
		// reaches whichever toast is showing.
		mToast = new Toast(mContext);
	}
	
	/**
	 * Cancels any active {@link Toast}.
	 */
	public void cancel() {
		mToast.cancel();
	}
	
	/**
	 * Posts toast on long duration.
	 * Neutral type.
	 * @param msgId The id of the message.
	 */
	public void post(int msgId) {
		post(msgId, ToastStyle.NEUTRAL, Toast.LENGTH_LONG);
	}
	
	/**
	 * Posts toast on specified duration.
	 * Neutral type.
	 * @param msgId The id of the message.
	 * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
	 */
	public void post(int msgId, int duration) {
		post(msgId, ToastStyle.NEUTRAL, duration);
	}
	
	/**
	 * Posts toast on long duration.
	 * @param msgId The id of the message.
	 * @param style The style of the toast.
	 */
	public void post(int msgId, ToastStyle style) {
		post(msgId, style, Toast.LENGTH_LONG);
	}
	
	/**
	 * Posts toast on specified duration and style.
	 * @param msgId The id of the message.
	 * @param style The style of the toast.
	 * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
	 */
	public void post(int msgId, ToastStyle style, int duration) {
		// The string is resolved on the calling thread; only building and showing the view move to
		// the main thread.
		String msg = mContext.getResources().getString(msgId);
		post(msg, style, duration);
	}

	/**
	 * Posts toast on long duration.
	 * Neutral type.
	 * @param msg The message.
	 */
	public void post(String msg) {
		post(msg, ToastStyle.NEUTRAL, Toast.LENGTH_LONG);
	}
	
	/**
	 * Posts toast on long duration.
	 * @param msg The message.
	 * @param style The style of the toast.
	 */
	public void post(String msg, ToastStyle style) {
		post(msg, style, Toast.LENGTH_LONG);
	}
	
	/**
	 * Posts toast on specified duration and style.
	 * @param msg The message.
	 * @param style The style of the toast.
	 * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
	 */
	public void post(final String msg, final ToastStyle style, final int duration) {
		// Toast views must be built and shown on the main thread. Posting to the main looper lets
		// any thread call post, such as an audio listener thread.
		Handler mainHandler = new Handler(mContext.getMainLooper());

		Runnable postCustom = new Runnable() {
			@Override
			public void run() {
				postCustom(msg, style, duration);
			}
		};

		mainHandler.post(postCustom);
	}

	private void postCustom(String msg, ToastStyle style, int duration) {
		int viewLayoutId;
		switch (style) {
		case SUCCESS:
			viewLayoutId = R.layout.toast_layout_success;
			break;

		case FAILURE:
			viewLayoutId = R.layout.toast_layout_failure;
			break;

		case NEUTRAL:
		// Neutral is also the fallback for any style not listed.
		default:
			viewLayoutId = R.layout.toast_layout_neutral;
		}
		
		// inflate the layout with the text overlay
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the Toast owns the view. Each layout must contain
		// views with the ids image and text, or the lines below throw.
		View layout = inflater.inflate(viewLayoutId, null);
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.icon);
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(msg);
		
		// position and configure text overlay visual
		mToast.setGravity(Gravity.BOTTOM, 0, 50);
		mToast.setDuration(duration);
		mToast.setView(layout);
		// show on the already-shown instance replaces its content rather than queuing a second
		// toast.
		mToast.show();
	}
}
