package com.qualavik.mylittlepet.ui.main;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with a sandbox (class loader) of its own for each test: the app's static state (its
 * singletons) starts fresh as in a new process. Robolectric otherwise shares one sandbox among all tests of a JVM
 * with the same configuration, so one test's app would carry on into the next. The sandboxes differ only by a
 * package name that no class has.
 */
public class FreshAppRunner extends RobolectricTestRunner {
    public FreshAppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("sandbox.of." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }
}
