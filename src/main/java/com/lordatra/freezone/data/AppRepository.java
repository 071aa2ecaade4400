package com.lordatra.freezone.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.lordatra.freezone.FreeZoneManager;
import com.lordatra.freezone.model.AppModel;
import com.lordatra.smi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FreeZone's shared data: the apps that can be launched on the device, read from the package
 * manager, and the FAQ entries, read from the string array freezone_faqs that the host app
 * fills by overriding the resource. Both come through the context given to FreeZoneManager.init.
 */
public final class AppRepository {

    private static AppRepository instance;

    private MutableLiveData<List<AppModel>> apps;
    private final MutableLiveData<List<String>> faqs = new MutableLiveData<>();

    private AppRepository() {
    }

    public static synchronized AppRepository getInstance() {
        if (instance == null) {
            instance = new AppRepository();
        }
        return instance;
    }

    public synchronized LiveData<List<AppModel>> getApps() {
        if (apps == null) {
            apps = new MutableLiveData<>(loadApps());
        }
        return apps;
    }

    public LiveData<List<String>> getFaqs() {
        return faqs;
    }

    public void loadFaqs() {
        Context context = FreeZoneManager.getInstance().getContext();
        faqs.postValue(Arrays.asList(context.getResources().getStringArray(R.array.freezone_faqs)));
    }

    private static List<AppModel> loadApps() {
        PackageManager packageManager = FreeZoneManager.getInstance().getContext().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppModel> list = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
            list.add(new AppModel(info.activityInfo.packageName,
                    info.loadLabel(packageManager).toString()));
        }
        return list;
    }
}
