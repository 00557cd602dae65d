/*
 * Wraps one UriRequest that yields a ResTO. The constructor builds it from the uri, the POST flag
 * and the callback, and execute passes it to the main queue of the RequestManager returned by
 * Dorrevik.getDorrevikData. The same callback receives the result, and cancel and isRunning
 * forward to the wrapped request.
 */
package com.dorrevik.request;

import android.net.Uri;

import com.dorrevik.Dorrevik;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.DefaultRetryPolicy;
import com.dorrevik.android.base.data.impl.UriRequest;
import com.dorrevik.to.ResTO;

import java.util.Map;

public class ResRequest {

	private UriRequest<ResTO> request;

	private DataCallback<ResTO> callback;

	private static final String TAG = ResRequest.class.getSimpleName();

	public ResRequest(Uri uri, boolean isPost, DataCallback<ResTO> callback) {
		this.callback = callback;
		request = new UriRequest<ResTO>(uri, callback);
		request.setPost(isPost);
		request.setRetryPolicy(new DefaultRetryPolicy(60000, 1));
	}

	public final void execute() {
		RequestManager manager = Dorrevik.getDorrevikData();
		if (manager != null) {
			manager.addRequest(request);
		} else {
			// Without a manager the request is never queued, but the caller still hears back
			// through onFailure with an empty Throwable.
			callback.onFailure(new Throwable());
		}
	}

	public final void setParams(Map<String, String> params) {
		if (request != null) {
			request.setParams(params);
		}
	}

	public final void cancel() {
		if (request != null) {
			request.cancel();
		}
	}

	public final boolean isRunning() {
		if (request != null && request.isRunning()) {
			return true;
		}
		return false;
	}
}
