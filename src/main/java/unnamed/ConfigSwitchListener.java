/*
 * Click handler that makes a chosen server config the activity's selected one, stores its id in
 * preferences, refreshes the shown selection and dismisses the dialog held in the shared array.
 * When a connection is underway and the chosen id differs from the previous selection, it cancels
 * the running connect job, stops traffic monitoring, the VPN and the engine, then launches a new
 * connect job with the profile name and data read from the form.
 */
package unnamed;

import android.text.Editable;
import android.view.View;

import com.renvaro.app.MainActivity;

public final class ConfigSwitchListener implements View.OnClickListener {

    public final MainActivity activity;
    public final ServerConfig configCopy;
    /**
     * One-element array so the dialog can be stored after this listener is built; a null entry
     * just skips the dismiss.
     */
    public final ConfigDialog[] dialogRef;

    public ConfigSwitchListener(MainActivity activity, ServerConfig configCopy, ConfigDialog[] dialogRef) {
        this.activity = activity;
        this.configCopy = configCopy;
        this.dialogRef = dialogRef;
    }

    @Override
    public final void onClick(View v) {
        Checks.checkNotNullParameter(activity, "this$0");
        Checks.checkNotNullParameter(configCopy, "$c");
        Checks.checkNotNullParameter(dialogRef, "$dlgRef");

        boolean needReconnect = false;
        // Decided before selectedConfig is overwritten below, or the comparison would always see
        // the new config; choosing the same config while connecting leaves the connection running.
        if (activity.connecting) {
            ServerConfig persistedSelectedConfig = activity.selectedConfig;
            boolean differs = persistedSelectedConfig == null || persistedSelectedConfig.id != configCopy.id;
            needReconnect = differs;
        }
        activity.selectedConfig = configCopy;

        activity.getPrefs().edit().putInt("config_id", configCopy.id).apply();
        activity.updateSelectedConfigView();

        ConfigDialog dlg = dialogRef[0];
        if (dlg != null) dlg.dismiss();

        if (needReconnect) {
            AppLog.logger.info("Trocando de configuração…");

            CoroutineJob job = activity.connectJob;
            if (job != null) {
                CoroutineUtils.cancel(job);
            }
            activity.connectJob = null;
            activity.vpnConnected = false;
            activity.stopTrafficMonitoring();

            try {
                CoreHelpers.stopVpn(activity);
                try {
                    Object engine = CoroutineConstants.engine;
                    if (engine != null) {
                        // The engine is stopped reflectively through a no-argument stop method; a
                        // failure there is only logged and does not skip the tunnel state reset.
                        engine.getClass().getMethod("stop").invoke(engine);
                    }
                } catch (Throwable ignored) {
                    CoroutineUtils.logError(ignored);
                }
                CoreHelpers.resetTunnelState();
            } catch (Exception ignored) { }

            ActivityBinding b = activity.binding;
            if (b == null) {
                Checks.throwUninitializedPropertyAccess("b");
                throw null;
            }
            // The name is trimmed, but the profile data is passed untrimmed; a null editable
            // becomes an empty string in both cases.
            Editable nameEditable = b.profileNameInput.getText();
            String name = nameEditable != null ? StringUtils.trim(nameEditable.toString()).toString() : null;
            if (name == null) name = "";

            b = activity.binding;
            if (b == null) {
                Checks.throwUninitializedPropertyAccess("b");
                throw null;
            }
            Editable dataEdit = b.profileDataInput.getText();
            String data = dataEdit != null ? dataEdit.toString() : null;
            if (data == null) data = "";

            CoroutineJob launched = CoroutineBuilders.launch(LifecycleScopes.scopeOf(activity), null, new ConnectJob(null, activity, name, data), 3);
            activity.connectJob = launched;
        }
    }
}
