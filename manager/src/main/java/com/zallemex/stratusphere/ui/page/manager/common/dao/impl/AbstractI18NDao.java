/*
 * Loads ResourceBundles from a configured base URL or directory and looks up localized strings in
 * them. Bundles are cached per locale language tag; init asks a file monitor over the event bus to
 * watch the bundle files, and a matching FileEvent clears the bundle cache through
 * resourceBundleUpdated. The getString overloads resolve keys with a lower-case fallback, an
 * optional value embedded in the key, MessageFormat arguments and an optional time zone, and they
 * trim the result. The bundle name and URL or directory must be set before init and before the
 * first lookup.
 */
package com.zallemex.stratusphere.ui.page.manager.common.dao.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.eventbus.Subscribe;
import com.liquidwarelabs.common.eventbus.AbstractEventBusUser;
import com.liquidwarelabs.common.fam.FileEvent;
import com.liquidwarelabs.common.fam.MonitorFileEvent;
import com.liquidwarelabs.objectbase.I18NOverrideable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 * Base DAO that provides methods for applying I18N tags to ResourceBundle-provided strings before returning them to callers.
 *
 */
public abstract class AbstractI18NDao<V> extends AbstractEventBusUser {

    private URL resourceBundleBaseUrl;
    private String resourceBundleBaseDir;
    private String resourceBundleName;
    /**
     * Keyed by language tag; weak values let unreferenced bundles be collected and reloaded later.
     * An empty Optional records a bundle that could not be loaded.
     */
    private final LoadingCache<String, Optional<ResourceBundle>> localeBundleCache = CacheBuilder.newBuilder()
            .weakValues()
            .build(new CacheLoader<String, Optional<ResourceBundle>>() {

                @Override
                public Optional<ResourceBundle> load(String localeLanguageTag)
                        throws Exception {

                    ResourceBundle bundle = null;
                    try {
                        // Needs the bundle name plus either a URL or a directory. Otherwise an
                        // empty result is cached like a loaded bundle, so lookups for that tag
                        // return null until the entry is cleared or collected.
                        if ((getResourceBundleBaseUrl() == null && getResourceBundleBaseDir() == null) || getResourceBundleName() == null) {
                            if (getLog().isWarnEnabled()) {
                                getLog().warn("Cannot retrieve ResourceBundle, unmet dependencies.  URL set: {}, name: {}",
                                        getResourceBundleBaseUrl() != null, getResourceBundleName() != null);
                            }
                        } else {
                            // The base URL takes precedence when both a URL and a directory are
                            // set.
                            URL bundleUrl = getResourceBundleBaseUrl() != null ? getResourceBundleBaseUrl()
                                    : new File(getResourceBundleBaseDir()).toURI().toURL();

                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Attempting to load ResourceBundle, base URL {}, bundle name {}, locale {}", bundleUrl, getResourceBundleName(), localeLanguageTag);
                            }

                            // Each load uses a new class loader; ResourceBundle caches by loader,
                            // so a reload after invalidation reads the files again.
                            ClassLoader loader = new URLClassLoader(new URL[]{bundleUrl});
                            bundle = ResourceBundle.getBundle(getResourceBundleName(), Locale.forLanguageTag(localeLanguageTag), loader);

                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Loaded bundle: {}", bundle);
                            }
                        }
                    } catch (MalformedURLException e) {
                        getLog().warn("Invalid bundle URL", e);
                    } catch (MissingResourceException e) {
                        getLog().warn("Failed to load ResourceBundle", e);
                    }

                    return Optional.ofNullable(bundle);
                }
            });

    public String getResourceBundleName() {
        return resourceBundleName;
    }

    public void setResourceBundleName(String resourceBundleName) {
        this.resourceBundleName = resourceBundleName;
    }

    public String getResourceBundleBaseDir() {
        return resourceBundleBaseDir;
    }

    public void setResourceBundleBaseDir(String resourceBundleBaseDir) {
        this.resourceBundleBaseDir = resourceBundleBaseDir;
    }

    public URL getResourceBundleBaseUrl() {
        return resourceBundleBaseUrl;
    }

    public void setResourceBundleBaseUrl(URL resourceBundleBaseUrl) {
        this.resourceBundleBaseUrl = resourceBundleBaseUrl;
    }

    public void init() {
        if (getResourceBundleBaseUrl() != null || getResourceBundleBaseDir() != null) {
            File resourceBundleFile = getResourceBundleBaseUrl() != null ? new File(getResourceBundleBaseUrl().getFile())
                    : new File(getResourceBundleBaseDir());

            if (resourceBundleFile.isDirectory()) {
                resourceBundleFile = new File(resourceBundleFile, "*.properties");
            }

            if (getLog().isTraceEnabled()) {
                getLog().trace("Starting monitor of file {}", resourceBundleFile);
            }
            getEventBus().post(new MonitorFileEvent(this, resourceBundleFile.getParentFile().getAbsolutePath(), resourceBundleFile.getName()));
        }
    }

    @Subscribe
    public void onResourceBundleChange(FileEvent evt) {
        // Only events aimed at this instance count, and only when the file path contains the
        // bundle name, for example a name of pages matching pages_de.properties.
        if (evt.getTarget() == this) {
            String path = evt.getFile() != null ? evt.getFile().getAbsolutePath() : null;
            if (path != null && path.contains(getResourceBundleName())) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Resource bundle {} updated", getResourceBundleBaseUrl() != null ? getResourceBundleBaseUrl() : getResourceBundleName());
                }
                resourceBundleUpdated();
            }
        }
    }

    /**
     * AbstractCachingDao overrides this and calls super, so both the bundle cache and the object
     * cache are cleared.
     */
    protected void resourceBundleUpdated() {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Invalidating bundle cache on update");
        }

        this.localeBundleCache.invalidateAll();
    }

    protected String getString(String key) {
        return getString(key, false);
    }

    protected String getString(ResourceBundle bundle, String key) {
        return getString(bundle, key, false);
    }

    protected String getString(String key, boolean required) {
        return getString(key, null, null, required);
    }

    protected String getString(ResourceBundle bundle, String key, boolean required) {
        return getString(bundle, key, null, null, required);
    }

    /**
     * Lets a value embedded in a key format as a number: "5" becomes 5.0, while "abc" stays a
     * string.
     */
    private Object asNumber(String val) {
        try {
            return Double.parseDouble(val);
        } catch (NumberFormatException e) {
            return val;
        }
    }

    protected String getString(String key, Object[] args, TimeZone tz, boolean required) {
        return getString(getResourceBundle(), key, args, tz, required);
    }

    protected String getString(String[] keys, Object[] args, TimeZone tz, boolean required) {
        return getString(getResourceBundle(), keys, args, tz, required);
    }

    /**
     * Keys are tried in order and the first non-empty value wins; each lookup is non-required, so
     * a missing key just moves on. For keys {"a","b"} with only b defined, b's value is returned.
     * An empty array yields null, or a MissingResourceException naming all keys when required.
     */
    protected String getString(ResourceBundle bundle, String[] keys, Object[] args, TimeZone tz, boolean required) {
        String value = null;
        if (keys == null) {
            throw new IllegalArgumentException("keys cannot be null");
        }
        for (String key : keys) {
            value = getString(bundle, key, args, tz, false);
            if (StringUtils.isNotEmpty(value)) {
                break;
            }
        }

        if (required && StringUtils.isEmpty(value)) {
            String keyString = StringUtils.join(keys, ",");
            throw new MissingResourceException("No value found for keys " + keyString, this.getResourceBundleName(), keyString);
        }

        return value;
    }

    protected String getString(ResourceBundle bundle, String key, Object[] args, TimeZone tz, boolean required) {
        String value = null;

        // A key may embed one argument as name##value: "page.count##3" looks up page.count and
        // formats it with {3.0}. More than one "##" is rejected; "name##" splits to a single part
        // because split drops trailing empty strings.
        String[] keyValues = key.split("##");
        switch (keyValues.length) {
            case 1:
                break;
            case 2:
                // allow string passed in as argument to be different
                if (args != null) {
                    // With an embedded value, a caller argument is allowed only as exactly one
                    // argument that differs from it, and it is then replaced by the embedded
                    // value; any other argument count, or an equal argument, throws.
                    if (args.length == 1 && !args[0].equals(keyValues[1])) {
                        args = new Object[]{asNumber(keyValues[1])};
                    } else {
                        throw new IllegalStateException("Values passed to key " + key + " that has embedded values");
                    }
                } else {
                    args = new Object[]{asNumber(keyValues[1])};
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid bundle key: " + key);
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting string, bundle {}, orig key {}, key {}, args {}, TZ {}, required {}", bundle, key, keyValues[0], args, tz, required);
        }
        try {
            // A null bundle gives a null value without any exception, even when required.
            value = bundle != null ? bundle.getString(keyValues[0]) : null;
        } catch (MissingResourceException e) {
            // When the lower-case key is also missing and the string is required, the exception
            // for the original key is rethrown.
            try {
                // try lower-case if mixed case not found
                value = bundle != null ? bundle.getString(keyValues[0].toLowerCase()) : null;
            } catch (MissingResourceException e2) {
                if (required) {
                    throw e;
                }
            }
        }

        if (args != null && value != null) {
            MessageFormat mf = new MessageFormat(value);
            // Sets the time zone on every date subformat so date and time arguments render in that
            // zone instead of the default.
            if (tz != null) {
                Object[] formats = mf.getFormats();
                for (int i = 0; i < formats.length; i++) {
                    if (formats[i] instanceof SimpleDateFormat) {
                        ((SimpleDateFormat) formats[i]).setTimeZone(tz);
                    }
                }
            }

            value = mf.format(args, new StringBuffer(), null).toString();
        }

        // StringUtils.trim leaves null as null, so a missing string returns null.
        value = StringUtils.trim(value);

        if (getLog().isTraceEnabled()) {
            getLog().trace("Read value: {}", value);
        }
        return value;
    }

    protected ResourceBundle getResourceBundle() {
        return getResourceBundle(Locale.getDefault());
    }

    /**
     * A null locale falls back to the default locale. Every failure is swallowed, including get on
     * an empty Optional, so a bundle that could not be loaded comes back as null.
     */
    protected ResourceBundle getResourceBundle(Locale locale) {
        ResourceBundle bundle = null;
        try {
            try {
                bundle = localeBundleCache.get((locale != null ? locale : Locale.getDefault()).toLanguageTag()).get();
            } catch (ExecutionException e) {
                getLog().warn("Failed to retrieve bundle for locale: {}", locale, e);
            }
        } catch (Throwable e) {
            // NOP
        }

        return bundle;
    }

    /**
     * Only values implementing I18NOverrideable get their text replaced from the locale's bundle;
     * any other value is returned unchanged after a warning.
     */
    protected V initI18NValues(V value, Locale locale) {
        if (value instanceof I18NOverrideable) {
            ((I18NOverrideable) value).overrideI18NValues(getResourceBundle(locale));
        } else {
            getLog().warn("Default impl not implemented, object not instanceof I18NOverrideable");
        }

        return value;
    }
}
