/*
 * Hooks MethodCallHandlerImpl into Flutter: registerWith uses the activity context and
 * onAttachedToEngine uses the application context, then onDetachedFromEngine stops the stored
 * handler.
 */
package com.github.elroren.media.manager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.PluginRegistry;

public class MediaManagerPlugin implements FlutterPlugin {
    private MethodCallHandlerImpl methodCallHandler;

    @SuppressWarnings("deprecation")
    public static void registerWith(PluginRegistry.Registrar registrar) {
        MethodCallHandlerImpl methodCallHandler = new MethodCallHandlerImpl();
        // This handler is kept only in a local variable, so onDetachedFromEngine never stops it.
        methodCallHandler.startListening(registrar.activity(), registrar.messenger());
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        methodCallHandler = new MethodCallHandlerImpl();
        methodCallHandler.startListening(binding.getApplicationContext(), binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (methodCallHandler == null) return;
        methodCallHandler.stopListening();
    }
}
