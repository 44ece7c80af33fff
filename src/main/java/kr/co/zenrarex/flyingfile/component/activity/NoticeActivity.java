/*
 * Shows a paged list of notices as expandable groups, and fetches each notice's body only when its
 * group is opened. Both onCreate and onNewIntent reset the lists, pick a lang code from the
 * "location" extra or the device country, and start a "getall" task for the first nChunkCnt
 * notices. onScroll asks for further chunks, and onGroupClick or expandNotice ask for one body
 * through getChild. Every NoticeGetAsyncTask reports back through onGetStart and onGetFinish,
 * which fill listHeader and childData (the collections given to NoticeAdapter) and use
 * nExpandIndex to keep one group open at a time.
 */
package kr.co.zenrarex.flyingfile.component.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.zenrarex.flyingfile.BaseFlyingFileActivity;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.NoticeAdapter;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.LogWrapper;
import kr.co.zenrarex.flyingfile.domain.NoticeDomain;
import kr.co.zenrarex.flyingfile.task.NoticeGetAsyncTask;
import kr.co.zenrarex.flyingfile.task.NoticeGetAsyncTaskLimit;
import kr.co.zenrarex.flyingfile.task.NoticeGetAsyncTaskListener;
import kr.co.zenrarex.flyingfile.task.NoticeGetAsyncTaskParams;
import kr.co.zenrarex.flyingfile.task.NoticeGetAsyncTaskResult;
import kr.co.zenrarex.flyingfile.task.NoticeGetAsyncTaskResultGetAll;
import kr.co.zenrarex.flyingfile.task.NoticeGetAsyncTaskResultGetChild;

@SuppressLint({"UseSparseArrays", "DefaultLocale", "NewApi"})
public class NoticeActivity extends BaseFlyingFileActivity implements ExpandableListView.OnGroupClickListener, NoticeGetAsyncTaskListener, View.OnClickListener, AbsListView.OnScrollListener{
	NoticeAdapter adapter;
	ExpandableListView elv_Notice;
	ImageButton ib_Back;
	// True from the moment a fetch starts until onGetFinish handles a non-null result; while true,
	// onScroll sends no new page request.
	private boolean mLockListView;
	// Page size for "getall" requests, sent as limit.end both for the first load and for each
	// scroll-triggered load.
	int nChunkCnt = 20;
	List<NoticeDomain> listHeader = null;
	// Body text per notice, keyed by notice_id rather than by group position; onGetFinish gives
	// every newly loaded header an empty list.
	Map<Integer, List<String>> childData = null;
	// Group position that was expanded last, or -1 when none is; used to collapse it when another
	// group opens.
	int nExpandIndex = -1;
	// Notice to expand once the first page arrives, taken from the "notice_id" extra; -1 means
	// none, and it is reset to -1 after one use.
	long nNoticeID = -1;
	// Upper-cased country code that selects the lang value sent with every request.
	String strLocation = null;
	
	TextView tv_NoNetwork = null;
	ProgressBar pBar_Loading = null;
	
	// Runs the same setup as onCreate against the new intent, so a second launch throws away the
	// loaded pages and starts again from offset 0.
	@Override
	protected void onNewIntent(Intent intent) {
		listHeader = new ArrayList<NoticeDomain>();
		childData = new HashMap<Integer, List<String>>();
		elv_Notice = (ExpandableListView) findViewById(R.id.ExpandableListView_Notice);
		adapter = new NoticeAdapter(this, listHeader, childData);
		elv_Notice.setAdapter(adapter);
		ib_Back = (ImageButton)findViewById(R.id.ImageButton_Back);
		pBar_Loading = (ProgressBar)findViewById(R.id.ProgressBar_Loading);
		tv_NoNetwork = (TextView)findViewById(R.id.TextView_NoNetwork);
		nNoticeID = intent.getLongExtra("notice_id", -1);
		strLocation = intent.getStringExtra("location");
		adapter.notifyDataSetChanged();
    	elv_Notice.setOnGroupClickListener(this);
		ib_Back.setOnClickListener(this);
		elv_Notice.setOnScrollListener(this);
		// With no "location" extra the device locale's country is used; a given value is
		// upper-cased so that "kr" and "KR" match alike.
		if(strLocation == null){
			strLocation = getResources().getConfiguration().locale.getCountry();
		} else {
			strLocation = strLocation.toUpperCase();
		}
    	NoticeGetAsyncTaskParams params = new NoticeGetAsyncTaskParams();
    	params.function = "getall";
		// KR and JP each get their own lang code; every other country sends 0.
		if(strLocation.equals("KR")){
			params.lang = 1042;
		} else if(strLocation.equals("JP")){
			params.lang = 1045;
		} else {
			params.lang = 0;
		}
    	NoticeGetAsyncTaskLimit limit = new NoticeGetAsyncTaskLimit();
    	limit.start = 0;
    	limit.end = nChunkCnt;
    	params.limit = limit;
    	NoticeGetAsyncTask async = new NoticeGetAsyncTask(this, this);
    	// From API 11 on, plain execute runs AsyncTasks one after another, so the thread pool is
    	// used to let a body fetch run alongside a page fetch.
    	if(Build.VERSION.SDK_INT >= 11){
    		async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    	} else {
    		async.execute(params);
    	}
		super.onNewIntent(intent);
	}
	
