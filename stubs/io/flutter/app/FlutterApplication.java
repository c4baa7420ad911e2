// Stand-in for Flutter's FlutterApplication (host code): the Application a Flutter app extends.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
