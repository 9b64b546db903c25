/*
 * Obtains view models through ViewModelProvider, so each owner gets one reused instance per class,
 * and hands the owner to BaseViewModel subclasses when it is also a LifecycleOwner.
 */
package com.ralrolix.viewModel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

public class ViewModelFactory {

    public static <VM extends ViewModel> VM create(ViewModelStoreOwner owner, Class<VM> modelClass) {
        ViewModelProvider viewModelProvider = new ViewModelProvider(owner);
        VM model = viewModelProvider.get(modelClass);

        // This runs on every call, so a cached model receives the latest owner.
        if (model instanceof BaseViewModel && owner instanceof LifecycleOwner) {
            ((BaseViewModel) model).setLifecycleOwner((LifecycleOwner) owner);
        }
        return model;
    }
}
