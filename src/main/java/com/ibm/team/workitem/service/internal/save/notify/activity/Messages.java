package com.ibm.team.workitem.service.internal.save.notify.activity;

import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
    private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.save.notify.activity.messages"; //$NON-NLS-1$

    /**
     * Loaded when the class initialises. A missing bundle fails class initialisation, which
     * affects every caller of this class.
     */
    private static final ResourceBundle RESOURCE_BUNDLE =
        ResourceBundle.getBundle(BUNDLE_NAME);
    
    /** A single instance of this class */
    private static final Messages SELF = new Messages();

    // Not instantiable
    private Messages() { }

    /**
     * Get a message from the messages bundle.
     * @param loc The localized context (may be null for GetString).
     * @param key The message key to retrieve.
     * @return The message, or an indication that the message was not retrieved.
     */
    public static String getString(LocalizationContext loc, String key) {
    	// A null context falls back to the client lookup. A non-null context resolves the key
    	// through that context.
    	if (loc == null)
    		return getClientString(key);
    	else
    		return loc.getString(Messages.class, BUNDLE_NAME, key);
    }
    
    /**
     * @param key
     * @return the string
     */
    private static String getClientString(String key) 
    {
    	try 
    	{
            return ClientMessages.getString(SELF, BUNDLE_NAME, key);
        } 
    	catch (MissingResourceException e) 
        {
            // A missing key comes back as "!key!", so for example "ActivityType.x" shows as
            // "!ActivityType.x!" instead of throwing.
            return new StringBuilder().append('!').append(key).append('!').toString();
        }
    }

    /**
     * @param key
     * @return the string
     */
    public static String getServerString(String key) 
    {
        try 
        {
            // Reads from the bundle for the default locale. The LocalizationContext path is
            // ignored here.
            return RESOURCE_BUNDLE.getString(key);
        } 
        catch (MissingResourceException e) 
        {
            return new StringBuilder().append('!').append(key).append('!').toString();
        }
    }
}
