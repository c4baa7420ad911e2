// Stand-in for the registrant that the Flutter build generates (host code): it adds the app's
// five plug-ins to the engine.
package io.flutter.plugins;

import coresdk.plugin.CoreSdkPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import module.applehealth.AppleHealthPlugin;
import module.commons.CommonsPlugin;
import module.shealth.SHealthPlugin;
import module.tsa.ModuleTsaPlugin;

public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new CoreSdkPlugin());
        flutterEngine.getPlugins().add(new AppleHealthPlugin());
        flutterEngine.getPlugins().add(new CommonsPlugin());
        flutterEngine.getPlugins().add(new SHealthPlugin());
        flutterEngine.getPlugins().add(new ModuleTsaPlugin());
    }
}
