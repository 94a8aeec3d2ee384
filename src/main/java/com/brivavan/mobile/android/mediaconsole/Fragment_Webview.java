/*
 * Hosts a WebView in a navigable fragment and picks what it loads: a URL set through
 * setPendingUrl, or else the "url" extra of the activity's intent. Lifecycle callbacks work in
 * pairs. onStart binds OmcService and onStop unbinds it. onResume creates the static handler,
 * registers two broadcast receivers and adds a clipboard listener, and onPause undoes each of
 * these. The static helpers act on a fragment passed in and read its service, rootView and webView
 * fields. Connection status switches the overlay text and starts the first page load once the
 * device is online.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ClipboardManager.OnPrimaryClipChangedListener;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.framework.NavigableFragment;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;

import java.util.HashMap;

import unnamed.ServiceBinder;
import unnamed.RightsHelper;
import unnamed.ErrorLogger;
import unnamed.DeviceUtil;

public class Fragment_Webview extends NavigableFragment {

	/**
	 * Set in onAttach only when the activity implements the interface; otherwise this stays null.
	 */
	public PageListener listener;
	public NavigationListener navListener;

	/**
	 * Assigned in onCreateView; onStart, onResume, onPause and onStop all dereference it, so they
	 * rely on that having run first.
	 */
	OmcActivity activity = null;
	View rootView = null;
	View loadingView = null;
	View headerView = null;

	/**
	 * Consumed once by loadPendingUrl, which clears it before loading.
	 */
	private String pendingUrl = null;
	String userAgent = null;
	/**
	 * Sent with every load made by loadPendingUrl; onCreateView adds the Referer entry.
	 */
	private HashMap<String, String> extraHeaders = new HashMap<String, String>();

	ClipboardManager clipboard = null;
	private OnPrimaryClipChangedListener clipListener = new ClipChangeListener(this);

	/**
	 * True when the view was rebuilt from saved state. updateConnectionStatus then skips the
	 * automatic load and leaves the history that onViewStateRestored put back.
	 */
	boolean hasSavedState = false;

	private TextView titleView = null;
	WebView webView = null;

	/**
	 * While this is null, the call in updateConnectionStatus throws, the throw is caught, and the
	 * page is treated as online.
	 */
	OmcService service = null;
	private ServiceConnection serviceConnection = new ServiceLink(this);

	private BroadcastReceiver collectionReceiver = new CollectionReceiver(this);

	/**
	 * Static, so only one fragment's handler exists at a time; onResume replaces it and onPause
	 * clears it.
	 */
	static ServiceHandler handler;

	public BroadcastReceiver errorReceiver = new ErrorReceiver(this);




	/**
	 * Acts only on a message whose what matches the code tested here and whose data bundle holds a
	 * "url" string; every other message is ignored.
	 */
	static void handleServiceMessage(Fragment_Webview fragment, Message message) {

		if (message.what == 8880014) {
			String url = null;
			if (message.getData() != null) url = message.getData().getString("url");

			if (url != null) fragment.showImportingTitle(url);
		}
	}




	static void playAudio(Fragment_Webview fragment, String url) {

		Context context = fragment.getActivity();
		// A fragment that is detached has no context, so it returns without doing anything.
		if (context == null) return;

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "audio/*");

			// only start it when some app can handle audio
			if (!context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) context.startActivity(intent);
		}
		catch (Throwable e) {
			ErrorLogger.log(1126, e);
		}
	}




	static void updateConnectionStatus(Fragment_Webview fragment) {

		boolean online;
		try {
			online = fragment.service.isConnected();
		}
		catch (Throwable e) {
			// Any failure counts as online, so an unbound service never shows the no-connection
			// text.
			online = true;
		}

		TextView overlayText = fragment.rootView.findViewById(R.id.tv_OverlayText);
		// tv_OverlayText is the same view as titleView, so going online also clears an importing
		// title.
		overlayText.setText(online ? "" : fragment.getActivity().getString(R.string.no_internet_connection));
		// The empty text used for online hides the view; the no-connection string shows it.
		overlayText.setVisibility((overlayText.getText().length() > 0) ? View.VISIBLE : View.GONE);

		// The first load happens only when nothing is loaded yet, the device is online, and there
		// was no saved state. For example, a launch while offline loads the page on the first
		// status update that reports online.
		if (fragment.webView != null && fragment.webView.getUrl() == null && online && !fragment.hasSavedState) fragment.loadPendingUrl();
	}




	/**
	 * Shows the importing text with the progress overlay and hides the header; headerView is null
	 * until onResume. The work then runs on a thread one step below normal priority.
	 */
	final void showImportingTitle(final String url) {

		this.titleView.setText(R.string.pgs_importing);
		this.titleView.setVisibility(View.VISIBLE);
		this.loadingView.setVisibility(View.VISIBLE);

		if (this.headerView != null) this.headerView.setVisibility(View.GONE);

		Thread thread = new ImportThread(this, url);
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.setName("ImportingTitle");
		thread.start();
	}




	final void loadPendingUrl() {

		try {
			if (this.webView == null) return;

			String address = null;
			if (this.pendingUrl != null) {
				address = this.pendingUrl;
				// Cleared before loading, so a later call falls back to the intent extra.
				this.pendingUrl = null;
			}
			else {
				// If the fragment is detached, getActivity returns null. The resulting exception
				// is caught by the outer handler and nothing loads.
				address = this.getActivity().getIntent().getStringExtra("url");
			}

			// Addresses with this prefix always load, even on the host already shown.
			boolean isOlink = (address != null && address.startsWith("https://www.vendor.example/"));

			boolean shouldLoad = false;

			if (address != null) {
				try {
					if (this.webView != null) {
						String hostOld = "";
						if (Uri.parse(address).getScheme() == null) address = "http://" + address;
						String hostNew = Uri.parse(address).getHost();

						if (this.webView.getUrl() != null) hostOld = Uri.parse(this.webView.getUrl()).getHost();

						if (hostOld == null || hostNew == null || (!hostOld.equalsIgnoreCase(hostNew)) || isOlink) shouldLoad = true;
					}
				}
				catch (Throwable e) {
					shouldLoad = false;
				}
			}

			// The overlay title is hidden whether or not the load goes ahead.
			if (this.titleView != null) this.titleView.setVisibility(View.GONE);
			if (!shouldLoad) return;

			this.webView.loadUrl(address, this.extraHeaders);
		}
		catch (Throwable e) { }
	}




	/**
	 * Installed on the WebView in onCreateView.
	 */
	private WebViewClient webViewClient = new WebClient(this);





	//**************************************************************************************
	//*** 							INTERFACE METHODS							 			 ***
	//**************************************************************************************


	@Override
	public final boolean canGoBack() {

		try {

			if (this.webView == null) return false;

			WebBackForwardList webHistory = this.webView.copyBackForwardList();
			if (!this.webView.canGoBack()) return false;
			if (webHistory == null) return false;

			// Refuses to step back onto an about:blank entry. For history [about:blank, page] at
			// index 1, item 0 is about:blank, so this returns false. Any exception along the way
			// also returns false.
			if (webHistory.getItemAtIndex(webHistory.getCurrentIndex() - 1).getUrl().equals("about:blank")) return false;

		}
		catch (Throwable e) {
			return false;
		}

		return true;
	}




	@Override
	public final void goBack() {

		// Checks only the WebView's own canGoBack, not the about:blank rule used above.
		if (this.webView != null && this.webView.canGoBack()) this.webView.goBack();
	}




	/**
	 * Passes touch events straight to the WebView; returns false when there is none.
	 */
	public final boolean handleTouch(MotionEvent event) {

		boolean consumed = false;
		if (this.webView != null) consumed = this.webView.onTouchEvent(event);

		return consumed;
	}




	public final boolean canGoForward() {
		if (this.webView != null) return this.webView.canGoForward();
		return false;
	}




	public final void goForward() {
		if (this.webView != null && this.webView.canGoForward()) this.webView.goForward();
	}




	public final void setPendingUrl(String url) {
		this.pendingUrl = url;
		// If the WebView does not exist yet, the URL stays pending for the next loadPendingUrl
		// call.
		this.loadPendingUrl();
	}




	public final void reload() {
		// Reloads only after some page has been loaded.
		if (this.webView != null && this.webView.getUrl() != null) this.webView.reload();
	}




	public final String getPageTitle() {
		try {
			String title = "";
			// Returns whatever getTitle gives, which can be null; "" comes back only when there is
			// no WebView or the call throws.
			if (this.webView != null) title = this.webView.getTitle();
			return title;
		}
		catch (Throwable e) {
			return "";
		}
	}




	public final String getPageUrl() {
		try {
			String url = null;
			if (this.webView != null) url = this.webView.getUrl();
			return url;
		}
		catch (Throwable e) {
			return null;
		}
	}





	//**************************************************************************************
	//*** 							FRAGMENT METHODS							 			 ***
	//**************************************************************************************


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			if (activity instanceof PageListener) this.listener = (PageListener) activity;
			if (activity instanceof NavigationListener) this.navListener = (NavigationListener) activity;
		}
		catch (ClassCastException e) { }
	}




	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Read later by updateConnectionStatus to suppress the automatic load after a restore.
		this.hasSavedState = savedInstanceState != null;

		this.rootView = inflater.inflate(R.layout.acmediaconsole_webview, null);

		// The cast requires the host activity to be an OmcActivity.
		this.activity = (OmcActivity) this.getActivity();
		this.clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);

		this.extraHeaders.put("Referer", "http://referer.example");

		this.loadingView = this.rootView.findViewById(R.id.pv_OverlayProgress);
		this.titleView = this.rootView.findViewById(R.id.tv_OverlayText);

		this.webView = this.rootView.findViewById(R.id.wv_WebView);
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(true);

		this.userAgent = webSettings.getUserAgentString();
		String ua_append = this.getString(R.string.ua_append);
		// Appends the suffix once, in the form "<default> [ARC ]<ua_append>/<app version>"; a user
		// agent that already contains the suffix is left unchanged.
		if (!this.userAgent.contains(ua_append)) {
			String device_type = "";
			if (DeviceUtil.isArc()) device_type = "ARC ";

			this.userAgent = String.format("%s %s%s/%s", this.userAgent, device_type, ua_append, RightsHelper.getAppVersion(this.activity));
			webSettings.setUserAgentString(this.userAgent);
		}

		this.webView.setWebViewClient(this.webViewClient);

		return this.rootView;
	}




	@Override
	public void onDestroy() {

		// Detaches the WebView from its parent and clears its children before destroy().
		if (this.webView != null) {
			((RelativeLayout) this.rootView).removeAllViews();
			this.webView.removeAllViews();
			this.webView.destroy();
		}

		super.onDestroy();
	}




	@Override
	public void onPause() {

		// unregisterReceiver throws when the receiver is not registered; that is ignored.
		try {
			this.activity.unregisterReceiver(this.collectionReceiver);
		}
		catch (Exception e) { }

		try {
			this.activity.unregisterReceiver(this.errorReceiver);
		}
		catch (Exception e) { }

		if (handler != null) {
			// Drops the queued messages before releasing the static handler.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		try {
			this.clipboard.removePrimaryClipChangedListener(this.clipListener);
		}
		catch (Throwable e) { }

		super.onPause();
	}




	@Override
	public void onResume() {

		super.onResume();

		// Looked up again on each resume, because it lives in the activity layout; it may be null.
		this.headerView = this.activity.findViewById(R.id.pv_HeaderImage);

		handler = new ServiceHandler(this);

		this.activity.registerReceiver(this.collectionReceiver, new IntentFilter("com.brivavan.mobile.android.mediaconsole.CollectionChangeEvent"));

		IntentFilter filter = new IntentFilter("com.brivavan.mobile.android.mediaconsole.OfsError");
		filter.addAction("com.brivavan.mobile.android.mediaconsole.OmcServiceMessage");
		this.activity.registerReceiver(this.errorReceiver, filter);

		try {
			this.clipboard.addPrimaryClipChangedListener(this.clipListener);
		}
		catch (Throwable e) { }
	}




	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			// Writes the back/forward list into outState; onViewStateRestored reads it back.
			if (this.webView != null) this.webView.saveState(outState);
		}
		catch (Throwable e) { }
	}




	@Override
	public void onStart() {

		super.onStart();

		Intent serviceIntent = new Intent();
		serviceIntent.setClass(this.activity, OmcService.class);

		// BIND_AUTO_CREATE creates the service if it is not already running.
		this.activity.bindService(serviceIntent, this.serviceConnection, Activity.BIND_AUTO_CREATE);
	}




	@Override
	public void onStop() {
		ServiceBinder.unbind(this.activity, this.serviceConnection);
		super.onStop();
	}




	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		try {
			// savedInstanceState is null on a fresh creation; any error here is swallowed.
			if (this.webView != null) this.webView.restoreState(savedInstanceState);
		}
		catch (Throwable e) { }
	}
}
