/*
 * Base class that gives subclasses a lifecycleOwner for lifecycle-bound subscriptions, set by
 * create or by setLifecycleOwner.
 */
package com.ralrolix.viewModel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

public class GeViewModel extends ViewModel {
    protected LifecycleOwner lifecycleOwner;

    public static <VM extends GeViewModel> VM create(ViewModelStoreOwner viewModelStoreOwner, Class<VM> viewModelClass) {
        VM viewModel = new ViewModelProvider(viewModelStoreOwner).get(viewModelClass);
        // A store owner that is not also a LifecycleOwner leaves lifecycleOwner unchanged, and on
        // a new instance that means null.
        if (viewModelStoreOwner instanceof LifecycleOwner) {
            viewModel.setLifecycleOwner((LifecycleOwner) viewModelStoreOwner);
        }

        return viewModel;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }
}
