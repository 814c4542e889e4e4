package com.quanetia.host;

import com.quanetia.ai.ZkTestRunner;

import org.junit.runners.model.InitializationError;

import java.util.Properties;

/**
 * Runs the finger vein demo (com.example.scarx.zkfvdemo), a program of its own: its manifest
 * (src/zkfvdemo/AndroidManifest.xml) and its resources (target/zkfvdemo.ap_, made by
 * tools/android-res.sh) in place of the AI app's.
 */
public class FvDemoRunner extends ZkTestRunner {

    public FvDemoRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        properties.putAll(super.getBuildSystemApiProperties());
        properties.setProperty("android_resource_apk",
                properties.getProperty("android_resource_apk").replace("resources.ap_", "zkfvdemo.ap_"));
        properties.setProperty("android_merged_manifest",
                properties.getProperty("android_merged_manifest").replace("src/main/", "src/zkfvdemo/"));
        properties.setProperty("android_custom_package", "com.example.scarx.zkfvdemo");
        return properties;
    }
}
