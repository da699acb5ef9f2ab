// Stand-in for the Madvertise SDK's ad view (ad services are not rebuilt here): there is no ad
// server, so once attached it tells its listener that no ad was loaded.
package de.madvertise.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MadvertiseView extends View {

	private MadvertiseViewCallbackListener mListener;

	public MadvertiseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMadvertiseViewCallbackListener(MadvertiseViewCallbackListener listener) {
		mListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mListener != null) {
			// Always reports a failed load; the real view first requests an ad.
			mListener.onLoaded(false, this);
		}
	}

	public interface MadvertiseViewCallbackListener {
		void onAdClicked();

		void onApplicationPause();

		void onApplicationResume();

		void onIllegalHttpStatusCode(int httpStatusCodeNumber, String url);

		void onError(Exception exception);

		void onLoaded(boolean successfully, MadvertiseView madView);
	}
}
