/*
 * Tests the key lookup of AbstractI18NDao.getString on the English bundle named test, read from
 * src/test/resources/i18n. It covers a value carried in the key, the lower-case fallback, null or
 * an exception for a missing key, and the first hit among several keys.
 */
package com.zallemex.stratusphere.ui.page.manager.common.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.junit.Before;
import org.junit.Test;

public class AbstractI18NDaoTest {
    /**
     * The DAO is abstract, and an empty subclass is enough to reach its lookup methods.
     */
    private final AbstractI18NDao<Object> dao = new AbstractI18NDao<Object>() {
    };
    private ResourceBundle bundle;

    @Before
    public void loadBundle() {
        dao.setResourceBundleBaseDir("src/test/resources/i18n");
        dao.setResourceBundleName("test");
        bundle = dao.getResourceBundle(Locale.ENGLISH);
    }

    @Test
    public void formatsTheValueEmbeddedInTheKey() {
        // The part after ## is formatted into the text of items, giving "3 items"; a second ##
        // part is refused with IllegalArgumentException.
        assertEquals("3 items", dao.getString(bundle, "items##3"));
        assertThrows(IllegalArgumentException.class, () -> dao.getString(bundle, "items##3##4"));
    }

    @Test
    public void fallsBackToTheLowerCaseKey() {
        // Greeting is not in the bundle as written, so its lower-case form greeting gives Hello.
        assertEquals("Hello", dao.getString(bundle, "Greeting"));
    }

    @Test
    public void missingKeyIsNullUnlessRequired() {
        assertNull(dao.getString(bundle, "absent"));
        assertThrows(MissingResourceException.class, () -> dao.getString(bundle, "absent", true));
    }

    @Test
    public void severalKeysGiveTheFirstFound() {
        // Keys are tried in order, so second wins over greeting.
        assertEquals("Second value", dao.getString(bundle, new String[] {"absent", "second", "greeting"}, null, null, true));
        MissingResourceException e = assertThrows(MissingResourceException.class,
                () -> dao.getString(bundle, new String[] {"absent", "gone"}, null, null, true));
        // When no key is found and one is required, the exception names all the keys tried, joined
        // by commas.
        assertEquals("absent,gone", e.getKey());
    }
}
