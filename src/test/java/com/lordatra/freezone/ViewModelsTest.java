package com.lordatra.freezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lordatra.freezone.data.AppRepository;
import com.lordatra.freezone.model.AppModel;
import com.lordatra.freezone.viewmodel.AppListViewModel;
import com.lordatra.freezone.viewmodel.FAQViewModel;
import com.lordatra.smi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewModelsTest {

    private Application app;

    @Before
    public void initFreeZone() {
        app = RuntimeEnvironment.getApplication();
        FreeZoneManager.getInstance().init(app, "Ada Lovelace");
    }

    @Test
    public void appListViewModelExposesTheRepositorysApps() {
        AppListViewModel viewModel = new AppListViewModel(app);
        assertSame(AppRepository.getInstance().getApps(), viewModel.getApps());
        List<AppModel> apps = viewModel.getApps().getValue();
        // this package's launcher activities are among the device's launchable apps
        assertTrue(apps.stream().anyMatch(a -> a.getPackageName().equals(app.getPackageName())));
    }

    @Test
    public void faqViewModelStartsTheFaqLoad() {
        new FAQViewModel(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.freezone_faqs)),
                AppRepository.getInstance().getFaqs().getValue());
    }
}
