/*
 * Lifecycle of a device: open and close take an index, while destroy takes none and throws
 * nothing.
 */
package com.quanetia.android.biometric.core.device;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;

/**
 * A biometric device, addressed by index.
 */
public interface BiometricInterface {

    void open(int index) throws BiometricHandleException;

    void close(int index) throws BiometricHandleException;

    void destroy();
}
