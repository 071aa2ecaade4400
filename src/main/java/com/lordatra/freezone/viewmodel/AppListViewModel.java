/*
 * Exposes the app list from the shared repository singleton to the UI as LiveData, fetched once
 * when this view model is built.
 */
package com.lordatra.freezone.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.lordatra.freezone.data.AppRepository;
import com.lordatra.freezone.model.AppModel;

import java.util.List;

public class AppListViewModel extends AndroidViewModel {

    private final LiveData<List<AppModel>> apps;

    public AppListViewModel(@NonNull Application application) {
        super(application);

        // Read once here, so every getApps call returns this same LiveData instance.
        apps = AppRepository.getInstance().getApps();
    }

    public final LiveData<List<AppModel>> getApps() {
        return apps;
    }
}
