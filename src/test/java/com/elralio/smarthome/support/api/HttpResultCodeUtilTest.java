package com.elralio.smarthome.support.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elralio.smarthome.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class HttpResultCodeUtilTest {

    @Test
    public void theCloudsCodesSayWhatTheyMean() {
        String[][] meant = {
                {"10001", "请求参数错误"}, {"20101", "验证码错误"}, {"20102", "验证码已失效，请重新获取"},
                {"30101", "该手机号已注册"}, {"30102", "该手机号未注册"}, {"30103", "密码错误"},
                {"10301", "登录已失效，请重新登录"}};
        for (String[] m : meant) {
            assertEquals(m[0], m[1], HttpResultCodeUtil.getResultDescByCode(m[0], "cloud text"));
        }
        // A code the app has no text for keeps the cloud's text, or says it is unknown.
        assertEquals("cloud text", HttpResultCodeUtil.getResultDescByCode("99999", "cloud text"));
        assertEquals("未知错误", HttpResultCodeUtil.getResultDescByCode("99999", ""));
        assertFalse(HttpResultCodeUtil.getResultDescByCode("40111", null).isEmpty());
    }
}
