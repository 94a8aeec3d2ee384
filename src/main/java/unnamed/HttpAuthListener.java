/*
 * Answers a web page's HTTP sign-in request from a dialog: the positive button proceeds with the
 * two fields' text, and any other button cancels the request.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

/**
 * The site sign-in dialog: sign in hands the name and password to the page, cancel refuses.
 */
public class HttpAuthListener implements DialogInterface.OnClickListener {
    private final HttpAuthHandler handler;
    private final EditText userName;
    private final EditText password;

    public HttpAuthListener(HttpAuthHandler handler, EditText userName, EditText password) {
        this.handler = handler;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative, neutral or any other button falls to cancel, so each click answers the handler
        // once.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The fields are read at click time, so the text typed last is what is sent.
            handler.proceed(userName.getText().toString(), password.getText().toString());
        } else {
            handler.cancel();
        }
    }
}
