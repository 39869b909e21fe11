package com.ibm.team.workitem.service.internal.importer;

import com.ibm.team.repository.common.IContributorHandle;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Container which maps e-mail adresses to contributors
 */
public class ContributorMapping {

    /**
     * Each address maps to exactly one contributor. Adding an address that is already present
     * replaces its contributor.
     */
    private Map<String, IContributorHandle> fMap = new HashMap<String, IContributorHandle>();

    /**
     * Add a mapping mail address -> contributos
     */
    public ContributorMapping add(String mailAddress, IContributorHandle contributor) {
        // Returns this so that calls can be chained.
        fMap.put(mailAddress, contributor);
        return this;
    }
    
    /**
     * Remove mail address
     */
    public ContributorMapping remove(String mailAddress) {
        fMap.remove(mailAddress);
        return this;
    }

    /**
     * Returns mail addresses
     */
    public Collection<String> getMailAddresses() {
        // This is the map's live key view, so removing from it also removes the mapping.
        return fMap.keySet();
    }

    /**
     * Check if mailAddress contains address 
     */
    public boolean contains(String mailAddress) {
        return fMap.containsKey(mailAddress);
    }

    /**
     * Returns contributors
     */
    public Collection<IContributorHandle> getContributors() {
        // The values may contain the same contributor more than once when several addresses map to
        // it.
        return fMap.values();
    }

    /**
     * Return contributor of a mail address
     */
    public IContributorHandle getContributor(String mailAddress) {
        return fMap.get(mailAddress);
    }
    
    /**
     * Return the size of the Mapping
     */
    public int getSize() {
        return fMap.size();
    }

}
