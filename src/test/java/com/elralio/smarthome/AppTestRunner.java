package com.elralio.smarthome;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.cloud.StandInCloud;

/**
 * Robolectric with the stand-in cloud: the cloud is another machine, so it runs outside the
 * sandbox, once for the JVM, and the app is pointed at it before any of its classes load.
 */
public class AppTestRunner extends RobolectricTestRunner {

    private static StandInCloud cloud;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        cloud();
    }

    public static synchronized StandInCloud cloud() {
        if (cloud == null) {
            cloud = StandInCloud.start();
            System.setProperty("smarthome.baseUrl", cloud.baseUrl());
            System.setProperty("smarthome.tcBaseUrl", cloud.tcBaseUrl());
            Runtime.getRuntime().addShutdownHook(new Thread(cloud::stop));
        }
        return cloud;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin.cloud")
                .doNotAcquireClass(AppTestRunner.class.getName())
                .build();
    }
}
