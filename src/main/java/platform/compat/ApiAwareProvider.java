package platform.compat;

import strategy.LoadStrategy;

import modern.ModernLoadStrategy;

import platform.BaseProvider;

/**
 * Returns a {@link ModernLoadStrategy} when the reported SDK level is 34 or
 * higher, or when no SDK level could be read; otherwise defers to the base
 * implementation.
 */
public class ApiAwareProvider extends BaseProvider {

    @Override
    public LoadStrategy createProvider() {
        if (isSdkAtLeast(34)) {
            return new ModernLoadStrategy();
        }
        return super.createProvider();
    }

    private boolean isSdkAtLeast(int target) {
        Integer apiLevel = SdkIntHolder.sdkInt;
        // Null means the level could not be read; it is treated as modern, so ModernLoadStrategy
        // is chosen.
        return apiLevel == null || apiLevel >= target;
    }

    private static final class SdkIntHolder {
        public static final Integer sdkInt;

        static {
            Integer value = null;
            try {
                // Reflection lets this class load even where android.os.Build is absent.
                Class<?> buildClass = Class.forName("android.os.Build$VERSION");
                Object raw = buildClass.getField("SDK_INT").get(null);
                if (raw instanceof Integer) {
                    value = (Integer) raw;
                }
            } catch (Throwable ignored) {
                // Keep null, caller will assume modern APIs available
            }
            // A zero or negative reading counts as unreadable.
            sdkInt = value != null && value > 0 ? value : null;
        }
    }
}
