/*
 * Turns a dialog or view click into a one-shot bind of OmcService. The click binds with the
 * application context; when the connection arrives, the subclass's act runs on the service and the
 * binding is released either way. Subclasses supply only act, and its failures are logged rather
 * than thrown.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;

import com.brivavan.mobile.android.mediaconsole.OmcBinder;
import com.brivavan.mobile.android.mediaconsole.OmcService;

/**
 * A dialog button whose action needs OmcService: the click binds the service, the action runs once
 * it is connected, and the binding is then let go.
 */
public abstract class ServiceActionListener implements DialogInterface.OnClickListener, View.OnClickListener, ServiceConnection {
    protected final Activity activity;

    protected ServiceActionListener(Activity activity) {
        this.activity = activity;
    }

    protected abstract void act(OmcService service) throws Exception;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        bind();
    }

    @Override
    public void onClick(View view) {
        bind();
    }

    private void bind() {
        // Binding and unbinding both use the application context, so they match even when the
        // activity has gone.
        Context context = activity.getApplicationContext();
        context.bindService(new Intent(context, OmcService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        try {
            act(((OmcBinder) binder).getService());
        } catch (Exception e) {
            ErrorLogger.log(1093, e);
        } finally {
            // The finally block unbinds whether act succeeded or threw, so each click holds the
            // service only for that one call.
            ServiceBinder.unbind(activity.getApplicationContext(), this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
