/*
 * Asks the shared repository singleton to load the FAQs as soon as this view model is created; it
 * keeps no state of its own.
 */
package com.lordatra.freezone.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.lordatra.freezone.data.AppRepository;

public class FAQViewModel extends AndroidViewModel {

    public FAQViewModel(@NonNull Application application) {
        super(application);
        AppRepository.getInstance().loadFaqs();
    }
}
