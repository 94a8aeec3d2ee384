/*
 * Static factory methods that build, show and return Android dialogs for a media app:
 * confirmations, pick lists, an SSL error prompt, a login prompt and two full-screen web views.
 * Most methods follow one path: inflate or configure a layout, create the dialog, attach small
 * listener objects that carry what they will need, call show, and return the dialog. Answers reach
 * the caller in one of three ways. Some dialogs hold a prebuilt Message aimed at the caller's
 * Handler, some listeners are given the OmcService, and some listeners come from the caller.
 * Several methods return null when an input is missing or building fails, so callers must allow
 * for a null result.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivavan.mobile.android.epub.EpubOptions;
import com.brivavan.mobile.android.epub.NavPoint;
import com.brivavan.mobile.android.mediaconsole.Activity_SetupOverDrive;
import com.brivavan.mobile.android.mediaconsole.BookmarkPickListener;
import com.brivavan.mobile.android.mediaconsole.ExportListAdapter;
import com.brivavan.mobile.android.mediaconsole.FilterListAdapter;
import com.brivavan.mobile.android.mediaconsole.LibraryChooserAdapter;
import com.brivavan.mobile.android.mediaconsole.LibraryListAdapter;
import com.brivavan.mobile.android.mediaconsole.NavigationListAdapter;
import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.R;
import com.brivavan.mobile.android.mediaconsole.SearchListAdapter;
import com.brivavan.mobile.android.mediaconsole.SelectListAdapter;
import com.brivavan.mobile.android.mediaconsole.SettingsListAdapter;
import com.brivavan.mobile.android.mediaconsole.SortListAdapter;
import com.brivavan.mobile.android.mediaconsole.TagListAdapter;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookshelfNugget;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.LookupSource;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.brivavan.mobile.android.mediaconsole.framework.OmcMessage;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The lint suppression covers the JavaScript switch that showWebLookup turns on for its lookup web
 * view.
 */
@SuppressLint("SetJavaScriptEnabled")
public final class OmcDialogs {

	// Message codes sent to the calling handler
	private static final int MSG_DIALOG_NEGATIVE = 8880000;
	/**
	 * NEGATIVE and POSITIVE are the what values of the prebuilt no and yes messages.
	 * POSITIVE_FINISH is used only by showFinishConfirm, so its yes can be told apart from the yes
	 * of the other confirmations.
	 */
	private static final int MSG_DIALOG_POSITIVE = 8880001;
	private static final int MSG_DIALOG_POSITIVE_FINISH = 8880002;
	/**
	 * Each pick-list dialog stamps its own code on the message it hands to its item listener. One
	 * handler can then serve several lists and still tell which list answered.
	 */
	private static final int DIALOG_NAV_TYPE = 30002;
	private static final int DIALOG_SORT = 30007;
	private static final int DIALOG_SEARCH = 30008;
	private static final int DIALOG_FILTER = 30009;
	private static final int DIALOG_EXPORT = 30010;
	private static final int DIALOG_APP_LIBRARIES = 30014;
	private static final int DIALOG_APP_SETTINGS = 30015;
	private static final int DIALOG_ONLY_TAG = 30020;