	// Sets up views and starts the first page load before calling super.onCreate; the body matches
	// onNewIntent but reads from getIntent().
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_notice);
		listHeader = new ArrayList<NoticeDomain>();
		childData = new HashMap<Integer, List<String>>();
		elv_Notice = (ExpandableListView) findViewById(R.id.ExpandableListView_Notice);
		adapter = new NoticeAdapter(this, listHeader, childData);
		elv_Notice.setAdapter(adapter);
		ib_Back = (ImageButton)findViewById(R.id.ImageButton_Back);
		pBar_Loading = (ProgressBar)findViewById(R.id.ProgressBar_Loading);
		tv_NoNetwork = (TextView)findViewById(R.id.TextView_NoNetwork);
		nNoticeID = getIntent().getLongExtra("notice_id", -1);
		strLocation = getIntent().getStringExtra("location");
		adapter.notifyDataSetChanged();
    	elv_Notice.setOnGroupClickListener(this);
		ib_Back.setOnClickListener(this);
		elv_Notice.setOnScrollListener(this);
		if(strLocation == null){
			strLocation = getResources().getConfiguration().locale.getCountry();
		} else {
			strLocation = strLocation.toUpperCase();
		}
    	NoticeGetAsyncTaskParams params = new NoticeGetAsyncTaskParams();
    	params.function = "getall";
		if(strLocation.equals("KR")){
			params.lang = 1042;
		} else if(strLocation.equals("JP")){
			params.lang = 1045;
		} else {
			params.lang = 0;
		}
    	NoticeGetAsyncTaskLimit limit = new NoticeGetAsyncTaskLimit();
    	limit.start = 0;
    	limit.end = nChunkCnt;
    	params.limit = limit;
    	NoticeGetAsyncTask async = new NoticeGetAsyncTask(this, this);
    	if(Build.VERSION.SDK_INT >= 11){
    		async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    	} else {
    		async.execute(params);
    	}
    	
		super.onCreate(savedInstanceState);
	}

	// No permission is requested here, so results are ignored.
	@Override
	protected void onPermissionResult(int requestCode, boolean isGranted) {

	}

	// Records the selection and loads the body if needed; returning false lets ExpandableListView
	// carry out its usual expand or collapse.
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		adapter.setSelection(groupPosition);
		getChild(groupPosition, id);
		return false;
	}

	// Finds the group whose id equals the given notice id by a linear search of the loaded groups;
	// if the notice is not among the loaded pages, nothing happens.
	public void expandNotice(long id){
		int nCnt = adapter.getGroupCount(), nGroupPosition = -1;
		for(int i=0; i<nCnt; i++){
			if(id == adapter.getGroupId(i)){
				nGroupPosition = i;
				break;
			}
		}
		if(nGroupPosition >= 0){
			getChild(nGroupPosition, id);
			elv_Notice.expandGroup(nGroupPosition);
		}
	}
	
	// A null first child is taken to mean the body has not been fetched, and a "getchild" task is
	// started; onGetFinish later fills it in and does the collapse step. Otherwise the collapse
	// runs at once.
	public void getChild(final int nPos, long id){
		String strHeaderData = (String) adapter.getChild(nPos, 0);
		if(strHeaderData == null){
	    	NoticeGetAsyncTaskParams params = new NoticeGetAsyncTaskParams();
	    	params.function = "getchild";
	    	// The long group id is narrowed to int to match the notice_id keys in childData.
	    	params.notice_id = (int) id;
	    	params.groupPosition = nPos;
			if(strLocation.equals("KR")){
				params.lang = 1042;
			} else if(strLocation.equals("JP")){
				params.lang = 1045;
			} else {
				params.lang = 0;
			}
	    	NoticeGetAsyncTask async = new NoticeGetAsyncTask(this, this);
	    	if(Build.VERSION.SDK_INT >= 11){
	    		async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	    	} else {
	    		async.execute(params);
	    	}
		} else {
			// Posted so that it runs after the list has finished its own click handling; it
			// collapses the group that was open before, so only nPos stays expanded.
			elv_Notice.post(new Runnable() {
				@Override
				public void run() {
			        if(nExpandIndex >= 0 && nExpandIndex != nPos)
			        	elv_Notice.collapseGroup(nExpandIndex);
			        if(nExpandIndex == nPos){
			        	LogWrapper.getInstance().print("aa");
			        }
			        nExpandIndex = nPos;
				}
			});
		}
	}

	// Called when a task starts; it locks paging until the result is handled.
	@Override
	public void onGetStart() {
		mLockListView = true;
	}

	// A null result hides the list and shows the network message. mLockListView stays true and the
	// progress bar stays visible, so scrolling triggers no further loads after that.
	@Override
	public void onGetFinish(final NoticeGetAsyncTaskResult result) {
		if(result == null){
			elv_Notice.setVisibility(View.GONE);
			tv_NoNetwork.setVisibility(View.VISIBLE);
			String strNetworkErrorMsg = getString(R.string.Cloud_Download_Error_Network);
			tv_NoNetwork.setText(strNetworkErrorMsg);
		} else {
			if(result.function.equals("getall")){
				int nIndex = 0;
				// Mode null or "none" replaces all content. "limit" appends, and nIndex starts at
				// the chunk's start offset so that only new rows get empty child lists: with 20
				// rows loaded and start=20, a page of 15 creates lists for rows 20 to 34. Any
				// other mode leaves nIndex at 0, so every row gets a fresh empty list.
				if(result.mode == null || result.mode.equals("none")){
					listHeader.clear();
					childData.clear();
				} else if(result.mode.equals("limit")) {
					nIndex = result.limit.start;
				}
				NoticeGetAsyncTaskResultGetAll result_ga = (NoticeGetAsyncTaskResultGetAll) result;
				listHeader.addAll(result_ga.itemlist);
				for(; nIndex<listHeader.size(); nIndex++){
					List<String> child = new ArrayList<String>();
					childData.put(listHeader.get(nIndex).notice_id, child);
				}
				adapter.notifyDataSetChanged();
				// Expands the requested notice only after its header exists, then clears nNoticeID
				// so later pages do not expand it again.
				if(nNoticeID >= 0){
		    		runOnUiThread(new Runnable() {
						@Override
						public void run() {
				    		expandNotice(nNoticeID);
				    		nNoticeID = -1;
						}
					});
				}
			} else if(result.function.equals("getchild")){
				// Replaces the notice's child list with one entry holding the fetched body text,
				// then collapses the group that was open before in the same way getChild does.
				NoticeGetAsyncTaskResultGetChild result_gc = (NoticeGetAsyncTaskResultGetChild) result;
				List<String> data = childData.get(result_gc.notice_id);
				data.clear();
				data.add(result_gc.notice_contents);
				adapter.notifyDataSetChanged();
		        elv_Notice.post(new Runnable() {
					@Override
					public void run() {
				        if(nExpandIndex >= 0 && nExpandIndex != result.groupPosition)
				        	elv_Notice.collapseGroup(nExpandIndex);
				        nExpandIndex = result.groupPosition;
					}
				});
			}
			// Reached for every non-null result, both page and body, and releases the scroll lock.
			pBar_Loading.setVisibility(View.GONE);
			mLockListView = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageButton_Back:
			finish();
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	// The load condition holds once the last rows are on screen: with totalItemCount 20 and
	// visibleItemCount 8, it is true from firstVisibleItem 12. The totalItemCount check stops a
	// request from firing before the first page arrives.
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// load the next chunk once the end of the list is visible
		boolean loadMore = firstVisibleItem >= totalItemCount - visibleItemCount;
		if(loadMore && totalItemCount != 0 && !mLockListView){
			mLockListView = true;
	    	NoticeGetAsyncTaskParams params = new NoticeGetAsyncTaskParams();
	    	params.function = "getall";
			if(strLocation.equals("KR")){
				params.lang = 1042;
			} else if(strLocation.equals("JP")){
				params.lang = 1045;
			} else {
				params.lang = 0;
			}
	    	NoticeGetAsyncTaskLimit limit = new NoticeGetAsyncTaskLimit();
	    	// The offset is the number of groups, not totalItemCount, because expanded body rows
	    	// are counted in totalItemCount as well.
	    	limit.start = adapter.getGroupCount();
	    	limit.end = nChunkCnt;
	    	params.limit = limit;
	    	NoticeGetAsyncTask async = new NoticeGetAsyncTask(this, this);
	    	if(Build.VERSION.SDK_INT >= 11){
	    		async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	    	} else {
	    		async.execute(params);
	    	}
		}
	}
}
