/*
 * Tracks one named plugin call; resolved and rejected start false and textConfig null until other
 * code sets them.
 */
package plugin;

import androidx.emoji2.text.k_2;

import com.getcapacitor.PluginCall;

public final class PluginCallState {
    public final PluginCall call;
    public boolean resolved;
    public boolean rejected;
    public final String name;
    public k_2 textConfig;

    public PluginCallState(PluginCall call, String name) {
        this.name = name;
        this.call = call;
    }
}
