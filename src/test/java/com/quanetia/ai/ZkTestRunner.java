package com.quanetia.ai;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that loads the JNI classes from the ordinary class loader, not from each
 * sandbox: a JVM lets only one class loader load a given .so, and every distinct sandbox (another
 * sdk, looper or graphics mode) has a class loader of its own.
 */
public class ZkTestRunner extends RobolectricTestRunner {

    private static final String[] JNI_CLASSES = {
            // palm vein
            "com.quanetia.biometric.ZKBioPalmVein",
            "com.quanetia.biometric.ZKBioPalmVeinDistort",
            "com.quanetia.biometric.PalmVeinEngine",
            "android.example.com.ImageUtils",
            // finger vein sensor, its algorithms and their stand-ins
            "com.quanetia.android.biometric.ZKFVCap",
            "com.quanetia.biometric.ZKBioFV",
            "com.quanetia.biometric.ZKBioFV$CBInterface",
            "com.quanetia.zkfinger.FingerprintServiceCrypto",
            "com.quanetia.zkfinger.FingerprintServiceCrypto$CBInterface",
            "stubs.finger.VeinSensor",
            "stubs.finger.VeinEngine",
            "stubs.finger.FingerprintEngine",
    };

    public ZkTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        for (String name : JNI_CLASSES) {
            builder.doNotAcquireClass(name);
        }
        return builder.build();
    }
}
