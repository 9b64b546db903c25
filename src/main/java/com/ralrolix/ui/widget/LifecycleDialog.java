/*
 * Makes a dialog act as a LifecycleOwner and ViewModelStoreOwner, so view models and
 * lifecycle-aware observers can be scoped to it. The registry is created in init and moves to
 * CREATED and STARTED through the dialog callbacks. It drops back to CREATED on stop and ends at
 * DESTROYED on dismiss, which also clears the view model store.
 */
package com.ralrolix.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

public class LifecycleDialog extends BaseDialog
        implements ViewModelStoreOwner, LifecycleOwner {

    private final ViewModelStore viewModelStore;
    private LifecycleRegistry lifecycleRegistry;

    public LifecycleDialog(@NonNull Context context) {
        super(context);
        viewModelStore = new ViewModelStore();
    }

    public LifecycleDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        viewModelStore = new ViewModelStore();
    }

    public LifecycleDialog(@NonNull Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        viewModelStore = new ViewModelStore();
    }
    /**
     * lifecycleRegistry is assigned only here, so init must run before onCreate, onStart, onStop,
     * dismiss or getLifecycle, or they meet a null registry.
     */
    @Override
    public void init(Context context) {
        lifecycleRegistry = new LifecycleRegistry(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
    }

    @Override
    public void onStop() {
        // dismiss sets DESTROYED before the base dismiss runs, so a stop that follows must not
        // move the registry back to CREATED.
        if (lifecycleRegistry.getCurrentState() != Lifecycle.State.DESTROYED) {
            lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        }
        super.onStop();
    }

    @Override
    public void dismiss() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        // Clearing the store calls onCleared on each view model it holds.
        viewModelStore.clear();
        super.dismiss();
    }

    @Override
    public @NonNull ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }
}
