package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.ooyala.ErrorMessages;

/**
 * Asks the video server why the title may no longer be watched (params: the context, the media)
 * and puts its message in the expired dialog; without an answer the dialog keeps its own.
 */
public class ExpiredMessageTask extends AsyncTask<Object, Void, String> {
    private final AlertDialog dialog;

    public ExpiredMessageTask(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            // A missing errorMessage gives null, and the dialog keeps its own text.
            return ErrorMessages.requestToken((Context) params[0], (MediaNugget) params[1], "", false).optString("errorMessage", null);
        } catch (Exception e) {
            // Any failure also leaves the dialog as it was.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String message) {
        // An empty message is ignored too.
        if (message != null && message.length() > 0) {
            dialog.setMessage(message);
        }
    }
}
