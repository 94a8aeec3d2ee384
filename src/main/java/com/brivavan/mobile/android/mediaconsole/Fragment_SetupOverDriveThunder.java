/*
 * Runs account setup entirely inside a WebView with no step-one panel. Once the bound service
 * reports connected, loadSetupUrl opens the intent's URL or the UrlSource address. Otherwise it
 * shows a retry-or-cancel prompt given the static ThunderHandler, whose messages reach
 * onHandlerMessage to retry or finish the activity. The handler exists only between onResume and
 * onPause, as do the activation, sync-end and authorization-change receivers. Authorization,
 * requests and the setup task run off the main thread in helper classes that each receive this
 * fragment.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.brivavan.mobile.android.mediaconsole.framework.OmcFragment;

import java.util.HashMap;

import unnamed.ServiceBinder;
import unnamed.OmcDialogs;
import unnamed.RightsHelper;
import unnamed.AppSettings;
import unnamed.ConnectionCheck;
import unnamed.SetupTask;
import unnamed.UrlBuilder;
import unnamed.BookmarkApi;
import unnamed.UrlSourceFactory;
import unnamed.UrlSource;

public class Fragment_SetupOverDriveThunder extends OmcFragment implements DialogInterface.OnDismissListener {
    OmcActivity activity = null;
    OmcService service;
    /**
     * Set true by reloadSetupUrl; nothing in this file clears it.
     */
    boolean loading;
    private View rootView;

    private View overlayView;
    private TextView overlayText = null;
    private ProgressBar progressBar;

    WebView webView;
    /**
     * Built with this fragment so page events can call back into it.
     */
    private WebViewClient webClient = new ThunderWebViewClient(this);

    String partnerId = null;
    String appName = null;
	HashMap<String, String> headers = new HashMap<>();
	private SetupTask setupTask = null;

    /**
     * Taken from the intent's url extra and nulled once loadSetupUrl uses it.
     */
    public String startUrl = null;

    @Override
    public final void showStatus(String msgText) {
        showProgress(msgText);
    }

    @Override
    public final void onBack()
    {
        // With no panel to return to, leaving the web history finishes the whole activity.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            getActivity().finish();
    }

    @Override
    public final boolean handlesBack() {
        // True whenever a callback is attached, even without web history; onBack then finishes the
        // activity.
        return ((callback != null) || (webView != null && webView.canGoBack()));
    }

    @Override
    public final void showProgress(final String msgText) {
        try {
            // Does nothing before the views exist or once the activity is finishing; an
            // IllegalStateException is swallowed.
            if (overlayView != null && overlayText != null && activity != null && !activity.isFinishing()) {
                overlayText.setText(msgText);
                progressBar.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.VISIBLE);
                overlayView.bringToFront();
            }
        } catch (IllegalStateException e) {
            return;
        }
    }

    @Override
    public final void hideProgress() {
        if (overlayView != null && overlayText != null) {
            overlayView.setVisibility(View.GONE);
            overlayText.setText("");
        }
    }

    /**
     * Created in onCreateView; supplies the default page for loadSetupUrl and reloadSetupUrl.
     */
    UrlSource urlSource;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load the views and controls
        activity = (OmcActivity) getActivity();
        rootView = inflater.inflate(R.layout.activity_setup_thunder, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loadingProgress);
	    startUrl = activity.getIntent().getStringExtra("url");
        urlSource = UrlSourceFactory.create(activity);

        boolean restore = savedInstanceState != null;

        // set up the webview
        overlayView = rootView.findViewById(R.id.setupOverlay);
        overlayText = (TextView) rootView.findViewById(R.id.setupOverlayText);
        webView = (WebView) rootView.findViewById(R.id.setupWebView);

	    headers.put("Referer", "http://app-referrer.example");

	    webView.setWebViewClient(webClient);
	    webView.setVerticalScrollBarEnabled(false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
	    settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        String userAgent = settings.getUserAgentString();
        String labelUserAgent = getString(R.string.label_user_agent);
        // The label and version are appended only once, giving "<default agent>
        // <label>/<version>".
        if (!userAgent.contains(labelUserAgent))
            settings.setUserAgentString(String.format("%s %s/%s", userAgent, labelUserAgent, RightsHelper.getAppVersion(activity)));

        // navigate to correct page
        if (!restore && service != null) {
	        loadSetupUrl();
        }

        return rootView;
    }

    private static final String URL = "url";

    // message codes sent through the handler
    void onHandlerMessage(Message message) {
        if (message != null) {
            // Code 8879999 retries loadSetupUrl and 8880000 finishes the still-running activity;
            // any other code is ignored.
            switch (message.what) {
                case 8879999:
                    loadSetupUrl();
                    return;
                case 8880000:
                    if (getActivity() != null && !getActivity().isFinishing())
                        getActivity().finish();
                    break;
                default:
                    break;
            }
        }
    }

	void loadSetupUrl() {
		// Requires a non-null service; when the service is not connected, a retry-or-cancel prompt
		// replaces the page load.
		if (service.isConnected()) {
			String url = "";
			if (startUrl != null) {
				url = startUrl;
				startUrl = null;
			} else {
				Intent intent = activity.getIntent();
				if (intent.hasExtra(URL) && intent.getStringExtra(URL).length() > 0)
					url = intent.getStringExtra(URL);
			}

			// A non-empty start or intent URL wins; an empty one falls back to urlSource, e.g. url
			// "" loads urlSource.getUrl().
			String launchUrl = !TextUtils.isEmpty(url) ? url : urlSource.getUrl();
			webView.loadUrl(launchUrl, headers);
		} else {
			FragmentActivity fragmentActivity = getActivity();
			if (fragmentActivity != null) {
				((OmcActivity) fragmentActivity).dialogManager.show(OmcDialogs.showRetryOrCancel(fragmentActivity, handler));
			}
		}
	}

    /**
     * If AppSettings holds a stored uuid, only a sync is asked of the service; otherwise, when
     * alive and online, a full refresh. Any throwable hides the overlay, blanks the page and
     * reports a connection failure.
     */
    final void recoverSetup() {
        try {
            if (AppSettings.getAdobeUuid(activity) != null) {
                service.syncWithServer();
                return;
            }
            if (activity == null || activity.isFinishing())
                return;
            if (!ConnectionCheck.isConnected(activity)) {
                if (callback != null)
                    callback.onConnectionFailed();
                return;
            }
            service.refreshAll();
        } catch (Throwable e) {
            hideProgress();
            if (webView != null)
                webView.loadUrl("about:blank");
            if (callback != null)
                callback.onConnectionFailed();
        }
    }

    void authorize(OmcActivity activity) {
        if (activity != null && !activity.isFinishing()) {
            showProgress(getString(R.string.authorizing));
            // Runs at below-normal priority after the overlay is shown.
            Thread t = new ThunderAuthorizeThread(this, activity);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            t.setName("authorize");
            t.start();
        }
    }

    void startRequestThread(String session) {
        showProgress(getString(R.string.please_wait));
        Thread t = new ThunderRequestThread(this, session);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }

    // once the site has set its auth cookie, continue with the sign-in page
    void checkSignInCookie(String url) {
        try {
            // Acts only on the server root with a trailing slash or a URL ending "#_=_". The
            // sign-in page is reloaded once the auth cookie exists and the app is not yet
            // authorized; a null cookie throws and is ignored.
            if (url.equals(AppSettings.getServerUrl(activity) + "/") || url.endsWith("#_=_")) {
                String cookie = CookieManager.getInstance().getCookie(AppSettings.getServerUrl(activity) + "/");
                if (!OmcApplication.getInstance().isAuthorized() && cookie.contains(".ASPXAUTH=")) {
                    String signInUrl = UrlBuilder.getSignInUrl(activity);
                    if (webView != null && signInUrl != null)
                        webView.loadUrl(signInUrl, headers);
                }
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    void clearCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // Removes every WebView cookie and flushes the change, ignoring any failure.
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getActivity());
            cookieManager.removeAllCookie();
            cookieSyncManager.sync();
        } catch (Throwable e) {
            // ignore
        }
    }

    void reloadSetupUrl() {
        loading = true;
        if (webView != null)
            webView.loadUrl(urlSource.getUrl());
    }

    void continueActivation() {
        try {
            showProgress(getString(R.string.syncing));
            // If activation cannot continue, recoverSetup takes over.
            service.continueActivation();
        } catch (Throwable e) {
            recoverSetup();
        }
    }

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The old prompts go first, so that a prompt the setup shows at once (offline) stays.
		activity.dialogManager.clear();
		runSetupTask();
	}

	final void runSetupTask() {
		// Runs only while the activity is alive and online; offline, it reports a connection
		// failure instead.
		if (activity != null && !activity.isFinishing()) {
			if (!ConnectionCheck.isConnected(activity)) {
				if (callback != null)
					callback.onConnectionFailed();
				return;
			}

			setupTask = new ThunderSetupTask(this);
			String partnerId = null;
			// An empty partnerId counts as missing, but only a null appName falls back to the
			// default name.
			if (this.partnerId != null && this.partnerId.length() > 0)
				partnerId = this.partnerId;
			else
				partnerId = UrlBuilder.getPartnerId(activity);
			String appName = null;
			if (this.appName != null)
				appName = this.appName;
			else
				appName = "Library Reader";
			// Uses the varargs form on the thread-pool executor so the task runs in parallel with
			// other AsyncTasks.
			setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity, partnerId, appName);
		}
	}

	/**
	 * Shared by every instance: onResume replaces it with one bound to the current fragment, and
	 * onPause clears it.
	 */
	private static ThunderHandler handler = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Requires the WebView to exist, since it is saved unconditionally.
        webView.saveState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        // The WebView is restored only when there is saved state.
        if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);

        if (savedInstanceState == null && !getActivity().getIntent().hasExtra(URL))
        {
        }

        if (savedInstanceState != null && savedInstanceState.getBoolean("isStep1"))
        {
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            ((RelativeLayout)rootView).removeAllViews();
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override public void onPause() {
	    if (handler != null) {
	        // Pending messages are removed first, so a queued retry or finish cannot fire after
	        // the pause.
	        handler.removeCallbacksAndMessages(null);
	        handler = null;
	    }

        // receivers may not be registered
        try {
            // Each receiver gets its own try so one failure does not leave the others registered.
            activity.unregisterReceiver(syncEndedReceiver);
        } catch (Exception e) {
        }
        try {
            activity.unregisterReceiver(authChangeReceiver);
        } catch (Exception e) {
        }
        try {
            activity.unregisterReceiver(activationReceiver);
        } catch (Exception e) {
        }

        super.onPause();
    }

    @Override public void onResume()
    {
        super.onResume();

        // Each resume builds a fresh handler pointing at this fragment.
        handler = new ThunderHandler(this);

        // The activation receiver listens for two actions.
        IntentFilter intentFilterActivationGet = new IntentFilter("com.brivavan.mobile.android.mediaconsole.OneActivationGet");
        intentFilterActivationGet.addAction("com.brivavan.mobile.android.mediaconsole.OneDevicePut");

	    activity.registerReceiver(activationReceiver, intentFilterActivationGet);
        activity.registerReceiver(syncEndedReceiver, new IntentFilter("com.brivavan.mobile.android.mediaconsole.OneSyncEnded"));
        activity.registerReceiver(authChangeReceiver, new IntentFilter("com.brivavan.mobile.android.mediaconsole.AuthorizationChangeEvent"));
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Intent intent = new Intent();
        intent.setClass(activity, OmcService.class);
	    // Bound in onStart and released in onStop, pairing the service's lifetime with the started
	    // state.
	    activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop()
    {
	    ServiceBinder.unbind(activity, serviceConnection);

        super.onStop();
    }

    /**
     * Helpers built with this fragment so their callbacks can reach its fields.
     */
    private ServiceConnection serviceConnection = new ThunderServiceConnection(this);

    public BroadcastReceiver syncEndedReceiver = new ThunderSyncEndedReceiver(this);

    public BroadcastReceiver authChangeReceiver = new ThunderAuthChangeReceiver(this);

    public BroadcastReceiver activationReceiver = new ThunderActivationReceiver(this);
}
