// Stand-in for the Flutter embedding's io.flutter.embedding.engine.plugins.activity.ActivityAware:
// the activity attach / detach callbacks that the engine calls on a plugin.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
