package com.elralio.smarthome.support.api;

import static org.junit.Assert.assertEquals;

import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class HttpResultCodeUtilTest {

    @Test
    public void aKnownCodeTakesTheAppsTextElseTheCloudsOrUnknown() {
        MainApplication app = MainApplication.getApplication();
        assertEquals(app.getString(R.string.http_result_code_30103), HttpResultCodeUtil.getResultDescByCode("30103", "cloud text"));
        assertEquals("cloud text", HttpResultCodeUtil.getResultDescByCode("99999", "cloud text"));
        assertEquals(app.getString(R.string.http_error_unknown), HttpResultCodeUtil.getResultDescByCode("99999", ""));
    }
}
