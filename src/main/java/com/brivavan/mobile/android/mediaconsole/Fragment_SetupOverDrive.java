/*
 * Runs account sign-in and sign-up in a WebView behind a step-one panel with sign-in, sign-up and
 * not-now buttons; not-now goes straight to authorization. Clicks load the sign-in or sign-up page
 * with a fixed Referer header, while background threads, an AsyncTask and the bound OmcService
 * carry out authorization, activation, refresh and sync. The web client, threads, receivers and
 * service connection are all built with this fragment and reach back into its package-private
 * members. Receivers registered in onResume and removed in onPause react to activation, sync-end
 * and authorization-change broadcasts. While the progress overlay is visible, onClick ignores
 * taps.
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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.brivavan.mobile.android.mediaconsole.framework.OmcFragment;

import java.net.URLEncoder;
import java.util.HashMap;

import unnamed.Milestone;
import unnamed.ServiceBinder;
import unnamed.RightsHelper;
import unnamed.AppSettings;
import unnamed.ConnectionCheck;
import unnamed.SetupTask;
import unnamed.UrlBuilder;
import unnamed.BookmarkApi;

public class Fragment_SetupOverDrive extends OmcFragment implements DialogInterface.OnDismissListener, View.OnClickListener {
    OmcActivity activity = null;
    OmcService service;
    /**
     * Set true whenever this fragment starts a new page load; nothing in this file clears it.
     */
    boolean loading;
    private View rootView;

    private View stepOneView;
    private View overlayView;
    private TextView overlayText = null;
    private ProgressBar progressBar;

    WebView webView;
    /**
     * Built with this fragment so page events can call back into it.
     */
    private WebViewClient webClient = new SetupWebViewClient(this);

    /**
     * Optional overrides for runSetupTask; a null or empty partnerId and a null appName fall back
     * to defaults there.
     */
    String partnerId = null;
    String appName = null;
	/**
	 * Sent with every loadUrl call that takes a header map; the about:blank loads go without it.
	 */
	HashMap<String, String> headers = new HashMap<>();
	private SetupTask setupTask = null;

    /**
     * Read from the launching intent's url extra in onCreateView and nulled once used, so the same
     * page is not opened twice.
     */
    public String startUrl = null;

    @Override
    public final void showStatus(String msgText) {
        showProgress(msgText);
    }

    @Override
    public final void onBack()
    {
        // Web history is walked first; only when it runs out are cookies wiped and step one shown,
        // so the next sign-in starts without the old session.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
        {
            clearCookies();
            showStepOne();
        }
    }

    @Override
    public final boolean handlesBack() {
        // Claims the back key whenever onBack has somewhere to go: back in web history, or back to
        // a hidden step-one panel when a callback is attached.
        return ((stepOneView != null && stepOneView.getVisibility() == View.GONE && callback != null) || (webView != null && webView.canGoBack()));
    }

    @Override
    public final void showProgress(final String msgText) {
        try {
            // Does nothing before the views exist or once the activity is finishing; an
            // IllegalStateException from the view calls is swallowed.
            if (overlayView != null && overlayText != null && activity != null && !activity.isFinishing()) {
                overlayText.setText(msgText);
                progressBar.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.VISIBLE);
                // Raising the overlay above the WebView and panel also makes onClick drop taps
                // until hideProgress hides it.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load the views and controls
        activity = (OmcActivity) getActivity();
        rootView = inflater.inflate(R.layout.activity_setup, container, false);
        stepOneView = rootView.findViewById(R.id.setupStepOne);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loadingProgress);
	    // Saved here and consumed by the navigation step below.
	    startUrl = activity.getIntent().getStringExtra("url");

        Button btnSignIn = (Button) rootView.findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(this);
	    // Label is the step text, three spaces, then the button text in bold, rendered from HTML.
	    btnSignIn.setText(Html.fromHtml(String.format("%s   <b>%s</b>", getString(R.string.sign_in_step1), getString(R.string.sign_in_step_btn))));

        TextView btnFragmentClose = (TextView) rootView.findViewById(R.id.btnFragmentClose);
        btnFragmentClose.setOnClickListener(this);
	    btnFragmentClose.setText(Html.fromHtml(String.format("%s   <b>%s</b>", getString(R.string.not_now_step1), getString(R.string.setup_not_right_now), "UTF-16")));

        Button btnSignUp = (Button) rootView.findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(this);

        // On re-creation no page is loaded here; onViewStateRestored restores the WebView and the
        // panel's visibility instead.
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
        // The label and app version are appended only once, giving "<default agent>
        // <label>/<version>"; the contains check keeps a reused WebView from getting the suffix
        // twice.
        if (!userAgent.contains(labelUserAgent))
            settings.setUserAgentString(String.format("%s %s/%s", userAgent, labelUserAgent, RightsHelper.getAppVersion(activity)));

        // navigate to correct page
        if (!restore) {
            // The url extra decides the first screen: any non-empty value hides the panel and
            // opens that page directly; an empty or missing one leaves step one visible.
            String url = "";
            if (startUrl != null) {
	            url = startUrl;
	            startUrl = null;
            }
            else {
	            Intent intent = activity.getIntent();
	            if (intent.hasExtra(URL) && intent.getStringExtra(URL).length() > 0)
		            url = intent.getStringExtra(URL);
            }

            if (url != null && url.length() > 0) {
                stepOneView.setVisibility(View.GONE);
                webView.loadUrl(url, headers);
            } else
                stepOneView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    final void showStepOne() {
        stepOneView.setVisibility(View.VISIBLE);
        // Loading about:blank drops the current page so it cannot show behind the panel.
        loading = true;
        if (webView != null)
            webView.loadUrl("about:blank");
    }

    final void clearCookies() {
        try {
	        CookieManager cookieManager = CookieManager.getInstance();
	        // Removes every WebView cookie and flushes the change; any failure is ignored so
	        // onBack still reaches showStepOne.
	        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getActivity());
	        cookieManager.removeAllCookie();
	        cookieSyncManager.sync();
        }
        catch (Throwable e) {
            // ignore
        }
    }

    /**
     * If AppSettings holds a stored uuid, only a sync is asked of the service. Otherwise, provided
     * the activity is alive and online, a full refresh is requested. Any throwable, including one
     * from a still-null service, hides the overlay, blanks the page and reports a connection
     * failure.
     */
    final void checkAuthorization() {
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

    /**
     * Intent extra key for the page to open first.
     */
    private static final String URL = "url";

    @Override
    public void onClick(View view) {
        final OmcActivity activity = (OmcActivity)getActivity();

        // Taps are dropped while offline or while the overlay is up, so one load or authorization
        // can't be started twice.
        if (!ConnectionCheck.isConnected(activity) || overlayView.getVisibility() == View.VISIBLE)
            return;

        switch (view.getId()) {
            case R.id.btnFragmentClose:
                // Not-now authorizes with isFirstTime set, then clears the one-prompt flag in
                // AppSettings.
                authorize(activity, true);
                AppSettings.clearOnePrompt(activity);
                break;
            case R.id.btnSignIn: {
                ((OmcApplication) activity.getApplication()).logMilestone(Milestone.SignIn);
                String url = UrlBuilder.getSignInUrl(activity);
                // The panel is hidden only after the load starts, so the WebView takes its place.
                loading = true;
                webView.loadUrl(url, headers);
                stepOneView.setVisibility(View.GONE);
                break;
            }
            case R.id.btnSignUp:
	            try {
		            ((OmcApplication) activity.getApplication()).logMilestone(Milestone.SignUp);
		            // The sign-in URL is URL-encoded into ReturnUrl so sign-up ends back on
		            // sign-in; for example "/signin?x=1" becomes "%2Fsignin%3Fx%3D1".
		            String returnUrl = URLEncoder.encode(UrlBuilder.getSignInUrl(activity), "UTF-8");
		            String url = String.format("%s?ReturnUrl=%s", UrlBuilder.MEMBER_SIGNUP_URL, returnUrl);
		            loading = true;
		            webView.loadUrl(url, headers);
		            stepOneView.setVisibility(View.GONE);
	            }
	            catch (Throwable e) {
		            // ignore
	            }
                // On any failure the panel stays as it was and nothing loads.
                break;
        }
    }

    void authorize(OmcActivity activity) {
        // Ordinary path; only the not-now button passes isFirstTime as true.
        authorize(activity, false);
    }

    final void authorize(final OmcActivity activity, final boolean isFirstTime) {
        if (activity != null && !activity.isFinishing()) {
            // The overlay goes up before the thread starts, so clicks stay blocked until something
            // calls hideProgress.
            showProgress(getString(R.string.authorizing));
            Thread t = new SetupAuthorizeThread(this, isFirstTime, activity);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            t.setName("authorize");
            t.start();
        }
    }

    void startRequestThread(String session) {
        // Same below-normal priority as the authorize thread, so the UI thread keeps precedence.
        showProgress(getString(R.string.please_wait));
        Thread t = new SetupRequestThread(this, session);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }

    /**
     * Runs only while the activity is alive; offline, it reports a connection failure instead of
     * starting the task.
     */
    final void runSetupTask() {
        if (activity != null && !activity.isFinishing()) {
            if (!ConnectionCheck.isConnected(activity)) {
                if (callback != null)
                    callback.onConnectionFailed();
                return;
            }

            setupTask = new SetupOverDriveTask(this);
            String partnerId;
            // An empty partnerId counts as missing, but an empty appName is kept; only null falls
            // back to the default name.
            if (this.partnerId != null && this.partnerId.length() > 0)
                partnerId = this.partnerId;
            else
                partnerId = UrlBuilder.getPartnerId(activity);
            String appName;
            if (this.appName != null)
                appName = this.appName;
            else
                appName = "Library Reader";
            // The thread-pool executor lets this task run in parallel with other AsyncTasks
            // instead of queuing behind them.
            setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{activity, partnerId, appName});
        }
    }

    // once the site has set its auth cookie, continue with the sign-in page
    void checkSignInCookie(String url) {
        try {
            // Fires only for the server root with a trailing slash or a URL ending "#_=_". A null
            // cookie string throws here and is ignored like any other error.
            if (url.equals(AppSettings.getServerUrl(activity) + "/") || url.endsWith("#_=_")) {
                String cookie = CookieManager.getInstance().getCookie(AppSettings.getServerUrl(activity) + "/");
                // The sign-in page is reloaded only once the site has set the auth cookie and the
                // app is not yet authorized.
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

    void continueActivation() {
        try {
            showProgress(getString(R.string.syncing));
            // If activation cannot continue, checkAuthorization takes over the recovery.
            service.continueActivation();
        } catch (Throwable e) {
            checkAuthorization();
        }
    }

    @Override public void onPause() {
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

        // A single receiver handles all three activation-related actions.
        IntentFilter intentFilterActivationGet = new IntentFilter("com.brivavan.mobile.android.mediaconsole.OneActivationGet");
        intentFilterActivationGet.addAction("com.brivavan.mobile.android.mediaconsole.OneDevicePut");
        intentFilterActivationGet.addAction("com.brivavan.mobile.android.mediaconsole.OneActivationPut");
        activity.registerReceiver(activationReceiver, intentFilterActivationGet);

        activity.registerReceiver(syncEndedReceiver, new IntentFilter("com.brivavan.mobile.android.mediaconsole.OneSyncEnded"));
        activity.registerReceiver(authChangeReceiver, new IntentFilter("com.brivavan.mobile.android.mediaconsole.AuthorizationChangeEvent"));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The old prompts go first, so that a prompt the setup shows at once (offline) stays.
        activity.dialogManager.clear();
        // Setup starts as soon as the prompt is dismissed, with the dialog queue already emptied.
        runSetupTask();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (stepOneView != null)
            outState.putBoolean("isStep1", stepOneView.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
        try {
            if (webView != null)
                webView.saveState(outState);
        } catch (Throwable e) {
            // ignore
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        try {
            if (webView != null)
                webView.restoreState(savedInstanceState);
        } catch (Throwable e) {
            // ignore
        }

        if (stepOneView != null) {
            // Step one shows for a fresh start without a url extra, or when it was showing at save
            // time; for example, a restore with isStep1 false hides it.
            boolean freshWithoutUrl = savedInstanceState == null && !getActivity().getIntent().hasExtra(URL);
            boolean savedOnStepOne = savedInstanceState != null && savedInstanceState.getBoolean("isStep1");
            stepOneView.setVisibility(freshWithoutUrl || savedOnStepOne ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Intent intent = new Intent();
        intent.setClass(activity, OmcService.class);
        // Bound in onStart and released in onStop, so the service is held only while the fragment
        // is started.
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        ServiceBinder.unbind(activity, serviceConnection);
        super.onStop();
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

    /**
     * Helpers built with this fragment so their callbacks can reach its fields.
     */
    private ServiceConnection serviceConnection = new SetupServiceConnection(this);

    public BroadcastReceiver syncEndedReceiver = new SetupSyncEndedReceiver(this);

    public BroadcastReceiver authChangeReceiver = new SetupAuthChangeReceiver(this);

    public BroadcastReceiver activationReceiver = new SetupActivationReceiver(this);
}
