/*
 * A JUnit runner that the wallpaper tests select with @RunWith; it differs from Robolectric's only
 * in which classes its instrumenting loader acquires.
 */
package com.evrovik;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.ArrayList;

/**
 * Robolectric, with javax.microedition.khronos.opengles.GL left to the class path like the rest of
 * javax.*, so that the GPU stand-in's EGLContext.getGL() can be called from the wallpaper's code.
 */
public class GpuTestRunner extends RobolectricTestRunner {

    public GpuTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration so every setting carries over; only shouldAcquire
        // is overridden in the subclass below.
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
                new ArrayList<>(b.instrumentedPackages), new ArrayList<>(b.instrumentedClasses), b.classesToNotAcquire,
                b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                // Returning false for this one name leaves loading it to the parent class path
                // rather than Robolectric's loader; every other name keeps the default answer.
                return !name.equals("javax.microedition.khronos.opengles.GL") && super.shouldAcquire(name);
            }
        };
    }
}