	/**
	 * Offers Play, an optional Remove, and a third button for one part of a title. Returns the
	 * shown dialog, or null only when partNugget is null.
	 */
	public static AlertDialog showPartChoice(Activity activity, MediaNugget mediaNugget, PartNugget partNugget, OmcService service, boolean bShowRemove, boolean streamOffered) {
		// Only partNugget is checked; mediaNugget must not be null because its title is read
		// straight away.
		if (partNugget == null)
			return null;
		Spanned title = ConnectionCheck.decode(mediaNugget.title);
		// The part name and the prompt text are joined by one space, e.g. a part named "Part 3"
		// gives "Part 3 " followed by the resource string.
		String msg = String.format("%s %s", partNugget.name,
				activity.getString(R.string.choose_for_part_default));
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		View layout = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.choose_part_dialog, null);
		builder.setView(layout);
		// The dialog is created, not shown, here so the shared state below can hold it and the
		// listeners can close it later.
		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(activity);
		TextView tvMsg = (TextView) layout.findViewById(R.id.dialog_tvInfo);
		tvMsg.setText(msg);
		// One PartChoiceState is shared by all three button listeners, so they all see the same
		// service, part, title, stream flag and dialog.
		PartChoiceState pcs = new PartChoiceState(service, partNugget, activity, mediaNugget, streamOffered, dialog);
		Button btnPlay = (Button) layout.findViewById(R.id.dialog_btnPlay);
		btnPlay.setOnClickListener(new PlayPartListener(pcs));
		Button btnRemove = (Button) layout.findViewById(R.id.dialog_btnRemove);
		btnRemove.setVisibility(bShowRemove ? View.VISIBLE : View.GONE);
		// Remove appears only when the caller asks for it and the service still returns a part for
		// this id. A null result or any exception from getPart leaves the button hidden, and a
		// null service or null partId raises such an exception.
		if (bShowRemove) {
			PartNugget part = null;
			try {
				part = service.getPart(partNugget.partId.intValue());
			} catch (Exception e) {
			}
			btnRemove.setVisibility(part != null ? View.VISIBLE : View.GONE);
			btnRemove.setOnClickListener(new RemovePartListener(pcs));
		}
		Button btnDownload = (Button) layout.findViewById(R.id.dialog_btnDownload);
		// The third button doubles as cancel when streamOffered is false and as a streaming choice when it
		// is true; the same listener handles both.
		btnDownload.setText(streamOffered ? R.string.partList_streamFromOverDrive : R.string.cancel);
		btnDownload.setOnClickListener(new PartChoiceListener(pcs));
		// The dialog is shown only after every button has its listener and visibility.
		dialog.show();
		return dialog;
	}

	/**
	 * Confirms taking one entry off the bookshelf. The yes listener gets the handler, the entry
	 * and its index; no just closes the dialog.
	 */
	public static Dialog showBookshelfRemoveConfirm(Activity activity, int index, BookshelfNugget item, Handler handler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_dialog_alert);
		builder.setTitle(ConnectionCheck.decode(item.title));
		builder.setMessage(R.string.clearRecents);
		builder.setPositiveButton(R.string.yes, new BookshelfRemoveListener(handler, item, index));
		builder.setNegativeButton(R.string.no, null);
		return builder.show();
	}

	/**
	 * The caller's one listener receives both buttons, so it must tell them apart by the which
	 * value, BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	public static Dialog showOkCancelMessage(Activity activity, DialogInterface.OnClickListener listener, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_dialog_alert);
		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(activity);
		dialog.setMessage(message);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getText(R.string.yes), listener);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getText(R.string.no), listener);
		// Outside touches are ignored, but the back key still cancels, and a cancel calls neither
		// button's listener.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	public static Dialog showBrightnessDialog(Activity activity, Handler handler) {
		// system brightness (0..255) as a percentage
		int currentLevel = (int) (Settings.System.getInt(activity.getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 150) / 255f * 100f);
		// A saved level of -1 checks the box, disables the bar and starts the bar at the system
		// percentage. Any other saved value starts the bar at that value instead.
		final int savedLevel = AppSettings.getScreenBrightness(activity);
		LayoutInflater factory = activity.getLayoutInflater();
		View layout = factory.inflate(R.layout.brightness_dialog, null);
		final CheckBox cb = (CheckBox) layout.findViewById(R.id.cbForce);
		cb.setChecked(savedLevel == -1);
		SeekBar sb = (SeekBar) layout.findViewById(R.id.brightSeek);
		// The bar is guarded against null here, but the check listener below still receives it,
		// possibly null.
		if (sb != null) {
			sb.setEnabled(!cb.isChecked());
			sb.setProgress(savedLevel != -1 ? savedLevel : currentLevel);
			sb.setOnSeekBarChangeListener(new BrightnessSeekListener(sb, activity));
		}
		cb.setOnCheckedChangeListener(new BrightnessCheckListener(sb, currentLevel));
		// OK and Cancel share one listener. It receives the box, the bar, the activity and the
		// starting saved level.
		DialogInterface.OnClickListener listenDlg = new BrightnessDialogListener(handler, cb, sb, activity, savedLevel);
		AlertDialog alert = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.set_screen_brightness).setView(layout).setCancelable(false)
				.setPositiveButton(R.string.ok, listenDlg).setNegativeButton(R.string.cancel, listenDlg).create();
		// On Android, turning on cancel-on-outside-touch also makes the dialog cancelable again,
		// overriding setCancelable(false) from the builder. An outside touch or back then closes
		// it without calling the button listener.
		alert.setCanceledOnTouchOutside(true);
		alert.show();
		return alert;
	}

	/**
	 * Asks whether to remove a title. The yes message carries -1 in arg1, while showDeleteConfirm
	 * puts the item's position there. Both use the same what codes, so arg1 is the only field that
	 * separates the two yeses.
	 */
	public static Dialog showRemoveConfirm(Activity activity, Handler handler, MediaNugget mediaNugget) {
		Resources resources = activity.getResources();
		// Each Message comes from Android's shared pool. It gets its target and code here and is
		// held by its listener until a button is pressed.
		Message posMsg = Message.obtain(), negMsg = Message.obtain();
		posMsg.setTarget(handler);
		posMsg.what = MSG_DIALOG_POSITIVE;
		posMsg.arg1 = -1;
		negMsg.setTarget(handler);
		negMsg.what = MSG_DIALOG_NEGATIVE;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(ConnectionCheck.decode(mediaNugget.title))
				.setMessage(resources.getText(R.string.remove_confirm))
				.setPositiveButton(R.string.yes, new PositiveMessageListener(posMsg))
				.setNegativeButton(R.string.no, new NegativeMessageListener(negMsg));
		return builder.show();
	}

	/**
	 * bSecondary chooses the stronger confirmation text. Yes goes through DeleteConfirmListener,
	 * which gets the activity and the title along with the message whose arg1 holds the item's
	 * position.
	 */
	public static Dialog showDeleteConfirm(Activity activity, Handler handler, MediaNugget mediaNugget, boolean bSecondary) {
		Resources resources = activity.getResources();
		Message posMsg = Message.obtain(), negMsg = Message.obtain();
		posMsg.setTarget(handler);
		posMsg.what = MSG_DIALOG_POSITIVE;
		posMsg.arg1 = mediaNugget.position;
		negMsg.setTarget(handler);
		negMsg.what = MSG_DIALOG_NEGATIVE;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(ConnectionCheck.decode(mediaNugget.title))
				.setMessage(resources.getText(bSecondary ? R.string.nukeConfirm : R.string.deleteConfirm))
				.setPositiveButton(R.string.yes, new DeleteConfirmListener(activity, mediaNugget, posMsg))
				.setNegativeButton(R.string.no, new CancelMessageListener(negMsg));
		return builder.show();
	}

	/**
	 * Describes a failed certificate check for the page in the web view and hands the user's
	 * choice to listeners that hold the SslErrorHandler. Returns null if anything in building the
	 * dialog throws.
	 */
	public static Dialog showSslErrorDialog(Activity activity, WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setIcon(R.drawable.ic_dialog_alert);
			alert.setTitle(R.string.sslErrorApproveTitle);
			alert.setMessage(R.string.sslErrorApproveReason);
			LayoutInflater factory = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout = factory.inflate(R.layout.ssl_error_approve, null);
			alert.setView(layout);
			// This default stays when the primary error matches none of the five cases below, e.g.
			// SSL_INVALID, or when reading it throws.
			String message = activity.getString(R.string.sslErrorYou);
			try {
				switch (sslError.getPrimaryError()) {
				// NOTYETVALID and DATE_INVALID show the same text.
				case android.net.http.SslError.SSL_NOTYETVALID:
					message = activity.getString(R.string.sslErrorNotYetValid);
					break;
				case android.net.http.SslError.SSL_EXPIRED:
					message = activity.getString(R.string.sslErrorValidity);
					break;
				case android.net.http.SslError.SSL_IDMISMATCH:
					message = activity.getString(R.string.sslErrorIdentityTypes);
					break;
				case android.net.http.SslError.SSL_UNTRUSTED:
					message = activity.getString(R.string.sslErrorUntrusted);
					break;
				case android.net.http.SslError.SSL_DATE_INVALID:
					message = activity.getString(R.string.sslErrorNotYetValid);
					break;
				}
			} catch (Throwable t) {
			}
			((TextView) layout.findViewById(R.id.sslError)).setText(message);
			String s = String.format("%s %s", activity.getString(R.string.sslErrorSite), webView.getUrl());
			((TextView) layout.findViewById(R.id.sslSite)).setText(s);
			// These lines read the organization name of the subject, and the organization and
			// common name of the issuer. A null certificate or name here throws, which falls to
			// the outer catch, so no dialog is shown at all.
			s = String.format("%s %s", activity.getString(R.string.sslErrorTo), sslError.getCertificate().getIssuedTo().getOName());
			((TextView) layout.findViewById(R.id.sslTo)).setText(s);
			s = String.format("%s %s (%s)", activity.getString(R.string.sslErrorBy), sslError.getCertificate().getIssuedBy().getOName(), sslError.getCertificate().getIssuedBy().getCName());
			((TextView) layout.findViewById(R.id.sslBy)).setText(s);
			// The validity range is written as the not-before and not-after dates, each formatted
			// by ConnectionCheck.formatDate, with a dash between them.
			s = String.format("%s %s - %s", activity.getString(R.string.sslErrorFrom), ConnectionCheck.formatDate(activity, sslError.getCertificate().getValidNotBeforeDate()), ConnectionCheck.formatDate(activity, sslError.getCertificate().getValidNotAfterDate()));
			((TextView) layout.findViewById(R.id.sslDates)).setText(s);
			// Continuing sits on the negative button and declining on the positive one. The
			// continue listener gets both the SSL handler and the web view; the decline listener
			// gets only the SSL handler.
			alert.setNegativeButton(R.string.debug_continue, new SslNegativeListener(sslErrorHandler, webView));
			alert.setPositiveButton(R.string.sslErrorNo, new SslPositiveListener(sslErrorHandler));
			// A cancel by back or outside touch goes to a listener that receives only the web
			// view, not the SslErrorHandler.
			alert.setOnCancelListener(new SslDismissListener(webView));
			AlertDialog dialog = alert.create();
			dialog.show();
			return dialog;
		} catch (Throwable t) {
			// Any failure while building the dialog is logged under code 1112, and the caller gets
			// null instead of a dialog.
			ErrorLogger.log(1112, t);
		}
		return null;
	}

	/**
	 * Confirms signing out. Yes goes to a listener holding the service and activity; no only
	 * closes the dialog.
	 */
	public static Dialog showSignOutConfirm(Activity activity, OmcService svc) {
		return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(activity.getString(R.string.about_caption))
				.setMessage(activity.getString(R.string.signOutMessage))
				.setPositiveButton(R.string.yes, new SignOutListener(svc, activity))
				.setNegativeButton(R.string.no, null).show();
	}

	/**
	 * Confirms a reset. Yes passes the service and handler to ResetListener; no only closes the
	 * dialog.
	 */
	public static Dialog showResetConfirm(Activity activity, OmcService svc, Handler handler) {
		return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.resetTitle).setMessage(R.string.resetMessage)
				.setPositiveButton(R.string.yes, new ResetListener(svc, handler))
				.setNegativeButton(R.string.no, null).show();
	}

	public static Dialog showConnectionDialog(Activity activity, OmcService service, boolean bError, Handler handler) {
		AlertDialog dialog = null;
		// Both layouts share one listener that is given bError. The same button slot means yes or
		// no in the error form, and connect or network settings in the confirm form.
		DialogInterface.OnClickListener listenDlg = new ConnectionDialogListener(service, handler, bError, activity);
		if (bError) {
			dialog = new AlertDialog.Builder(activity)
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle(R.string.error)
					.setMessage(R.string.connectError)
					.setPositiveButton(R.string.yes, listenDlg)
					.setNegativeButton(R.string.no,
							listenDlg).setCancelable(false).create();
		} else {
			dialog = new AlertDialog.Builder(activity)
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle(R.string.pleaseConfirm)
					.setMessage(R.string.connectConfirm)
					.setPositiveButton(R.string.connect,
							listenDlg)
					.setNegativeButton(R.string.network_settings,
							listenDlg).setCancelable(false).create();
		}
		// The builder already made it non-cancelable. With outside touches also off, only one of
		// its two buttons closes it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/**
	 * Lets the user rename a bookmark. Returns null and shows nothing when there is no service;
	 * otherwise the field starts with the bookmark's current name.
	 */
	public static Dialog showBookmarkEdit(Activity activity, BookmarkNugget bookmarkNugget, OmcService service) {
		if (null == service)
			return null;
		LayoutInflater factory = activity.getLayoutInflater();
		View layout = factory.inflate(R.layout.edit_bookmark_dialog, null);
		EditText editText = (EditText) layout.findViewById(R.id.bookmarkEdit);
		editText.setText(bookmarkNugget.name);
		// The OK listener holds the EditText itself together with the bookmark and service. Cancel
		// has no listener and only closes the dialog.
		DialogInterface.OnClickListener listenDlg = new BookmarkEditListener(editText, bookmarkNugget, service);
		AlertDialog alert = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.dialogBookmarkEditTitle).setView(layout)
				.setPositiveButton(activity.getString(R.string.ok), listenDlg)
				.setNegativeButton(R.string.cancel, null).create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
		return alert;
	}

	/**
	 * The title's own bookmarks, newest first, each by its name and place: a pick opens the title
	 * there, a long press renames it. A failed read has shown its error and yields no dialog.
	 */
	public static Dialog showBookmarkList(Activity activity, int mediaId, OmcService service) {
		Dialog retval = null;
		try {
			// Any exception here, including one from a null service, is printed, and the method
			// returns null without a dialog.
			List<BookmarkNugget> marks = service.getBookmarks(mediaId, false);
			String[] labels = new String[marks.size()];
			for (int i = 0; i < labels.length; i++) {
				BookmarkNugget mark = marks.get(i);
				// a book's place is the share of its chapter read, an audiobook's or video's the time into its part
				String place = ContentType.eBook.equals(mark.contentType) ? NumberFormat.getPercentInstance().format(mark.position)
						: DateUtils.formatElapsedTime((long) (mark.position / 1000.0f));
				// An empty name falls back to the part name, e.g. "Part 2  02:05" with two spaces
				// before the place. A null name throws and ends in the catch.
				labels[i] = String.format("%s  %s", mark.name.length() > 0 ? mark.name : mark.partName, place);
			}
			AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.menu_bookmarks)
					.setMessage(marks.isEmpty() ? activity.getString(R.string.no_bookmarks) : null)
					.setItems(labels, new BookmarkPickListener(activity, marks, service))
					.setNegativeButton(R.string.cancel, null).create();
			// The long-press listener gets the same marks list as the pick listener, so row i
			// means marks.get(i) for both a tap and a long press.
			dialog.getListView().setOnItemLongClickListener(new BookmarkRenameListener(activity, marks, service, dialog));
			dialog.show();
			retval = dialog;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Asks whether to borrow the title. Yes and no each go to a listener holding the activity, and
	 * yes also gets the title.
	 */
	public static Dialog showLoanConfirm(Activity activity, MediaNugget mediaNugget) {
		return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.titleLoan).setMessage(R.string.msgLoan)
				.setPositiveButton(R.string.yes, new LoanListener(activity, mediaNugget))
				.setNegativeButton(R.string.no, new LoanCancelListener(activity)).show();
	}

	public static Dialog showMediaOptions(Activity activity, MediaNugget mediaNugget, OmcService service) {
		// Uses the streaming prompt without a cancel listener and not from the player, so Cancel
		// only closes the dialog.
		return showStreamingChoice(activity, mediaNugget, service, false, false);
	}

	/**
	 * Explains why a title with nothing downloaded cannot open yet, and picks the dialog from the
	 * download queue's state. It returns null for a null title, for a title with any part
	 * downloaded, or when a service call throws.
	 */
	public static Dialog showBorrowStatus(Activity activity, MediaNugget mediaNugget, OmcService service, Handler handler) {
		Dialog retval = null;
		if (mediaNugget != null && mediaNugget.downloadedPartCount.intValue() == 0) {
			DismissListener dl = new DismissListener(activity);
			// While parts are still downloading, the queue state decides the dialog. If no part is
			// downloading, the acquire prompt at the else branch is shown.
			if (mediaNugget.downloadingPartCount.intValue() > 0)
				try {
					// A null service is treated as an unpaused queue, which shows the plain
					// progress notice.
					if (service != null && service.isQueuePaused()) {
						// A paused queue with a sync pending and mobile data turned off leads to
						// the retry dialog, with no URL. Any other paused case offers to stream
						// the title instead.
						if (service.isPendingSync() && !AppSettings.getMobileData(activity))
							retval = showRetryDialog(activity, null, handler);
						else
							retval = new AlertDialog.Builder(activity)
									.setIcon(R.drawable.ic_dialog_alert)
									.setTitle(
											ConnectionCheck
													.decode(mediaNugget.title))
									.setMessage(R.string.pausedForeground)
									.setPositiveButton(
											R.string.yes,
											new StreamListener(service,
													activity, mediaNugget))
									.setNegativeButton(R.string.no, dl)
									.show();
					} else
						retval = new AlertDialog.Builder(activity)
								.setIcon(R.drawable.ic_dialog_alert)
								.setTitle(
										ConnectionCheck
												.decode(mediaNugget.title))
								.setMessage(
										activity.getString(R.string.partProgress))
								.setPositiveButton(R.string.ok, dl)
								.show();
				} catch (Exception e) {
				}
			else
				retval = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(ConnectionCheck.decode(mediaNugget.title))
						.setMessage(mediaNugget.type.equals(ContentType.eBook) ? R.string.partEpub : R.string.partPrompt)
						.setPositiveButton(R.string.yes, new AcquireListener(activity, mediaNugget))
						.setNegativeButton(R.string.no, dl).show();
		}
		return retval;
	}

	/**
	 * Offers to stream the title now. Returns null for a null title. The dialog cannot be
	 * cancelled, so only a button closes it.
	 */
	public static Dialog showStreamingChoice(Activity activity, MediaNugget mediaNugget, OmcService service, boolean bCancellable, boolean fromPlayer) {
		Dialog alert = null;
		if (mediaNugget != null) {
			alert = new AlertDialog.Builder(activity)
					.setIcon(R.drawable.ic_dialog_alert)
					.setCancelable(false)
					.setTitle(ConnectionCheck.decode(mediaNugget.title))
					.setMessage(
							mediaNugget.type == ContentType.VideoStreaming ? R.string.promptVideoStream
									: R.string.promptStream)
					.setPositiveButton(
							R.string.streamNow,
							new StreamingPositiveListener(
									service, mediaNugget, activity,
									fromPlayer))
					.setNegativeButton(
							R.string.cancel,
							bCancellable ? new StreamingNegativeListener(
									activity) : null).show();
		}
		return alert;
	}

	/**
	 * The title's loan or viewing period has ended. With bExpire the service records the title as
	 * expired now; with bFinish OK closes the screen that was playing it. The server's own message
	 * replaces the app's once it answers.
	 */
	public static Dialog createExpiredDialog(Activity activity, MediaNugget mediaNugget, OmcService service, boolean bExpire, boolean bFinish) {
		// The expiry is recorded only when asked and a service exists; the dialog is shown either
		// way. The stored value is the current time as formatted by DateParser.
		if (bExpire && service != null)
			service.updateStreamingExpiration(mediaNugget, DateParser.format(new Date()));
		AlertDialog alert = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setCancelable(false).setTitle(ConnectionCheck.decode(mediaNugget.title))
				.setMessage(R.string.expiredVideo)
				.setPositiveButton(R.string.ok, bFinish ? new AckListener(activity) : null).show();
		// The task starts after show and gets the visible dialog, so it changes a message already
		// on screen. It runs on the shared thread pool, so it does not queue behind AsyncTasks run
		// on the serial executor.
		new ExpiredMessageTask(alert).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { activity, mediaNugget });
		return alert;
	}

	/**
	 * The caller supplies the title, and the body is the fixed confirmation text. The action code
	 * goes unchanged to the yes listener together with the service and title; no only closes the
	 * dialog.
	 */
	public static Dialog showTitledConfirm(Activity activity, MediaNugget mediaNugget, Integer action, String title, OmcService service) {
		return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(title).setMessage(activity.getResources().getText(R.string.nuke_confirm))
				.setPositiveButton(R.string.yes, new TitledConfirmListener(service, action, mediaNugget))
				.setNegativeButton(R.string.no, null).show();
	}

	/**
	 * Shows a service message. When it carries a usable URL, yes and no buttons replace the plain
	 * OK.
	 */
	public static Dialog showMessageDialog(Activity activity, OmcMessage omcMessage) {
		LayoutInflater factory = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = factory.inflate(R.layout.omc_services_message, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setIcon(R.drawable.ic_dialog_alert).setTitle(activity.getResources().getText(R.string.about_caption))
				.setView(layout);
		AlertDialog dialog = builder.create();
		Uri uri = null;
		// A missing, empty or unparsable URL leaves uri null, which hides the URL line and offers
		// only an OK button.
		try {
			// A null URL throws here and is caught, so it behaves like an empty one: uri stays
			// null.
			if (omcMessage.url.length() > 0) uri = Uri.parse(omcMessage.url);
		} catch (Exception e) {
		}
		TextView tvMessage = (TextView) layout.findViewById(R.id.omcService_tvMessage);
		tvMessage.setText(omcMessage.text);
		TextView tvUrl = (TextView) layout.findViewById(R.id.omcService_tvUrl);
		tvUrl.setVisibility(uri == null ? View.GONE : View.VISIBLE);
		if (uri == null) {
			// no URL
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.ok), new NoOpListener());
		} else {
			// there is a url
			String uriStr = uri.toString();
			// The yes listener receives the parsed URI rendered back to a string, plus the
			// activity.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.yes), new OpenUrlListener(activity, uriStr));
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.no), new CloseListener());
		}
		dialog.show();
		return dialog;
	}

	/**
	 * Confirms removing a source by its decoded name. Yes passes the handler and source to
	 * SourceRemoveListener; no only closes the dialog.
	 */
	public static Dialog showSourceRemoveConfirm(Activity activity, SourceNugget sourceNugget, Handler handler) {
		return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(ConnectionCheck.decode(sourceNugget.name)).setMessage(activity.getString(R.string.sourceRemoveConfirm))
				.setPositiveButton(R.string.yes, new SourceRemoveListener(handler, sourceNugget))
				.setNegativeButton(R.string.no, null).show();
	}

	/**
	 * Retry goes to OkListener. Cancel goes to ErrorRetryListener, which also receives the
	 * caller's bRetry flag.
	 */
	public static Dialog showRetryPrompt(Activity activity, Boolean bRetry) {
		return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.about_caption).setMessage(R.string.ebookRetryPrompt)
				.setPositiveButton(R.string.retry, new OkListener(activity))
				.setNegativeButton(R.string.cancel, new ErrorRetryListener(bRetry, activity)).show();
	}

	public static Dialog showErrorMessage(Activity activity, String message) {
		// The caller's text is decoded and used as the title, with a fixed body. The dialog cannot
		// be cancelled, so OK and its AckListener are the only way out.
		return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setCancelable(false).setTitle(ConnectionCheck.decode(message)).setMessage(R.string.err_probe_browse)
				.setPositiveButton(activity.getString(R.string.ok), new AckListener(activity)).show();
	}

	/**
	 * Asks whether to allow downloads to continue. The url may be null, as from showBorrowStatus,
	 * and is passed only to the positive listener; the negative listener gets only the handler.
	 */
	public static Dialog showRetryDialog(Activity activity, String url, Handler handler) {
		return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(activity.getResources().getText(R.string.about_caption)).setMessage(activity.getString(R.string.err_continue))
				.setPositiveButton(R.string.enable_download, new ActionListener(activity, handler, url))
				.setNegativeButton(R.string.err_pause_download, new CancelActionListener(handler)).show();
	}

	/**
	 * The same listener serves every button. The class test is an exact match, so a subclass of
	 * the setup activity gets the yes/no form.
	 */
	public static Dialog showActionDialog(Activity activity, String message, Handler handler, Runnable action) {
		DialogInterface.OnClickListener listen = new ActionRunnableListener(activity, handler, action);
		if (activity.getClass().equals(Activity_SetupOverDrive.class))
			return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setMessage(message).setNegativeButton(R.string.ok, listen).show();
		else
			return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setMessage(message).setPositiveButton(R.string.yes, listen)
					.setNegativeButton(R.string.no, listen).show();
	}

	/**
	 * Asks for a user name and password for the host in the given format string. It cannot be
	 * cancelled, so it closes only through Cancel or Sign in, which share one listener.
	 */
	public static Dialog showHttpAuthDialog(Activity activity, String host, HttpAuthHandler httpAuthHandler) {
		LayoutInflater factory = activity.getLayoutInflater();
		View layout = factory.inflate(R.layout.http_auth_dialog, null);
		TextView tv = (TextView) layout.findViewById(R.id.auth_message);
		tv.setText(String.format(activity.getString(R.string.httpAuthUrl), host));
		// The listener holds the two fields and the HttpAuthHandler, and receives both button
		// presses.
		final HttpAuthListener listener = new HttpAuthListener(httpAuthHandler, (EditText) layout.findViewById(R.id.username_edit), (EditText) layout.findViewById(R.id.password_edit));
		AlertDialog alert = new AlertDialog.Builder(activity).setTitle(R.string.websiteLogin).setView(layout).setCancelable(false)
				.setNegativeButton(R.string.cancel, listener)
				.setPositiveButton(R.string.sign_in, listener).create();
		alert.show();
		return alert;
	}

	/**
	 * Looks up a tapped word in a full-screen dialog with a web view, spinner, two zoom buttons
	 * and a close button. Failures after the dialog is built return it dismissed rather than null.
	 */
	public static Dialog showWebLookup(Activity activity, String tappedWord, LookupSource lookupSource, OmcService service, EpubOptions epubOptions) {
		try {
			// When the service reports no connection, a plain message replaces the lookup. If the
			// check itself throws, e.g. with a null service, the lookup goes ahead.
			if (!service.isConnected()) {
				return showPlainMessage(activity, activity.getString(R.string.errorInternetConnectionNeeded));
			}
		} catch (Exception e) {
		}
		final Dialog dlg = new Dialog(activity);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCancelable(true);
		dlg.setContentView(R.layout.ebook_lookup_dialog);
		// Width and height are set to fill the parent, so the dialog covers the screen.
		WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		dlg.getWindow().setAttributes(params);
		try {
			// The two decrypted values feed both buildWikiUrl and the web view client.
			String decName = RightsHelper.decryptContent(activity.getPackageName(), MediaFiles.LOOKUP_KEY_NAME);
			String decVal = RightsHelper.decryptContent(activity.getPackageName(), MediaFiles.LOOKUP_KEY_VALUE);
			// A source named exactly "wikipedia" builds its URL with the device's language. Any
			// other source fills the decrypted format with "en" first and the encoded word second.
			// UTF-8 URL encoding turns "ice cream" into "ice+cream".
			String url = lookupSource.name.equals("wikipedia") ? MediaFiles
					.buildWikiUrl(activity, decName, decVal, Locale.getDefault().getLanguage(), URLEncoder.encode(tappedWord, "UTF-8")) : String.format(RightsHelper.decryptContent(activity.getPackageName(), MediaFiles.GENERIC_URL_FORMAT), "en", URLEncoder.encode(tappedWord, "UTF-8"));
			// A URL that cannot be parsed throws here and ends in the catch. Only its host is
			// kept, for the web view client.
			URL netUrl = new URL(url);
			String host = netUrl.getHost();
			ProgressBar spBusy = (ProgressBar) dlg.findViewById(R.id.progressBar1);
			spBusy.setVisibility(View.VISIBLE);
			ImageButton ibBack, ibFwd;
			ibBack = (ImageButton) dlg.findViewById(R.id.ebook_back);
			ibFwd = (ImageButton) dlg.findViewById(R.id.ebook_forward);
			WebView wv = (WebView) dlg.findViewById(R.id.wikiLookupWebView);
			wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			// Cache and history are cleared so nothing from an earlier lookup remains in this
			// view.
			wv.clearCache(true);
			wv.clearHistory();
			// The view starts hidden with the spinner showing. The client is given both, along
			// with the host, the dialog, the options and the two buttons.
			wv.setVisibility(View.GONE);
			wv.setFocusableInTouchMode(true);
			wv.setOnLongClickListener(new LongClickBlocker());
			wv.setWebViewClient(new WikiWebViewClient(activity, decName, decVal, dlg, host, spBusy, epubOptions, wv, ibBack, ibFwd));
			WebSettings settings = wv.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setBuiltInZoomControls(true);
			settings.setSupportZoom(true);
			int fontSize = AppSettings.getEpubFontSize(activity);
			// The default font is capped at 26 but the fixed-width font is not. A setting of 30
			// gives 26 and 30; a setting of 18 gives 18 for both.
			settings.setDefaultFontSize(fontSize > 26 ? 26 : fontSize);
			settings.setDefaultFixedFontSize(fontSize);
			wv.loadUrl(url);
			ibBack.setOnClickListener(new ZoomInListener(wv));
			ibFwd.setOnClickListener(new ZoomOutListener(wv));
			Button btnClose = (Button) dlg.findViewById(R.id.btnClose);
			btnClose.setOnClickListener(new CloseDialogListener(dlg));
			dlg.show();
			// Tracking happens only after a successful show, and records the word's length rather
			// than the word.
			Analytics.track(activity, AnalyticsEvent.Define, lookupSource.name, null, tappedWord.length());
			return dlg;
		} catch (Exception e) {
			// Failures are logged under 1098. The caller still gets the dialog object back,
			// dismissed, not null.
			ErrorLogger.log(1098, e);
			try {
				dlg.dismiss();
				return dlg;
			} catch (Throwable t1) {
				return dlg;
			}
		}
	}

	/**
	 * Warns before leaving the screen and cannot be cancelled. OK runs FinishListener; Cancel only
	 * closes the dialog.
	 */
	public static Dialog showCancelableWarning(final OmcActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_dialog_alert);
		builder.setTitle(activity.getString(R.string.partList_navigateAway));
		builder.setMessage(activity.getString(R.string.etextListPending));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new FinishListener(activity));
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * Shows a list that fills in the background. Its one button has no listener, so it only closes
	 * the dialog.
	 */
	public static Dialog showAsyncListDialog(final OmcActivity activity, OmcService service) {
		LayoutInflater factory = activity.getLayoutInflater();
		View layout = factory.inflate(R.layout.list_of_items, null);
		AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(activity.getString(R.string.reportProblem)).setView(layout).setCancelable(false)
				.setPositiveButton(R.string.select, null).create();
		ListView listView = (ListView) layout.findViewById(R.id.listView);
		final ListLoadCallback llc = new ListLoadCallback(activity, service, listView);
		// show the busy indicator, then invoke the loader
		View progress = layout.findViewById(R.id.dialog_busy);
		// The busy view is made visible before the task starts. The task receives it along with
		// the layout, list and callback.
		progress.setVisibility(View.VISIBLE);
		final ListLoadTask listLoadTask = new ListLoadTask(layout, activity, llc, listView, progress);
		// The task starts before the dialog is shown and runs on the shared pool with the activity
		// and service as its parameters.
		listLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { activity, service });
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/**
	 * A menu of actions for one title. Every button listener except the info one gets the dialog,
	 * and they are all set up before show.
	 */
	public static Dialog showItemActions(OmcActivity activity, MediaNugget mediaNugget, SourceNugget sn) {
		LayoutInflater factory = activity.getLayoutInflater();
		final View layout = factory.inflate(R.layout.media_item_dialog, null);
		AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(activity.getString(R.string.itemActionTitle)).setView(layout).setCancelable(true)
				.setNegativeButton(R.string.cancel, null).create();
		Button btn = (Button) layout.findViewById(R.id.dialog_info);
		btn.setOnClickListener(new ItemDownloadListener(activity, mediaNugget, sn, dialog));
		btn = (Button) layout.findViewById(R.id.dialog_delete);
		// Delete is hidden in limited mode, though its listener is still attached.
		btn.setVisibility(AppInfo.isLimited() ? View.GONE : View.VISIBLE);
		btn.setOnClickListener(new ItemDeleteListener(activity, mediaNugget, sn, dialog));
		// Return is shown only for a title whose rights let it go back before its loan ends.
		btn = (Button) layout.findViewById(R.id.dialog_return);
		btn.setVisibility(RightsHelper.canReturn(mediaNugget.rights) ? View.VISIBLE : View.GONE);
		btn.setOnClickListener(new ItemReturnListener(activity, mediaNugget, dialog));
		btn = (Button) layout.findViewById(R.id.dialog_zinfo);
		btn.setOnClickListener(new ItemInfoListener(activity, mediaNugget, sn));
		btn = (Button) layout.findViewById(R.id.dialog_listen);
		// Listen is hidden for streaming video and shown for every other type.
		btn.setVisibility(mediaNugget.type.equals(ContentType.VideoStreaming) ? View.GONE : View.VISIBLE);
		btn.setOnClickListener(new ItemStreamListener(activity, mediaNugget, dialog));
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return dialog;
	}

	/**
	 * Confirms acquiring a title and returns nothing. Yes passes the activity, title and handler
	 * to AcquireConfirmListener.
	 */
	public static void showAcquireConfirm(OmcActivity activity, Handler handler, MediaNugget mediaNugget) {
		new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(ConnectionCheck.decode(mediaNugget.title)).setMessage(activity.getResources().getText(R.string.acquireConfirm))
				.setPositiveButton(R.string.yes, new AcquireConfirmListener(activity, mediaNugget, handler))
				.setNegativeButton(R.string.no, null).show();
	}

	/**
	 * Yes goes to OkMessageListener with the handler; no only closes the dialog.
	 */
	public static Dialog showNoticeWithHandler(Activity activity, Handler handler) {
		return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setMessage(activity.getResources().getText(R.string.about_caption_message)).setPositiveButton(R.string.yes, new OkMessageListener(handler))
				.setNegativeButton(R.string.no, null).show();
	}

	/**
	 * Lists libraries from the service. The tap listener gets the adapter, so a row position can
	 * be mapped back to its library. Any exception is printed and null is returned.
	 */
	public static Dialog showLibraryChooser(Activity activity, OmcService omcService) {
		Dialog retval = null;
		try {
			LayoutInflater factory = activity.getLayoutInflater();
			View layout = factory.inflate(R.layout.library_chooser, null);
			AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.chooseLibrary).setView(layout).setCancelable(true)
					.setNegativeButton(R.string.cancel, null).create();
			ListView list = (ListView) layout.findViewById(R.id.chooseLibrary_list);
			LibraryChooserAdapter adpt = new LibraryChooserAdapter(activity, omcService);
			list.setAdapter(adpt);
			list.setOnItemClickListener(new LibraryChooserListener(adpt, omcService, dialog));
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			retval = dialog;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	public static Dialog showUnavailableNotice(Activity activity, MediaNugget mediaNugget) {
		// A notice appears only for a present title that reports it is not available; every other
		// case returns null.
		if (mediaNugget != null && !mediaNugget.isAvailable(activity)) {
			return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(ConnectionCheck.decode(mediaNugget.title)).setMessage(R.string.cannotBrowse)
					.setPositiveButton(R.string.ok, null).show();
		}
		return null;
	}

	/**
	 * Shows an image page full-screen in the same layout as the word lookup. JavaScript is not
	 * turned on here, the user agent is a fixed string, and wide viewport is on.
	 */
	public static Dialog showImageViewer(Activity activity, String url) {
		final Dialog dlg = new Dialog(activity);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.ebook_lookup_dialog);
		WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		dlg.getWindow().setAttributes(params);
		try {
			ProgressBar spBusy = (ProgressBar) dlg.findViewById(R.id.progressBar1);
			spBusy.setVisibility(View.VISIBLE);
			ImageButton ibBack, ibFwd;
			ibBack = (ImageButton) dlg.findViewById(R.id.ebook_back);
			ibFwd = (ImageButton) dlg.findViewById(R.id.ebook_forward);
			WebView wv = (WebView) dlg.findViewById(R.id.wikiLookupWebView);
			wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			wv.clearCache(true);
			wv.clearHistory();
			wv.setVisibility(View.GONE);
			wv.setFocusableInTouchMode(true);
			wv.setWebViewClient(new ImageViewerClient(ibBack, ibFwd, spBusy, dlg));
			WebSettings settings = wv.getSettings();
			settings.setBuiltInZoomControls(true);
			settings.setSupportZoom(true);
			settings.setUserAgentString("imageviewer");
			settings.setUseWideViewPort(true);
			// Every occurrence of TOKEN has SUFFIX appended, and a URL without TOKEN loads
			// unchanged. A null url throws and returns the dismissed dialog.
			wv.loadUrl(url.replace(ImageViewerUrl.TOKEN, ImageViewerUrl.TOKEN + ImageViewerUrl.SUFFIX));
			Button btnClose = (Button) dlg.findViewById(R.id.btnClose);
			btnClose.setOnClickListener(new CloseImageListener(dlg));
			dlg.show();
			return dlg;
		} catch (Exception e) {
			try {
				dlg.dismiss();
				return dlg;
			} catch (Throwable t1) {
				return dlg;
			}
		}
	}

	/**
	 * The caller's text is put into the rebuild confirmation format. Yes and no each carry their
	 * own prebuilt message.
	 */
	public static Dialog showConfirmWithMessage(Activity activity, String messageText, Handler callingHandler) {
		Message posMsg = Message.obtain(), negMsg = Message.obtain();
		posMsg.setTarget(callingHandler);
		posMsg.what = MSG_DIALOG_POSITIVE;
		negMsg.setTarget(callingHandler);
		negMsg.what = MSG_DIALOG_NEGATIVE;
		String message = String.format(activity.getResources().getString(R.string.confirmRebuild), messageText);
		return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(activity.getResources().getString(R.string.about_caption)).setMessage(message)
				.setPositiveButton(R.string.yes, new SelectPositiveListener(posMsg)).setNegativeButton(R.string.no, new SelectNegativeListener(negMsg)).show();
	}

	/**
	 * Only OK is offered. Back still cancels, and a cancel never calls the listener that holds the
	 * runnable and handler.
	 */
	public static Dialog showConfirmRunnable(Activity activity, String message, Handler handler, Runnable runnable) {
		return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(activity.getResources().getText(R.string.about_caption)).setMessage(message)
				.setPositiveButton(R.string.ok, new ConfirmRunnableListener(runnable, handler)).show();
	}

	/**
	 * The dialog has no icon or title. Yes carries the finish code, no the usual negative code.
	 */
	public static Dialog showFinishConfirm(Activity activity, Handler handler) {
		Message posMsg = Message.obtain(), negMsg = Message.obtain();
		posMsg.setTarget(handler);
		posMsg.what = MSG_DIALOG_POSITIVE_FINISH;
		negMsg.setTarget(handler);
		negMsg.what = MSG_DIALOG_NEGATIVE;
		return new AlertDialog.Builder(activity)
				.setMessage(activity.getResources().getText(R.string.retryFinish))
				.setPositiveButton(R.string.yes, new RetryPositiveListener(posMsg))
				.setNegativeButton(R.string.no, new RetryNegativeListener(negMsg)).show();
	}

	/**
	 * Lists shelves from the service for selection. The tap listener gets the adapter, service and
	 * dialog; any exception returns null.
	 */
	public static Dialog showSelectList(Activity activity, OmcService omcService) {
		Dialog retval = null;
		try {
			LayoutInflater factory = activity.getLayoutInflater();
			View layout = factory.inflate(R.layout.select_list, null);
			AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.selectShelves).setView(layout).setCancelable(true)
					.setNegativeButton(R.string.cancel, null).create();
			ListView list = (ListView) layout.findViewById(R.id.shelves_list);
			SelectListAdapter adpt = new SelectListAdapter(activity, omcService);
			list.setAdapter(adpt);
			list.setOnItemClickListener(new SelectItemListener(adpt, omcService, dialog));
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			retval = dialog;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * The book's table of contents, each entry indented by its depth; the pick goes to the listener.
	 */
	public static Dialog showContentsList(Activity activity, List<NavPoint> contents, DialogInterface.OnClickListener listener) {
		// A null list returns null. An empty list still shows a dialog, with no rows.
		if (contents == null)
			return null;
		String[] titles = new String[contents.size()];
		for (int i = 0; i < titles.length; i++) {
			// Four spaces per level of depth: depth 2 gives eight spaces before the title, depth 0
			// gives none.
			titles[i] = new String(new char[contents.get(i).depth * 4]).replace('\0', ' ') + contents.get(i).title;
		}
		return new AlertDialog.Builder(activity).setTitle(R.string.reader_contents).setItems(titles, listener)
				.setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * A single OK with no listener, so the dialog only closes.
	 */
	public static Dialog showPlainMessage(Activity activity, String message) {
		return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(activity.getResources().getText(R.string.about_caption)).setMessage(message)
				.setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * The eight pick lists below share one shape. A code-stamped Message aimed at the handler is
	 * built, and the item listener receives it along with the dialog. A null handler returns null
	 * before anything is built.
	 */
	public static Dialog showFilterList(final Activity activity, final Handler handler) {
		Dialog retval = null;
		if (null == handler)
			return retval;
		Message msg = Message.obtain();
		msg.what = DIALOG_FILTER;
		msg.setTarget(handler);
		try {
			LayoutInflater factory = activity.getLayoutInflater();
			View layout = factory.inflate(R.layout.filter_list_dialog, null);
			AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.reader_theme).setView(layout).setCancelable(true)
					.setNegativeButton(R.string.cancel, null).create();
			ListView list = (ListView) layout.findViewById(R.id.filterList_lvFilterPick);
			FilterListAdapter adpt = new FilterListAdapter(activity);
			list.setAdapter(adpt);
			list.setOnItemClickListener(new FilterPickListener(activity, dialog, msg));
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			retval = dialog;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Same shape as the filter list. A null handler returns null, and exceptions return null after
	 * printing.
	 */
	public static Dialog showSortList(final Activity activity, final Handler handler) {
		Dialog retval = null;
		if (null == handler)
			return retval;
		Message msg = Message.obtain();
		msg.what = DIALOG_SORT;
		msg.setTarget(handler);
		try {
			LayoutInflater factory = activity.getLayoutInflater();
			View layout = factory.inflate(R.layout.sort_list_dialog, null);
			AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.reader_line_spacing).setView(layout).setCancelable(true)
					.setNegativeButton(R.string.cancel, null).create();
			ListView list = (ListView) layout.findViewById(R.id.sortList_lvSortPick);
			SortListAdapter adpt = new SortListAdapter(activity);
			list.setAdapter(adpt);
			list.setOnItemClickListener(new SortPickListener(dialog, activity, msg));
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			retval = dialog;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Unlike the filter and sort lists, there is no handler check or catch. The listener also gets
	 * the adapter, so it can read the tapped entry.
	 */
	public static Dialog showNavigationList(final Activity activity, final Handler handler) {
		// Show the navigation list
		Message msg = Message.obtain();
		msg.what = DIALOG_NAV_TYPE;
		msg.setTarget(handler);
		LayoutInflater factory = activity.getLayoutInflater();
		View layout = factory.inflate(R.layout.nav_list_dialog, null);
		AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setView(layout)
				.setTitle(R.string.reader_margins).setCancelable(true).setNegativeButton(R.string.cancel, null).create();
		ListView list = (ListView) layout.findViewById(R.id.navList_lvNavPick);
		NavigationListAdapter adpt = new NavigationListAdapter(activity);
		list.setAdapter(adpt);
		list.setOnItemClickListener(new NavigationPickListener(dialog, adpt, activity, msg));
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return dialog;
	}

	/**
	 * No handler check and no catch. The listener gets the dialog, activity and stamped message.
	 */
	public static Dialog showTagList(final Activity activity, final Handler handler) {
		Message msg = Message.obtain();
		msg.what = DIALOG_ONLY_TAG;
		msg.setTarget(handler);
		LayoutInflater factory = activity.getLayoutInflater();
		View layout = factory.inflate(R.layout.tag_list_dialog, null);
		AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.reader_columns).setView(layout).setCancelable(true)
				.setNegativeButton(R.string.cancel, null).create();
		ListView list = (ListView) layout.findViewById(R.id.tagList_lvPick);
		TagListAdapter adpt = new TagListAdapter(activity);
		list.setAdapter(adpt);
		list.setOnItemClickListener(new TagPickListener(dialog, activity, msg));
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return dialog;
	}

	/**
	 * The layout and message are built before the try, so a failure there is not caught. A null
	 * handler returns null first.
	 */
	public static Dialog showSettingsList(final Activity activity, final Handler handler) {
		Dialog retval = null;
		if (null == handler)
			return retval;
		LayoutInflater factory = activity.getLayoutInflater();
		View layout = factory.inflate(R.layout.settings_list_dialog, null);
		Message msg = Message.obtain();
		msg.what = DIALOG_APP_SETTINGS;
		msg.setTarget(handler);
		try {
			AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.reader_font_size).setCancelable(true).setView(layout)
					.setNegativeButton(R.string.cancel, null).create();
			ListView list = (ListView) layout.findViewById(R.id.settingsList_lvPick);
			SettingsListAdapter adpt = new SettingsListAdapter(activity);
			list.setAdapter(adpt);
			list.setOnItemClickListener(new SettingsPickListener(activity, dialog, msg));
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			retval = dialog;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Retry and Cancel each pass the same handler to their own listener.
	 */
	public static Dialog showRetryOrCancel(Activity activity, Handler handler) {
		return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(activity.getResources().getText(R.string.about_caption)).setMessage(activity.getString(R.string.errorInternetConnectionNeeded))
				.setPositiveButton(R.string.retry, new RetryHandlerListener(handler))
				.setNegativeButton(R.string.cancel, new CancelHandlerListener(handler)).show();
	}

	/**
	 * Same shape as the filter list, using the library adapter and the libraries code.
	 */
	public static Dialog showLibraryList(final Activity activity, final Handler handler) {
		Dialog retval = null;
		if (null == handler)
			return retval;
		Message msg = Message.obtain();
		msg.what = DIALOG_APP_LIBRARIES;
		msg.setTarget(handler);
		try {
			LayoutInflater factory = activity.getLayoutInflater();
			View layout = factory.inflate(R.layout.library_list_dialog, null);
			AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.reader_font).setCancelable(true).setView(layout)
					.setNegativeButton(R.string.cancel, null).create();
			ListView list = (ListView) layout.findViewById(R.id.libraryList_lvPick);
			LibraryListAdapter adpt = new LibraryListAdapter(activity);
			list.setAdapter(adpt);
			list.setOnItemClickListener(new LibraryPickListener(activity, dialog, msg));
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			retval = dialog;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Same shape as the filter list, using the search adapter and the search code.
	 */
	public static Dialog showSearchList(final Activity activity, final Handler handler) {
		Dialog retval = null;
		if (null == handler)
			return retval;
		Message msg = Message.obtain();
		msg.what = DIALOG_SEARCH;
		msg.setTarget(handler);
		try {
			LayoutInflater factory = activity.getLayoutInflater();
			View layout = factory.inflate(R.layout.search_list_dialog, null);
			AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.reader_orientation).setView(layout).setCancelable(true)
					.setNegativeButton(R.string.cancel, null).create();
			ListView list = (ListView) layout.findViewById(R.id.searchList_lvScopePick);
			SearchListAdapter adpt = new SearchListAdapter(activity);
			list.setAdapter(adpt);
			list.setOnItemClickListener(new SearchPickListener(activity, dialog, msg));
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			retval = dialog;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * There is no handler check. Everything, including building the message, is inside the try,
	 * and the listener also gets the adapter.
	 */
	public static Dialog showExportList(final Activity activity, final Handler handler) {
		Dialog retval = null;
		try {
			Message msg = Message.obtain();
			msg.what = DIALOG_EXPORT;
			msg.setTarget(handler);
			LayoutInflater factory = activity.getLayoutInflater();
			View layout = factory.inflate(R.layout.export_list_dialog, null);
			AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.reader_timeout).setView(layout).setCancelable(true)
					.setNegativeButton(R.string.cancel, null).create();
			ListView list = (ListView) layout.findViewById(R.id.exportList_lvExportPick);
			ExportListAdapter adpt = new ExportListAdapter(activity);
			list.setAdapter(adpt);
			list.setOnItemClickListener(new ExportPickListener(adpt, activity, msg, dialog));
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			retval = dialog;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
}
