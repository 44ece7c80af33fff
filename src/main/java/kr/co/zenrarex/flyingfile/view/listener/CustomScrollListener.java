package kr.co.zenrarex.flyingfile.view.listener;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Pauses thumbnail loading (Glide) while a file list flings and resumes it when the list is
 * dragged or comes to rest, so a fast fling does not start a load for every row it passes.
 */
public class CustomScrollListener extends RecyclerView.OnScrollListener {

	private final Context context;

	public CustomScrollListener(Context context) {
		this.context = context;
	}

	private RequestManager getRequestManager(RecyclerView recyclerView) {
		// The list's own context is the screen whose RequestManager the adapter loads with.
		Context ctx = recyclerView != null ? recyclerView.getContext() : context;
		if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
			return null;
		}
		try {
			return Glide.with(ctx != null ? ctx : context);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		super.onScrollStateChanged(recyclerView, newState);
		RequestManager manager = getRequestManager(recyclerView);
		if (manager == null) {
			return;
		}
		if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
			manager.pauseRequests();
		} else {
			manager.resumeRequests();
		}
	}
}
