package com.ibm.team.workitem.service.internal.util;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ServerLocalizationContext extends LocalizationContext {

    private List<Locale> fLocales;
    
    /**
     * Create a server-side localization context for a specific contributor and
     * project area.
     * <p>
     * No preferred locales are configured, so strings are resolved with
     * {@link java.util.Locale#getDefault()}.
     * 
     * @see ClientMessages
     * 
     * @param contributor the contributor, may be <code>null</code>.
     * @param projectArea the project area, may be <code>null</code>.
     * @return a localization context that falls back to the server locale
     * @throws TeamRepositoryException declared for callers; not thrown here.
     */
    public static LocalizationContext createServerContext(IContributorHandle contributor,
    		IProjectAreaHandle projectArea) throws TeamRepositoryException {
        // The contributor and project area are ignored, so both server factories build the same
        // context.
        List<Locale> locales = Collections.emptyList();
        return new ServerLocalizationContext(locales, true);    	
    }
    
    /**
     * @see #createServerContext(IContributorHandle, IProjectAreaHandle)
     */
    public static LocalizationContext createServerContext(IProjectAreaHandle projectArea)
    			throws TeamRepositoryException {
        List<Locale> locales = Collections.emptyList();
        return new ServerLocalizationContext(locales, true);
    }
    
    /**
	 * @see LocalizationContext#createClientContext()
	 */
	public static LocalizationContext createClientContext()
			throws TeamRepositoryException {
        List<Locale> locales = Collections.emptyList();
        return new ServerLocalizationContext(locales, false);
	}
    
    /**
     * Server factories set this to true. The client factory sets it to false, which hands the
     * lookup to ClientMessages.
     */
    private boolean fServerFallback = false;
    
    private ServerLocalizationContext(List<Locale> locales, boolean serverFallback) {
        super();
        fLocales = locales;
        fServerFallback = serverFallback;
    }
    
    @Override
    public String getString(Class<?> messages, String bundleName, String key) {
        // The factories only ever pass an empty list, so this loop never runs and every lookup
        // goes straight to one of the fallbacks below.
        for (Iterator<Locale> iterator = fLocales.iterator(); iterator.hasNext();) {
            try {
                String string = getString(messages, bundleName, key, iterator.next());
                if (string == null) {
                    continue;
                }
                return string;
            }
            catch (MissingResourceException e) {
                // A locale missing the bundle or key moves on to the next preferred locale.
                continue;
            }
        }
        
        // use server as last attempt
        if (fServerFallback) {
        	try {
        		// ResourceBundle resolves the server's default locale through its usual candidate
        		// chain down to the base bundle. A bundle or key that is still missing yields
        		// "!key!" instead of an exception, so server contexts never throw
        		// MissingResourceException here.
        		return getString(messages, bundleName, key, Locale.getDefault());
        	} catch (MissingResourceException e) {
        		// last ditch
        		return ('!') + key + ('!');
        	}
        }
        
        // use client
        return ClientMessages.getString(messages, bundleName, key);
    }

    private String getString(Class<?> messages, String bundleName, String key, Locale locale) {
    	// Loading through the class loader of the messages class finds bundles packaged beside
    	// that class rather than on the caller's loader.
    	ClassLoader classLoader = messages.getClassLoader();
        ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName, locale, classLoader);
        return resourceBundle.getString(key);
    }
    
}
